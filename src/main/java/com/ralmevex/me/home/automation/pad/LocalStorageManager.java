/*
 * Persists the app's settings and its camera records on the device. Simple values go through one
 * shared preferences file reached via the lazily cached getInstance. Each setter writes
 * synchronously with commit, and each getter supplies a fixed fallback when the key is absent.
 * Cameras live in a SQLite table run by the nested helper, whose static methods each open a helper
 * and database, do one query or write, and close both. getAllCamera also keeps an in-memory list
 * that is filled once and returned on later calls.
 */
package com.ralmevex.me.home.automation.pad;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.ralmevex.me.define.CameraDevice;

import java.util.LinkedList;

public class LocalStorageManager {
	/**
	 * Name of the single preferences file that every key below is stored in.
	 */
	private static final String NAME = "home.automation";
	private static final String KEY_DOOR_PHONE_1 = "KEY_DOOR_PHONE_1";
	private static final String KEY_DOOR_PHONE_2 = "KEY_DOOR_PHONE_2";
	private static final String KEY_DOOR_PHONE_3 = "KEY_DOOR_PHONE_3";
	private static final String KEY_DOOR_PHONE_4 = "KEY_DOOR_PHONE_4";
	private static final String KEY_SETTING_TIMEZONE = "setting_timezone";
	private static final String KEY_SETTING_NTP_SERVER = "setting_ntp_server";
	private static final String KEY_SETTING_SYNC_TIME = "setting_sync_time";
	private static final String KEY_ZONE = "zone_number";
	private static final String KEY_MODE = "sunny";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_DIRECT_ENTRY = "direct_entry";
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_LOG_SEQUENCE = "KEY_LOG_SEQUENCE";
	private static final String KEY_PIR = "pir_value";
	private static final String KEY_APP_VERSION = "app_version";
	private static final String KEY_GATEWAY_VERSION = "gateway_version";
	private static final String KEY_GATEWAY_IP = "gateway_ip";
	private static final String KEY_GATEWAY_UID = "gateway_uid";
	private static final String KEY_GATEWAY_USERNAME = "gateway_username";
	private static final String KEY_SCENE_HOMEPAGE_CAMERA_UID = "scene_homepage_camera_uid";
	private static final String KEY_GATEWAY_PASSWORD = "gateway_password";
	private static final String KEY_USING_TUNNEL = "using_tunnel";
	private static final String KEY_SENSOR_SETTING_INFO = "KEY_SENSOR_SETTING_INFO";
	private static final String KEY_TEMPERATURE_UNIT = "KEY_TEMPERATURE_UNIT";
	private static final String KEY_HIDE_SCENE_PIC = "KEY_HIDE_SCENE_PIC";
	private static final String KEY_TOKEN = "KEY_TOKEN";
	private static final String KEY_UPDATE_TRIGGER_TITLE = "KEY_UPDATE_TRIGGER_TITLE";
	/**
	 * Cached handle set by the first getInstance call; every accessor below reads and writes
	 * through it.
	 */
	private static SharedPreferences preferences = null;
	
	/**
	 * Creates the handle from whichever context arrives first, in private mode (0), and returns
	 * that same object afterwards, so contexts passed later are ignored.
	 */
	private static SharedPreferences getInstance(Context ctx) {
		if(preferences == null) {
			preferences = ctx.getSharedPreferences(NAME, 0);
		}
		
		return preferences;
	}
	
	public static void setSensorSettingInfo(Context ctx, boolean hasUsed){
		// commit writes to disk on the calling thread; its success flag is discarded here and in
		// every setter below.
		getInstance(ctx).edit()
		.putBoolean(KEY_SENSOR_SETTING_INFO, hasUsed).commit();
	}
	
	public static boolean getSensorSettingInfo(Context ctx){
		return getInstance(ctx).getBoolean(KEY_SENSOR_SETTING_INFO,false);
	}
	
	/**
	 * The caller's name is used as the key itself, so it shares one key space with the fixed keys
	 * above and with setSceneImgPath and setZxt120Panel; storing under a name already in use
	 * overwrites that entry.
	 */
	public static void setImageUri(Context ctx,String name, String path){
		getInstance(ctx).edit()
		.putString(name, path).commit();
	}
	
