// Stand-in for the P2P/camera SDK's compressed video frame, for running the app here; not the real SDK.
package com.tutk.IOTC;

/**
 * A received compressed frame. The stand-in camera sends ready pictures instead, so no AVFrame is
 * ever queued.
 */
public class AVFrame {

    public static final int MEDIA_CODEC_VIDEO_MPEG4 = 1;
    public static final int MEDIA_CODEC_VIDEO_H264 = 2;

    public byte[] frmData;
    private int mCodecId;
    private int mFrmState;
    private boolean mIFrame;
    private int mTimeStamp;
    private int mVideoWidth;
    private int mVideoHeight;

    public int getCodecId() {
        return mCodecId;
    }

    /** 0 when the frame arrived complete. */
    public int getFrmState() {
        return mFrmState;
    }

    public int getFrmSize() {
        return frmData == null ? 0 : frmData.length;
    }

    public boolean isIFrame() {
        return mIFrame;
    }

    public int getTimeStamp() {
        return mTimeStamp;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }
}
