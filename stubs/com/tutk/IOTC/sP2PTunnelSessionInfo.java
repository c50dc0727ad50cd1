// Stand-in for the P2P/camera SDK's tunnel session info, for running the app here; not the real SDK.
package com.tutk.IOTC;

/**
 * Describes a tunnel session when it connects.
 */
public class sP2PTunnelSessionInfo {

    private final int mSID;
    private final String mRemoteIP;
    private final int mNatType;

    public sP2PTunnelSessionInfo(int sid, String remoteIP, int natType) {
        mSID = sid;
        mRemoteIP = remoteIP;
        mNatType = natType;
    }

    public int getSID() {
        return mSID;
    }

    public String getRemoteIP() {
        return mRemoteIP;
    }

    /** 0: the device is reached directly, with no NAT in between. */
    public int getNatType() {
        return mNatType;
    }
}
