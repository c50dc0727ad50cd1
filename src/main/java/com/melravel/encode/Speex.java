/*
 * Wraps a native Speex voice codec: loading the class loads the "speex" library and opens it at
 * compression level 8, and the static native methods then encode and decode sample frames.
 */
package com.melravel.encode;

public class Speex {
    /** Default compression level */
    private static final int DEFAULT_COMPRESSION = 8;

    static {
        init();
    }

    public static void init() {
        // The library must be loaded before open, because native methods can only bind after
        // loadLibrary succeeds; a load failure is printed, not rethrown.
        load();
        open(DEFAULT_COMPRESSION);
    }

    private static void load() {
        try {
            System.loadLibrary("speex");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

	/**
	 * 打开声音编码
	 */

	public static native int open(int compression);
	/**
	 * 关闭声音编码
	 */
	public static native void close();
	/**
	 * 获取frame大小
	 */
	public static native int getFrameSize();
	/**
	 * 解码声音
	 */
	public static native int decode(byte[] encoded, short[] lin, int offset);

	/**
	 * 编码声音
	 */
	public static native int encode(short[] in, int offset, byte[] out, int size);

	Speex() {
	}
}
