/*
 * Holds one calendar row read from the provider, and keeps a selected flag for each calendar id in
 * the "calendar" SharedPreferences file, using the id as a string key.
 */
package com.selretec.travelloadv3.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class UserCalendar {
  private static final String SHARED_PREFS_CALENDAR = "calendar";

  public long id;
  public String displayName;
  public String account;
  public String owner;
  public int color;
  
  private static final String TAG = "travelloadV3.UserCalendar";

  public UserCalendar() {
  }
  
  /**
   * True when the account name equals the owner account. account must be non-null.
   */
  public boolean isUserCalendar() {
    return account.equals(owner);
  }

  @Override
  public String toString() {
    return "UserCalendar [id=" + id + ", displayName=" + displayName + ", account=" + account
        + ", owner=" + owner + ", color=" + color + "]";
  }
  
  public static boolean isCalendarSelected(Context ctx, long calId) {
    SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_CALENDAR, 0);
    // Gives false for a calendar that has no stored flag.
    return prefs.getBoolean(String.valueOf(calId), false);
  }

  /**
   * True once any flag has been written, even false. After setCalendarSelected(ctx, 5, false), id
   * 5 is known but not selected.
   */
  public static boolean isCalendarKnown(Context ctx, long calId) {
    SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_CALENDAR, 0);
    return prefs.contains(String.valueOf(calId));
  }

  public static void setCalendarSelected(Context ctx, long calId, boolean value) {
    Log.v(TAG, "setCalendarSelected: " + calId + " -> " + value);
    SharedPreferences.Editor editor = ctx.getSharedPreferences(SHARED_PREFS_CALENDAR, 0).edit();
    // commit writes synchronously before returning.
    editor.putBoolean(String.valueOf(calId), value).commit();
  }
  

}
