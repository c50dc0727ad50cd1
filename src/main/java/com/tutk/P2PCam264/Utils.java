/*
 * Builds timestamped media paths under the AppConfig folders, shows a progress dialog that closes
 * itself, checks a device UID with a remote auth service, and reports whether this app owns the
 * top task. The path helpers chain from file to device folder to base folder, and each level calls
 * mkdirs, so asking for a path also creates its directories. The auth check relies on md5 and on
 * AppConfig.name and HAS_UID_AUTH_CHECK.
 */
package com.tutk.P2PCam264;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * The path is returned whatever mkdirs reports, so callers get it even when the folder could
	 * not be created.
	 */
	static String getRecordingLocation() {
		String path = AppConfig.RECORDING_PATH_PREFIX;
		new File(path).mkdirs();
		return path;
	}
	static String getRecordingDir(String devUID) {
		String path = getRecordingLocation() + "/Video_" + devUID;
		new File(path).mkdirs();
		return path;
	}
	static String getRecordingFilePath(String devUID) {
		return getRecordingFilePath(devUID, System.currentTimeMillis());
	}
	/**
	 * Yields base/Video_<UID>/VyyyyMMdd_HHmmss.mp4, where the timestamp comes from eventTime
	 * rather than the current clock.
	 */
	static String getRecordingFilePath(String devUID, long eventTime) {
		String path = getRecordingDir(devUID) + "/" + Utils.getFileNameWithTime("V", eventTime, ".mp4");
		return path;
	}
	
	static String getSnapshotLocation() {
		String path = AppConfig.SNAPSHOT_PATH_PREFIX;
		new File(path).mkdirs();
		return path;
	}
	static String getSnapshotDir(String devUID) {
		String path = getSnapshotLocation() + "/Image_" + devUID;
		new File(path).mkdirs();
		return path;
	}
	static String getSnapshotFilePath(String devUID) {
		String path = getSnapshotDir(devUID) + "/"
				+ Utils.getFileNameWithTime("I", ".jpg");
		return path;
	}
	/**
	 * Builds prefix + yyyyMMdd_HHmmss + format in the default time zone, zero-padding every field
	 * except the year; Calendar.MONTH counts from 0, hence the +1.
	 */
	static String getFileNameWithTime(String prefix, long time, String format ) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int mSec = c.get(Calendar.SECOND);
		StringBuffer sb = new StringBuffer();
		sb.append(prefix);
		sb.append(mYear);
		if (mMonth < 10)
			sb.append('0');
		sb.append(mMonth);
		if (mDay < 10)
			sb.append('0');
		sb.append(mDay);
		sb.append('_');
		if (mHour < 10)
			sb.append('0');
		sb.append(mHour);
		if (mMinute < 10)
			sb.append('0');
		sb.append(mMinute);
		if (mSec < 10)
			sb.append('0');
		sb.append(mSec);
		sb.append(format);
		return sb.toString();
	}
	static String getFileNameWithTime(String prefix, String format ) {
		return getFileNameWithTime(prefix, System.currentTimeMillis(), format );
	}
	
	/**
	 * Returns 32 lowercase hex digits of the MD5 of the string's default-charset bytes, and null
	 * is returned unchanged. Signum 1 keeps the BigInteger positive. toString(16) drops leading
	 * zeros, which the loop puts back.
	 */
	public static String md5(String input){
		if(input!=null) {
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			md.update(input.getBytes());
			BigInteger hash = new BigInteger(1, md.digest());
			input = hash.toString(16);
			while ( input.length() < 32 )
				input = "0" + input;
			
		}
		
		
		return input;
	}
	
	/**
	 * Returns true unless the server's JSON "result" is exactly "auth fail". A disabled check, I/O
	 * or JSON errors, "error" and any other value all yield true. The request carries the UID, the
	 * app name and an MD5 of a fixed prefix plus name, UID, name, so the server can recompute the
	 * hash. The network read blocks, so on Android this must run off the main thread.
	 */
	static boolean chechAuth(String UID) {
		boolean res = true; 
		if (AppConfig.HAS_UID_AUTH_CHECK == false)
			return res;
			
		
		String appname = AppConfig.name;
		String plaintext = "RALMEVEX"+appname+UID+appname;
		String hash = Utils.md5(plaintext);
		String authUrl = "http://auth.example/auth/"+appname+".php?uid="+UID+"&appname="+appname+"&hash="+hash;
		
		
		String result;
		try {
			URL url = new URL(authUrl);
			URLConnection conn = url.openConnection();
			
			// The whole response is joined into one string with line breaks dropped before it is
			// parsed as a single JSON object.
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String data = "";
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				data += inputLine;
			}
			
			JSONObject jObj = new JSONObject(data);
			result = jObj.getString("result");
			
			Log.i("p2pipcam", "auth with result "+result);
			
			if (result.equals("ok")) {
				res = true;
			}
			else if (result.equals("auth fail")) {
				res = false;
			}
			else if (result.equals("error")) {
				res = true;
			}
			else {
				res = true;
			}
			
		} catch (IOException e) {	
			Log.e("p2pipcam", "auth fail: IOException");
			e.printStackTrace();			
			
		} catch (JSONException e) {
			Log.e("p2pipcam", "auth fail: JSONException");
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * Shows an indeterminate dialog and dismisses it after sec * 1000 ms, so 3 gives 3000 ms.
	 * onDismissDialog runs on any dismissal, whether by the timer or a user cancel. The Handler
	 * binds to the caller's Looper, so the caller must be on a Looper thread, normally the UI
	 * thread.
	 */
	public static void startOnLoadingDialog(Context context, String title, String message, final int sec,
			boolean is_cancelable, final Runnable onDismissDialog) {
		final ProgressDialog dialog = new ProgressDialog(context);
		if (title != null)
			dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(is_cancelable);
		if (onDismissDialog!=null)
			dialog.setOnDismissListener(new ProgressDialog.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dismissedDialog) {
					onDismissDialog.run();
				}
			});
		dialog.show();

		Handler handlerTimer = new Handler();
		handlerTimer.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopOnLoadingDialog(dialog);
			}
		}, sec * 1000);
	}
	/**
	 * Exceptions from dismiss are swallowed, so the delayed timer cannot throw even if the
	 * dialog's window is gone.
	 */
	private static void stopOnLoadingDialog(Dialog dialog) {
		if (dialog != null)
			try{
			dialog.dismiss();
		    }catch(Exception e){}
	}
	
	public static String getRunningAppName(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the topmost task is requested; the result is its package name, or "" when the list
		// is empty.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		String topActivityName;

		if (!taskInfo.isEmpty()) {
			ComponentName topActivity = (taskInfo.get(0)).topActivity;
			topActivityName = topActivity.getPackageName();
		} else {
			topActivityName = "";
		}
		return topActivityName;
	}
	/**
	 * True when the top task's package equals this app's package; the empty fallback never equals
	 * a real package name.
	 */
	public static boolean isRunningForeground(Context context) {
		return context.getPackageName().equals(
				Utils.getRunningAppName(context));
	}
}
