/*
 * Handles each incoming push message on a background worker. It reads the "message" extra and
 * shows it as a status-bar notification that opens LoginActivity when tapped. It then passes the
 * intent back to GcmBroadcastReceiver to finish.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class GcmIntentService extends IntentService {
	private final static String TAG = "omom GcmIntentService";
	private final static String senderId = "YOUR_GCM_SENDER_ID";
	private final int NOTIFICATION_ID = 1000;

	public GcmIntentService() {
		// IntentService uses this string to name its worker thread.
		super(senderId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "Received message");
		Bundle extras = intent.getExtras();
		String message = extras.getString("message");
		sendNotification(message);
		// Called only after the notification is posted, which marks the end of work for this
		// intent.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// send notification to status bar.
	private void sendNotification(String msg) {

		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent i = new Intent(this, LoginActivity.class);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message
		// rather than creating a new one each time.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setVibrate(new long[] { 0, 0 })
				.setSmallIcon(R.drawable.ic_launcher)
				.setStyle( new NotificationCompat.BigPictureStyle().setSummaryText(msg))
				.setContentText(msg);
		mBuilder.setContentIntent(pendingIntent);
		Notification notification = mBuilder.build();
		// The fixed id 1000 makes each new message replace the previous notification instead of
		// adding another.
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	// end send notification to status bar.
}
