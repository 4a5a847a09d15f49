/*
 * A point in time kept as display text, a time zone name and epoch seconds. It can be built from a
 * Calendar, from explicit values, or as an empty placeholder. It is parcelled in the order text,
 * time zone, value.
 */
package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class JSONTime implements Parcelable {

    public String text;
    public String timeZone;
    public long value;

    public JSONTime() {

    }

    /**
     * The formatter is not given the calendar's zone, so the HH:mm text uses the device's default
     * zone, while timeZone is the long display name of the calendar's own zone. Value is whole
     * seconds, with milliseconds truncated: 90,500 ms gives 90.
     */
    public JSONTime(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        text = sdf.format(calendar.getTime());
        timeZone = calendar.getTimeZone().getDisplayName();
        value = calendar.getTimeInMillis() / 1000;
    }

    public JSONTime(String text, String timeZone, long value) {
        this.text = text;
        this.timeZone = timeZone;
        this.value = value;
    }

    /**
     * Placeholder for an unknown time that has non-null empty strings and a zero value, so callers
     * can read the fields without null checks.
     */
    public static JSONTime noTime() {
        JSONTime noTime = new JSONTime();
        noTime.text = "";
        noTime.timeZone = "";
        noTime.value = 0;
        return noTime;
    }

    @Override
    public String toString() {
        return "JSONTime [text=" + text + ", timeZone=" + timeZone + ", value=" + value + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<JSONTime> CREATOR = new Parcelable.Creator<JSONTime>() {
        public JSONTime createFromParcel(Parcel in) {
            return new JSONTime(in);
        }

        public JSONTime[] newArray(int size) {
            return new JSONTime[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(timeZone);
        dest.writeLong(value);
    }

    private JSONTime(Parcel in) {
        text = in.readString();
        timeZone = in.readString();
        value = in.readLong();
    }

}
