/*
 * Schedules reminder notifications for upcoming trips. Each start walks the future itinerary's
 * flight, rail and drive events that have a time, schedules at most one reminder per event, stores
 * it as a Reminder, then stops itself. NotificationBroadCastReceiver starts the service again
 * after each alarm fires, so the next lead time for the same event gets scheduled. A running flag
 * kept in SharedPreferences is set in onCreate and cleared in onDestroy; StartupReceiver reads it
 * through isRunning.
 */
package com.dalrotia.cmt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.selretec.travelloadv3.db.TLDatabase;
import com.selretec.travelloadv3.event.Reminder;
import com.selretec.travelloadv3.event.TLNotificationManager;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.preference.PushManager;
import com.selretec.travelloadv3.utils.DateUtils;

import java.util.Date;

public class NotificationService extends Service {

    private static final String TAG                 = "TL.NotificationService";
    private static final String PREF_NAME           = "PushService";
    private static final String IS_RUNNING          = "isRunning";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored with commit, so the flag is written to disk before the service starts its work.
        setRunning(true);
    }

    @Override
    public void onDestroy() {
        setRunning(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Date now = new Date();

        TLDatabase db = null;
        try {
            db = new TLDatabase(this);
            TLCalendar calendar = TLItinerary.getFutureItinerary().getCalendar();
            // Each run picks at most one lead time per event, the largest enabled one that is
            // still in the future, and schedules it.
            for (TLEvent event : calendar.getAllEventsFuture()) {
                // Each event has its own try, so one event that fails, e.g. on an unparsable date,
                // is skipped and the loop goes on.
                try {
                if (event.ctp.equalsIgnoreCase("FLIGHT") || event.ctp.equalsIgnoreCase("RAIL")
                                || event.ctp.equalsIgnoreCase("DRIVE")) {
                    // An event without a time cannot be placed on the timeline.
                    if (event.dti.length() <= 0)
                        continue;
                    Date eventTime = DateUtils.getDateTimeFromString(event.day.ymd + " " + event.dti);
                    // Integer division truncates: an event 5,399,999 ms away gives 89 minutes, not
                    // 90.
                    long minutesDiff = (eventTime.getTime() - now.getTime()) / 1000 / 60;

                    // DRIVE is the default, but only FLIGHT, RAIL and DRIVE reach this point.
                    PushManager.ReminderType reminderType = PushManager.ReminderType.DRIVE;
                    if (event.ctp.equalsIgnoreCase("FLIGHT"))
                        reminderType = PushManager.ReminderType.FLIGHT;
                    else if (event.ctp.equalsIgnoreCase("RAIL"))
                        reminderType = PushManager.ReminderType.RAIL;
                    else if (event.ctp.equalsIgnoreCase("DRIVE"))
                        reminderType = PushManager.ReminderType.DRIVE;

                    int scheduleMinutes = PushManager.TIME_INVALID;
                    // The chain takes the first lead time, in the order written, that is both less
                    // than minutesDiff and enabled for the type. If the event is more than
                    // HOURS_48 away but that reminder is disabled, the HOURS_24 check is tried
                    // next, and so on.
                    if (minutesDiff > PushManager.HOURS_48 && PushManager.isReminderEnabled(reminderType, PushManager.HOURS_48))
                        scheduleMinutes = PushManager.HOURS_48;
                    else if (minutesDiff > PushManager.HOURS_24 && PushManager.isReminderEnabled(reminderType, PushManager.HOURS_24))
                        scheduleMinutes = PushManager.HOURS_24;
                    else if (minutesDiff > PushManager.HOURS_4 && PushManager.isReminderEnabled(reminderType, PushManager.HOURS_4))
                        scheduleMinutes = PushManager.HOURS_4;
                    else if (minutesDiff > PushManager.HOURS_3 && PushManager.isReminderEnabled(reminderType, PushManager.HOURS_3))
                        scheduleMinutes = PushManager.HOURS_3;
                    else if (minutesDiff > PushManager.HOURS_2 && PushManager.isReminderEnabled(reminderType, PushManager.HOURS_2))
                        scheduleMinutes = PushManager.HOURS_2;
                    else if (minutesDiff > PushManager.HOURS_1 && PushManager.isReminderEnabled(reminderType, PushManager.HOURS_1))
                        scheduleMinutes = PushManager.HOURS_1;
                    else if (minutesDiff > PushManager.MINUTES_30 && PushManager.isReminderEnabled(reminderType, PushManager.MINUTES_30))
                        scheduleMinutes = PushManager.MINUTES_30;

                    // Stays TIME_INVALID when nothing enabled is more than 30 minutes ahead, so no
                    // reminder is scheduled.
                    if (eventTime.compareTo(now) >= 0 && scheduleMinutes != PushManager.TIME_INVALID) {
                        // Fires scheduleMinutes before the event; minutesDiff is greater than the
                        // lead, so the fire time lies after now.
                        Date firedate = DateUtils.addMinutes(eventTime, -scheduleMinutes);

                        String title = getNotificationTitle(getApplicationContext(), event);
                        String txt = getNotificationText(getApplicationContext(), event, scheduleMinutes);
                        TLNotificationManager.schedulNotification(event.cid, event.ctp, title, txt, firedate);

                        // Persisted next to the scheduled notification with the same cid, type,
                        // texts and time.
                        Reminder reminder = new Reminder(event.cid, event.ctp, title, txt, firedate);
                        Reminder.persist(reminder);
                    }
                }
                } catch (Exception e) {
                    Log.e(TAG, "Skipping event due: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "NotificationService crashed due: " + e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }

        // The service is no longer used and is being destroyed
        stopSelf();
        // stopSelf comes first, so this run finishes and the service is destroyed; the next run
        // comes from a later startService call.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the event summary as title, the app name if the summary is empty,
     * or the drive title for drive events.
     */

    public static String getNotificationTitle(Context ctx, TLEvent event) {
        // A non-empty summary replaces the app name, and a DRIVE event always uses the drive
        // string, even when it has a summary.
        String title = ctx.getString(R.string.app_name);

        if (event.sum.length() > 0)
            title = event.sum;

        if (event.ctp.equalsIgnoreCase("DRIVE")) {
            title = ctx.getString(R.string.drive);
        }

        return title;
    }

    /**
     * Returns a textual notification for a given notification period
     */

    public static String getNotificationText(Context ctx, TLEvent event, int minutes) {
        // The resource depends on event type and lead time. Only FLIGHT has 24- and 48-hour texts.
        // Any other pair, e.g. RAIL with HOURS_24, or an unknown type, falls back to app_name.
        int resid = R.string.app_name;

        if (event.ctp.equalsIgnoreCase("FLIGHT")) {
            switch (minutes) {
            case PushManager.MINUTES_30:
                resid = R.string.push_30Minutes_alert;
                break;
            case PushManager.HOURS_1:
                resid = R.string.push_1Hour_alert;
                break;
            case PushManager.HOURS_2:
                resid = R.string.push_2Hour_alert;
                break;
            case PushManager.HOURS_3:
                resid = R.string.push_3Hour_alert;
                break;
            case PushManager.HOURS_4:
                resid = R.string.push_4Hour_alert;
                break;
            case PushManager.HOURS_24:
                resid = R.string.push_24Hour_alert;
                break;
            case PushManager.HOURS_48:
                resid = R.string.push_48Hour_alert;
                break;
            default:
                break;
            }
        } else if (event.ctp.equalsIgnoreCase("RAIL")) {
            switch (minutes) {
            case PushManager.MINUTES_30:
                resid = R.string.push_rail_30Minutes_alert;
                break;
            case PushManager.HOURS_1:
                resid = R.string.push_rail_1Hour_alert;
                break;
            case PushManager.HOURS_2:
                resid = R.string.push_rail_2Hour_alert;
                break;
            case PushManager.HOURS_3:
                resid = R.string.push_rail_3Hour_alert;
                break;
            case PushManager.HOURS_4:
                resid = R.string.push_rail_4Hour_alert;
                break;
            default:
                break;
            }
        } else if (event.ctp.equalsIgnoreCase("DRIVE")) {
            switch (minutes) {
            case PushManager.MINUTES_30:
                resid = R.string.push_drive_30Minutes_alert;
                break;
            case PushManager.HOURS_1:
                resid = R.string.push_drive_1Hour_alert;
                break;
            case PushManager.HOURS_2:
                resid = R.string.push_drive_2Hour_alert;
                break;
            case PushManager.HOURS_3:
                resid = R.string.push_drive_3Hour_alert;
                break;
            case PushManager.HOURS_4:
                resid = R.string.push_drive_4Hour_alert;
                break;
            default:
                break;
            }
        }

        // The summary is passed as a format argument; a resource with no placeholder, such as the
        // app_name fallback, ignores it.
        return ctx.getString(resid, event.sum);
    }

    private void setRunning(boolean running) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // commit writes synchronously, so the flag is on disk before onDestroy returns.
        pref.edit().putBoolean(IS_RUNNING, running).commit();
    }

    public static boolean isRunning(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // Defaults to false when the flag was never written.
        return pref.getBoolean(IS_RUNNING, false);
    }

}
