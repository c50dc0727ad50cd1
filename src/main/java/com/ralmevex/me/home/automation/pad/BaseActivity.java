package com.ralmevex.me.home.automation.pad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralmevex.me.define.RegisteredDevice;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseActivity extends FragmentActivity {

	private static final String PROPERTY_APP_VERSION = "";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String PROPERTY_REG_ID = "registration_id";
	// GCM Values
	private static final String EXTRA_MESSAGE = "message";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private GoogleCloudMessaging gcm;
	private AtomicInteger msgId = new AtomicInteger();
	public static String registerID;
	private int NOTIFICATION_ID = 1000;

	/**
	 * Returns the manifest versionCode; stored beside the registration ID so an app update
	 * invalidates it.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	protected void registerGCM() {
		if (checkGooglePlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
			// registerID is static, so once any instance has set it, getRegistrationId returns it
			// without reading preferences; registration still runs afresh below.
			registerID = getRegistrationId();
			registerInBackground();
		}
	}

	// Check the device to make sure it has the Google Play Services APK.
	// If it
	// doesn't, display a dialog that allows users to download the APK from
	// the
	// Google Play Store or enable it in the device's system settings.
	boolean checkGooglePlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(BaseActivity.this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.e("momo", "This devies is not supperted!");
				sendNotification("This devies is not supperted!");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns "" when nothing is stored or when the stored app version differs from the current
	 * one; callers treat "" as not registered.
	 */
	public String getRegistrationId() {
		if (registerID != null) {
			return registerID;
		}
		SharedPreferences prefs = getGCMPreferences(BaseActivity.this);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.e("momo", "Registration not found.");
			sendNotification("Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the
		// registration ID
		// since the existing regID is not guaranteed to work with the
		// new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(BaseActivity.this);
		if (registeredVersion != currentVersion) {
			Log.e("momo", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Both the ID and version live in the file named after MainActivity, not this class, so all
	 * subclasses share one store.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	// Registers the application with GCM servers asynchronously.
	// Stores the registration ID and the app versionCode in the
	// application's
	// shared preferences.
	void registerInBackground() {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
					}
					// Blocking network call, allowed here only because this runs on the
					// AsyncTask's worker thread.
					registerID = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + registerID;
					Log.e("momo", "msg :" + msg);
					// Backend sync runs before persisting, so if it throws an unchecked exception
					// the ID is not stored and registration repeats next time.
					LocalStorageManager.setToken(BaseActivity.this, registerID);
					sendRegistrationIdToBackend();
					// Persist the regID - no need to register again.
					storeRegistrationId(BaseActivity.this, registerID);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Log.e("momo", "msg :" + msg);
					sendNotification(msg);
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(new String[0]);
	}

	// Records this device in the registered device list and sends it to the
	// server.
	private void sendRegistrationIdToBackend() {

		RegisteredDevice mRegisteredDevice = new RegisteredDevice(registerID,
				this);
		// Only a newly added device triggers trimming and a server update; a known ID sends
		// nothing.
		boolean isNew = RegisteredDevice.updateRegisterDevice(
				MainActivity.sRegisteredDevices, mRegisteredDevice);
		if (isNew) {
			MainActivity.sRegisteredDevices = getLastTen(MainActivity.sRegisteredDevices);
			// Servers at or above verBlock get the register call; older ones get the full info
			// update.
			if (MainActivity.gCompareVer >= MainActivity.verBlock) {
				NetworkManager.sendRegisterDevice(this, "");
			} else {
				NetworkManager.sendNewInfosToServer(this);
			}
		}
	}

	/**
	 * Keeps the 10 newest entries at the list's tail; e.g. 13 entries yield indices 3 to 12. The
	 * result is a view backed by the original list.
	 */
	private static List<RegisteredDevice> getLastTen(List<RegisteredDevice> list) {
		if (list.size() > 10) {
			int l = list.size();
			list = list.subList(l - 10, l);
		}
		return list;
	}

	// Stores the registration ID and the app versionCode in the
	// application's
	// {@code SharedPreferences}.
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		sendNotification("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.apply();
	}

	// Notifications are disabled; the message is dropped.
	private void sendNotification(String msg) {
	}
}
