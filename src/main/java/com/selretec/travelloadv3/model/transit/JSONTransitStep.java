/*
 * A step taken on a vehicle. It adds the vehicle, the departure and arrival stop names and their
 * scheduled times to the base step fields, and fixes its mode as TRANSIT. Its parcel is the base
 * step's parcel followed by these five fields. The base Parcel constructor therefore runs first
 * and reads its part before this class reads the rest.
 */
package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

public class JSONTransitStep extends JSONStep implements Parcelable {

    public JSONVehicle vehicle;
    public JSONTime arrivalTime;
    public JSONTime departureTime;
    public String departure;
    public String arrival;

    public JSONTransitStep() {
        // The implicit super() first sets WALKING, so this line must follow it to mark the step as
        // transit.
        mode = TravelMode.TRANSIT;
    }

    @Override
    public String toString() {
        return "JSONTransitStep [vehicel=" + vehicle
                + ", departureTime=" + departureTime + ", arrivalTime="
                + arrivalTime + ", departure=" + departure + ", arrival="
                + arrival + ", mode=" + mode + ", distance=" + distance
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
        // Base fields go first because the Parcel constructor calls super(in) before it reads the
        // fields of this class.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(vehicle, flags);
        dest.writeParcelable(arrivalTime, flags);
        dest.writeParcelable(departureTime, flags);
        dest.writeString(departure);
        dest.writeString(arrival);

    }

    private JSONTransitStep(Parcel in) {
        super(in);
        // Order matches writeToParcel: vehicle, arrival time, departure time, then the two stop
        // names.
        vehicle = in.readParcelable(JSONVehicle.class.getClassLoader());
        arrivalTime = in.readParcelable(JSONTime.class.getClassLoader());
        departureTime = in.readParcelable(JSONTime.class.getClassLoader());
        departure = in.readString();
        arrival = in.readString();
    }

    /**
     * This class's own CREATOR lets a parcelled step array restore transit entries as this
     * subclass rather than as plain steps.
     */
    public static final Parcelable.Creator<JSONTransitStep> CREATOR = new Parcelable.Creator<JSONTransitStep>() {
        public JSONTransitStep createFromParcel(Parcel in) {
            return new JSONTransitStep(in);
        }

        public JSONTransitStep[] newArray(int size) {
            return new JSONTransitStep[size];
        }
    };
}
