// Stand-in for the P2P/camera SDK's H.264 decoder, for running the app here; not the real SDK.
package com.decoder.util;

/**
 * Decodes nothing: framePara keeps its zero size, so callers get no picture from it. The
 * stand-in camera sends ready pictures instead of H.264.
 */
public class DecH264 {

    public static int InitDecoder() {
        return 0;
    }

    public static int UninitDecoder() {
        return 0;
    }

    public static int DecoderNal(byte[] in, int inSize, int[] framePara, byte[] out) {
        return 0;
    }
}