	public static String getImageUri(Context ctx,String name){
		// Returns a single space, not null or an empty string, when nothing was stored under the
		// name; the other getters with a " " fallback behave the same.
		return getInstance(ctx).getString(name, " ");
	}
	
	public static void setToken(Context ctx,String token){
		getInstance(ctx).edit()
		.putString(KEY_TOKEN, token).commit();
	}
	
	public static String getToken(Context ctx){
		return getInstance(ctx).getString(KEY_TOKEN, " ");
	}
	
	public static void setUpdateTriggerTitle(Context ctx,String title){
		getInstance(ctx).edit()
		.putString(KEY_UPDATE_TRIGGER_TITLE, title).commit();
	}
	
	public static String getUpdateTriggerTitle(Context ctx){
		return getInstance(ctx).getString(KEY_UPDATE_TRIGGER_TITLE, " ");
	}
	
	/**
	 * Stores value under the uid as its key; the argument order is value then uid, unlike
	 * setImageUri, which takes name then path.
	 */
	public static void setZxt120Panel(Context ctx,String value,String uid){
		getInstance(ctx).edit()
		.putString(uid,value).commit();
	}
	
	public static String getZxt120Panel(Context ctx,String uid){
		// Unlike the image getters, an unset uid yields an empty string here.
		return getInstance(ctx).getString(uid,"");
	}
	
	public static void setHideScenePic(Context ctx, boolean hide){
		getInstance(ctx).edit()
		.putBoolean(KEY_HIDE_SCENE_PIC, hide).commit();
	}
	
	public static boolean getHideScenePic(Context ctx){
		return getInstance(ctx).getBoolean(KEY_HIDE_SCENE_PIC,false);
	}
	
	public static void setTemperatureUnit(Context ctx, boolean fahrenheit){
		getInstance(ctx).edit()
		.putBoolean(KEY_TEMPERATURE_UNIT, fahrenheit).commit();
	}
	
	public static boolean getTemperatureUnit(Context ctx){
		return getInstance(ctx).getBoolean(KEY_TEMPERATURE_UNIT,false);
	}

    public static void setSceneImgPath(Context ctx, String path, String name){
		getInstance(ctx).edit()
		.putString(name, path).commit();
	}

    public static String getSceneImgPath(Context ctx, String name){
		return getInstance(ctx).getString(name, " ");
	}
	
	public static void setDoorPhone1(Context ctx,String path){
		getInstance(ctx).edit()
		.putString(KEY_DOOR_PHONE_1, path).commit();
	}
	
	public static String getDoorPhone1(Context ctx){
		return getInstance(ctx).getString(KEY_DOOR_PHONE_1, " ");
	}
	
	public static void setDoorPhone2(Context ctx,String path){
		getInstance(ctx).edit()
		.putString(KEY_DOOR_PHONE_2, path).commit();
	}
	
	public static String getDoorPhone2(Context ctx){
		return getInstance(ctx).getString(KEY_DOOR_PHONE_2, " ");
	}
	
	public static void setDoorPhone3(Context ctx,String path){
		getInstance(ctx).edit()
		.putString(KEY_DOOR_PHONE_3, path).commit();
	}
	
	public static String getDoorPhone3(Context ctx){
		return getInstance(ctx).getString(KEY_DOOR_PHONE_3, " ");
	}
	
	public static void setDoorPhone4(Context ctx,String path){
		getInstance(ctx).edit()
		.putString(KEY_DOOR_PHONE_4, path).commit();
	}
	
	public static String getDoorPhone4(Context ctx){
		return getInstance(ctx).getString(KEY_DOOR_PHONE_4, " ");
	}
	
	/**
	 * Clamps the value into 0..100 before saving, so 150 is stored as 100 and -5 as 0. The key is
	 * the zone number as decimal text, so zone 3 is stored under "3", in the same file as every
	 * other key.
	 */
	public static void setPIRValue(Context ctx, int value, int zone){
		if(value < 0) value = 0;
		else if(value > 100) value = 100;
		getInstance(ctx).edit().putInt(String.valueOf(zone), value).commit();
	}
	
	public static int getPIRValue(Context ctx, int zone){
		// Returns 0 for a zone that was never set.
		return getInstance(ctx).getInt(String.valueOf(zone), 0);
	}
	
	public static int getDirectEntry(Context ctx) {
		return getInstance(ctx).getInt(KEY_DIRECT_ENTRY, 0);
	}
	
