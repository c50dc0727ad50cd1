// Stand-in for the P2P/camera SDK's camera listener, for running the app here; not the real SDK.
package com.tutk.IOTC;

import android.graphics.Bitmap;

/**
 * Callbacks of a Camera; they arrive on the camera's own threads.
 */
public interface IRegisterIOTCListener {

    void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

    void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount);

    void receiveSessionInfo(Camera camera, int resultCode);

    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
