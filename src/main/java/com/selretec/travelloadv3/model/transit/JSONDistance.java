/*
 * Holds a distance as display text plus a numeric value, and passes it between Android components
 * as a Parcelable. The parcel order is text then value, matching the private reading constructor.
 */
package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

public class JSONDistance implements Parcelable {
    public String text;
    public long value;

    public JSONDistance() {
    }

    public JSONDistance(String text, long value) {
        this.text = text;
        this.value = value;
    }

    /**
     * Treats value as metres and formats kilometres with one decimal in the default locale. For
     * example, 12345 becomes 12.345 and prints as "12.3", or "12,3" in locales that use a decimal
     * comma.
     */
    public String getDistance() {
        return String.format("%.1f", value / 1000.0);
    }

    public String getDistanceMetric() {
        return "km";
    }

    @Override
    public String toString() {
        return "JSONDistance [text=" + text + ", value=" + value + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<JSONDistance> CREATOR = new Parcelable.Creator<JSONDistance>() {
        public JSONDistance createFromParcel(Parcel in) {
            return new JSONDistance(in);
        }

        public JSONDistance[] newArray(int size) {
            return new JSONDistance[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeLong(value);
    }


    /**
     * Must read the fields in the same order writeToParcel writes them.
     */
    private JSONDistance(Parcel in) {
        text = in.readString();
        value = in.readLong();
    }

}
