/*
 * Groups the stations of one train run with its name, date, cid and a timestamp, and declares the
 * column names for a table named railstats. Columns mixes run-level names (rail name, date, cid,
 * time stamp) with per-station names that mirror RailStation fields, and inherits _ID and _COUNT
 * from BaseColumns.
 */
package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class RailStats implements Serializable {
	private static final String TAG = "TL.RailStats";
	private static final long serialVersionUID = -2578150413375319343L;
	public String trainName;
	public String date;
	public String cid;	
	/**
	 * Starts as an empty list, so stations can be appended at once and toString prints "[]" rather
	 * than null when none were added.
	 */
	public ArrayList<RailStation> stations = new ArrayList<RailStation>();
	
	public Date timeStamp;

	

	public String toString() {
		return "RailStats [trainName=" + trainName + ", date=" + date + ", cid="
				+ cid + ", stations=" + stations + ", timeStamp=" + timeStamp
				+ "]";
	}


	public static class Columns implements BaseColumns {		
		public static final String TABLE_NAME = "railstats";
		public static final String RAIL_NAME = "rail_name";
		public static final String DATE = "date";
		public static final String CID = "cid";
		public static final String TIME_STAMP = "time_stamp";
		
		/**
		 * These per-station names match RailStation fields, but no name here corresponds to
		 * hasSuccessor.
		 */
		public static final String NAME = "name";
		public static final String ARR_TIME = "arr_time";
		public static final String ARR_DELAYED_TIME = "arr_delayed_time";
		public static final String ARR_DELAY = "arr_delay";
		public static final String DEP_DELAYED_TIME = "dep_delayed_time";
		public static final String DEP_TIME = "dep_time";
		public static final String DEP_DELAY = "dep_delay";
		public static final String USER_ON_TRAIN = "user_on_train";
		public static final String IS_END = "end";
		public static final String IS_START = "start";		
	}

	
}
