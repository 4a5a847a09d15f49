/*
 * Holds a component id with latitude and longitude, plus the SQLite table and column names used to
 * store such locations.
 */
package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

public class TLLocation {
	
	private static final String TAG = "TL.TLLocation";
	
	/**
	 * Inherits the _ID column from BaseColumns; the private constructor prevents instances.
	 */
	public static class Columns implements BaseColumns {
		
		public static final String TABLE_NAME = "tllocation";
		
		public static final String CID = "cid";
		public static final String LAT = "lat";
		public static final String LON = "lon";
		
		private Columns() {
		}
	}
	
	public String cid;
	
	public double lat;
	public double lon;
	
	@Override
	public String toString() {
		return "TLLocation [cid=" + cid + ", lat=" + lat + ", lon=" + lon + "]";
	}
}
