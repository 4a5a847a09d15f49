/*
 * One flight leg whose times are stored as "yyyy-MM-dd HH:mm" strings and parsed on demand into
 * Date values, day numbers and float times. getEvent turns the leg into a FLIGHT TLEvent whose
 * date and address getters keep reading from this leg, with locations resolved through the Airport
 * lookup. FlightConnection.getDays relies on getDepartureDay and getArrivalDay to decide when a
 * leg crosses midnight.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;
import android.util.Log;

import com.selretec.travelloadv3.utils.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FlightLeg implements Serializable, Cloneable {

    private static final long serialVersionUID = 889209587026800526L;

    private final static String TAG = "travelloadV3.FlightLeg";

    public String flightNumber;
    public String airline;
    public String departureAirportIata;
    public String arrivalAirportIata;
    public String departureDate;
    public String arrivalDate;
    public String duration;
    public String departureTerminal;
    public String arrivalTerminal;
    public String aircraftCode;
    public String miles;
    public String stops;
    public String lay;

    public FlightLeg() {
        super();
    }
    
    @Override
    public FlightLeg clone() { 
        FlightLeg out = new FlightLeg();
        out.flightNumber = this.flightNumber;
        out.airline = this.airline;
        out.departureAirportIata = this.departureAirportIata;
        out.arrivalAirportIata = this.arrivalAirportIata;
        out.departureDate = this.departureDate;
        out.arrivalDate = this.arrivalDate;
        out.duration = this.duration;
        out.departureTerminal = this.departureTerminal;
        out.arrivalTerminal = this.arrivalTerminal;
        out.aircraftCode = this.aircraftCode;
        out.miles = this.miles;
        out.stops = this.stops;
        out.lay = this.lay;
        return out;
    }
    
    @Override
    public String toString() {
        return "FlightLeg [flightNumber=" + flightNumber + ", airline=" + airline + ", departureAirportIata="
                + departureAirportIata + ", arrivalAirportIata=" + arrivalAirportIata + ", departureDate="
                + departureDate + ", arrivalDate=" + arrivalDate + ", duration=" + duration + ", departureTerminal="
                + departureTerminal + ", arrivalTerminal=" + arrivalTerminal + ", aircraftCode=" + aircraftCode
                + ", miles=" + miles + ", stops=" + stops + ", lay=" + lay + "]";
    }
    
    /**
     * Parses again on each call, so each call returns a fresh Date.
     */
    public Date getDepartureDate() {
        return getDateFromString(departureDate);
    }

    public Date getArrivalDate() {
        return getDateFromString(arrivalDate);
    }

    private Date getDateFromString(String s) {
        // Starts from the current time, which is returned for a null, empty or unparseable string,
        // so a bad value reads as now instead of failing.
        Date d = new Date();
        if (s != null && s.length() != 0) {
            try {
                // Parsed with the US locale in the default time zone, with a new formatter made on
                // every call.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                d = sdf.parse(s);
            } catch (Exception e) {
                // Parse errors are logged and swallowed, leaving d at the current time.
                Log.e(TAG, "getDateFromString: " + s, e);
            }
        }
        return d;
    }

    public int getDepartureDay() {
        return DateUtils.julianDay(getDepartureDate());
    }

    public int getArrivalDay() {
        return DateUtils.julianDay(getArrivalDate());
    }

    public float getDepartureFloatTime() {
        return DateUtils.getFloatTime(getDepartureDate());
    }

    public float getArrivalFloatTime() {
        return DateUtils.getFloatTime(getArrivalDate());
    }

    public float getDepartureFloatTime(int relToDay) {
        // Adds 24 for each whole day after relToDay, so a departure one day later than relToDay
        // gets 24 added; a day before relToDay gives a negative offset.
        return DateUtils.getFloatTime(getDepartureDate()) + (getDepartureDay() - relToDay) * 24;
    }

    public float getArrivalFloatTime(int relToDay) {
        // Same offset for arrival; for example, an arrival two days after relToDay adds 48.
        return DateUtils.getFloatTime(getArrivalDate()) + (getArrivalDay() - relToDay) * 24;
    }

    public TLEvent getEvent(Context context) {
        // An anonymous subclass, so the event's date and address getters read this leg's fields at
        // call time instead of values copied here.
        TLEvent item = new TLEvent() {
            private static final long serialVersionUID = -4396281789713890099L;

            @Override
            public Date getDepartureDate() {
                return FlightLeg.this.getDepartureDate();
            }

            @Override
            public Date getArrivalDate() {
                return FlightLeg.this.getArrivalDate();
            }

            @Override
            public String getDepartureAddressString() {
                return FlightLeg.this.departureAirportIata;
            }

            @Override
            public String getArrivalAddressString() {
                return FlightLeg.this.arrivalAirportIata;
            }
        };
        // String.valueOf turns a null airline into "null".
        item.sum = new StringBuilder(String.valueOf(airline)).append(" ").append(flightNumber).toString();
        item.ctp = "FLIGHT";
        // The calendar uses the default time zone, the same one the parse used, so a stored time
        // ending in 07:05 shows as "07:05".
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDepartureDate());
        item.dti = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        cal.setTime(getArrivalDate());
        item.ati = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        // A known airport gives "city, name", and an unknown IATA code falls back to the raw code;
        // arrival below follows the same rule.
        Airport airport = Airport.getAirportByIata(departureAirportIata);
        if (airport != null) {
            item.dlo = new StringBuilder(String.valueOf(airport.city)).append(", ").append(airport.name).toString();
        } else {
            item.dlo = departureAirportIata;
        }
        airport = Airport.getAirportByIata(arrivalAirportIata);
        if (airport != null) {
            item.alo = new StringBuilder(String.valueOf(airport.city)).append(", ").append(airport.name).toString();
        } else {
            item.alo = arrivalAirportIata;
        }
        item.dib = departureTerminal;
        item.aib = arrivalTerminal;
        return item;
    }
}
