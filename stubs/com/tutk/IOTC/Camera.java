// Stand-in for the P2P/camera SDK's Camera, for running the app here; not the real SDK.
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A P2P camera. Here a camera is reachable when its UID is listed in the system property
 * "p2p.cameras" (comma separated); a shown channel sends a generated picture (a solid colour
 * taken from the UID with a moving white bar) five times a second. LAN search answers the UIDs of
 * "p2p.lansearch".
 */
public class Camera {

    /** Result codes of receiveSessionInfo and receiveChannelInfo. */
    public static final int CONNECTION_STATE_CONNECTED = 1;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 2;

    protected static final boolean LOG_TIMESTAMP = false;
    protected static final boolean PLAY_FROM_FILE = false;

    /** The IO control type that sets a channel's stream quality (1 best .. 5 lowest). */
    private static final int IOCTRL_SET_STREAM_CTRL = 800;
    private static final int FRAME_INTERVAL_MS = 200;

    protected final List<IRegisterIOTCListener> mIOTCListeners = new ArrayList<IRegisterIOTCListener>();
    protected int videoWidth;
    protected int videoHeight;
    protected boolean isRecording;
    public int LastAudioMode;
    public String mConnectionType = "";

    private final List<AVChannel> mAVChannels = new ArrayList<AVChannel>();
    private String mUID;
    private boolean mSessionConnected;
    private int mQuality = 1;
    private OutputStream mRecordStream;

    public static st_LanSearchInfo[] SearchLAN() {
        List<String> uids = listSetting("p2p.lansearch");
        st_LanSearchInfo[] result = new st_LanSearchInfo[uids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new st_LanSearchInfo();
            result[i].UID = uids.get(i).getBytes();
        }
        return result;
    }

    static List<String> listSetting(String name) {
        List<String> list = new ArrayList<String>();
        for (String item : System.getProperty(name, "").split(","))
            if (item.trim().length() > 0)
                list.add(item.trim());
        return list;
    }

    public void registerIOTCListener(IRegisterIOTCListener listener) {
        synchronized (mIOTCListeners) {
            if (!mIOTCListeners.contains(listener))
                mIOTCListeners.add(listener);
        }
    }

    public void unregisterIOTCListener(IRegisterIOTCListener listener) {
        synchronized (mIOTCListeners) {
            mIOTCListeners.remove(listener);
        }
    }

    private List<IRegisterIOTCListener> listeners() {
        synchronized (mIOTCListeners) {
            return new ArrayList<IRegisterIOTCListener>(mIOTCListeners);
        }
    }

    public synchronized boolean isSessionConnected() {
        return mSessionConnected;
    }

    public void connect(String uid) {
        synchronized (this) {
            mUID = uid;
            mSessionConnected = listSetting("p2p.cameras").contains(uid);
            mConnectionType = mSessionConnected ? "LAN" : "";
        }
        // Listeners hear the result on the caller's thread before connect returns, unlike the SDK,
        // which connects on a thread of its own.
        for (IRegisterIOTCListener l : listeners())
            l.receiveSessionInfo(this, mSessionConnected ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_CONNECT_FAILED);
    }

    public void disconnect() {
        synchronized (this) {
            for (AVChannel ch : mAVChannels)
                ch.ShowThread = null;
            mAVChannels.clear();
            mSessionConnected = false;
            mConnectionType = "";
        }
    }

    /** Starts a channel of the connected session; account and password are not checked here. */
    public void start(int avChannel, String account, String password) {
        boolean started;
        synchronized (this) {
            started = mSessionConnected;
            if (started && channel(avChannel) == null)
                mAVChannels.add(new AVChannel(avChannel));
        }
        // Likewise, the channel result arrives on the caller's thread before start returns.
        for (IRegisterIOTCListener l : listeners())
            l.receiveChannelInfo(this, avChannel, started ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_CONNECT_FAILED);
    }

