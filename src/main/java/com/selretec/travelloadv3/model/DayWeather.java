package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * data of a Weather for a specific city and day
 */
public class DayWeather implements Cloneable, Serializable
{
    private static final String TAG = "TL.DayWeather";
    private static final long serialVersionUID = -5744496037058225645L;

    public String date; // date of data
    public String state; // human readable weather state
    public String risk; // information about any weather risk
    public String tMax; // maximum temperature for this day
    public String tMin; // minimum temperature for this day
    
    @Override
    public DayWeather clone()
    {
        DayWeather c = new DayWeather();
        c.date  = this.date;
        c.state = this.state;
        c.risk  = this.risk;
        c.tMax  = this.tMax;
        c.tMin  = this.tMin;
        return c;
    }

    @Override
    public String toString()
    {
        return "DayWeather [date=" + date + ", state=" + state + ", risk="
                + risk + ", tMax=" + tMax + ", tMin=" + tMin + "]";
    }

    public final static class Columns implements BaseColumns
    {
        private Columns()
        {
            super();
        }

        // columns related to a day
        public static final String TABLE_NAME = "dayWeather";
        /**
         * This references a city weather row, so deleting a city should also delete its days.
         */
        public static final String CITY_ID = "cityId"; // city this day belongs to
        public static final String DAY = "day";

        public static final String STATE = "state"; // human readable weather state
        public static final String RISK = "risk"; // information about any weather risk
        public static final String T_MAX = "tmax"; // maximum temperature for this day
        public static final String T_MIN = "tmin"; // minimum temperature for this day
    }    
}
