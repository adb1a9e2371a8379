/*
 * Tests local notifications: scheduling through the activity's AlarmCreator, posting when the
 * alarm fires, and clearing both. It also tests NotificationStorage's static records, which group
 * entries by semantic value, join their texts, and pick a notification id for a semantic.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import keengame.StartHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.atomic.AtomicInteger;

// Local notifications through the launcher activity's AlarmCreator, and their storage.
public class NotificationTest extends GameTestCase
{
	@Test
	public void alarmPostsTheNotificationAndClearCancelsBoth()
	{
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// One minute ahead, so the alarm is still pending when it is checked.
		long at = System.currentTimeMillis() + 60000;

		activity.getAlarmCreator().createNotificationAlarm("daily", "Your crops are ready", 12, at);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(at, alarm.getTriggerAtMs());

		// Firing runs the alarm's intent; after the looper runs, notification 12 is posted on the
		// "daily" channel and opens MainActivity when tapped.
		shadowOf(alarmManager).fireAlarm(alarm);
		StartHarness.run(20);
		Notification notification = shadowOf(notificationManager).getNotification(12);
		assertEquals("Your crops are ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("daily", notification.getChannelId());
		assertEquals(MainActivity.class.getName(),
			shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Leaves one alarm pending, so clearing is checked on a scheduled alarm as well as on a
		// posted notification.
		activity.getAlarmCreator().createNotificationAlarm("daily", "Come back", 13, at);
		activity.getAlarmCreator().clearAllNotificationsAndAlarms();
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		assertEquals(0, shadowOf(notificationManager).size());
	}

	@Test
	public void storageGroupsBySemanticAndJoinsTheNewest()
	{
		// The storage is static, so it is cleared first to keep entries from other tests out.
		NotificationStorage.clearAllNotifications();
		NotificationStorage.updateNotification(1, 5, "old harvest");
		NotificationStorage.updateNotification(2, 0, "plain");
		NotificationStorage.updateNotification(3, 5, "new harvest");
		NotificationStorage.updateNotification(4, 0, "other plain");

		// Newest first: for semantic 5 only the newest text, "new harvest", is kept, while both
		// semantic-0 entries stay, giving 3.
		assertEquals("other plain\nnew harvest\nplain", NotificationStorage.getConcatenatedNotifications());
		assertEquals(3, NotificationStorage.getNumberOfNotifications());

		AtomicInteger count = new AtomicInteger();
		// Semantic 5 already has entries, so the id first stored for it, 1, comes back in place of
		// the proposed 7, with count set to 3; for semantic 0 the proposed 7 is returned and count
		// is 1.
		assertEquals(1, NotificationStorage.getNotificationIdForSemantic(count, 7, 5));
		assertEquals(3, count.get());
		assertEquals(7, NotificationStorage.getNotificationIdForSemantic(count, 7, 0));
		assertEquals(1, count.get());

		NotificationStorage.clearAllNotifications();
		// An empty store joins to the empty string, not null.
		assertEquals("", NotificationStorage.getConcatenatedNotifications());
		assertEquals(0, NotificationStorage.getNumberOfNotifications());
	}
}
