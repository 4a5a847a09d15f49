/*
 * One segment of a route: travel mode, distance, duration, start and end coordinates, summary,
 * encoded polyline and raw HTML instructions, all parcelable. The nested TravelMode enum carries
 * the string the parser compares with each step's "travel_mode". JSONTransitStep extends this
 * parcel by first calling writeToParcel and the Parcel constructor here, so the field order here
 * is shared with it.
 */
package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class JSONStep implements Parcelable {
    public enum TravelMode {
        WALKING("WALKING"), DRIVING("DRIVING"), TRANSIT("TRANSIT");

        /**
         * Compared without regard to case against the JSON travel_mode value.
         */
        public final String googleType;

        TravelMode(final String googleType) {
            this.googleType = googleType;
        }
    }

    public TravelMode mode;

    public JSONDistance distance;
    public JSONDuration duration;
    public LatLng departureLocation;
    public LatLng arrivalLocation;
    public String summary;
    public String polyline;
    public String htmlInstructions;

    public JSONStep() {

        // Walking is the default. The parser keeps it for walking steps and replaces it for
        // driving and transit.
        mode = TravelMode.WALKING;

    }

    @Override
    public String toString() {
        return "JSONStep [mode=" + mode + ", distance=" + distance
                + ", duration=" + duration + ", departureLocation="
                + departureLocation + ", arrivalLocation=" + arrivalLocation
                + ", summary=" + summary + ", polyline=" + polyline + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The mode is stored by its enum name and restored with valueOf. A name with no matching
        // constant makes reading throw IllegalArgumentException, and a null mode makes this line
        // throw NullPointerException.
        dest.writeString(mode.name());
        dest.writeParcelable(distance, flags);
        dest.writeParcelable(duration, flags);
        dest.writeParcelable(departureLocation, flags);
        dest.writeParcelable(arrivalLocation, flags);
        dest.writeString(summary);
        dest.writeString(polyline);
        dest.writeString(htmlInstructions);
    }

    /**
     * Package-private so JSONTransitStep can chain to it. It reads in exactly the order
     * writeToParcel writes.
     */
    JSONStep(Parcel in) {
        mode = TravelMode.valueOf(in.readString());
        distance = in.readParcelable(JSONDistance.class.getClassLoader());
        duration = in.readParcelable(JSONDuration.class.getClassLoader());
        departureLocation = in.readParcelable(LatLng.class.getClassLoader());
        arrivalLocation = in.readParcelable(LatLng.class.getClassLoader());
        summary = in.readString();
        polyline = in.readString();
        htmlInstructions = in.readString();
    }

    public static final Parcelable.Creator<JSONStep> CREATOR = new Parcelable.Creator<JSONStep>() {
        public JSONStep createFromParcel(Parcel in) {
            return new JSONStep(in);
        }

        public JSONStep[] newArray(int size) {
            return new JSONStep[size];
        }
    };
}
