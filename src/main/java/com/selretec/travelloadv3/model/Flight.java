/*
 * Status record for one flight segment, keyed by a flightId string that packs airline, flight
 * number and segment index, with departure and arrival FlightPart objects, code shares and storage
 * column names. getFlightId builds that key and splitFlightId parses it back into the three
 * fields, so both must keep the same "|" layout.
 */
package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Flight implements Cloneable, Serializable {

    private static final long serialVersionUID = -4909360142683117607L;
    private static final String TAG = "TL.Flight";
    public FlightPart departure;
    public FlightPart arrival;
    public String cid;
    public Date timeStamp;
    public String airline;
    public String flightNumber;
    public String flightDate;
    public String flightId;
    public int segmentIndex;
    /**
     * Starts empty so code shares can be added without a null check.
     */
    public List<String> codeShares = new ArrayList<>();
    
    public Flight() {
        super();
    }

    /**
     * String.valueOf turns a null airline into "null", giving for example "null 123".
     */
    public String getFlightName() {
        return new StringBuilder(String.valueOf(airline)).append(" ").append(flightNumber).toString();
    }
    
    @Override
    public Flight clone() {
        // Shallow copy: departure, arrival, timeStamp and the codeShares list are the same objects
        // as in the original, so a change made through the copy shows in both.
        Flight out = new Flight();
        out.airline = this.airline;
        out.arrival = this.arrival;
        out.cid = this.cid;
        out.departure = this.departure;
        out.flightDate = this.flightDate;
        out.flightId = this.flightId;
        out.flightNumber = this.flightNumber;
        out.segmentIndex = this.segmentIndex;
        out.timeStamp = this.timeStamp;
        out.codeShares = this.codeShares;
        return out;
    }
    public static final class Columns implements BaseColumns {
        public static final String TABLE_NAME = "flightstats";
        public static final String CID = "cid";
        public static final String TIME_STAMP = "timeStamp";
        public static final String FLIGHT_ID = "flightId";
        public static final String DATE = "flightDate";

        private Columns() {}
    }
    
    public static final class CodeShares implements BaseColumns {
        public static final String TABLE_NAME = "codeshares";
        public static final String FLIGHT_ID = "flightId";
        public static final String CODESHARE = "codeshare";

        private CodeShares() {}
    }
    
    /**
     * Example: ("LH", "400", 2) gives "LH|400|2", the layout splitFlightId expects.
     */
    public static String getFlightId(String airline, String flightNumber, int segmentIndex) {
        return new StringBuilder(String.valueOf(airline)).append("|").append(flightNumber).append("|").append(segmentIndex).toString();
    }
    
    public void splitFlightId() {
        // The pipe is escaped because split takes a regex; trailing empty parts are dropped, so
        // "LH|400|" yields two parts and is only logged.
        String[] split = flightId.split("\\|");
        if (split.length == 3) {
            airline = split[0];
            flightNumber = split[1];
            // Throws NumberFormatException if the third part is not an integer; with a wrong part
            // count the fields stay unchanged.
            segmentIndex = Integer.parseInt(split[2]);
        } else {
            Log.w(TAG, "Incorrect flightId detected: " + flightId + " count: " + split.length);
        }
    }
    @Override
    public String toString() {
        return "Flight [departure=" + departure + ", arrival=" + arrival + ", cid=" + cid + ", timeStamp="
                + timeStamp + ", airline=" + airline + ", flightNumber=" + flightNumber + ", flightDate=" + flightDate
                + ", flightId=" + flightId + ", segmentIndex=" + segmentIndex + ", codeShares=" + codeShares + "]";
    } 
}
