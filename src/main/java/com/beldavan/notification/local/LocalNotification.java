/*
 * Schedules, posts and cancels local notifications for a Unity game, using
 * UnityPlayer.currentActivity as context and returning silently when it is null. setNotification
 * packs the text into an Intent aimed back at this receiver and sets a wall-clock alarm, using the
 * id as the PendingIntent request code. When the alarm fires, onReceive rebuilds the notification
 * from those extras and posts it under the same id. Cancelling by id therefore reaches both the
 * alarm and the shown notification.
 */
package com.beldavan.notification.local;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LocalNotification extends BroadcastReceiver
{
	/**
	 * Extra keys written by setNotification and read back in onReceive; renaming one breaks alarms
	 * that are already pending.
	 */
	private static final String ID = "notification_id";
	private static final String TITLE = "notification_title";
	private static final String TEXT = "notification_text";
	private static final String SUB_TEXT = "notification_sub_text";
	private static final String INFO = "notification_info";
	private static final String TIMESTAMP = "notification_timestamp";

	public LocalNotification()
	{
	}
	
	
	/**
	 * Removes the shown notification and its scheduled alarm; both steps are skipped if the
	 * notification service is unavailable, and errors are only logged.
	 */
	public static void cancelNotification(int id)
	{
		if (UnityPlayer.currentActivity == null)
			return;
		
		try
		{
			Log.d("Notification.cancelNotification", "Notification.cancelNotification");
				
			NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
			{
				notificationManager.cancel(id);
				cancelNotificationSchedule(id);
			}			
		}
		catch (Exception e)
		{
			Log.e("Notification.cancelNotification", "Notification.cancelNotification error : " + e.getMessage());
		}
	}
	
	/**
	 * A null or empty array does nothing; duplicate ids are just cancelled twice.
	 */
	public static void cancelNotification(int[] ids)
	{
		Log.d("Notification.cancelNotification", "Notification.cancelNotification");

		if (ids == null || ids.length == 0)
		{
			Log.d("Notification.cancelNotification", "Notification.cancelNotification : ids == null");
			return;
		}
		
		for (int i : ids)
		{
			cancelNotification(i);
		}
	}

	/**
	 * Clears shown notifications only; scheduled alarms stay and still fire later.
	 */
	public static void cancelNotificationAll()
	{
		if (UnityPlayer.currentActivity == null)
			return;
		
		try
		{
			Log.d("Notification.cancelNotificationAll", "Notification.cancelNotificationAll");
				
			NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
			{
				notificationManager.cancelAll();
			}			
		}
		catch (Exception e)
		{
			Log.e("Notification.cancelNotificationAll", "Notification.cancelNotificationAll error : " + e.getMessage());
		}
	}
	
	
	public static void cancelNotificationSchedule(int id)
	{
		if (UnityPlayer.currentActivity == null)
			return;
		
		try
		{
			Log.d("Notification.cancelNotificationSchedule", "Notification.cancelNotificationSchedule");
			
			AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			// Matches the PendingIntent that setNotification made, since matching uses the request
			// code and target class but not the extras; cancelling it and the alarm stops the
			// future broadcast.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, 
					new Intent(UnityPlayer.currentActivity, LocalNotification.class), 
					0);
			
			if (pendingIntent != null)
			{
				pendingIntent.cancel();
				
				if (alarmManager != null)
				{
					alarmManager.cancel(pendingIntent);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("Notification.cancelNotificationSchedule", "Notification.cancelNotificationSchedule error : " + e.getMessage());
		}
	}
	
	/**
	 * id must be positive, because onReceive drops ids of zero or less. FLAG_CANCEL_CURRENT
	 * replaces a pending one with the same id, so scheduling id 5 twice keeps only the latest text
	 * and time.
	 */
	public static void setNotification(int id, String title, String text, String subText, String info, int afterSeconds, boolean showTimestamp)
	{
		if (UnityPlayer.currentActivity == null)
			return;
		
		Log.d("LocalNotification.setNotificationSchedule", "LocalNotification.setNotificationSchedule");
		
		try
		{
			Intent intent = new Intent(UnityPlayer.currentActivity, LocalNotification.class);
			intent.putExtra(ID, id);
			intent.putExtra(TITLE, title);
			intent.putExtra(TEXT, text);
			intent.putExtra(SUB_TEXT, subText);
			intent.putExtra(INFO, info);
			intent.putExtra(TIMESTAMP, showTimestamp);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			// 1000L makes the multiply long, so 86400 seconds becomes 86,400,000 ms without int
			// overflow; RTC_WAKEUP wakes the device at that wall-clock time.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + afterSeconds * 1000L, pendingIntent);
		}
		catch (Exception e)
		{
			Log.e("LocalNotification.setNotificationSchedule", "LocalNotification.setNotificationSchedule error : " + e.getMessage());
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Log.d("LocalNotification.onReceive", "LocalNotification.onReceive");	
			
			Bundle extras = intent.getExtras();
			// A missing bundle, or an id of 0, which getInt returns when the key is absent, shows
			// nothing.
			if (extras == null)
				return;
			
			int id = extras.getInt(ID);
			if (id <= 0)
				return;
					
			String packageName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			// The tap target is the first activity listed for the package, started as a new task
			// so the app opens from the notification.
			String activity = packageInfo.activities[0].name;
					
			Intent startIntent = new Intent();
			startIntent.setAction(Intent.ACTION_MAIN);
			startIntent.setComponent(new ComponentName(packageName, activity));
			startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			PendingIntent pIntent = PendingIntent.getActivity(context, id, startIntent, 0);
					
			// アイコンの取得
			Resources r = context.getResources();
			// getIdentifier returns 0 when no app_icon drawable exists.
			int resourceId = r.getIdentifier("app_icon", "drawable", context.getPackageName());
					
			// 通知ビルダーを構築
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(pIntent);
			builder.setSmallIcon(resourceId);
			builder.setContentTitle(extras.getString(TITLE));
			builder.setContentText(extras.getString(TEXT));
			builder.setSubText(extras.getString(SUB_TEXT));
			builder.setContentInfo(extras.getString(INFO));
		
			boolean showTimestamp = extras.getBoolean(TIMESTAMP);
			builder.setShowWhen(showTimestamp);
			// The shown time is when the alarm fired, not when it was scheduled.
			if (showTimestamp)
				builder.setWhen(System.currentTimeMillis());
			
			// Tapping dismisses the notification.
			builder.setAutoCancel(true);
			        
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Reusing the id replaces an earlier notification with that id and lets
			// cancelNotification(id) remove it.
			manager.notify(id, builder.build());
		}
		catch (Exception e)
		{
			Log.e("LocalNotification.onReceive", "LocalNotification.onReceive error : " + e.getMessage());
		}
	}
	

}
