/*
 * Handles two broadcast actions. For tl.action.alarm it shows a reminder for a future event whose
 * reminder type is enabled, then starts NotificationService again to schedule the next reminder.
 * For tl.action.event it opens MainActivity. When the event exists it passes the event's cid, and
 * switches to the future itinerary first if the event is found only there; otherwise it opens
 * MainActivity and marks a cancelled plan.
 */
package com.dalrotia.cmt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.event.TLNotificationManager;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.preference.PushManager;

public class NotificationBroadCastReceiver extends BroadcastReceiver {

    final String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase("tl.action.alarm")) {
                String cid = intent.getExtras().getString("tl.key.cid");
                String ctp = intent.getExtras().getString("tl.key.ctp");
                String txt = intent.getExtras().getString("tl.key.text");
                String title = intent.getExtras().getString("tl.key.title");

                // Alarms are looked up only in the future itinerary's calendar.
                TLCalendar calendar = TLItinerary.getFutureItinerary().cal;
                TLEvent event = calendar.getEvent(cid);

                // An event that no longer exists shows nothing, and the service is not restarted.
                if (event == null)
                    return;

                // Any type other than FLIGHT, RAIL or DRIVE leaves this false, so no notification
                // is shown.
                boolean doShow = false;

                if (ctp.equalsIgnoreCase("FLIGHT")) {
                    doShow = PushManager.isReminderEnabled(PushManager.ReminderType.FLIGHT);
                } else if (ctp.equalsIgnoreCase("RAIL")) {
                    doShow = PushManager.isReminderEnabled(PushManager.ReminderType.RAIL);
                } else if (ctp.equalsIgnoreCase("DRIVE")) {
                    doShow = PushManager.isReminderEnabled(PushManager.ReminderType.DRIVE);
                }

                if (doShow)
                    TLNotificationManager.showNotifcation(cid, title, txt);

                // restart the service to schedule the next reminders
                try {
                    // Started again after each alarm so the service schedules the next, shorter
                    // lead time for the same event.
                    Intent intentService = new Intent(context, NotificationService.class);
                    TLApplication.getAppContext().startService(intentService);
                } catch (Exception e) {
                    Log.e(TAG, "Starting notification service", e);
                }
            }

            if (action.equalsIgnoreCase("tl.action.event")) {
                String cid = intent.getExtras().getString("tl.key.cid");
                Context ctx = TLApplication.getAppContext();
                // The current itinerary is searched first; only on a miss is the future one tried,
                // and it is made current so MainActivity opens on it.
                TLEvent event = TLItinerary.getItinerary().cal.getEvent(cid);
                if (event == null) {
                    TLItinerary itinerary = TLItinerary.getFutureItinerary();
                    event = itinerary.cal.getEvent(cid);
                    if (event != null) {
                        TLItinerary.setCurrentItineraryFuture();
                    }
                }
                if (event != null) {
                    // Started from the application context, outside any activity task, so it
                    // needs a new task.
                    Intent i = new Intent(ctx, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("arg_cid", cid);
                    ctx.startActivity(i);
                } else {
                    Intent i = new Intent(ctx, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (cid.equalsIgnoreCase("newPlan")) {
                    }
                    // No event matched: the cid is one of the fixed names that come from push
                    // messages, and only cancelledPlan adds an extra.
                    if (cid.equalsIgnoreCase("cancelledPlan")) {
                        i.putExtra("cancelledPlan", true);
                    }
                    ctx.startActivity(i);
                }
                return;
            }
        }
    }
}
