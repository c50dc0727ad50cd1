// Stand-in for the P2P/camera SDK's MPEG-4 decoder, for running the app here; not the real SDK.
package com.decoder.util;

/**
 * Decodes nothing: the output size stays 0, so callers get no picture from it. The stand-in
 * camera sends ready pictures instead of MPEG-4.
 */
public class DecMpeg4 {

    public static int InitDecoder(int width, int height) {
        return 0;
    }

    public static int UninitDecoder() {
        return 0;
    }

    public static int Decode(byte[] in, int inSize, byte[] out, int[] outSize, int[] outWidth, int[] outHeight) {
        return 0;
    }
}