    private AVChannel channel(int avChannel) {
        for (AVChannel ch : mAVChannels)
            if (ch.getChannel() == avChannel)
                return ch;
        return null;
    }

    public synchronized void startShow(int avChannel) {
        AVChannel ch = channel(avChannel);
        if (ch != null && ch.ShowThread == null) {
            ch.ShowThread = new ThreadShow(ch);
            ch.ShowThread.start();
        }
    }

    public synchronized void stopShow(int avChannel) {
        AVChannel ch = channel(avChannel);
        if (ch != null)
            ch.ShowThread = null;
    }

    /** Audio is not sent by the stand-in camera; listening is accepted. */
    public void startListening(int avChannel) {
    }

    public void stopListening(int avChannel) {
    }

    /** The latest picture of the channel, or null before the first one. */
    public synchronized Bitmap Snapshot(int avChannel) {
        AVChannel ch = channel(avChannel);
        return ch == null ? null : ch.LastFrame;
    }

    /** Accepted while the session is connected; the camera applies a stream quality request. */
    public synchronized boolean sendIOCtrl(int avChannel, int type, byte[] data) {
        if (!mSessionConnected)
            return false;
        if (type == IOCTRL_SET_STREAM_CTRL)
            mQuality = data[4];
        return true;
    }

    /** Appends every following picture to the file at path as a JPEG, until stopRecording. */
    public synchronized boolean startRecording(String path) {
        if (isRecording)
            return false;
        try {
            mRecordStream = new FileOutputStream(path);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        isRecording = true;
        return true;
    }

    public synchronized boolean stopRecording() {
        if (!isRecording)
            return false;
        isRecording = false;
        try {
            mRecordStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mRecordStream = null;
        return true;
    }

    protected synchronized void recordVideoFrame(byte[] data, int offset, int length, int frameCount) {
        if (mRecordStream == null)
            return;
        try {
            mRecordStream.write(data, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a picture to the listeners every FRAME_INTERVAL_MS and the channel's statistics every
     * second, until the channel's ShowThread is no longer this thread.
     */
    private class ThreadShow extends Thread {

        private final AVChannel mAVChannel;

        ThreadShow(AVChannel avChannel) {
            mAVChannel = avChannel;
        }

        public void run() {
            Paint bar = new Paint();
            bar.setColor(0xFFFFFFFF);
            int color = 0xFF000000 | (mUID.hashCode() & 0x7F7F7F);
            int frameCount = 0;
            long bytes = 0;
            long tInfo = System.currentTimeMillis();
            mAVChannel.VideoFPS = 0;

            while (mAVChannel.ShowThread == this) {
                int width;
                synchronized (Camera.this) {
                    // Quality 1 gives 640x480, 3 gives 320x240, 5 gives 212x159.
                    width = 1280 / (mQuality + 1);
                }
                int height = width * 3 / 4;
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                canvas.drawColor(color);
                int x = (frameCount * 8) % width;
                canvas.drawRect(x, 0, x + width / 16, height, bar);

                frameCount++;
                mAVChannel.VideoFPS++;
                bytes += bmp.getByteCount();
                videoWidth = width;
                videoHeight = height;
                mAVChannel.LastFrame = bmp;

                if (isRecording) {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                    recordVideoFrame(jpeg.toByteArray(), 0, jpeg.size(), frameCount);
                }

                for (IRegisterIOTCListener l : listeners())
                    l.receiveFrameData(Camera.this, mAVChannel.getChannel(), bmp);

                long now = System.currentTimeMillis();
                if (now - tInfo >= 1000) {
                    // Bit rate in kbps of the pictures sent; one viewer (this app) is online.
                    for (IRegisterIOTCListener l : listeners())
                        l.receiveFrameInfo(Camera.this, mAVChannel.getChannel(), bytes * 8 / 1024,
                                mAVChannel.VideoFPS, 1, frameCount, 0);
                    mAVChannel.VideoFPS = 0;
                    bytes = 0;
                    tInfo = now;
                }

                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
