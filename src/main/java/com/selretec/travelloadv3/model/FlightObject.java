/*
 * Flight record with parsed Date values and airport details, ordered by departure time and turned
 * into FLIGHT TLEvent items. The static getDays groups a list of these into TLDay buckets keyed by
 * DateUtils.julianDay. Each day is created once even when flights arrive out of order, and a
 * flight that lands on a later day is split into an OPEN event on its departure day and a CLOS
 * event on its arrival day.
 */
package com.selretec.travelloadv3.model;

import android.util.SparseArray;

import com.selretec.travelloadv3.utils.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FlightObject implements Serializable, Cloneable, Comparable<FlightObject> {

    private static final long serialVersionUID = 6807519165454143037L;

    private final static String TAG = "travelloadV3.FlightObject";

    public String flightNumber;
    public String airlineCode;
    public String airlineName;
    public String departureAirportCode;
    public String departureAirportName;
    public Date departureDate;
    public String arrivalAirportCode;
    public String arrivalAirportName;
    public Date arrivalDate;
    /**
     * The deprecated fields default to "" instead of null; the two terminal fields still feed dib
     * and aib in getEvent.
     */
    @Deprecated
    public String arrivalTerminal = "";
    @Deprecated
    public String departureTerminal = "";
    @Deprecated
    public String aircraftType = "";
    @Deprecated
    public String departureTimeZone = "";
    @Deprecated
    public String arrivalTimeZone = "";
    @Deprecated
    public String aircraft = "";
    public String departureAirportCity;
    public String departureAirportCountryCode;
    public String departureAirportLat;
    public String departureAirportLon;
    public String arrivalAirportCity;
    public String arrivalAirportCountryCode;
    public String arrivalAirportLat;
    public String arrivalAirportLon;
    public String duration;
    public String miles;
    public String stops;
    public String lay;

    public FlightObject() {
        super();
    }
    
    @Override
    public FlightObject clone() { 
        // Copies every field, but the two Date objects are shared with the original, so changing
        // one through setTime affects both.
        FlightObject out = new FlightObject();
        out.aircraft = this.aircraft;
        out.aircraftType = this.aircraftType;
        out.airlineCode = this.airlineCode;
        out.airlineName = this.airlineName;
        out.arrivalAirportCode = this.arrivalAirportCode;
        out.arrivalAirportName = this.arrivalAirportName;
        out.arrivalDate = this.arrivalDate;
        out.arrivalTerminal = this.arrivalTerminal;
        out.arrivalTimeZone = this.arrivalTimeZone;
        out.departureAirportCode = this.departureAirportCode;
        out.departureAirportName = this.departureAirportName;
        out.departureDate = this.departureDate;
        out.departureTerminal = this.departureTerminal;
        out.departureTimeZone = this.departureTimeZone;
        out.flightNumber = this.flightNumber;
        
        out.departureAirportCity = this.departureAirportCity;
        out.departureAirportCountryCode = this.departureAirportCountryCode;
        out.departureAirportLat = this.departureAirportLat;
        out.departureAirportLon = this.departureAirportLon;
        out.arrivalAirportCity = this.arrivalAirportCity;
        out.arrivalAirportCountryCode = this.arrivalAirportCountryCode;
        out.arrivalAirportLat = this.arrivalAirportLat;
        out.arrivalAirportLon = this.arrivalAirportLon;
        
        out.duration = this.duration;
        out.miles = this.miles;
        out.stops = this.stops;
        out.lay = this.lay;
        
        return out;
    }
    @Override
    public int compareTo(FlightObject another) {
        // Sorts in ascending order of departure time; both departureDate values must be non-null.
        return departureDate.compareTo(another.departureDate);
    }
    
    @Override
    public String toString() {
        return "FlightObject [arrivalDate=" + arrivalDate + ", departureDate=" + departureDate + ", flightNumber=" + flightNumber
                + ", airlineCode=" + airlineCode + ", airlineName=" + airlineName + ", departureAirportCode=" + departureAirportCode
                + ", departureAirportName=" + departureAirportName + ", arrivalAirportCode=" + arrivalAirportCode
                + ", arrivalAirportName=" + arrivalAirportName + ", arrivalTerminal=" + arrivalTerminal + ", departureTerminal="
                + departureTerminal + ", aircraftType=" + aircraftType + ", departureTimeZone=" + departureTimeZone
                + ", arrivalTimeZone=" + arrivalTimeZone + ", aircraft=" + aircraft + ", departureAirportCity=" + departureAirportCity
                + ", departureAirportCountryCode=" + departureAirportCountryCode + ", departureAirportLat=" + departureAirportLat
                + ", departureAirportLon=" + departureAirportLon + ", arrivalAirportCity=" + arrivalAirportCity
                + ", arrivalAirportCountryCode=" + arrivalAirportCountryCode + ", arrivalAirportLat=" + arrivalAirportLat
                + ", arrivalAirportLon=" + arrivalAirportLon + ", duration=" + duration + ", miles=" + miles + ", stops=" + stops
                + ", lay=" + lay + "]";
    }
    
    public int getDepartureDay() {
        // Day number of the departure date; getDays compares it with getArrivalDay to spot flights
        // that land on a later day.
        return DateUtils.julianDay(departureDate);
    }
    
    public int getArrivalDay() {
        return DateUtils.julianDay(arrivalDate);
    }
    
    public TLEvent getEvent() {
        // A plain TLEvent with no getter overrides, filled with values taken at this moment.
        TLEvent item = new TLEvent();
        // String.valueOf makes a null airline code read "null".
        item.sum = new StringBuilder(String.valueOf(airlineCode)).append(" ").append(flightNumber).toString();
        item.ctp = "FLIGHT";
        // departureDate and arrivalDate must be set; HH:mm is taken in the default time zone, so
        // 07:05 gives "07:05".
        Calendar cal = Calendar.getInstance();
        cal.setTime(departureDate);
        item.dti = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        cal.setTime(arrivalDate);
        item.ati = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        // Known airports give "city, name", otherwise the raw code is shown, for departure and
        // arrival alike.
        Airport airport = Airport.getAirportByIata(departureAirportCode);
        if (airport != null) {
            item.dlo = new StringBuilder(String.valueOf(airport.city)).append(", ").append(airport.name).toString();
        } else {
            item.dlo = departureAirportCode;
        }
        airport = Airport.getAirportByIata(arrivalAirportCode);
        if (airport != null) {
            item.alo = new StringBuilder(String.valueOf(airport.city)).append(", ").append(airport.name).toString();
        } else {
            item.alo = arrivalAirportCode;
        }
        item.dib = departureTerminal;
        item.aib = arrivalTerminal;
        return item;
    }
    
    public static ArrayList<TLDay> getDays(ArrayList<FlightObject> flights) {
        ArrayList<TLDay> days = new ArrayList<TLDay>();
        // Maps each day number to its TLDay so flights on the same day share one bucket; days
        // keeps buckets in order of first appearance, not sorted by date.
        SparseArray<TLDay> dayMap = new SparseArray<TLDay>();
        for (FlightObject flight : flights) {
            int dayKey = flight.getDepartureDay();
            TLDay day = dayMap.get(dayKey);
            if (day == null) {
                day = new TLDay();
                // The label comes from the first flight seen that day, formatted with a new
                // SimpleDateFormat in the default locale.
                day.ymd = new SimpleDateFormat("yyyy-MM-dd").format(flight.departureDate);
                days.add(day);
                dayMap.put(dayKey, day);
            }
            TLEvent item = flight.getEvent();
            item.day = day;
            day.add(item);
            // Example: a flight leaving day 100 at 23:00 and landing on day 101 at 05:00 adds an
            // OPEN event to day 100 and a CLOS event to day 101, reusing day 101 if an earlier
            // flight created it.
            if (flight.getDepartureDay() != flight.getArrivalDay()) {
                dayKey = flight.getArrivalDay();
                item.etp = "OPEN";
                day = dayMap.get(dayKey);
                if (day == null) {
                    day = new TLDay();
                    day.ymd = new SimpleDateFormat("yyyy-MM-dd").format(flight.arrivalDate);
                    days.add(day);
                    dayMap.put(dayKey, day);
                }
                // A second getEvent call gives the arrival day its own item with its own etp and
                // day, leaving the OPEN item untouched.
                item = flight.getEvent();
                item.etp = "CLOS";
                item.day = day;
                day.add(item);
            }
        }
        return days;
    }
}