	public static void setDirectEntry(Context ctx, int value) {
		getInstance(ctx).edit().putInt(KEY_DIRECT_ENTRY, value).commit();
	}
	
	public static void setLogSequence(Context ctx, long seq){
		getInstance(ctx).edit()
		.putLong(KEY_LOG_SEQUENCE, seq).commit();
	}
	
	/**
	 * Per-device variant: the UID itself is the key, kept apart from the single KEY_LOG_SEQUENCE
	 * value written by the overload above.
	 */
	public static void setLogSequence(Context ctx, String UID, long seq){
		getInstance(ctx).edit()
		.putLong(UID, seq).commit();
	}
	
	public static long getLogSequence(Context ctx, String UID){
		// -1 means no sequence has been stored for this UID; the overload below uses the same
		// sentinel for the global key.
		return getInstance(ctx).getLong(UID, -1);
	}
	
	public static long getLogSequence(Context ctx){
		return getInstance(ctx).getLong(KEY_LOG_SEQUENCE, -1);
	}
	
	public static void setEmail(Context ctx, String email){
		getInstance(ctx).edit().putString(KEY_EMAIL, email).commit();
	}
	
	public static String getEmail(Context ctx){
		return getInstance(ctx).getString(KEY_EMAIL, "office@vendor.example");
	}
	
	public static void setPhoneNum(Context ctx, String phone){
		getInstance(ctx).edit().putString(KEY_PHONE, phone).commit();
	}
	
	public static String getPhoneNum(Context ctx){
		return getInstance(ctx).getString(KEY_PHONE, "+10000000000");
	}
	
	public static void setLanguage(Context ctx, String language){
		getInstance(ctx).edit().putString(KEY_LANGUAGE, language).commit();
	}
	
	public static String getLanguage(Context ctx){
		return getInstance(ctx).getString(KEY_LANGUAGE, "English");
	}
	
	public static void setMode(Context ctx, String mode){
		getInstance(ctx).edit().putString(KEY_MODE, mode).commit();
	}
	
	public static String getMode(Context ctx){
		return getInstance(ctx).getString(KEY_MODE, "Sunny");
	}
	
	public static void setRoomZoneNumber(Context ctx,String zone) {
		getInstance(ctx).edit().putString(KEY_ZONE, zone).commit();
	}
	
	public static String getRoomZoneNumber(Context ctx){
		return getInstance(ctx).getString(KEY_ZONE, "5");
	}
	
	/**
	 * Reads versionName for this app's own package from the package manager rather than from the
	 * preferences; if the lookup throws NameNotFoundException, the stack trace is printed and "0"
	 * is returned.
	 */
	public static String getAppVersion(Context ctx) {
		String ver = "0";
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			ver = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return ver;
	}
	
	public static void setGatewayVersion(Context ctx, String version) {
		getInstance(ctx).edit().putString(KEY_GATEWAY_VERSION, version).commit();
	}
	
	public static String getGatewayVersion(Context ctx){
		return  getInstance(ctx).getString(KEY_GATEWAY_VERSION, "");
	}
	
	public static void setGatewayIP(Context ctx, String ip) {
		getInstance(ctx).edit().putString(KEY_GATEWAY_IP, ip).commit();
	}
	
	public static String getGatewayIP(Context ctx) {
		return getInstance(ctx).getString(KEY_GATEWAY_IP, "guest.vendor.example:8001");
	}
	
	
	public static void setSceneHomepageCamera(Context ctx, String UID) {
		getInstance(ctx).edit().putString(KEY_SCENE_HOMEPAGE_CAMERA_UID, UID).commit();
	}
	
	public static String getSceneHomepageCamera(Context ctx) {
		return getInstance(ctx).getString(KEY_SCENE_HOMEPAGE_CAMERA_UID, "");
	}
	
	public static void setGatewayUID(Context ctx, String uid) {
		getInstance(ctx).edit().putString(KEY_GATEWAY_UID, uid).commit();
	}
	
	public static String getGatewayUID(Context ctx) {
		return getInstance(ctx).getString(KEY_GATEWAY_UID, "");
	}
	
	public static void setGatewayUsername(Context ctx, String username) {
		getInstance(ctx).edit().putString(KEY_GATEWAY_USERNAME, username).commit();
	}
	
