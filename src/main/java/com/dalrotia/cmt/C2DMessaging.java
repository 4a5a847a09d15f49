package com.dalrotia.cmt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;

/**
 * Helper class to handle unregistration and retrieval of the stored C2DM
 * registrationId.
 */
public class C2DMessaging {

    private static final String TAG = C2DMessaging.class.getSimpleName();

    static final String PREFERENCE                  = "com.google.android.c2dm";

    private static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";

    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
    private static final String PREF_DM_REGISTRATION = "dm_registration";

    /**
     * Unregisters the stored registrationId on the server and clears it locally
     * when the server answers "ok".
     */
    public static void unregister(Context context) {
        try {
            // get saved registration id, it is the most important need to send
            // it to know who want to unregister
            String registrationId = getRegistrationId(context);
            // An empty string is both the "not registered" value written by clearRegistrationId
            // and the default when the key is absent, so length zero means no id.
            if (registrationId.length() > 0) {
                String res = HttpUtils.doHttpGet(URLUtils.getC2DMUnRegisterUrl(registrationId, false));
                if (!"ok".equals(res)) {
                    Log.e(TAG, "Could not unregister, server response: " + res);
                } else {
                    Log.d(TAG, "Device has been unregistered");
                    clearRegistrationId(context);
                }
            } else {
                // Thrown only to route the missing-id case into the shared catch below, so this
                // method never throws to its caller.
                throw new NullPointerException("No C2DM registrationId found");
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        return prefs.getString(PREF_DM_REGISTRATION, "");
    }

    public static void clearRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes an empty string rather than removing the key, so getRegistrationId still finds ""
        // and unregister treats the device as unregistered.
        editor.putString(PREF_DM_REGISTRATION, "");
        editor.commit();
    }
}
