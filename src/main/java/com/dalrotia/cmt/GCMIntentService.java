/*
 * Registers the device with Google Cloud Messaging, reports the registration id to the app server,
 * and turns incoming push messages into notifications. The static register, unregister and
 * updateRegistration methods start the requests; GCM answers later through the service callbacks
 * onRegistered, onUnregistered and onError. A static callback and a shared TimeoutGuard link the
 * two sides: the guard reports an error if no answer arrives within 120 s, and it makes late
 * answers be dropped. Server registration retries with growing waits between attempts.
 */
package com.dalrotia.cmt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.selretec.travelloadv3.event.TLNotificationManager;
import com.selretec.travelloadv3.preference.PushFragment;
import com.selretec.travelloadv3.preference.PushManager;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;

import java.io.IOException;
import java.util.Random;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
    /**
     * Receives the outcome of a register or unregister request; the stored instance is called from
     * the static methods, the guard thread or the service callbacks.
     */
    public interface GCMCallback {
        void onRegistered();

        void onUnRegistered();

        void onError(String errorMsg);

        /**
         * Supplies the code put into the registration URL; when no callback is stored, an
         * equivalent one is rebuilt from the saved push flags.
         */
        int getRegisterPushCode();
    }

    private static final String TAG = "travelloadV3.GCMIntentService";

    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final int MAX_ATTEMPTS = 5;
    /**
     * 31536000000 ms is 365 days (365 × 24 × 3600 × 1000).
     */
    private static final long MAX_LIFESPAN_MS = 31536000000L;

    private static final Random random = new Random();

    /**
     * Shared by all entry points; each register call and each unregister call with a stored id
     * replaces it, so only the latest caller is told the outcome.
     */
    private static GCMCallback callback;
    private static final TimeoutGuard timeoutGuard = new TimeoutGuard();

    // keys indicating the GCM message attributes
    private static final String GCM_EXTRA_FROM = "from";
    private static final String GCM_EXTRA_COLLAPSE = "collapse_key";
    private static final String GCM_EXTRA_ALERT = "alert";
    private static final String GCM_EXTRA_COMPID = "compId";
    private static final String GCM_EXTRA_NEWPLAN = "newPlanId";
    private static final String GCM_EXTRA_CANCEL = "cancelledOpId";
    private static final String GCM_EXTRA_MESSAGE = "message";

    public static void register(final Context context, GCMCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("callback must not be null");
        try {
            GCMIntentService.callback = callback;
            // checkDevice and checkManifest throw when GCM cannot be used; the catch below only
            // logs, so the callback then gets no call.
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);

            GCMRegistrar.setRegisterOnServerLifespan(context, MAX_LIFESPAN_MS);
            final String registrationId = GCMRegistrar.getRegistrationId(context);
            // An empty id means the device is not yet registered with GCM. The guard is armed
            // before the request, so an answer that never comes still ends in onError; a real
            // answer comes through onRegistered.
            if ("".equals(registrationId)) {
                timeoutGuard.execute(callback);
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            } else {
                Log.v(TAG, "Already registered! Updating service");

                // With an id already stored, only the app server is refreshed, on a new thread
                // because the HTTP calls and retry sleeps block.
                Thread thread = new Thread() {
                    public void run() {

                        onRegisterOnServer(context, registrationId);
                    }
                };
                thread.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start registration", e);
        }

    }

    public static void unregister(Context context, GCMCallback callback) {
        // The outcome arrives later through onUnregistered or onError, or as a timeout from the
        // guard.
        if (GCMRegistrar.getRegistrationId(context).length() > 0) {
            GCMIntentService.callback = callback;
            timeoutGuard.execute(callback);
            GCMRegistrar.unregister(context);
        } else if (callback != null) {
            callback.onError("Already unregistered");
        }
    }

    public static void updateRegistration(Context context) {
        // Does nothing unless PushManager asks for an update; the callback is built from the
        // stored push flags instead of being passed in.
        if (PushManager.shouldUpdatePushRegistration()) {
            register(context, new PushFragment.SimpleGcmCallback(
                    PushManager.PushFlag.decode(PushManager.getPushFlags(), PushManager.PushFlag.class)));
        }
    }

    private static void onRegisterOnServer(Context context, String registrationId) {
        try {
            boolean registered = updateRegistrationOnServer(registrationId);
            // This stored flag is what onUnregistered checks to decide whether the server must be
            // told.
            GCMRegistrar.setRegisteredOnServer(context, registered);
            if (callback != null) {
                if (registered)
                    callback.onRegistered();
                else
                    callback.onError("Registration not successful");
            }
        } catch (Exception e) {
            Log.e(TAG, "onRegistered", e);
            if (callback != null) {
                callback.onError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Registers the id on the server via GET, retrying with exponential
     * backoff after I/O errors.
     */
    private static boolean updateRegistrationOnServer(String registrationId) throws Exception {
        boolean registered = false;
        // First wait is 2000 ms plus 0 to 999 ms, e.g. 2400; it doubles after each I/O failure,
        // giving sleeps of 2400, 4800, 9600 and 19200 ms before attempts 2 to 5.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                // Reads the static callback; after a process restart it is null, so the code then
                // comes from the stored push flags.
                GCMCallback current = callback;
                int pushCode = current != null ? current.getRegisterPushCode() : new PushFragment.SimpleGcmCallback(
                        PushManager.PushFlag.decode(PushManager.getPushFlags(), PushManager.PushFlag.class)).getRegisterPushCode();
                String registerForPush = URLUtils.getC2DMRegisterUrl(registrationId, pushCode);
                String response = HttpUtils.doHttpGet(registerForPush);
                // A reply other than ok throws nothing, so the next attempt starts at once; only
                // an IOException leads to a sleep.
                if (response.equalsIgnoreCase("ok")) {
                    registered = true;
                    break;
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to register on attempt " + i + ":" + e);
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Log.d(TAG, "Thread interrupted: abort remaining retries!");
                    // Catching the exception cleared the thread's interrupt status; this sets it
                    // again so the caller can still see it.
                    Thread.currentThread().interrupt();
                    break;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        return registered;
    }

    /**
     * Sends a timeout error to the callback unless a GCM answer disarms it within 120 s;
     * isGcmTimedOut both disarms it and tells callers whether to drop a late answer.
     */
    private static class TimeoutGuard implements Runnable {
        private GCMCallback callback;
        private boolean isGcmRunning;
        private boolean isGcmTimedOut;
        private volatile Thread sleeper;

        public void execute(GCMCallback callback) {
            this.callback = callback;
            this.isGcmRunning = true;
            this.isGcmTimedOut = false;
            Thread thread = new Thread(this);
            sleeper = thread;
            thread.start();
        }

        @Override
        public void run() {
            try {
                Thread.sleep(120000);
            } catch (InterruptedException e) {}
            // isGcmRunning is cleared by any answer; the sleeper check stops a thread left from an
            // earlier execute call from reporting a timeout for a newer request.
            if (isGcmRunning && Thread.currentThread() == sleeper) {
                isGcmTimedOut = true;
                if (callback != null) {
                    callback.onError("Timeout: 120s");
                }
            }
        }

        public boolean isGcmTimedOut() {
            // Calling this counts as the answer: the guard is disarmed, so a timeout that has not
            // fired yet never will.
            isGcmRunning = false;
            return isGcmTimedOut;
        }

    }

    private static boolean unRegisterOnServer(String registrationId) throws IOException {
        boolean unregistered = false;
        String unRegisterForPush = URLUtils.getC2DMUnRegisterUrl(registrationId, true);
        String response = HttpUtils.doHttpGet(unRegisterForPush);
        if (response.equalsIgnoreCase("ok")) {
            unregistered = true;
        }
        return unregistered;
    }

    @Override
    protected void onError(Context context, String errorId) {
        // An answer after a reported timeout is dropped, so the callback never gets two outcomes.
        if (timeoutGuard.isGcmTimedOut() || callback == null)
            return;
        if (errorId.equals("ACCOUNT_MISSING") || errorId.equals("AUTHENTICATION_FAILED") || errorId.equals("INVALID_PARAMETERS")
                        || errorId.equals("INVALID_SENDER") || errorId.equals("PHONE_REGISTRATION_ERROR") || errorId.equals("SERVICE_NOT_AVAILABLE")) {
            callback.onError(errorId);
        } else
            callback.onError("Unknown error occured");
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Returning false tells the GCM library not to retry.
        onError(context, errorId);
        return false;
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Keys are checked in order: compId, newPlanId, cancelledOpId, message. Only the first
            // one found produces a notification, and a bundle with none of them is ignored. The
            // cids newPlan and cancelledPlan are the ones the notification receiver's event branch
            // checks for.
            if (extras.containsKey(GCM_EXTRA_COMPID))
                TLNotificationManager.showNotifcation(extras.getString(GCMIntentService.GCM_EXTRA_COMPID),
                                context.getString(R.string.app_name), extras.getString(GCMIntentService.GCM_EXTRA_MESSAGE),
                                extras.getString(GCM_EXTRA_COLLAPSE));
            else if (extras.containsKey(GCM_EXTRA_NEWPLAN))
                TLNotificationManager.showNotifcation("newPlan", context.getString(R.string.app_name),
                                extras.getString(GCMIntentService.GCM_EXTRA_MESSAGE), extras.getString(GCM_EXTRA_COLLAPSE));
            else if (extras.containsKey(GCM_EXTRA_CANCEL))
                TLNotificationManager.showNotifcation("cancelledPlan", context.getString(R.string.app_name),
                                extras.getString(GCMIntentService.GCM_EXTRA_MESSAGE), extras.getString(GCM_EXTRA_COLLAPSE));
            else if (extras.containsKey(GCM_EXTRA_MESSAGE)) {
                // plain message: shown as a test notification
                String message = extras.getString(GCM_EXTRA_MESSAGE);
                TLNotificationManager.showNotifcation("0815/flight:0", "GCM TestMessage", message, extras.getString(GCM_EXTRA_COLLAPSE));
            }
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        if (timeoutGuard.isGcmTimedOut())
            return;
        onRegisterOnServer(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        if (timeoutGuard.isGcmTimedOut())
            return;
        Log.i(TAG, "Device unregistered");
        // The server is told only if it had the id; otherwise success is reported at once.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            try {
                boolean unregistered = unRegisterOnServer(registrationId);
                // The flag stays set after a failure, so a later unregistration contacts the
                // server again.
                if (unregistered)
                    GCMRegistrar.setRegisteredOnServer(context, false);

                if (callback != null) {
                    if (unregistered)
                        callback.onUnRegistered();
                    else
                        callback.onError("Unregistration not successful");
                }
            } catch (Exception e) {
                if (callback != null)
                    callback.onError(e.getLocalizedMessage());
            }
        } else {
            Log.i(TAG, "Ignoring unregister callback");
            if (callback != null)
                callback.onUnRegistered();
        }
    }

}
