/*
 * After the device boots or external apps become available, starts NotificationService so
 * reminders are scheduled again. The start is skipped when the service's stored running flag says
 * it is already running.
 */
package com.dalrotia.cmt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;

/**
 * BroadcastReceiver that receives android.intent.action.BOOT_COMPLETED and android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE intents and starts the NotificationService.
 * 
 */

public class StartupReceiver extends BroadcastReceiver {

    private static final String TAG = "TL.StartupReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "Received action: " + intent.toString());

        // The same receiver may be declared for other actions; only these two start the service.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) {
            startService(context);
        }
    }

    private void startService(Context context) {
        // Relies on the flag NotificationService writes in onCreate and clears in onDestroy.
        if (!NotificationService.isRunning(context)) {
            Log.v(TAG, "starting NotificationService");
            try {
                Intent intent = new Intent(context, NotificationService.class);
                TLApplication.getAppContext().startService(intent);
            } catch (Exception e) {
                Log.e(TAG, "Starting notification service", e);
            }
        } else {
            Log.w(TAG, "NotificationService is already running");
        }
    }

}
