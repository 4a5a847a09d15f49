/*
 * Holds the state of one rail search in a single shared instance. This state covers the outward
 * and return times, locations, option flags, the chosen stations and connections, and maps of
 * station and connection lists keyed by string. Callers reach it through getInstance, which
 * creates it on first use, or through getFreshInstance, which replaces it with a default one.
 * Static helpers map a deduction index to a code or to a localized description. Another maps a
 * numeric error code string to a message resource.
 */
package com.selretec.travelloadv3.model.rail;

import android.content.Context;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.TLItinerary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class RailSearch {
    public static final int TIME_INTERVAL = 6;
    private static final String TAG = "TL." + RailSearch.class.getSimpleName();
    /**
     * Shared by getInstance and getFreshInstance. After getFreshInstance runs, later getInstance
     * calls see the new object, while references taken earlier still point at the old state.
     */
    private static RailSearch singleton = null;

    public Calendar outCalendar;
    public Calendar returnCalendar;

    public String departureLocation;
    public String arrivalLocation;

    /**
     * Index used with getDeduction and getDeductionDescription; the default 0 gives no deduction
     * code.
     */
    public int selectedDeduction;
    public boolean hasReturnConnection;
    public boolean outIsArrival;
    public boolean returnIsArrival;
    public boolean isFirstClass;

    public RailSearchStation outStation;
    public RailSearchStation retStation;

    public RailConnection outwardConnection;
    public RailConnection returnConnection;

    public HashMap<String, ArrayList<RailSearchStation>> stations;
    public HashMap<String, ArrayList<RailConnection>> connections;

    private RailSearch() {
        outCalendar = TLItinerary.getNewEventDefaultStartDate();
        returnCalendar = TLItinerary.getNewEventDefaultStartDate();
        // Both calendars start from the same default event start, so the return defaults to two
        // hours after the outward time.
        returnCalendar.add(Calendar.HOUR, 2);

        departureLocation = null;
        arrivalLocation = null;
        selectedDeduction = 0;
        hasReturnConnection = false;
        outIsArrival = false;
        returnIsArrival = false;
        isFirstClass = false;

        stations = new HashMap<String, ArrayList<RailSearchStation>>();
        connections = new HashMap<String, ArrayList<RailConnection>>();
    }

    public static RailSearch getInstance() {
        if (singleton == null) {
            singleton = new RailSearch();
        }
        return singleton;
    }

    /**
     * Drops all current search state, including the station and connection maps, and starts again
     * from the constructor defaults.
     */
    public static RailSearch getFreshInstance() {
        singleton = new RailSearch();
        return singleton;
    }

    /**
     * Indexes 1 to 4 give the four codes. Index 0, or any value outside 1..4 such as 7 or -1,
     * falls through the switch and returns the empty string.
     */
    public static String getDeduction(int index) {
        String ded = "";
        switch (index) {
            case 0:
                break;
            case 1:
                ded = "BC25";
                break;
            case 2:
                ded = "BC50";
                break;
            case 3:
                ded = "BCB25";
                break;
            case 4:
                ded = "BCB50";
                break;
        }
        return ded;
    }

    /**
     * Reads the rail_card string array from the application resources. The index must lie inside
     * that array, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static String getDeductionDescription(int index) {
        Context context = TLApplication.getAppContext();
        return context.getResources().getStringArray(R.array.rail_card)[index];
    }

    /**
     * Integer.parseInt means a null or non-numeric code throws NumberFormatException. Codes 1 to 6
     * pick a specific rail message; anything else, for example "0" or "9", keeps the generic
     * server error.
     */
    public static int getMessageResource(String code) {
        int message = R.string.server_err;
        int errNo = Integer.parseInt(code);
        switch (errNo) {
            case 1:
                message = R.string.rail_err_notfound;
                break;
            case 2:
                message = R.string.rail_err_invalid;
                break;
            case 3:
                message = R.string.rail_err_noservice;
                break;
            case 4:
                message = R.string.rail_err_times;
                break;
            case 5:
                message = R.string.rail_err_denied;
                break;
            case 6:
                message = R.string.rail_err_empty;
                break;
        }
        return message;
    }
}
