/*
 * Runs the plug-in from the JVM as a Unity script would: it schedules a notification, fires the
 * alarm Robolectric holds instead of waiting, prints the notification that appears, and cancels
 * it. It then sends an install-referrer broadcast and prints the referrer that is left stored.
 * Each broadcast is handled only once the main looper is idled, and the referrer's background work
 * only once the paused executor is drained, so the steps must run in this order.
 */
package com.beldavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.beldavan.notification.local.LocalNotification;
import com.beldavan.referrer.ReferrerReceiver;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Unity's part: starts the Unity activity and calls the plug-in's static methods as a Unity
 * script would, with the values given as system properties. Android, under Robolectric, does the
 * rest. Run: mvn -q test -Dtest=UnityExample [-Dtitle=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void run() throws Exception
	{
		// PausedExecutorService queues AsyncTask work until runAll, so the referrer's background
		// step runs only at the end; the override must be in place before the broadcast that
		// starts that work.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// setup() runs the activity through onCreate, where it becomes
		// UnityPlayer.currentActivity, which the plug-in's static calls need.
		Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Integer.getInteger falls back to the default when the property is missing or not a
		// number, so -Did=abc gives 1.
		int id = Integer.getInteger("id", 1);
		int afterSeconds = Integer.getInteger("afterSeconds", 60);

		LocalNotification.setNotification(id, System.getProperty("title", "Title"), System.getProperty("text", "Text"),
				System.getProperty("subText", "SubText"), System.getProperty("info", "Info"), afterSeconds,
				Boolean.parseBoolean(System.getProperty("showTimestamp", "false")));
		ShadowAlarmManager alarms = shadowOf(unity.getSystemService(AlarmManager.class));
		// Removes and returns the earliest pending alarm, which is the only one here.
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Rounds the gap in milliseconds to seconds, so a trigger 59998 ms ahead prints 60.
		System.out.println("Alarm set " + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s ahead; now it is due.");
		// Sends the alarm's PendingIntent now instead of at its time; idling the main looper then
		// lets the receiver run and post the notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowNotificationManager notifications = shadowOf(unity.getSystemService(NotificationManager.class));
		Notification shown = notifications.getNotification(id);
		System.out.println("Shown: id " + id + ", title " + shown.extras.get(Notification.EXTRA_TITLE)
				+ ", text " + shown.extras.get(Notification.EXTRA_TEXT) + ", sub text " + shown.extras.get(Notification.EXTRA_SUB_TEXT)
				+ ", info " + shown.extras.get(Notification.EXTRA_INFO_TEXT));
		// The alarm was already taken off the shadow above, so both counts are expected to print
		// 0.
		LocalNotification.cancelNotification(id);
		System.out.println("After cancelNotification(" + id + "): " + notifications.size() + " shown, "
				+ alarms.getScheduledAlarms().size() + " scheduled");

		Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(unity.getPackageName());
		// The default decodes to utm_source=example&utm_medium=cpc, from which the receiver stores
		// example.
		unity.sendBroadcast(install.putExtra("referrer", System.getProperty("referrer", "utm_source%3Dexample%26utm_medium%3Dcpc")));
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the background work the broadcast queued, which posts to referrer.url when the
		// manifest names one.
		background.runAll();
		System.out.println("Stored referrer: " + ReferrerReceiver.getReferrerType());
	}
}
