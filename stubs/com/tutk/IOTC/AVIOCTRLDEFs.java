// Stand-in for the P2P/camera SDK's IO control messages, for running the app here; not the real SDK.
package com.tutk.IOTC;

/**
 * Builds the bodies of the IO control requests that the app sends with Camera.sendIOCtrl.
 */
public class AVIOCTRLDEFs {

    public static class SMsgAVIoctrlDeviceInfoReq {

        /** 4 reserved bytes. */
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlGetSupportStreamReq {

        /** 4 reserved bytes. */
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlSetStreamCtrlReq {

        /**
         * The channel as a little-endian int, then the quality (1 best .. 5 lowest) and 3 reserved
         * bytes.
         */
        public static byte[] parseContent(int channel, byte quality) {
            byte[] result = new byte[8];
            for (int i = 0; i < 4; i++)
                result[i] = (byte) (channel >> (8 * i));
            result[4] = quality;
            return result;
        }
    }
}
