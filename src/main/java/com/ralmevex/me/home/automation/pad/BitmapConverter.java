package com.ralmevex.me.home.automation.pad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Converts camera snapshots to and from the Base64 text kept in the camera table.
 */
public class BitmapConverter {

	public static String BitMapToString(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// DEFAULT adds line breaks, which decoding with DEFAULT accepts.
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	/** Returns null for "" (no snapshot stored). */
	public static Bitmap StringToBitMap(String encodedString) {
		byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
	}
}
