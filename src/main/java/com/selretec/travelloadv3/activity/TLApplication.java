package com.selretec.travelloadv3.activity;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.DisplayMetrics;

import com.selretec.travelloadv3.db.TLDatabase;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.util.Locale;

/**
 * The application: gives static access to the context, the shared database, the version and the
 * display size. Crash reports are collected by ACRA; with no form URI and no mail address they are
 * only stored in the app's own files.
 */
@ReportsCrashes(formKey = "")
public class TLApplication extends Application {

	private static TLApplication instance;
	private static TLDatabase db;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ACRA.init(this);
	}

	public static Context getAppContext() {
		return instance;
	}

	/**
	 * The one database of the app, opened on first use and reopened when it has been closed.
	 */
	public static synchronized TLDatabase getDB() {
		if (db == null) {
			db = new TLDatabase(instance);
		} else if (!db.isOpen()) {
			db.open();
		}
		return db;
	}

	private static PackageInfo getPackageInfo() {
		try {
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			// the app's own package is always installed
			throw new IllegalStateException(e);
		}
	}

	/** The version name, e.g. "3.0". */
	public static String getAppVersion() {
		return getPackageInfo().versionName;
	}

	public static int getAppVersionCode() {
		return getPackageInfo().versionCode;
	}

	/** The build number shown in About and stored with the push flags: the version code. */
	public static int getBuildVersion() {
		return getAppVersionCode();
	}

	/** The given fraction of the display width in pixels, e.g. 0.5f for half of it. */
	public static int getDisplayWidth(float fraction) {
		return (int) (instance.getResources().getDisplayMetrics().widthPixels * fraction);
	}

	public static int getDisplayHeight(float fraction) {
		return (int) (instance.getResources().getDisplayMetrics().heightPixels * fraction);
	}

	/**
	 * App version, device, system, language and display, one per line, for support mails.
	 */
	public static String getDeviceInformation() {
		DisplayMetrics dm = instance.getResources().getDisplayMetrics();
		StringBuilder sb = new StringBuilder();
		sb.append("App: ").append(getAppVersion()).append(" (build ").append(getBuildVersion()).append(")\n");
		sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
		sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("Language: ").append(Locale.getDefault()).append("\n");
		sb.append("Display: ").append(dm.widthPixels).append("x").append(dm.heightPixels).append(", ").append(dm.densityDpi).append(" dpi");
		return sb.toString();
	}
}
