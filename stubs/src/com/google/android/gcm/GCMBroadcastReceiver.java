/*
 * Stand-in for the GCM client library, which no registry here serves: the manifest's receiver of
 * GCM broadcasts (a push message is a RECEIVE broadcast with the message extras). It passes each
 * one on to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClassName(context, GCMRegistrar.getServiceClassName(context)));
	}
}
