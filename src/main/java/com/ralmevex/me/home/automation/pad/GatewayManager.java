package com.ralmevex.me.home.automation.pad;

import android.content.Context;

public class GatewayManager {
	public static String UID, name;
	public static boolean IS_USE_TUNNEL = false;

	public GatewayManager(Context context) {
		GatewayDAO dao = new GatewayDAO(context);

	}

	/**
	 * A uid without a dot (not an address form) is treated as needing the tunnel; a null uid
	 * throws.
	 */
	public static boolean isUsingTunnel(String uid) {
		return !uid.contains(".");
	}
	
}
