/*
 * One end of a flight, departure or arrival, holding an airport code and name plus four string
 * maps of scheduled, actual, terminal and gate details, along with string constants and Columns
 * names for storage. The status checks read the actual map under the keys "head" and "delay",
 * which equal FS_HEADING and FS_DELAY.
 */
package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.HashMap;

public class FlightPart implements Serializable {

    private static final long serialVersionUID = 1067449384764910195L;

    private static final String TAG = "TL.FlightPart";
    public static final String FS_HEADING = "head";
    public static final String FS_TIME = "time";
    public static final String FS_DELAY = "delay";
    public static final String FS_HEADING_STYLE = "hStyle";
    public static final String FS_TIME_STYLE = "tStyle";
    public static final String FS_DELAY_STYLE = "dStyle";
    public static final String FS_VALUE = "value";
    public static final String FS_VALUE_STYLE = "vStyle";
    
    public static final String XML_RED = "red";
    public static final String XML_GREEN = "green";
    public static final String XML_GREY = "grey";
    public static final String XML_NONE = "none";
    
    public static final String XML_BLACK = "black";
    public boolean isDeparture;

    public String airportCode;

    public String airportName;

    /**
     * The maps start empty, so they are non-null unless reassigned.
     */
    public HashMap<String, String> scheduled = new HashMap<String, String>();

    public HashMap<String, String> actual = new HashMap<String, String>();

    public HashMap<String, String> terminal = new HashMap<String, String>();
    
    public HashMap<String, String> gate = new HashMap<String, String>();


    public FlightPart() {
        super();
    }

    /**
     * Column names for the flightPart table; BaseColumns adds _ID.
     */
    public static final class Columns implements BaseColumns {
        public static final String TABLE_NAME = "flightPart";
        public static final String FLIGHT_ID = "flightId";
        public static final String IS_DEPARTURE = "isDeparture";
        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String CID = "cid";
        public static final String DB_AIRPORT_CODE = "code";
        public static final String DB_AIRPORT_NAME = "name";
        public static final String DIC = "dic";
        public static final String DB_SCHEDULED = "sched";
        public static final String DB_ACTUAL = "act";
        public static final String DB_TERMINAL = "term";
        public static final String DB_GATE = "gate";

        private Columns() {}
    }

    public boolean isCancelled() {
        // The actual map must hold a "head" entry, or get returns null and this throws
        // NullPointerException; the match ignores case, so "Cancelled" counts.
        return (actual.get("head").equalsIgnoreCase("cancelled"));
    }
    
    /**
     * Same "head" entry requirement and case-insensitive match as isCancelled, here and in
     * isDiverted.
     */
    public boolean isRedirected() {
        return (actual.get("head").equalsIgnoreCase("redirected"));
    }
    
    public boolean isDiverted() {
        return (actual.get("head").equalsIgnoreCase("diverted"));
    }

    public int getActualDelay() {
        int delay = 0;
        try {
            // Strips a plus sign before parsing, so "+15" gives 15 and "-5" gives -5; a missing
            // entry or non-numeric text is caught and yields 0.
            delay = Integer.parseInt(actual.get("delay").replace("+", ""));
        } catch (Exception e) {
        }
        return delay;
    }

    public boolean isActualUnknown() {
        // Unlike the checks above, this match is case-sensitive and returns false when there is no
        // "head" entry.
        return "unknown".equals(actual.get("head"));
    }
    
    public FlightPart copy() {
        // New FlightPart sharing the same four maps, so editing a map through the copy also
        // changes the original.
        FlightPart out = new FlightPart();
        out.actual = this.actual;
        out.airportCode = this.airportCode;
        out.airportName = this.airportName;
        out.gate = this.gate;
        out.isDeparture = this.isDeparture;
        out.scheduled = this.scheduled;
        out.terminal = this.terminal;
        return out;
    }
    @Override
    public String toString() {
        return "FlightPart [isDeparture=" + isDeparture + ", airportCode=" + airportCode + ", airportName="
                + airportName + ", scheduled=" + scheduled + ", actual=" + actual + ", terminal=" + terminal
                + ", gate=" + gate + "]";
    }

}
