/*
 * Parcelable pair of display text and a numeric duration. The parser treats value as seconds when
 * it moves a calendar forward for a leg with no arrival time. Fields are parcelled as text then
 * value.
 */
package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

public class JSONDuration implements Parcelable {
    public String text;
    public long value;

    /**
     * Used by the parser, which sets the fields directly after construction.
     */
    public JSONDuration() {

    }

    public JSONDuration(String text, long value) {
        this.text = text;
        this.value = value;
    }

    @Override
    public String toString() {
        return "JSONDuration [text=" + text + ", value=" + value + "]";
    }

    public static final Parcelable.Creator<JSONDuration> CREATOR = new Parcelable.Creator<JSONDuration>() {
        public JSONDuration createFromParcel(Parcel in) {
            return new JSONDuration(in);
        }

        public JSONDuration[] newArray(int size) {
            return new JSONDuration[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeLong(value);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a new field must be added to both in the
     * same position.
     */
    private JSONDuration(Parcel in) {
        text = in.readString();
        value = in.readLong();
    }


}