	public static String getGatewayUsername(Context ctx) {
		return getInstance(ctx).getString(KEY_GATEWAY_USERNAME, "admin");
	}
	

	public static void setGatewayPassword(Context ctx, String pwd) {
		getInstance(ctx).edit().putString(KEY_GATEWAY_PASSWORD, pwd).commit();
	}
	
	public static String getGatewayPassword(Context ctx) {
		return getInstance(ctx).getString(KEY_GATEWAY_PASSWORD, "888888");
	}
	
	public static void setUsingTunnel(Context ctx, boolean usingTunnel) {
		getInstance(ctx).edit().putBoolean(KEY_USING_TUNNEL, usingTunnel).commit();
	}
	
	public static boolean getUsingTunnel(Context ctx) {
		return getInstance(ctx).getBoolean(KEY_USING_TUNNEL, false);
	}
	
	/**
	 * True only when the tunnel flag is set and a non-empty gateway UID is stored; with the flag
	 * on but no UID saved (the fallback is ""), it returns false.
	 */
	public static boolean isUsingGatewayUID(Context ctx) {
		return getUsingTunnel(ctx) && !getGatewayUID(ctx).isEmpty();
	}

	/**
	 * SQLite helper for camera.db, which has one table with one row per camera, keyed by the
	 * unique uuid column. Its static methods are the entry points, and each one opens and closes
	 * its own connection.
	 */
	public static class CameraLocalSQLHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "camera.db";
		private static final int DATABASE_VERSION = 1;
		private static final String CAMERA_TABLE_NAME = "camera_table";
		private static final String KEY_PASSWORD = "password";
		private static final String KEY_UID = "uuid";
		private static final String KEY_NAME = "name";
		private static final String KEY_ACCOUNT = "account";
		private static final String KEY_CAMERA_BITMAP = "camera_bitmap";

		// here we use the linked list to contain the cameras so that there is
		// no need to query
		// database every time you update your UI.
		static LinkedList<CameraDevice> cameras;

