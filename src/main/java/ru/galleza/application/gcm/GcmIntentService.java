/*
 * Handles GCM intents on the IntentService worker thread by reading the GCM message type and the
 * extras. Send errors and server-side deletions produce a diagnostic notification, and ordinary
 * messages show their "message" extra. After any of these branches the intent goes back to
 * GcmBroadcastReceiver.completeWakefulIntent. Both notification builders use the app name as
 * title, the default sound and auto-cancel. They also share NOTIFICATION_ID, so a new notification
 * replaces the one already shown.
 */
package ru.galleza.application.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.utils.LogUtils;

public class GcmIntentService extends IntentService {

	public static final String GCM = "GCM";
	public static final String GALLEZA_PUSH_MESSAGE = "galleza_push_message";
	public static final String GALLEZA_MESSAGE_ID = "galleza:message:id";
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		LogUtils.e("PUSH", extras.toString());
		// An empty extras bundle skips every branch, yet the wakeful intent is still completed
		// below.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendIncorrectNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendIncorrectNotification("Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// The extra may be any object type; its toString() becomes the notification text.
				// A missing key shows nothing.
				Object ooo = extras.get("message");
				if (ooo != null)
					sendObjectNotification(ooo);
			}
		}
		// Placed after the branches so it runs whatever message type arrived, unknown types
		// included.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * The expanded view shows the full text through BigTextStyle, while the collapsed view shows
	 * the same string as content text.
	 */
	private void sendObjectNotification(Object message) {
		if (message == null)
			return;
		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(GallezaApp.getContext(), 0, intent, 0);
		NotificationManager notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(message.toString()))
				.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
				.setContentText(message.toString())
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.build();
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Uses the same layout as sendObjectNotification, but for the error and deletion texts built
	 * in onHandleIntent, e.g. "Send error: Bundle[...]".
	 */
	private void sendIncorrectNotification(String text) {
		NotificationManager notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(GallezaApp.getContext(), 0, intent, 0);
		Notification notification = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(text))
				.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.build();
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

}
