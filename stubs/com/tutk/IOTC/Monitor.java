// Stand-in for the P2P/camera SDK's video view, for running the app here; not the real SDK.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the latest picture of the attached camera channel, scaled to fit and centred.
 */
public class Monitor extends View implements IRegisterIOTCListener {

    private Camera mCamera;
    private int mAVChannel;
    private volatile Bitmap mFrame;
    private final Rect mDst = new Rect();

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in draws into the window like any View, so there is no surface to order. */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
    }

    /** Zoom gestures are not offered by the stand-in. */
    public void setMaxZoom(float maxZoom) {
    }

    public void attachCamera(Camera camera, int avChannel) {
        mCamera = camera;
        mAVChannel = avChannel;
        mFrame = camera.Snapshot(avChannel);
        camera.registerIOTCListener(this);
        postInvalidate();
    }

    public void deattachCamera() {
        if (mCamera != null)
            mCamera.unregisterIOTCListener(this);
        mCamera = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = mFrame;
        if (frame == null)
            return;
        float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
        int w = (int) (frame.getWidth() * scale);
        int h = (int) (frame.getHeight() * scale);
        mDst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(frame, null, mDst, null);
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
        if (avChannel == mAVChannel) {
            mFrame = bmp;
            postInvalidate();
        }
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }
}