		public CameraLocalSQLHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Lets a caller choose a database file, cursor factory and version other than the fixed
		 * ones the first constructor passes.
		 */
		public CameraLocalSQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Synchronized so that concurrent first calls build the list only once. Once the list
		 * exists, the same object is returned without touching the database, so rows later
		 * inserted or deleted through the other methods here do not show up in it. If the table is
		 * empty on the first call, an empty list is cached and returned from then on.
		 */
		public static synchronized LinkedList<CameraDevice> getAllCamera(Context ctx) {
			if(cameras != null) {
				return cameras;
			}
			else {
				// Created before the query so that the cache is set even when the table has no
				// rows.
				cameras = new LinkedList<CameraDevice>();
			}

			CameraLocalSQLHelper sqlHelper = new CameraLocalSQLHelper(ctx);
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT *  FROM " + CAMERA_TABLE_NAME, null);

			// The getCount check guards the do-while loop, which would otherwise read a row from
			// an empty cursor before moveToNext is ever checked.
			if (cursor.getCount() != 0) {
				cursor.moveToPosition(0);
				do {
					CameraDevice cameraDevice = new CameraDevice(ctx, cursor.getString(cursor.getColumnIndex(KEY_NAME)), cursor.getString(cursor.getColumnIndex(KEY_UID)),
							cursor.getString(cursor.getColumnIndex(KEY_ACCOUNT)), cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)));
					// The column holds text produced by BitmapConverter.BitMapToString in
					// insertOrUpdateCameraData, or an empty string when no snapshot was saved;
					// BitmapConverter turns it back into a Bitmap here.
					cameraDevice.snapshot = BitmapConverter.StringToBitMap(cursor.getString(cursor.getColumnIndex(KEY_CAMERA_BITMAP)));
					cameras.add(cameraDevice);
				} while (cursor.moveToNext());
			}
			// Cursor, database and helper are closed in that order; the returned list holds its
			// own CameraDevice objects, so it stays usable after the connection is gone.
			cursor.close();
			db.close();
			sqlHelper.close();
			return cameras;
		}

		/**
		 * Scans every row and compares uuid in Java rather than filtering in SQL, and it neither
		 * reads nor fills the cached list. Returns null when no row matches; because uuid is
		 * UNIQUE, at most one row can match, and the loop stops there.
		 */
		public static CameraDevice getCameraWithUid(Context ctx, String uid) {
			CameraLocalSQLHelper sqlHelper = new CameraLocalSQLHelper(ctx);
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			CameraDevice cameraDevice = null;
			Cursor cursor = db.rawQuery("SELECT *  FROM " + CAMERA_TABLE_NAME, null);

			if (cursor.getCount() != 0) {
				cursor.moveToPosition(0);
				do {
					if(cursor.getString(cursor.getColumnIndex(KEY_UID)).equals(uid)) {
						cameraDevice = new CameraDevice(ctx, cursor.getString(cursor.getColumnIndex(KEY_NAME)), cursor.getString(cursor.getColumnIndex(KEY_UID)),
							cursor.getString(cursor.getColumnIndex(KEY_ACCOUNT)), cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)));
						cameraDevice.snapshot = BitmapConverter.StringToBitMap(cursor.getString(cursor.getColumnIndex(KEY_CAMERA_BITMAP)));
						break;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			sqlHelper.close();
			return cameraDevice;
		}

		/**
		 * Builds a full row from the device and writes it with replace. Under SQLite's REPLACE
		 * conflict rule, an existing row with the same uuid is removed and the new one inserted,
		 * so one call serves both to add and to update.
		 */
		public static boolean insertOrUpdateCameraData(Context ctx, CameraDevice cameraDevice) {
			CameraLocalSQLHelper sqlHelper = new CameraLocalSQLHelper(ctx);
			SQLiteDatabase db = sqlHelper.getWritableDatabase();

			ContentValues replaceValue = new ContentValues();
			replaceValue.put(KEY_NAME, cameraDevice.name);
			replaceValue.put(KEY_UID, cameraDevice.uid);
			replaceValue.put(KEY_ACCOUNT, cameraDevice.account);
			replaceValue.put(KEY_PASSWORD, cameraDevice.password);

			Bitmap snapshot = cameraDevice.getSnapShot();
			if(snapshot != null){
				String base64String = BitmapConverter.BitMapToString(snapshot);
				replaceValue.put(KEY_CAMERA_BITMAP, base64String);
			}
			else{
				// A missing snapshot is stored as an empty string rather than left null.
				replaceValue.put(KEY_CAMERA_BITMAP, "");
			}

			long result = db.replace(CAMERA_TABLE_NAME, null, replaceValue);
			db.close();
			sqlHelper.close();
			// replace returns the new row id, or -1 on failure, so any positive id counts as
			// success.
			return result > 0;
		}

		/**
		 * Matches on uuid alone. Returns true when at least one row was removed and false when the
		 * uid was not in the table.
		 */
		public static boolean deleteCameraFromDB(Context ctx, CameraDevice cameraDevice) {
			CameraLocalSQLHelper sqlHelper = new CameraLocalSQLHelper(ctx);
			SQLiteDatabase db = sqlHelper.getWritableDatabase();
			int result = db.delete(CAMERA_TABLE_NAME, "uuid =? ", new String[] { cameraDevice.uid });
			db.close();
			sqlHelper.close();
			return result != 0;
		}

		public static boolean deleteAllCameraFromDB(Context ctx) {
			CameraLocalSQLHelper sqlHelper = new CameraLocalSQLHelper(ctx);
			SQLiteDatabase db = sqlHelper.getWritableDatabase();
			// A null where clause removes every row. The result is the count deleted, so an
			// already empty table reports false.
			int result = db.delete(CAMERA_TABLE_NAME, null, null);
			db.close();
			sqlHelper.close();
			return result != 0;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// uuid is the only UNIQUE column, which is what lets replace act as an update;
			// camera_bitmap is the only column allowed to be null.
			String DATABASE_CREATE_CAMERA_TABLE = "create table " + CAMERA_TABLE_NAME + "( " + 
				"name text(100) not null, " + 
				"uuid text(100) NOT NULL UNIQUE, " + 
				"account text(100) not null, " + 
				"camera_bitmap text, " + 
				"password text(100) not null" + 
			");";

			db.execSQL(DATABASE_CREATE_CAMERA_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs only when DATABASE_VERSION is raised above the version stored on the device; it
			// drops the table and rebuilds it, discarding every saved camera.
			db.execSQL("DROP TABLE IF EXISTS " + CAMERA_TABLE_NAME);
			onCreate(db);
		}
	}
}
