/*
 * Turns a received broadcast into a posted notification. It reads the channel id, request code,
 * activity class name, small icon and body text from the intent's extras. It then builds a pending
 * intent that opens that activity and posts the notification with the app's label as its title.
 */
package com.selrarix.gameframework;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms that AlarmCreator schedules and posts their notification, which opens the
 * game's activity when tapped.
 */
public class NotificationCreator extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String channelId = intent.getStringExtra("channelId");
		// A request code that is absent reads as 0; it keys both the pending intent and the posted
		// notification.
		int requestCode = intent.getIntExtra("requestCode", 0);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent activityIntent = new Intent();
		activityIntent.setClassName(context, intent.getStringExtra("ActivityClassName"));
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, activityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		// From API 26 a notification must name a channel, so the channel is created on first use,
		// with its id also as its visible name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notificationManager.getNotificationChannel(channelId) == null) {
				notificationManager.createNotificationChannel(
						new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
			}
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context);
		}

		builder.setSmallIcon(intent.getIntExtra("SmallIcon", 0))
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(intent.getStringExtra("bodyText"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// Posting under the request code means a later alarm with the same code replaces this
		// notification instead of adding one.
		notificationManager.notify(requestCode, builder.build());
	}
}
