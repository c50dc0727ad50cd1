// Stand-in for the P2P/camera SDK's AV module, for running the app here; not the real SDK.
package com.tutk.IOTC;

/**
 * The stand-in keeps no module state: channels are made by Camera itself.
 */
public class AVAPIs {

    public static int avInitialize(int maxChannels) {
        return 0;
    }

    public static void avDeInitialize() {
    }
}
