/*
 * Counts how often each TRACK_KEYS event happens, keeping one int per key in the private "track"
 * SharedPreferences file. track adds one to a key, clear sets every key back to 0, and getStats
 * reports the nonzero counters in enum order as "code:count" pairs. For example, APP_START seen 3
 * times and MAP once gives "1:3,3:1".
 */
package com.selretec.travelloadv3.utils;

import android.content.SharedPreferences;

import com.selretec.travelloadv3.activity.TLApplication;

import java.util.Arrays;
import java.util.Iterator;

public class Tracking {

	private static final String TAG = "TL.Tracking";
	private static final String TRACKING = "track";

	public static void track(TRACK_KEYS key) {
		SharedPreferences sharedPreferences = TLApplication.getAppContext().getSharedPreferences(TRACKING, 0);
		// A key that was never stored reads as 0, so its first track stores 1.
		int i = sharedPreferences.getInt(key.toString(), 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key.toString(), i + 1);
		// commit writes synchronously before returning.
		editor.commit();
	}

	public static void clear() {
		SharedPreferences sharedPreferences = TLApplication.getAppContext().getSharedPreferences(TRACKING, 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		Iterator<TRACK_KEYS> values = Arrays.asList(TRACK_KEYS.values()).iterator();

		while (values.hasNext()) {
			TRACK_KEYS key = values.next();
			// Keys are set to 0 rather than removed; getStats skips zeros, so cleared keys drop
			// out of the stats.
			editor.putInt(key.toString(), 0);
		}
		editor.commit();
	}

	public static String getStats() {

		SharedPreferences sharedPreferences = TLApplication.getAppContext().getSharedPreferences(TRACKING, 0);
		StringBuffer str = new StringBuffer();
		Iterator<TRACK_KEYS> values = Arrays.asList(TRACK_KEYS.values()).iterator();

		while (values.hasNext()) {
			TRACK_KEYS key = values.next();
			if (sharedPreferences.getInt(key.toString(), 0) > 0) {
				// A comma is written only between nonzero entries, before each one after the first.
				if (str.length() > 0) {
					str.append(",");
				}
				// The numeric code is written, not the constant's name, so codes must stay unique
				// to be told apart.
				str.append(key.getValue()).append(":").append(sharedPreferences.getInt(key.toString(), 0));
			}
		}
		return str.toString();
	}

	public enum TRACK_KEYS {
		APP_START(1),

		/* Main App Areas */
		TRIPS(2), MAP(3), WEATHER(4), CURRENCY(5), HOTLINE(8),

		/* Train and Flight details */
		FLIGHTSTATS(9), RAILSTATS(10),

		CAL_SYNC(15),

		/* Search events */
		DRIVE_OR_WALK_SEARCH(50), TRANSIT_SEARCH(52), HOTEL_SEARCH(53), CAR_RENTAL_SEARCH(54), RESTAURANT_SEARCH(55);

		/**
		 * The code getStats emits; codes need not be contiguous.
		 */
		private int value;

		private TRACK_KEYS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
