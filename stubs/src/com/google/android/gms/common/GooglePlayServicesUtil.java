/*
 * Stand-in for Google Play services, which no registry here serves. On this device the Play
 * services are the stand-ins built into the app (maps, GCM), so they are always there; their
 * licence is the app's own, and they bundle no other open-source software.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	/** The stand-in services ship inside the app, so they are available wherever it runs. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** A dialog that names the problem; there is no store here to fix it from. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setTitle("Google Play services")
				.setMessage("Google Play services are not usable (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null).create();
	}

	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Google Play services (" + context.getPackageName() + "): stand-ins built into this app, under the app's own licence; no third-party open-source software.";
	}
}
