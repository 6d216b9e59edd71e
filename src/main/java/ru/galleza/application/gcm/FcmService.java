/*
 * Handles incoming Firebase data messages by logging every key and value of the payload, then
 * posting a notification whose title and text come from the "title" and "message" entries. Tapping
 * the notification opens the store page for the package named by
 * NewAppDialogFragment.NEW_APP_PACKAGE.
 */
package ru.galleza.application.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.galleza.application.R;
import ru.galleza.application.app.fragments.NewAppDialogFragment;

/**
 * [FCM] Сервис, получает данные из пуш уведомлений и показывает уведомление со ссылкой на новое приложение
 */
public class FcmService extends FirebaseMessagingService {


	public FcmService() {
		super();
	}

	@Override
	public void onMessageReceived(final RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		final Map<String, String> data = remoteMessage.getData();
		for (final Map.Entry<String, String> map : data.entrySet()) {
			Log.d("fcm_token", "data: " + map.getKey() + ", " + map.getValue());
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + NewAppDialogFragment.NEW_APP_PACKAGE));
		// Channel id "1" is used as the notification channel. A missing "title" or "message" key
		// gives null text, because Map.get returns null.
		final Notification notification = new NotificationCompat.Builder(this, "1")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentText(data.get("message"))
				.setContentTitle(data.get("title"))
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
				.build();
		// The fixed id 0 makes each new push replace the previous notification instead of
		// stacking.
		NotificationManagerCompat.from(this).notify(0, notification);
	}
}
