/*
 * Stand-in for the GCM client library, which no registry here serves. There are no Google
 * services on this device, so registering makes a registration id here and hands it to the app's
 * <package>.GCMIntentService with a REGISTRATION intent, as the services would; unregistering
 * does the same with an "unregistered" REGISTRATION intent. The id and the server flags are kept
 * in this library's own preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTime";
	private static final String PROPERTY_ON_SERVER_LIFESPAN = "onServerLifeSpan";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API level " + Build.VERSION_CODES.FROYO);
		}
	}

	/** Throws unless the manifest declares the service that receives the GCM intents. */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(INTENT_REGISTRATION).setClassName(context, getServiceClassName(context));
		if (context.getPackageManager().resolveService(intent, 0) == null) {
			throw new IllegalStateException("No service " + getServiceClassName(context) + " in the manifest");
		}
	}

	/** The id arrives later, through GCMBaseIntentService.onRegistered. */
	public static void register(Context context, String... senderIds) {
		context.startService(new Intent(INTENT_REGISTRATION).setClassName(context, getServiceClassName(context))
				.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString()));
	}

	/** The end arrives later, through GCMBaseIntentService.onUnregistered. */
	public static void unregister(Context context) {
		context.startService(new Intent(INTENT_REGISTRATION).setClassName(context, getServiceClassName(context))
				.putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	/** An empty string when the device is not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	/** Marking the device registered on the server holds for the lifespan set, from now on. */
	public static void setRegisteredOnServer(Context context, boolean flag) {
		SharedPreferences preferences = getPreferences(context);
		long expirationTime = System.currentTimeMillis() + preferences.getLong(PROPERTY_ON_SERVER_LIFESPAN, Long.MAX_VALUE / 2);
		preferences.edit().putBoolean(PROPERTY_ON_SERVER, flag).putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime).commit();
	}

	/** False once the lifespan of the server registration has passed. */
	public static boolean isRegisteredOnServer(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getBoolean(PROPERTY_ON_SERVER, false)
				&& System.currentTimeMillis() < preferences.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, 0);
	}

	public static void setRegisterOnServerLifespan(Context context, long lifespan) {
		getPreferences(context).edit().putLong(PROPERTY_ON_SERVER_LIFESPAN, lifespan).commit();
	}

	/** The app's service that the GCM intents go to: GCMIntentService in the app's package. */
	static String getServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
