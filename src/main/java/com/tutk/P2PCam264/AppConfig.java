/*
 * Holds app-wide settings as mutable static fields that other classes read directly, such as Utils
 * using the app name and storage paths. Field initializers supply the defaults. ConfigMars or
 * ConfigRalmevex overwrite a subset of them to select a named variant. A variant method has to run
 * before the values are read, or readers see the defaults.
 */
package com.tutk.P2PCam264;

import android.os.Environment;

public class AppConfig {

	static boolean HAS_UID_AUTH_CHECK = true;

	public static boolean CAMERA_LIST_IN_REVERSE_ORDER = false;


	public static String name = "p2pcam264";

	public static int TIMEOUT_TO_FINISH_APP_IN_BACKGROUND = -1;

	public final static long TIMEOUT_FOR_EVENT_SEARCH = 60000;
	public static boolean HAS_SHOWING_VIDEO_CHANNEL_IN_ADVANCEDSETTING = true;
	/**
	 * Selects the Mars variant: renames the app, which changes the name Utils.chechAuth sends,
	 * turns recording off, uses 16000 Hz audio, reverses the camera list, waits 10 s after
	 * settings and turns on online-count checking.
	 */
	public static void ConfigMars(){
		name = "Mars";
		BASIC_FUNCTION = true;
		USING_BASIC_ALBUM = false;
		HAS_RECORDING_FUNCTION = false;
		AUDIO_SAMPLING_RATE = 16000;
		CAMERA_LIST_IN_REVERSE_ORDER = true;
		SETTING_WAITING_SECS = 10;
		CALCULATE_FRAME_RATE=true;
		CHECK_ONLINE_NUM=true;
		
	}
	public static void ConfigRalmevex(){
		name = "ralmevex";
		BASIC_FUNCTION = false;
		USING_BASIC_ALBUM = false;
		HAS_RECORDING_FUNCTION = true;
		HAS_WIFI_MODE_SETTING = true;
		AUDIO_SAMPLING_RATE = 16000;
	}
	/**
	 * These initializers run during class initialization, before any static method can be called,
	 * so a later ConfigMars or ConfigRalmevex call overrides them even though they are declared
	 * below.
	 */
	static boolean BASIC_FUNCTION = true;
	static boolean USING_BASIC_ALBUM = true;
	static boolean HAS_RECORDING_FUNCTION = false;
	static boolean HAS_WIFI_MODE_SETTING = false;
	static int AUDIO_SAMPLING_RATE = 8000;
	static int AUDIO_BITS_PER_SAMPLE = 2;

	static int SETTING_WAITING_SECS = 3;
	static int SDCARD_FORMAT_WAITING_SECS = 10;
	static int SPIN_ENVIRONMENT_MODE = 4;

	static boolean SUPPORT_TIME_ZONE = false;
	static boolean CALCULATE_FRAME_RATE = true;
	static boolean CHECK_ONLINE_NUM = false;

	static boolean EXPENDED_AUDIO_MENU = false;
	static boolean HAS_CHANNEL_ITEM_IN_MENU = true;
	
	
	static boolean IS_SHOWING_COPYRIGHT = true;

	/**
	 * Both prefixes resolve the public DCIM directory once, at class load; Utils appends
	 * per-device subfolders and creates them when asked for a path.
	 */
	static String SNAPSHOT_PATH_PREFIX = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/P2PIPCamMomo/Snapshot";
	static String RECORDING_PATH_PREFIX = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/P2PIPCamMomo/Recording";

	static boolean EVENTTYPE_NOTIFICATION_REMOVABLE = false;

	static boolean IS_SHOWING_HELP_MENU = false;

}
