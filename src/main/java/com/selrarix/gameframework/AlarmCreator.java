/*
 * Schedules and clears alarms whose broadcast intents target NotificationCreator. The constructor
 * fixes the context, activity class name and small icon id that every scheduled intent carries as
 * extras. createNotificationAlarm keys each alarm by its request code.
 * clearAllNotificationsAndAlarms rebuilds intents for request codes 0 to 255 to cancel their
 * alarms, then removes all of the app's posted notifications.
 */
package com.selrarix.gameframework;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmCreator {
	private String m_activityClassName;
	private int m_smallIcon;
	private Context m_context;
	
	public AlarmCreator(Context context, String activityClassName, int smallIcon) {
		m_context = context;
		m_activityClassName = activityClassName;
		m_smallIcon = smallIcon;
	}		

	private Intent getNotificationIntent() {
		return new Intent(m_context, NotificationCreator.class);
	}
	
	public void clearAllNotificationsAndAlarms() {
		// AlarmManager matches alarms by intent target and request code, so alarms scheduled with
		// codes outside 0 to 255 stay set.
		for (int i = 0; i < 256; i++) {
			// must create a pendingIntent with the exact same intended target component
			Intent notificationIntent = getNotificationIntent();
			PendingIntent sender = PendingIntent.getBroadcast(m_context, i, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			// now, we can cancel
			AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(sender);
		}
		NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	
	public void createNotificationAlarm(String channelId, String bodyText, int requestCode, long triggerAtTime) {
		Intent notificationIntent = getNotificationIntent();
		notificationIntent.putExtra("channelId", channelId);
		notificationIntent.putExtra("bodyText", bodyText);
		notificationIntent.putExtra("requestCode", requestCode);			
		notificationIntent.putExtra("ActivityClassName", m_activityClassName);
		notificationIntent.putExtra("SmallIcon", m_smallIcon);
		// The request code keys the alarm: scheduling again with the same code replaces the
		// earlier one rather than adding another.
		PendingIntent sender = PendingIntent.getBroadcast(m_context, requestCode, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP reads triggerAtTime as wall-clock milliseconds since the epoch and wakes the
		// device when it fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, sender);
	}	
}
