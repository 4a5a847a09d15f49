/*
 * Serializable weather record for one city: its index in the itinerary, daily forecasts in a map
 * keyed by string, the current temperature and a time stamp. Columns holds the table and column
 * names for a city row; per-day rows use DayWeather's own table, which refers back through its
 * city id column.
 */
package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * a data of a Weather for a specific city
 */
public class CityWeather implements Serializable
{
    private static final String TAG = "TL.CityWeather";
    private static final long serialVersionUID = 781653059680282229L;

    public int      index;             // city index at itinerary
    public String   name;              // city name
    /**
     * Starts as an empty map, so a new object can be filled without a null check.
     */
    public HashMap<String, DayWeather> weatherData = new HashMap<String, DayWeather>();
    public Date     timeStamp;
    /**
     * Both default to empty strings rather than null, so unset values print as empty in toString.
     */
    public String   currTemp = "";
    public String   lMin = "";
    
    public String   WetterComId;       // id of the city on wetter.com
    
    @Override
    public String toString()
    {
        return "CityWeather [index=" + index + ", name=" + name
                + ", weatherData=" + weatherData + ", timeStamp=" + timeStamp
                + ", currTemp=" + currTemp + ", lMin=" + lMin
                + ", WetterComId=" + WetterComId + "]";
    }

    /**
     * Constants only, with a private constructor; implementing BaseColumns adds the standard _ID
     * and _COUNT names.
     */
    public final static class Columns implements BaseColumns
    {
        private Columns()
        {
            super();
        }

        // columns related to a city
        public static final String TABLE_NAME   = "cityWeather";
        public static final String NAME         = "name";
        public static final String TIME_STAMP   = "timeStamp";
        public static final String DELTA        = "minuteDelta";
        public static final String CURRENT_TEMP = "currTemp";
        public static final String WEATHER_ID   = "weatherId";
    }    
}
