// Stand-in for the P2P/camera SDK's IOTC module, for running the app here; not the real SDK.
package com.tutk.IOTC;

/**
 * The stand-in keeps no module state: sessions are made by Camera and P2PTunnelAPIs themselves.
 */
public class IOTCAPIs {

    public static int IOTC_Initialize2(int udpPort) {
        return 0;
    }

    public static void IOTC_DeInitialize() {
    }
}
