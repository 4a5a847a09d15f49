/*
 * Route of ordered FlightLeg objects plus summary strings, turned into map points and per-day
 * timeline events. getAirports collects the located airports along the route. getDays walks the
 * legs in order and groups their TLEvent items into TLDay buckets, splitting a leg that ends on a
 * later day into an OPEN event on its departure day and a CLOS event on its arrival day.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FlightConnection implements Serializable, Cloneable {

    private static final long serialVersionUID = -9128641696925651659L;
    
    private final static String TAG = "travelloadV3.FlightConnection";

    public String duration;
    public String miles;
    public String type;
    public String waitTime;
    /**
     * each segment is a flight leg 
     */
    public ArrayList<FlightLeg> legs = new ArrayList<FlightLeg>();
    
    public FlightConnection() {
        super();
    }

    @Override
    public FlightConnection clone() { 
        FlightConnection out = new FlightConnection();
        out.duration = this.duration;
        out.miles = this.miles;
        out.type = this.type;
        out.waitTime = this.waitTime;
        // New list, but the FlightLeg objects in it are shared with the original.
        out.legs = new ArrayList<>(this.legs);
        return out;
    }

    @Override
    public String toString() {
        return "FlightConnection [duration=" + duration + ", miles=" + miles + ", type=" + type + ", time="
                + waitTime + ", legs=" + legs + "]";
    }
    
    public List<Airport> getAirports(Context context) {
        List<Airport> airports = new ArrayList<Airport>();
        // Per leg, adds the departure airport and then the stop airport when stops is not empty;
        // only airports that are found and have a valid location are kept.
        for (FlightLeg leg : legs) {
            Airport airport = Airport.getAirportByIata(leg.departureAirportIata);
            if (airport != null && airport.isLocationValid()) {
                airports.add(airport);
            }
            if (!"".equals(leg.stops)) {
                airport = Airport.getAirportByIata(leg.stops);
                if (airport != null && airport.isLocationValid()) {
                    airports.add(airport);
                }
            }
        }
        // The final arrival is added once after the loop; legs must hold at least one entry, or
        // get(size - 1) throws.
        Airport lastAirport = Airport.getAirportByIata(legs.get(legs.size() - 1).arrivalAirportIata);
        if (lastAirport != null && lastAirport.isLocationValid()) {
            airports.add(lastAirport);
        }
        return airports;
    }
 

    public ArrayList<TLDay> getDays(Context context) {
        ArrayList<TLDay> days = new ArrayList<TLDay>();
        // thisDay starts at 0, so the first leg opens a new day unless its day number is 0.
        int thisDay = 0;
        TLDay day = new TLDay();
        // Each leg is compared only with the day last seen, so a leg that returns to an earlier
        // day gets a second TLDay. Example: a leg from the 10th at 22:00 to the 11th at 06:00
        // gives day 10 an OPEN event and day 11 a CLOS event, and a next leg leaving on the 11th
        // joins day 11.
        for (FlightLeg leg : legs) {
            if (thisDay != leg.getDepartureDay()) {
                thisDay = leg.getDepartureDay();
                day = new TLDay();
                day.ymd = new SimpleDateFormat("yyyy-MM-dd").format(leg.getDepartureDate());
                days.add(day);
            }
            TLEvent item = leg.getEvent(context);
            item.day = day;
            day.add(item);
            if (thisDay != leg.getArrivalDay()) {
                thisDay = leg.getArrivalDay();
                item.etp = "OPEN";
                day = new TLDay();
                day.ymd = new SimpleDateFormat("yyyy-MM-dd").format(leg.getArrivalDate());
                days.add(day);
                item = leg.getEvent(context);
                item.etp = "CLOS";
                item.day = day;
                day.add(item);
            }
        }
        return days;
    }
}
