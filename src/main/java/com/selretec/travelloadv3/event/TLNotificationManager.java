package com.selretec.travelloadv3.event;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dalrotia.cmt.NotificationBroadCastReceiver;
import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.TLApplication;

import java.util.Date;

/**
 * Schedules reminder alarms and shows notifications. Both go through NotificationBroadCastReceiver:
 * an alarm broadcasts "tl.action.alarm" with the reminder, a tapped notification broadcasts
 * "tl.action.event" with the event id.
 */
public class TLNotificationManager {

	public static final String ACTION_ALARM = "tl.action.alarm";
	public static final String ACTION_EVENT = "tl.action.event";
	public static final String KEY_CID = "tl.key.cid";
	public static final String KEY_CTP = "tl.key.ctp";
	public static final String KEY_TITLE = "tl.key.title";
	public static final String KEY_TEXT = "tl.key.text";

	private static final String CHANNEL_ID = "tl.notifications";

	private static int pendingIntentFlags() {
		return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
	}

	/**
	 * Sets the alarm for the event's reminder at fireDate. An event has one alarm: scheduling it
	 * again replaces the earlier one.
	 */
	public static void schedulNotification(String cid, String ctp, String title, String text, Date fireDate) {
		Context ctx = TLApplication.getAppContext();
		Intent intent = new Intent(ACTION_ALARM);
		intent.setClass(ctx, NotificationBroadCastReceiver.class);
		intent.putExtra(KEY_CID, cid);
		intent.putExtra(KEY_CTP, ctp);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_TEXT, text);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, cid.hashCode(), intent, pendingIntentFlags());
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, fireDate.getTime(), pi);
	}

	public static void showNotifcation(String cid, String title, String text) {
		showNotifcation(cid, title, text, null);
	}

	/**
	 * Shows a notification that opens the event when tapped. Notifications with the same collapse
	 * key (push messages) replace each other; without one, those of the same event do.
	 */
	public static void showNotifcation(String cid, String title, String text, String collapseKey) {
		Context ctx = TLApplication.getAppContext();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, ctx.getString(R.string.push_service),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent intent = new Intent(ACTION_EVENT);
		intent.setClass(ctx, NotificationBroadCastReceiver.class);
		intent.putExtra(KEY_CID, cid);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, cid.hashCode(), intent, pendingIntentFlags());
		Notification notification = new NotificationCompat.Builder(ctx, CHANNEL_ID)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND)
				.build();
		nm.notify((collapseKey != null ? collapseKey : cid).hashCode(), notification);
	}

	/** Removes the notification of the event, e.g. once the event has been opened. */
	public static void cancelNotification(String cid) {
		NotificationManager nm = (NotificationManager) TLApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(cid.hashCode());
	}
}
