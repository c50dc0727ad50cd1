// Stand-in for the P2P/camera SDK's AV channel, for running the app here; not the real SDK.
package com.tutk.IOTC;

import android.graphics.Bitmap;

import java.util.LinkedList;

/**
 * One started channel of a Camera, holding its latest picture.
 */
public class AVChannel {

    public static class AVFrameQueue {

        private final LinkedList<AVFrame> mFrames = new LinkedList<AVFrame>();

        public synchronized int getCount() {
            return mFrames.size();
        }

        public synchronized AVFrame removeHead() {
            return mFrames.poll();
        }
    }

    private final int mChannel;
    public int VideoFPS;
    public volatile Bitmap LastFrame;
    public final AVFrameQueue VideoFrameQueue = new AVFrameQueue();
    /** The thread showing this channel; startShow/stopShow replace it. */
    volatile Thread ShowThread;

    public AVChannel(int channel) {
        mChannel = channel;
    }

    public int getChannel() {
        return mChannel;
    }
}
