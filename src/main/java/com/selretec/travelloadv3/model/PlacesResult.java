/*
 * Place search result that serves as a map marker through MapHelper.MapMarker, exposing its name,
 * address and coordinates and choosing a pin icon from its types list.
 */
package com.selretec.travelloadv3.model;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.model.Marker;
import com.selretec.travelloadv3.map.MapHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class PlacesResult implements Serializable, MapHelper.MapMarker { 

    private static final long serialVersionUID = 5981808404071198588L;
    private static final String TAG = "travelloadV3.PlacesResult";
    
    public String name;
    
    public String type;
    
    /**
     * Starts empty, so isType returns false instead of failing when no types were added.
     */
    public ArrayList<String> types = new ArrayList<String>();
    
    public String address;
    
    public String reference;
    
    public String rating;
    
    public String imageReference;
    
    public double lat;
    
    public double lon;
    
    /**
     * Transient, so it is null after deserialization until setMarker is called again.
     */
    transient Marker marker;
    
    public static final String TYP_HOTEL = "lodging";
    public static final String TYP_CAR_RENTAL = "car_rental";
    public static final String TYP_RESTAURANT = "restaurant";

    public PlacesResult() {
        super();
    }
    
    public boolean isType(String into) {
        // Exact, case-sensitive match against the types list; the single type field is not
        // consulted.
        return types.contains(into); 
    }
    
    @Override
    public String toString() {
        return "PlacesResult [name=" + name + ", type=" + type + ", types=" + types + ", address=" + address + ", lat="
                + lat + ", lon=" + lon + "]";
    }
    
    @Override
    public Marker getMarker() {
        return marker;
    }
    
    @Override
    public void setMarker(Marker marker) {
        this.marker = marker;
    }
    
    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getSnippet() {
        return this.address;
    }

    @Override
    public double getLat() {
        return this.lat;
    }

    @Override
    public double getLon() {
        return this.lon;
    }
    
    @Override
    public int getDrawableResId() {
        // Checks run in a fixed order: a place tagged both lodging and restaurant gets the hotel
        // icon, and a place matching none of the three keeps the default pin.
        int resId = R.drawable.pin_default;
        if (isType(TYP_HOTEL)) {
            resId = R.drawable.map_hotel; 
        } else if (isType(TYP_CAR_RENTAL)) {
            resId = R.drawable.map_rental_car;
        } else if (isType(TYP_RESTAURANT)) {
            resId = R.drawable.map_restaurant; 
        }
        return resId;
    }
    
}
