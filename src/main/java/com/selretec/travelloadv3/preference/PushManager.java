/*
 * Keeps push and reminder settings in the "push.preferences" SharedPreferences file. The push
 * kinds are a PushFlag EnumSet stored as one int bit mask, saved together with the build version.
 * isPushEnabled combines that mask with GCM registration state, and shouldUpdatePushRegistration
 * reports when a saved mask needs registering again. Each ReminderType keeps a string set of
 * "index$minutes" entries; setReminderEnabled writes them and then updateReminders rebuilds the
 * persisted Reminder rows for future itinerary events.
 */
package com.selretec.travelloadv3.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalrotia.cmt.NotificationService;
import com.caldroid.R;
import com.google.android.gcm.GCMRegistrar;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.event.Reminder;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class PushManager {

    public final static String PUSH_PREFERENCES = "push.preferences";

    private static final String TAG = "travelloadV3.PushManager";
    /**
     * Preference key for the int bit mask of push flags.
     */
    private static final String PUSH_PREFIX = "PUSH";
    /**
     * Preference key for the build version saved with the flags. shouldUpdatePushRegistration
     * compares it with the running build.
     */
    private static final String APP_VERSION = "version";

    /**
     * Separates index and minutes in reminder keys. split takes a regex in which "$" is an anchor,
     * so readers escape it with a backslash.
     */
    public static final String KEY_DIVIDER = "$";
    public static final int TIME_INVALID = -1;
    /**
     * Reminder offsets in minutes before the event.
     */
    public static final int HOURS_48 = 2880;
    public static final int HOURS_24 = 1440;
    public static final int HOURS_4 = 240;
    public static final int HOURS_3 = 180;
    public static final int HOURS_2 = 120;
    public static final int HOURS_1 = 60;
    public static final int MINUTES_30 = 30;

    /**
     * updateReminders walks this array for each event and persists one Reminder for every offset
     * enabled for that event's type.
     */
    public static final int[] HOURS_ALL = {HOURS_48, HOURS_24, HOURS_4, HOURS_3, HOURS_2, HOURS_1, MINUTES_30};
    public static boolean isPushOrReminderEnabled(Context context) {
        // True if any reminder type has at least one stored entry or if push is fully enabled. The
        // context argument is not read.
        return isReminderEnabled(ReminderType.FLIGHT) || isReminderEnabled(ReminderType.RAIL) || isReminderEnabled(ReminderType.DRIVE) || isPushEnabled();
    }

    public enum PushFlag {

        PUSH_TIME,
        PUSH_GATE,
        PUSH_DEPARTURE,
        PUSH_ARRIVAL,
        PUSH_TRIP_CHANGE;

        /**
         * Stored masks depend on declaration order, so reordering or inserting constants changes
         * what saved values mean. Example: {PUSH_GATE, PUSH_TRIP_CHANGE} gives 2 | 16 = 18.
         */
        public static <E extends Enum<E>> int encode(EnumSet<E> set) {
            int ret = 0;
            for (E element : set) {
                ret |= (1 << element.ordinal());
            }
            return ret;
        }
        /**
         * Peels off the lowest set bit until none remain. For 18, the trailing zero count 1 adds
         * PUSH_GATE and leaves 16, then count 4 adds PUSH_TRIP_CHANGE and leaves 0. A bit beyond
         * the last constant fails on the array index, and the exception comes out wrapped in a
         * RuntimeException.
         */
        public static <E extends Enum<E>> EnumSet<E> decode(int bits, Class<E> enumType) {
            try {
                E[] enums = (E[])enumType.getMethod("values").invoke(null);
                EnumSet<E> result = EnumSet.noneOf(enumType);
                while (bits != 0) {
                    int nextSetBit = Integer.numberOfTrailingZeros(bits);
                    bits ^= Integer.lowestOneBit(bits);
                    result.add(enums[nextSetBit]);
                }
                return result;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Returns the localized label that getPushFlagsAsText lists in the push description.
         */
        public String getString() {
            Context appContext = TLApplication.getAppContext();
            String ret = null;
            if (this == PUSH_TIME) {
                ret = appContext.getString(com.dalrotia.cmt.R.string.push_time_change);
            } else if (this == PUSH_GATE) {
                ret = appContext.getString(com.dalrotia.cmt.R.string.push_gate_change);
            } else if (this == PUSH_DEPARTURE) {
                ret = appContext.getString(com.dalrotia.cmt.R.string.push_departure);
            } else if (this == PUSH_ARRIVAL) {
                ret = appContext.getString(com.dalrotia.cmt.R.string.push_arrival);
            } else if (this == PUSH_TRIP_CHANGE) {
                ret = appContext.getString(com.dalrotia.cmt.R.string.push_trip_change);
            } else {
                Log.e(TAG, "", new RuntimeException("No string representation for " + this));
            }

            return ret;
        }
    }

    public enum ReminderType {
        FLIGHT(
                com.dalrotia.cmt.R.string.flight,
                "FLIGHT"
        ),
        DRIVE(
                com.dalrotia.cmt.R.string.drive,
                "DRIVE"
        ),
        RAIL(
                com.dalrotia.cmt.R.string.rail,
                "RAIL"
        );

        public final int resid;
        /**
         * resid is the display label. ctp must equal the TLEvent.ctp of matching events and is the
         * type passed to Reminder.deleteType and stored on each Reminder.
         */
        public final String ctp;

        ReminderType(int resid, String ctp) {
            this.resid = resid;
            this.ctp = ctp;
        }
    }

    public static boolean isPushEnabled() {
        Context context = TLApplication.getAppContext();
        // All four conditions must hold: GCM registered on the device and on the server, a
        // non-empty registration id, and a nonzero stored mask.
        return  (GCMRegistrar.isRegistered(context) &&
                GCMRegistrar.isRegisteredOnServer(context) &&
                !"".equals(GCMRegistrar.getRegistrationId(context))) &&
                getPushFlags() != 0;
    }

    public static boolean isReminderEnabled(ReminderType type) {
        SharedPreferences sharedPreferences = TLApplication.getAppContext().getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE);
        // A missing key reads as an empty set, so a type never saved counts as disabled.
        return sharedPreferences.getStringSet(type.name(), new HashSet<String>()).size() > 0;
    }

    public static int getReminderEnabledCount(ReminderType type) {
        SharedPreferences sharedPreferences = TLApplication.getAppContext().getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE);
        // Counts stored entries, which is one per value passed to setReminderEnabled.
        return sharedPreferences.getStringSet(type.name(), new HashSet<String>()).size();
    }

    public static boolean isReminderEnabled(ReminderType type, int time) {
        SharedPreferences sharedPreferences = TLApplication.getAppContext().getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE);
        Set<String> keySet = sharedPreferences.getStringSet(type.name(), new HashSet<String>());
        // The loop runs over a copy because the set returned by getStringSet must not be modified.
        Set<String> clonedKeySet = new HashSet<String>(keySet);
        for (String s : clonedKeySet) {
            String[] splits = s.split("\\" + KEY_DIVIDER);
            // Each entry is "index$minutes", so splits[1] is the offset. Example: "0$30" matches
            // MINUTES_30. An entry without the divider throws ArrayIndexOutOfBoundsException here.
            if (Integer.valueOf(splits[1]) == time) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the whole set for the type, then rebuilds only that type's reminders. The list
     * index makes repeated values distinct: [60, 60] stores "0$60" and "1$60", which counts as 2.
     */
    public static void setReminderEnabled(ReminderType type, ArrayList<Integer> values) {
        Set<String> keySet = new HashSet<String>();
        for (int i = 0 ; i < values.size() ; i++) {
            int time = values.get(i);
            keySet.add(composeKey(i, time));
        }

        SharedPreferences sharedPreferences = TLApplication.getAppContext().getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE);
        // commit writes synchronously, so updateReminders below reads the new set.
        sharedPreferences.edit().putStringSet(type.name(), keySet).commit();
        updateReminders(type);
    }

    public static void updateReminders(ReminderType type) {
        ReminderType[] typesToUpdate;
        // A null type means every type: all reminders are deleted and rebuilt. Otherwise only rows
        // whose type matches this type's ctp are deleted and rebuilt.
        if (type == null) {
            Reminder.deleteAll();
            typesToUpdate = ReminderType.values();
        } else {
            Reminder.deleteType(type.ctp);
            typesToUpdate = new ReminderType[]{type};
        }
        for (TLEvent event : TLItinerary.getFutureItinerary().cal.getAllEventsFuture()) {
            // Events without a time get no reminders. Only events that are still ahead are kept;
            // the fire time is the event time minus the offset, for example 30 minutes before
            // departure for MINUTES_30.
            if (!event.dti.isEmpty()) {
                for (ReminderType reminderType : typesToUpdate) {
                    if (event.ctp.equals(reminderType.ctp)) {
                        for (int scheduleMinutes : HOURS_ALL) {
                            if (isReminderEnabled(reminderType, scheduleMinutes)) {
                                // The check below is on the event time, not the fire time. An
                                // event one hour away with HOURS_4 enabled still gets a reminder
                                // whose fire date is three hours in the past.
                                Date eventDate = DateUtils.getDateTimeFromString(event.day.ymd + " " + event.dti);
                                if (eventDate.after(new Date())) {
                                    Date fireDate = DateUtils.addMinutes(eventDate, -scheduleMinutes);
                                    String title = TLApplication.getAppContext().getString(R.string.app_name);
                                    // The text is built for this event and offset, so each enabled
                                    // offset produces its own message.
                                    String text = NotificationService.getNotificationText(TLApplication.getAppContext(), event, scheduleMinutes);
                                    Reminder r = new Reminder(event.cid, event.ctp, title, text, fireDate);
                                    Reminder.persist(r);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static String composeKey(int key, int time) {
        // Example: composeKey(2, 180) gives "2$180".
        return key + KEY_DIVIDER + time;
    }

    public static void log() {
        // Writes the contents of the push preferences to the log through Utils.logSharedPrefs.
        SharedPreferences sharedPreferences = TLApplication.getAppContext().getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE);
        Utils.logSharedPrefs(sharedPreferences);
    }

    public static void setPushFlags(EnumSet<PushFlag> flags) {

        // The mask and the current build version are written in one synchronous commit, so they
        // always change together.
        TLApplication.getAppContext()
                .getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putInt(PUSH_PREFIX, PushFlag.encode(flags))
                .putInt(APP_VERSION, TLApplication.getBuildVersion())
                .commit();
    }

    public static boolean isPushEnabled(PushFlag pushFlag) {
        // Stored flags count only while the full registration check passes, so this returns false
        // whenever isPushEnabled() does.
        if (!isPushEnabled()) {
            return false;
        }
        int encodedFlags = getPushFlags();
        EnumSet<PushFlag> flags = PushFlag.decode(encodedFlags, PushFlag.class);
        return flags.contains(pushFlag);
    }

    public static int getPushFlags() {
        return TLApplication.getAppContext()
                .getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE)
                .getInt(PUSH_PREFIX, 0);
    }

    /**
     * Each flag goes on its own line with "- " and a lowercased first letter. For example, a label
     * "Gate change" becomes "\n- gate change". No flags gives an empty string, and a non-empty
     * result starts with a newline.
     */
    public static String getPushFlagsAsText() {
        EnumSet<PushManager.PushFlag> flags = PushManager.PushFlag.decode(PushManager.getPushFlags(), PushManager.PushFlag.class);
        String strings = "";
        if (!flags.isEmpty()) {
            Iterator<PushFlag> flagIterator = flags.iterator();
            while (flagIterator.hasNext()) {
                PushFlag flag = flagIterator.next();
                String stringInstance = flag.getString();
                strings += "\n";
                strings += "- " + stringInstance.substring(0, 1).toLowerCase(Locale.getDefault()) + stringInstance.substring(1);
            }
        }
        return strings;
    }

    public static void removePushFlags() {
        // The empty set encodes to 0, and the build version is saved again at the same time.
        setPushFlags(EnumSet.noneOf(PushFlag.class));
    }

    /**
     * True only when flags are saved and either GCM is not registered, on the device or on the
     * server, or the saved version differs from the running build. Example: mask 5, saved version
     * 10, build 11 gives true, and mask 0 always gives false.
     */
    public static boolean shouldUpdatePushRegistration() {
        Context context = TLApplication.getAppContext();
        return (
                getPushFlags() != 0 &&
                (
                !GCMRegistrar.isRegistered(context) ||
                !GCMRegistrar.isRegisteredOnServer(context)
                )
        ) || (
                getPushFlags() != 0 &&
                context
                .getSharedPreferences(PUSH_PREFERENCES, Context.MODE_PRIVATE)
                .getInt(APP_VERSION, 0) != TLApplication.getBuildVersion()
        );
    }
}
