/*
 * Holds one transit vehicle's description (name, type string and agency fields) and maps the type
 * string to display text, a transfer-type code and drawable ids. Every getter converts type
 * through VehicleType.valueOf, so type must be non-null and spelled exactly as one of the enum
 * constants, or the call throws. Instances pass between Android components through a Parcel.
 * writeToParcel and the private Parcel constructor handle the five strings in the same order.
 */
package com.selretec.travelloadv3.model.transit;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalrotia.cmt.R;

public class JSONVehicle implements Parcelable{

    /**
     * The constant names are the accepted values of the type field, so renaming one stops incoming
     * type strings from matching it.
     */
    public enum VehicleType {
        RAIL,
        METRO_RAIL,
        SUBWAY,
        TRAM,
        MONORAIL,
        HEAVY_RAIL,
        COMMUTER_TRAIN,
        HIGH_SPEED_TRAIN,
        BUS,
        INTERCITY_BUS,
        TROLLEYBUS,
        SHARE_TAXI,
        FERRY,
        CABLE_CAR,
        GONDOLA_LIFT,
        FUNICULAR,
        OTHER
    }

    public String shortName;
    public String name;
    public String type;
    public String agency_name;
    public String agency_url;


    public JSONVehicle() {
        super();
    }

    /***
     * Get correct vehicle name:
     */
    public String getName() {
        String result = "";
        // TROLLEYBUS, SHARE_TAXI and OTHER have no case of their own, so they fall to default and
        // show shortName alone, like rail and ferry.
        switch (VehicleType.valueOf(type)) {
            case RAIL:
            case HEAVY_RAIL:
            case HIGH_SPEED_TRAIN:
                // return just number:
                result = shortName;
                break;
            case METRO_RAIL:
            case SUBWAY:
            case TRAM:
            case MONORAIL:
            case COMMUTER_TRAIN:
            case BUS:
            case INTERCITY_BUS:
            case CABLE_CAR:
            case GONDOLA_LIFT:
            case FUNICULAR:
                // check if the name is same as short and in case isn't join them:
                result = !name.equals(shortName) ? name + " " + shortName : shortName;
                break;
            case FERRY:
                result = shortName;
                break;
            default:
                result = shortName;

        }
        return result;
    }

    /**
     * Returns "RAILBUS" for the two bus types, "RAILSHIP" for FERRY and null for every other type,
     * so callers must handle null.
     */
    public String getMtiType() {
        String result = null;
        switch ( VehicleType.valueOf(type)) {
            case BUS:
            case INTERCITY_BUS:
                result = "RAILBUS";
                break;
            case FERRY:
                result = "RAILSHIP";
                break;
        }
        return result;
    }

    /**
     * Rail, metro, tram and cable types all share the rail marker. TROLLEYBUS, SHARE_TAXI and
     * OTHER match no case and return 0, which is not a valid drawable id.
     */
    public int getMapIcon() {
        int resource = 0;

        switch (VehicleType.valueOf(type)) {
            case RAIL:
            case METRO_RAIL:
            case SUBWAY:
            case TRAM:
            case MONORAIL:
            case HEAVY_RAIL:
            case COMMUTER_TRAIN:
            case HIGH_SPEED_TRAIN:
            case CABLE_CAR:
            case GONDOLA_LIFT:
            case FUNICULAR:
                resource = R.drawable.map_rail;
                break;
            case BUS:
            case INTERCITY_BUS:
                resource = R.drawable.map_bus;
                break;
            case FERRY:
                resource = R.drawable.map_ship;
                break;
        }
        return resource;
    }


    /**
     * Uses the same grouping as getMapIcon but with the small drawables, and again returns 0 for
     * the three unmatched types.
     */
    public int getSmallIcon() {
        int resource = 0;
        switch (VehicleType.valueOf(type)) {
            case RAIL:
            case METRO_RAIL:
            case SUBWAY:
            case TRAM:
            case MONORAIL:
            case HEAVY_RAIL:
            case COMMUTER_TRAIN:
            case HIGH_SPEED_TRAIN:
            case CABLE_CAR:
            case GONDOLA_LIFT:
            case FUNICULAR:
                resource = R.drawable.rail_small;
                break;
            case BUS:
            case INTERCITY_BUS:
                resource = R.drawable.bus_small;
                break;
            case FERRY:
                resource = R.drawable.ship_small;
                break;
        }
        return resource;
    }

    @Override
    public String toString() {
        return "JSONVehicel [shortName=" + shortName + ", name=" + name
                + ", type=" + type + ", agency_name=" + agency_name
                + ", agency_url=" + agency_url + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay identical to the read order in the Parcel constructor, because
        // Parcel strings are read back by position.
        dest.writeString(shortName);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(agency_name);
        dest.writeString(agency_url);
    }

    public static final Creator<JSONVehicle> CREATOR
            = new Creator<JSONVehicle>() {
        public JSONVehicle createFromParcel(Parcel in) {
            return new JSONVehicle(in);
        }

        public JSONVehicle[] newArray(int size) {
            return new JSONVehicle[size];
        }
    };

    private JSONVehicle(Parcel in) {
        shortName = in.readString();
        name = in.readString();
        type = in.readString();
        agency_name = in.readString();
        agency_url = in.readString();
    }
}
