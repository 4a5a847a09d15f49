package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.map.JSONDirection;

import java.util.ArrayList;

public class JSONTransit implements JSONDirection, Parcelable {

    public JSONTime arrivalTime;
    public JSONTime departureTime;
    public JSONDistance distance;
    public JSONDuration duration;
    public String departure;
    public String arrival;
    public String startAddress;
    public String endAddress;
    public String copyrights;

    /**
     * Counter raised by the parser as it adds transit steps; numberOfTransits() counts them from
     * the step list instead.
     */
    public int numberOfTransits;

    public LatLng departureLocation;
    public LatLng arrivalLocation;

    /**
     * Non-null after either constructor. getSteps returns this same list, so steps added through
     * the interface change this object.
     */
    public ArrayList<JSONStep> steps;

    public JSONTransit() {
        steps = new ArrayList<JSONStep>();
    }

    private JSONTransit(Parcel in) {
        arrivalTime = in.readParcelable(JSONTime.class.getClassLoader());
        departureTime = in.readParcelable(JSONTime.class.getClassLoader());
        distance = in.readParcelable(JSONDistance.class.getClassLoader());
        duration = in.readParcelable(JSONDuration.class.getClassLoader());
        departure = in.readString();
        arrival = in.readString();
        departureLocation = in.readParcelable(LatLng.class.getClassLoader());
        arrivalLocation = in.readParcelable(LatLng.class.getClassLoader());
        // the parcel hands back a Parcelable[], so each step is cast on its own
        Parcelable[] parcelledSteps = in.readParcelableArray(JSONStep.class.getClassLoader());
        steps = new ArrayList<JSONStep>();
        // A null array leaves an empty list rather than a null one.
        if (parcelledSteps != null) {
            for (Parcelable parcelledStep : parcelledSteps) {
                // writeParcelableArray stores each element's class name, so entries written as
                // JSONTransitStep come back as that subclass through its own CREATOR.
                steps.add((JSONStep) parcelledStep);
            }
        }
        copyrights = in.readString();
    }

    /**
     * Counts only JSONTransitStep entries and skips walking and driving steps. For example, walk,
     * train, walk, bus gives 2; an empty list gives 0.
     */
    public int numberOfTransits() {
        int result = 0;
        for (JSONStep step : steps) {
            if (step instanceof JSONTransitStep) {
                result++;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "JSONTransit [arrivalTime=" + arrivalTime + ", departureTime="
                + departureTime + ", distance=" + distance + ", duration="
                + duration + ", departure=" + departure + ", arrival="
                + arrival + ", departureLocation=" + departureLocation
                + ", arrivalLocation=" + arrivalLocation + ", steps=" + steps
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(arrivalTime, flags);
        dest.writeParcelable(departureTime, flags);
        dest.writeParcelable(distance, flags);
        dest.writeParcelable(duration, flags);
        dest.writeString(departure);
        dest.writeString(arrival);
        dest.writeParcelable(departureLocation, flags);
        dest.writeParcelable(arrivalLocation, flags);
        // Turns the list into a typed array for the parcel; the reading constructor turns it back
        // into a list.
        dest.writeParcelableArray(steps.toArray(new JSONStep[0]), flags);
        dest.writeString(copyrights);
    }

    public static final Parcelable.Creator<JSONTransit> CREATOR = new Parcelable.Creator<JSONTransit>() {
        public JSONTransit createFromParcel(Parcel in) {
            return new JSONTransit(in);
        }

        public JSONTransit[] newArray(int size) {
            return new JSONTransit[size];
        }
    };

    @Override
    public JSONTime getArrivalTime() {
        return arrivalTime;
    }

    @Override
    public JSONTime getDepartureTime() {
        return departureTime;
    }

    @Override
    public JSONDistance getDistance() {
        return distance;
    }

    @Override
    public JSONDuration getDuration() {
        return duration;
    }

    @Override
    public ArrayList<JSONStep> getSteps() {
        return steps;
    }

    @Override
    public String getStartAddress() {
        return startAddress;
    }

    @Override
    public String getEndAddress() {
        return endAddress;
    }

    @Override
    public String getCopyrights() {
        return copyrights;
    }

}
