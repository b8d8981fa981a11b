/*
 * Checks LocalNotification against Robolectric's alarm and notification shadows. setNotification
 * must leave one wake-up alarm per id, and firing that alarm must show the notification with the
 * given texts. The cancel methods must remove shown notifications, pending alarms, or both. Each
 * test starts a fresh Unity activity, fires alarms by sending their PendingIntent and idling the
 * main looper, and then counts what the shadows hold.
 */
package com.beldavan.notification.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
	private Activity unity;
	/**
	 * These shadows record every alarm set and every notification posted through the activity's
	 * services, and the tests count them.
	 */
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void startUnity()
	{
		unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		alarms = shadowOf((AlarmManager)unity.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager)unity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Android delivers the next due alarm's broadcast, as the system does when it fires. */
	private void fireNextAlarm() throws Exception
	{
		// getNextScheduledAlarm removes the earliest alarm from the shadow, so repeated calls fire
		// the alarms in trigger order and lower the scheduled count by one each time.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void schedule(int id)
	{
		// Every alarm set this way is due 60 s ahead; the title T1, T2 and so on tells the
		// notifications apart.
		LocalNotification.setNotification(id, "T" + id, "X", "S", "I", 60, false);
	}

	@Test
	public void schedulesOneWakeupAlarmAfterTheGivenSeconds()
	{
		long before = System.currentTimeMillis();
		LocalNotification.setNotification(1, "T", "X", "S", "I", 60, false);
		LocalNotification.setNotification(2, "T", "X", "S", "I", 2592000, false);

		assertEquals(2, alarms.getScheduledAlarms().size());
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The call happened somewhere between before and now, so the trigger must fall 60000 ms
		// after a moment in that window.
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		// The first alarm was removed above, so this reads the 30-day one: 2592000 s is 2592000000
		// ms, which is past int range, hence the long literal.
		assertTrue(alarms.getNextScheduledAlarm().triggerAtTime >= before + 2592000000L);
	}

	@Test
	public void showsTheNotificationWhenTheAlarmFires() throws Exception
	{
		LocalNotification.setNotification(7, "Title", "Text", "Sub", "Info", 60, false);
		// Id 8 asks for the timestamp and id 7 does not; both are due at the same time, so both
		// alarms are fired.
		LocalNotification.setNotification(8, "T", "X", "S", "I", 60, true);
		fireNextAlarm();
		fireNextAlarm();

		Notification n = notifications.getNotification(7);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Sub", n.extras.getString(Notification.EXTRA_SUB_TEXT));
		assertEquals("Info", n.extras.getString(Notification.EXTRA_INFO_TEXT));
		assertEquals(unity.getResources().getIdentifier("app_icon", "drawable", unity.getPackageName()), n.getSmallIcon().getResId());
		// getIdentifier gives 0 when no app_icon drawable exists, which would let the previous
		// assertion pass with no icon; this check rules that out.
		assertTrue(n.getSmallIcon().getResId() != 0);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(false, n.extras.getBoolean(Notification.EXTRA_SHOW_WHEN));
		assertTrue(notifications.getNotification(8).extras.getBoolean(Notification.EXTRA_SHOW_WHEN));
		// The tap intent must target UnityPlayerActivity.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void cancelsTheShownNotificationAndItsAlarm() throws Exception
	{
		schedule(1);
		fireNextAlarm();
		// Id 1 is scheduled again after it was shown, so cancelNotification(1) must remove both
		// the shown notification and its new alarm, leaving only id 2's alarm.
		schedule(1);
		schedule(2);

		LocalNotification.cancelNotification(1);

		assertEquals(0, notifications.size());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void cancelsSeveral() throws Exception
	{
		schedule(1);
		schedule(2);
		schedule(3);
		// The test expects the alarm fired here to be id 1 or id 2; cancelling both then leaves
		// nothing shown and only id 3's alarm pending.
		fireNextAlarm();

		LocalNotification.cancelNotification(new int[] {1, 2});

		assertEquals(0, notifications.size());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void clearsAllShownButKeepsTheAlarms() throws Exception
	{
		schedule(1);
		schedule(2);
		fireNextAlarm();
		fireNextAlarm();
		schedule(3);

		// Every shown notification must go, but id 3's pending alarm stays.
		LocalNotification.cancelNotificationAll();

		assertEquals(0, notifications.size());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void cancelsOnlyTheSchedule() throws Exception
	{
		schedule(1);
		fireNextAlarm();
		schedule(1);
		schedule(2);

		// Only id 1's pending alarm is removed; its shown notification stays, and id 2 can still
		// fire, which makes two shown.
		LocalNotification.cancelNotificationSchedule(1);

		assertEquals(1, notifications.size());
		assertEquals(1, alarms.getScheduledAlarms().size());
		fireNextAlarm();
		assertEquals(2, notifications.size());
	}

	@Test
	public void doesNothingWithoutAUnityActivity()
	{
		// This overrides what startUnity set; @Before sets the field again for every test, so the
		// null does not reach later tests.
		UnityPlayer.currentActivity = null;
		schedule(1);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void theSameIdReplacesTheEarlierSchedule() throws Exception
	{
		schedule(1);
		// With the same id, the new alarm replaces the first one, and the fired notification
		// carries the new title.
		LocalNotification.setNotification(1, "New", "X", "S", "I", 60, false);

		assertEquals(1, alarms.getScheduledAlarms().size());
		fireNextAlarm();
		assertEquals("New", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void showsNothingWithoutExtrasOrAPositiveId()
	{
		// These are explicit broadcasts to the receiver class, with no extras, with id 0 and with
		// id -1; none of them may post a notification.
		Intent bare = new Intent(unity, LocalNotification.class);
		unity.sendBroadcast(bare);
		unity.sendBroadcast(new Intent(bare).putExtra("notification_id", 0));
		unity.sendBroadcast(new Intent(bare).putExtra("notification_id", -1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.size());
	}

	@Test
	public void ignoresNullOrEmptyIds() throws Exception
	{
		schedule(1);
		fireNextAlarm();
		// The cast picks the int[] overload; a null array and an empty one must both leave the
		// shown notification in place.
		LocalNotification.cancelNotification((int[])null);
		LocalNotification.cancelNotification(new int[0]);
		assertEquals(1, notifications.size());
	}
}
