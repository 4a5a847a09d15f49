/*
 * Keeps the app's cached travel data in one SQLite database: weather, flight status, currency
 * rates, event images, rail stops, feedback invites, event coordinates and traffic flow values.
 * Each table has its own insert, query and delete methods. A nested SQLiteOpenHelper creates the
 * tables on first use and moves older schema versions up to version 6 one step at a time. Every
 * instance opens its own database handle in the constructor, while the helper sits in a static
 * field that all instances share. Most persist and load methods log and swallow exceptions and
 * return null or a default. Dates are stored as text through sqlStringFromDate and
 * dateFromSqlString.
 */
package com.selretec.travelloadv3.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.CityWeather;
import com.selretec.travelloadv3.model.CurrencyExchange;
import com.selretec.travelloadv3.model.DayWeather;
import com.selretec.travelloadv3.model.EventImage;
import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.FlightPart;
import com.selretec.travelloadv3.model.OpenFeedback;
import com.selretec.travelloadv3.model.RailStation;
import com.selretec.travelloadv3.model.RailStats;
import com.selretec.travelloadv3.model.TLCities;
import com.selretec.travelloadv3.model.TLCityData;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLFields;
import com.selretec.travelloadv3.model.TLLocation;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.TLGeoCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TLDatabase {

	private static final String TAG = "TL.TLDatabase";
	
	/**
	 * ARRIVAL and DEPARTURE are the keys of the map that getLocation returns.
	 */
	public static final String ARRIVAL = "arr";
	public static final String DEPARTURE = "dep";

	/**
	 * This instance's own handle; it is null before the first open and after close().
	 */
	private SQLiteDatabase db;
	/**
	 * One helper shared by every instance and replaced on each open() call; close() can reset it
	 * to null.
	 */
	private static DBHelper dbhelper = null;
	/**
	 * The helper that actually opened this instance's handle, so close() can tell whether the
	 * shared helper still belongs to it.
	 */
	private DBHelper ownHelper = null;

	// Constructor
	public TLDatabase(Context context) {
		open();
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	public void open() {
		// The helper is kept in a static field, so the last instance to call open() replaces the
		// helper shared by all instances. close() clears it only when it is the helper that opened
		// the closing instance's database.
		dbhelper = new DBHelper(TLApplication.getAppContext());
		// On an instance that is already open, open() still swaps the shared helper but leaves
		// this instance's handle and ownHelper as they were.
		if (!isOpen()) {
			ownHelper = dbhelper;
			db = dbhelper.getWritableDatabase();
		}
	}

	/**
	 * The database and its helper are closed together. The helper is closed only when this
	 * instance had an open database and the shared helper is still the one that opened it.
	 */
	public void close() {
		if (isOpen()) {
			db.close();
			db = null;
			// If another instance called open() after this one, dbhelper no longer equals
			// ownHelper, so the newer helper stays open for that instance.
			if (dbhelper != null && dbhelper == ownHelper) {
				dbhelper.close();
				dbhelper = null;
			}
		}
	}

	/**
	 * Throws IllegalStateException when this instance has no open handle, for example after
	 * close().
	 */
	public void checkDBState() {
		if (db == null || !db.isOpen())
			throw new IllegalStateException("The database has not been opened");
	}

	/**
	 * Returns the raw handle, which is null after close().
	 */
	public SQLiteDatabase getDB() {
		return db;
	}

	/**
	 * open() runs here only when close() has cleared the shared helper; it also reopens this
	 * instance's handle if that was closed. Any failure is logged, not thrown.
	 */
	public void copyToSD() {
		try {
			if (dbhelper == null) {
				open();
			}
			dbhelper.copy2SD();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Creates and upgrades the app's SQLite database.
	 */
	private class DBHelper extends SQLiteOpenHelper {
		private static final String TAG = "TL.DBHelper";

		/**
		 * File name in the app's databases directory, also used as the base name of the copy made
		 * by copy2SD.
		 */
		private static final String DATABASE_NAME = "travelload3.sqlite";

		/**
		 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing files; each new
		 * version needs its own step there, and onCreate must build the same final schema.
		 */
		private static final int DATABASE_VERSION = 6;

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Copies the database file byte for byte to the app's own external files directory as
		 * "<name>.db", replacing an
		 * older copy. Errors are logged and both channels are closed in the finally block.
		 */
		public void copy2SD() {
			String packageName = TLApplication.getAppContext().getPackageName();
			File dbFile = new File("data/data/" + packageName + "/databases/" + DATABASE_NAME);
			File dstFile = new File(TLApplication.getAppContext().getExternalFilesDir(null), DATABASE_NAME + ".db");
			FileChannel src = null;
			FileChannel dst = null;
			try {
				if (!dstFile.exists()) {
					dstFile.createNewFile();
				}
				src = (new FileInputStream(dbFile).getChannel());
				dst = (new FileOutputStream(dstFile).getChannel());
				// transferFrom copies src.size() bytes starting at position 0. FileOutputStream
				// truncates the target first, so a smaller database leaves no tail of an older
				// copy.
				dst.transferFrom(src, 0, src.size());
			} catch (Exception e) {
				Log.e(TAG, "", e);
			} finally {
				try {
					if (src != null) {
						src.close();
					}
					if (dst != null) {
						dst.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
		}

		/**
		 * SQLiteOpenHelper calls this when the file has no schema version yet. If a tllocation
		 * table is already there, the method returns without creating anything; otherwise it runs
		 * every table-creation step in turn.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The check looks only at tllocation; the other tables are not checked one by one.
			String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = \'tllocation\'";
			Cursor c = db.rawQuery(query, null);
			if (c != null) {
				if (c.getCount() > 0) {
					Log.e(TAG, "Tables already exist, doing nothing.");
					c.close();
					return;
				}
				c.close();
			}
			createTAMessageTable(db);
			createTLEventManagerDataTable(db);
			createWeatherTable(db);
			createFlightStatsTables(db);
			createCurrencyTable(db);
			createEventImageTable(db);
			createRailStatsTable(db);
			createFeedBackTable(db);
			createLocationTable(db);
			createRailHistoryTable(db);
			createTrafficFlowTable(db);
			createTLMessageTable(db);
			createTLMessagePropertyTable(db);
			createReminderTable(db);
		}

		/**
		 * Each step tests the running oldVersion and then increments it, so the steps chain. For
		 * example, oldVersion 3 runs the version-4, 5 and 6 steps in that order, and oldVersion 1
		 * runs all five. The blocks must stay in ascending order.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + "!");
			// When newVersion is not greater than oldVersion, no step runs.
			if (newVersion > oldVersion) {
				if (oldVersion == 1) {
					createTLMessageTable(db);
					createTLMessagePropertyTable(db);
					oldVersion++;
				}
				if (oldVersion == 2) {
					createReminderTable(db);
					oldVersion++;
				}
				if (oldVersion == 3) {
					ugradeToVersion4CtyAlt(db);
					oldVersion++;
				}
				if (oldVersion == 4) {
					ugradeToVersion5AddressAsString(db);
					oldVersion++;
				}
				if (oldVersion == 5) {
					ugradeToVersion6NewEvent(db);
					oldVersion++;
				}
			}
		}

		private void createTAMessageTable(SQLiteDatabase db) {
			String query = "CREATE TABLE tamessage " +
					"(_id INTEGER PRIMARY KEY," +
					"agency INTEGER," +
					"tid VARCHAR," +
					"oid VARCHAR," +
					"dat VARCHAR," +
					"dep VARCHAR," +
					"val VARCHAR," +
					"md5 VARCHAR," +
					"read INTEGER" +
					");";
			db.execSQL(query);
		}

		private void createTLEventManagerDataTable(SQLiteDatabase db) {
			String query = "CREATE TABLE eventmanager " +
					"(_id INTEGER PRIMARY KEY," +
					"cid VARCHAR," +
					"eid VARCHAR" +
					");";
			db.execSQL(query);
		}

		/**
		 * cityWeather._id is not auto-assigned in practice: persistWeather writes the city index
		 * into it. dayWeather.cityId points back to that index.
		 */
		private void createWeatherTable(SQLiteDatabase db) {
			String query = "CREATE TABLE cityWeather (" +
					"_id INTEGER PRIMARY KEY," +
					"name VARCHAR," +
					"minuteDelta VARCHAR," +
					"currTemp VARCHAR," +
					"timeStamp VARCHAR," +
					"weatherId VARCHAR" +
					");";
			db.execSQL(query);
			query = "CREATE TABLE dayWeather (" +
					"_id INTEGER PRIMARY KEY," +
					"cityId INTEGER," +
					"day VARCHAR," +
					"state VARCHAR," +
					"risk VARCHAR," +
					"tmin VARCHAR," +
					"tmax VARCHAR" +
					");";
			db.execSQL(query);
		}

		/**
		 * flightPart holds each FlightPart as key/value rows. dic names the group (code, name,
		 * sched, act, term or gate), and isDeparture separates the two ends of a flight.
		 * loadFlightPart and deleteFlight filter on flightId, which is why that column has an
		 * index.
		 */
		private void createFlightStatsTables(SQLiteDatabase db) {
			String query = "CREATE TABLE flightstats " +
					"(_id INTEGER PRIMARY KEY," +
					"flightId VARCHAR," +
					"cid VARCHAR," +
					"flightDate VARCHAR," +
					"timeStamp VARCHAR" +
					");";
			db.execSQL(query);
			query = "CREATE TABLE codeshares " +
					"(_id INTEGER PRIMARY KEY," +
					"flightId VARCHAR," +
					"codeshare VARCHAR" +
					");";
			db.execSQL(query);
			query = "CREATE TABLE flightPart " +
					"(_id INTEGER PRIMARY KEY," +
					"flightId VARCHAR," +
					"cid VARCHAR," +
					"dic VARCHAR," +
					"key VARCHAR," +
					"value VARCHAR," +
					"isDeparture INTEGER" +
					");";
			db.execSQL(query);
			query = "CREATE INDEX FLIGHTPART_FLIGHTID_INDEX ON flightPart(flightId);";
			db.execSQL(query);
		}

		/**
		 * The rates are REAL columns, and is_itin holds the boolean as 0 or 1.
		 */
		private void createCurrencyTable(SQLiteDatabase db) {
			String query = "CREATE TABLE currency_exchange (" +
					"_id INTEGER PRIMARY KEY," +
					"country VARCHAR," +
					"code_from VARCHAR," +
					"code_to VARCHAR," +
					"rate_from REAL," +
					"rate_to REAL," +
					"timestamp VARCHAR," +
					"is_itin INTEGER" +
					");";
			db.execSQL(query);
		}

		private void createEventImageTable(SQLiteDatabase db) {
			String query = "CREATE TABLE eventImage (" +
					"_id INTEGER PRIMARY KEY," +
					"cid VARCHAR," +
					"name VARCHAR," +
					"date VARCHAR," +
					"path VARCHAR" +
					");";
			db.execSQL(query);
		}

		/**
		 * Holds one row per station; the train-level fields (cid, rail_name, date, time_stamp) are
		 * repeated on every row.
		 */
		private void createRailStatsTable(SQLiteDatabase db) {
			String query = "CREATE TABLE railstats (" +
					"_id INTEGER PRIMARY KEY," +
					"cid VARCHAR," +
					"rail_name VARCHAR," +
					"date VARCHAR," +
					"name VARCHAR," +
					"arr_time VARCHAR," +
					"arr_delay VARCHAR," +
					"arr_delayed_time VARCHAR," +
					"dep_time VARCHAR," +
					"dep_delay VARCHAR," +
					"dep_delayed_time VARCHAR," +
					"user_on_train INTEGER," +
					"start INTEGER," +
					"end INTEGER," +
					"time_stamp VARCHAR" +
					");";
			db.execSQL(query);
		}

		private void createFeedBackTable(SQLiteDatabase db) {
			String query = "CREATE TABLE feedback " +
					"(_id INTEGER PRIMARY KEY," +
					"iid VARCHAR," +
					"pnr VARCHAR" +
					");";
			db.execSQL(query);
		}

		private void createLocationTable(SQLiteDatabase db) {
			String query = "CREATE TABLE tllocation " +
					"(_id INTEGER PRIMARY KEY," +
					"cid VARCHAR," +
					"lat REAL," +
					"lon REAL" +
					");";
			db.execSQL(query);
		}

		private void createRailHistoryTable(SQLiteDatabase db) {
		}

		/**
		 * Holds one flow integer per route; the route string goes in the cid column.
		 */
		private void createTrafficFlowTable(SQLiteDatabase db) {
			String query = "CREATE TABLE traffic_flow " +
					"(_id INTEGER PRIMARY KEY," +
					"cid VARCHAR," +
					"flow INTEGER" +
					");";
			db.execSQL(query);
		}

		private void createTLMessageTable(SQLiteDatabase db) {
		}

		private void createTLMessagePropertyTable(SQLiteDatabase db) {
		}

		/**
		 * The primary key here is the triple (cid, ctp, time_stamp) rather than _id, so a second
		 * reminder with the same triple is rejected.
		 */
		private void createReminderTable(SQLiteDatabase db) {
			String query = "CREATE TABLE reminder" +
					" (_id INTEGER," +
					"cid VARCHAR," +
					"ctp VARCHAR," +
					"title VARCHAR," +
					"text VARCHAR," +
					"time_stamp VARCHAR," +
					" PRIMARY KEY (cid, ctp, time_stamp)" +
					");";
			db.execSQL(query);
		}

		private void ugradeToVersion4CtyAlt(SQLiteDatabase db) {
		}

		private void ugradeToVersion5AddressAsString(SQLiteDatabase db) {
		}

		private void ugradeToVersion6NewEvent(SQLiteDatabase db) {
		}
	}

	/**
	 * Inserts the city row with its index as _id, plus one dayWeather row per weatherData entry,
	 * all in one transaction. An exception skips setTransactionSuccessful, so endTransaction rolls
	 * everything back. insert returns -1 on a conflicting _id instead of throwing, so storing an
	 * index again keeps the old city row unless deleteWeather(index) runs first.
	 */
	public void persistWeather(CityWeather cityWeather) {
		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("_id", cityWeather.index);
			cv.put("currTemp", cityWeather.currTemp);
			cv.put("minuteDelta", cityWeather.lMin);
			cv.put("name", cityWeather.name);
			cv.put("timeStamp", sqlStringFromDate(cityWeather.timeStamp));
			cv.put("weatherId", cityWeather.WetterComId);
			db.insert("cityWeather", null, cv);
			for (DayWeather dw : cityWeather.weatherData.values()) {
				cv = new ContentValues();
				cv.put("cityId", cityWeather.index);
				cv.put("day", dw.date);
				cv.put("state", dw.state);
				cv.put("risk", dw.risk);
				cv.put("tmin", dw.tMin);
				cv.put("tmax", dw.tMax);
				db.insert("dayWeather", null, cv);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "persistWeather", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns null when no city row matches the index or when any step throws; a half-filled
	 * object is never returned.
	 */
	public CityWeather loadWeather(int index) {
		CityWeather cw = null;
		try {
			Cursor c = db.query("cityWeather", null, "_id=?", new String[]{String.valueOf(index)}, null, null, null);
			if (c.moveToFirst()) {
				cw = new CityWeather();
				cw.index = c.getInt(c.getColumnIndex("_id"));
				cw.currTemp = c.getString(c.getColumnIndex("currTemp"));
				cw.lMin = c.getString(c.getColumnIndex("minuteDelta"));
				cw.name = c.getString(c.getColumnIndex("name"));
				cw.timeStamp = dateFromSqlString(c.getString(c.getColumnIndex("timeStamp")));
				cw.WetterComId = c.getString(c.getColumnIndex("weatherId"));
				Cursor dayCursor = db.query("dayWeather", null, "cityId=?", new String[]{String.valueOf(index)}, null, null, null);
				if (dayCursor.moveToFirst()) {
					do {
						String currDay = dayCursor.getString(dayCursor.getColumnIndex("day"));
						Date date = DateUtils.getDateFromString(currDay);
						// Today is formatted to a string and parsed back through DateUtils, so it
						// compares the same way as the stored day strings. A compareTo result of
						// zero or more keeps a day: of the stored days yesterday, today and
						// tomorrow, only today and tomorrow are loaded.
						if (date.compareTo(DateUtils.getDateFromString(DateUtils.getStringFromDate(new Date()))) >= 0) {
							DayWeather dw = new DayWeather();
							dw.date = dayCursor.getString(dayCursor.getColumnIndex("day"));
							dw.risk = dayCursor.getString(dayCursor.getColumnIndex("risk"));
							dw.state = dayCursor.getString(dayCursor.getColumnIndex("state"));
							dw.tMin = dayCursor.getString(dayCursor.getColumnIndex("tmin"));
							dw.tMax = dayCursor.getString(dayCursor.getColumnIndex("tmax"));
							// weatherData is keyed by the stored day string, so two rows with the
							// same day leave only the later one.
							cw.weatherData.put(dw.date, dw);
						}
					} while (dayCursor.moveToNext());
				}
				dayCursor.close();
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "loadWeather", e);
			cw = null;
		}
		return cw;
	}
	
	/**
	 * Removes the city row and all of its day rows; the no-argument overload below empties both
	 * tables.
	 */
	public void deleteWeather(int index) {
		db.delete("cityWeather", "_id=?", new String[]{String.valueOf(index)});
		db.delete("dayWeather", "cityId=?", new String[]{String.valueOf(index)});
	}

	public void deleteWeather() {
		db.delete("cityWeather", null, null);
		db.delete("dayWeather", null, null);
	}

	/**
	 * Writes the flightstats row, both flight parts and the codeshares in one transaction.
	 * persistFlightPart catches its own exceptions, so a failure there is logged and the
	 * transaction is still marked successful.
	 */
	public void persistFlight(Flight flight) {
		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("flightId", flight.flightId);
			cv.put("cid", flight.cid);
			cv.put("flightDate", flight.flightDate);
			cv.put("timeStamp", sqlStringFromDate(flight.timeStamp));
			db.insert("flightstats", null, cv);
			persistFlightPart(flight.departure, flight.flightId, flight.cid);
			persistFlightPart(flight.arrival, flight.flightId, flight.cid);
			for (String cs : flight.codeShares) {
				cv = new ContentValues();
				cv.put("flightId", flight.flightId);
				cv.put("codeshare", cs);
				db.insert("codeshares", null, cv);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "persistFlight", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reuses one ContentValues object and overwrites only dic, key and value for each row;
	 * flightId, cid and isDeparture stay the same. The code and name rows use the same string for
	 * dic and key. For example, a part with two scheduled entries, one actual entry and no
	 * terminal or gate entries gives 5 rows: code, name, 2 sched and 1 act.
	 */
	private void persistFlightPart(FlightPart part, String flightId, String cID) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("flightId", flightId);
			cv.put("cid", cID);
			cv.put("isDeparture", part.isDeparture);
			cv.put("dic", "code");
			cv.put("key", "code");
			cv.put("value", part.airportCode);
			db.insert("flightPart", null, cv);
			cv.put("dic", "name");
			cv.put("key", "name");
			cv.put("value", part.airportName);
			db.insert("flightPart", null, cv);
			for (String scheduledKey : part.scheduled.keySet()) {
				cv.put("dic", "sched");
				cv.put("key", scheduledKey);
				cv.put("value", part.scheduled.get(scheduledKey));
				db.insert("flightPart", null, cv);
			}
			for (String actualKey : part.actual.keySet()) {
				cv.put("dic", "act");
				cv.put("key", actualKey);
				cv.put("value", part.actual.get(actualKey));
				db.insert("flightPart", null, cv);
			}
			for (String terminalKey : part.terminal.keySet()) {
				cv.put("dic", "term");
				cv.put("key", terminalKey);
				cv.put("value", part.terminal.get(terminalKey));
				db.insert("flightPart", null, cv);
			}
			for (String gateKey : part.gate.keySet()) {
				cv.put("dic", "gate");
				cv.put("key", gateKey);
				cv.put("value", part.gate.get(gateKey));
				db.insert("flightPart", null, cv);
			}
		} catch (Exception e) {
			Log.e(TAG, "persistFlightPart", e);
		}
	}

	/**
	 * Returns null when the cid has no flight rows, or on an error before the first row. Each
	 * flightstats row becomes one Flight. Its parts and codeshares are looked up by flightId
	 * alone, so rows stored under the same flightId for another cid are merged in.
	 */
	public List<Flight> loadFlights(String cid) {
		List<Flight> flights = null;
		try {
			Cursor c = db.query("flightstats", null, "cid=?", new String[]{cid}, null, null, null);
			if (c.moveToFirst()) {
				flights = new ArrayList<Flight>(c.getColumnCount());
				do {
					Flight flight = new Flight();
					flight.flightId = c.getString(c.getColumnIndex("flightId"));
					// splitFlightId runs only after flightId has been filled in from the row.
					flight.splitFlightId();
					flight.cid = c.getString(c.getColumnIndex("cid"));
					flight.flightDate = c.getString(c.getColumnIndex("flightDate"));
					flight.timeStamp = dateFromSqlString(c.getString(c.getColumnIndex("timeStamp")));
					flight.departure = loadFlightPart(flight.flightId, true);
					flight.arrival = loadFlightPart(flight.flightId, false);
					Cursor codeShareCursor = db.query("codeshares", new String[]{"codeshare"}, "flightId=?", new String[]{flight.flightId}, null, null, null);
					if (codeShareCursor.moveToFirst()) {
						do {
							flight.codeShares.add(codeShareCursor.getString(codeShareCursor.getColumnIndex("codeshare")));
						} while (codeShareCursor.moveToNext());
					}
					codeShareCursor.close();
					flights.add(flight);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "loadFlight", e);
		}
		return flights;
	}

	/**
	 * Always returns a FlightPart, never null; an exception leaves it filled only up to the
	 * failing query. The code and name queries filter on the key column, and the other four filter
	 * on dic. isDeparture goes into the SQL as the literal 1 or 0, which is how the boolean was
	 * stored.
	 */
	private FlightPart loadFlightPart(String flightId, boolean isDeparture) {
		FlightPart part = new FlightPart();
		try {
			Cursor codeCursor = db.query("flightPart", new String[]{"value"},
																"flightId=? AND key=? " + " AND isDeparture="
																	+ (isDeparture ? "1" : "0"), new String[]{flightId,
																																						"code"}, null, null, null);
			if (codeCursor.moveToFirst()) {
				part.airportCode = codeCursor.getString(codeCursor.getColumnIndex("value"));
			}
			codeCursor.close();
			Cursor nameCursor = db.query("flightPart", new String[]{"value"},
																	"flightId=? AND key=? " + " AND isDeparture="
																		+ (isDeparture ? "1" : "0"), new String[]{flightId,
																																							"name"}, null, null, null);
			if (nameCursor.moveToFirst()) {
				part.airportName = nameCursor.getString(nameCursor.getColumnIndex("value"));
			}
			nameCursor.close();
			Cursor schedCursor = db.query("flightPart", new String[]{"key", "value"},
																		"flightId=? AND dic=? " + " AND isDeparture="
																			+ (isDeparture ? "1" : "0"),
																		new String[]{flightId, "sched"}, null, null, null);
			if (schedCursor.moveToFirst()) {
				do {
					String schedKey = schedCursor.getString(schedCursor.getColumnIndex("key"));
					String schedVal = schedCursor.getString(schedCursor.getColumnIndex("value"));
					part.scheduled.put(schedKey, schedVal);
				} while (schedCursor.moveToNext());
			}
			schedCursor.close();
			Cursor actCursor = db.query("flightPart", new String[]{"key", "value"},
																	"flightId=? AND dic=? " + " AND isDeparture="
																		+ (isDeparture ? "1" : "0"),
																	new String[]{flightId, "act"}, null, null, null);
			if (actCursor.moveToFirst()) {
				do {
					String actKey = actCursor.getString(actCursor.getColumnIndex("key"));
					String actVal = actCursor.getString(actCursor.getColumnIndex("value"));
					part.actual.put(actKey, actVal);
				} while (actCursor.moveToNext());
			}
			actCursor.close();
			Cursor terminalCursor = db.query("flightPart", new String[]{"key", "value"},
																			 "flightId=? AND dic=? " + " AND isDeparture="
																				 + (isDeparture ? "1" : "0"), new String[]{flightId,
																																										 "term"}, null, null, null);
			if (terminalCursor.moveToFirst()) {
				do {
					String termKey = terminalCursor.getString(terminalCursor.getColumnIndex("key"));
					String termVal = terminalCursor.getString(terminalCursor.getColumnIndex("value"));
					part.terminal.put(termKey, termVal);
				} while (terminalCursor.moveToNext());
			}
			terminalCursor.close();
			Cursor gateCursor = db.query("flightPart", new String[]{"key", "value"},
																	 "flightId=? AND dic=? " + " AND isDeparture="
																		 + (isDeparture ? "1" : "0"), new String[]{flightId,
																																							 "gate"}, null, null, null);
			if (gateCursor.moveToFirst()) {
				do {
					String gateKey = gateCursor.getString(gateCursor.getColumnIndex("key"));
					String gateVal = gateCursor.getString(gateCursor.getColumnIndex("value"));
					part.gate.put(gateKey, gateVal);
				} while (gateCursor.moveToNext());
			}
			gateCursor.close();
		} catch (Exception e) {
			Log.e(TAG, "loadFlightPart", e);
		}
		return part;
	}

	/**
	 * A null flight empties all three flight tables. Otherwise rows are deleted by flightId,
	 * whatever their cid.
	 */
	public void deleteFlight(Flight flight) {
		if (flight == null) {
			db.delete("flightstats", null, null);
			db.delete("codeshares", null, null);
			db.delete("flightPart", null, null);
		} else {
			db.delete("flightstats", "flightId=?", new String[]{flight.flightId});
			db.delete("codeshares", "flightId=?", new String[]{flight.flightId});
			db.delete("flightPart", "flightId=?", new String[]{flight.flightId});
		}
	}

	/**
	 * Inserts each rate on its own, with no transaction; an exception stops the loop, but rows
	 * already inserted stay.
	 */
	public void persistCurrency(ArrayList<CurrencyExchange> cex) {
		try {
			for (CurrencyExchange ce : cex) {
				ContentValues cv = new ContentValues();
				cv.put("country", ce.countryIsoCode);
				cv.put("code_from", ce.codeFrom);
				cv.put("code_to", ce.codeTo);
				cv.put("rate_from", ce.rateFrom);
				cv.put("rate_to", ce.rateTo);
				cv.put("timestamp", sqlStringFromDate(ce.timeStamp));
				cv.put("is_itin", ce.isFromItinerary);
				db.insert("currency_exchange", null, cv);
			}
		} catch (Exception e) {
			Log.e(TAG, "persistCurrency", e);
		}
	}

	/**
	 * Returns null when the table is empty; is_itin becomes true only for the value 1.
	 */
	public List<CurrencyExchange> loadCurrency() {
		List<CurrencyExchange> cez = null;
		try {
			Cursor c = db.query("currency_exchange", null, null, null, null, null, null);
			if (c.moveToFirst()) {
				cez = new ArrayList<CurrencyExchange>();
				do {
					CurrencyExchange ce = new CurrencyExchange();
					ce.countryIsoCode = c.getString(c.getColumnIndex("country"));
					ce.codeFrom = c.getString(c.getColumnIndex("code_from"));
					ce.codeTo = c.getString(c.getColumnIndex("code_to"));
					ce.rateFrom = c.getFloat(c.getColumnIndex("rate_from"));
					ce.rateTo = c.getFloat(c.getColumnIndex("rate_to"));
					ce.timeStamp = dateFromSqlString(c.getString(c.getColumnIndex("timestamp")));
					ce.isFromItinerary = (c.getInt(c.getColumnIndex("is_itin")) == 1) ? true
						: false;
					cez.add(ce);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "loadCurrency", e);
		}
		return cez;
	}

	public void deleteCurrency() {
		db.delete("currency_exchange", null, null);
	}

	/**
	 * Returns the first row the query yields for the cid, or null. saveLocation never replaces
	 * rows, so a cid stored twice has more than one match.
	 */
	public TLLocation loadLocation(String cid) {
		TLLocation tlLocation = null;
		try {
			Cursor c = db.query("tllocation", null, "cid=?", new String[]{cid}, null, null, null);
			if (c.moveToFirst()) {
				tlLocation = new TLLocation();
				tlLocation.cid = c.getString(c.getColumnIndex("cid"));
				tlLocation.lat = c.getDouble(c.getColumnIndex("lat"));
				tlLocation.lon = c.getDouble(c.getColumnIndex("lon"));
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "loadLocation: " + cid, e);
		}
		return tlLocation;
	}

	public void saveLocation(TLLocation tll) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("cid", tll.cid);
			cv.put("lat", tll.lat);
			cv.put("lon", tll.lon);
			db.insert("tllocation", null, cv);
		} catch (Exception e) {
			Log.e(TAG, "saveLocation", e);
		}
	}

	public void deleteLocations() {
		db.delete("tllocation", null, null);
	}

	public HashMap<String, LatLng> getLocation(TLEvent tlEvent) {
		HashMap<String, LatLng> result = new HashMap<>();
		double lat1 = 0.0;
		double lon1 = 0.0;
		double lat2 = 0.0;
		double lon2 = 0.0;
		// A null link anywhere in this chain throws out of the method; only the final cty may be
		// null.
		TLCities cities = tlEvent.day.calendar.itinerary.cty;
		if (cities != null) {
			List<TLCityData> cityData = cities.datas;
			TLComponent component = tlEvent.getComponent();
			if (component != null) {
				TLFields fields = component.fields;
				TLLocation tlLocationA = loadLocation(tlEvent.cid + "@A");
				TLLocation tlLocationB = loadLocation(tlEvent.cid + "@B");
				if (!isLocationValid(tlLocationA) || !isLocationValid(tlLocationB)) {
					// Only one of the two can be valid here, because the both-valid case takes the
					// else branch at the end.
					if (isLocationValid(tlLocationA)) {
						lat1 = tlLocationA.lat;
						lon1 = tlLocationA.lon;
					} else if (isLocationValid(tlLocationB)) {
						lat2 = tlLocationB.lat;
						lon2 = tlLocationB.lon;
					}
					for (int i = 0, s = fields.datas.size(); i < s; i++) {
						try {
							TLData data = fields.datas.get(i);
							// Each start field overwrites the values from any earlier one, so the
							// last matching field in the list wins.
							if (!isLocationValid(tlLocationA) && data.isStartLocation()) {
								// An empty string means no coordinate was given. Text that does
								// not parse as a number throws, and the catch below stops the scan
								// while keeping the values already found.
								if (!"".equals(data.lat) && !"".equals(data.lon)) {
									lat1 = Double.parseDouble(data.lat);
									lon1 = Double.parseDouble(data.lon);
								} else {
									double[] ll = getLocationByAddressOrCity(data, cityData);
									lat1 = ll[0];
									lon1 = ll[1];
									// Geocoding is requested only when no row exists at all. A
									// stored row at 0,0 counts as present but invalid, so it falls
									// back to city coordinates without another geocode request.
									if (tlLocationA == null) {
										TLGeoCoder.performAsyncGeoCode(data.val, tlEvent, true);
									}
								}
							}
							if (!isLocationValid(tlLocationB) && data.isEndLocation()) {
								if (!"".equals(data.lat) && !"".equals(data.lon) && data.isEndLocation()) {
									lat2 = Double.parseDouble(data.lat);
									lon2 = Double.parseDouble(data.lon);
								} else {
									double[] ll = getLocationByAddressOrCity(data, cityData);
									lat2 = ll[0];
									lon2 = ll[1];
									if (tlLocationB == null) {
										TLGeoCoder.performAsyncGeoCode(data.val, tlEvent, false);
									}
								}
							}
						} catch (Exception e) {
							Log.e(TAG, "Get events for map", e);
							break;
						}
					}
				} else {
					lat1 = tlLocationA.lat;
					lon1 = tlLocationA.lon;
					lat2 = tlLocationB.lat;
					lon2 = tlLocationB.lon;
				}
			}
			// A point is dropped when either coordinate is exactly 0.0. For example, a start at
			// (51.5, 0.0) passes isLocationValid but is left out of the map.
			if (lat1 != 0.0 && lon1 != 0.0) {
				result.put(DEPARTURE, new LatLng(lat1, lon1));
			}
			if (lat2 != 0.0 && lon2 != 0.0) {
				result.put(ARRIVAL, new LatLng(lat2, lon2));
			}
		}
		return result;
	}

	/**
	 * A location counts as valid when it is not null and at least one coordinate is non-zero.
	 */
	private boolean isLocationValid(TLLocation poi) {
		boolean result = false;
		if (poi != null) {
			if (poi.lat != 0.0 || poi.lon != 0.0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Finds the first city whose cid equals poi.cix, ignoring case, and returns its parsed
	 * coordinates. It returns {0.0, 0.0} when no city matches or the match has no coordinates. A
	 * null cix throws once the list is not empty.
	 */
	private double[] getLocationByAddressOrCity(TLData poi, List<TLCityData> cities) {
		double lat = 0.0;
		double lon = 0.0;
		String cid = poi.cix;
		for (TLCityData tlct : cities) {
			if (cid.equalsIgnoreCase(tlct.cid)) {
				if (tlct.hasLatLng()) {
					lat = Double.parseDouble(tlct.lat);
					lon = Double.parseDouble(tlct.lon);
				}
				break;
			}
		}
		return new double[]{lat, lon};
	}

	public void persistEventImage(EventImage image) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("cid", image.cid);
			cv.put("name", image.name);
			// The date column holds the image's validTillDate string.
			cv.put("date", image.validTillDate);
			cv.put("path", image.path);
			db.insert("eventImage", null, cv);
		} catch (Exception e) {
			Log.e(TAG, "persistEventImage", e);
		}
	}

	/**
	 * Returns null when no image matches. String.valueOf on a null cid gives the text "null",
	 * which is then used as the filter value.
	 */
	public List<EventImage> loadEventImages(String cid) {
		List<EventImage> images = null;
		try {
			Cursor c = db.query("eventImage", null, "cid=?", new String[]{String.valueOf(cid)}, null, null, null);
			if (c.moveToFirst()) {
				images = new ArrayList<EventImage>(c.getCount());
				do {
					EventImage image = new EventImage();
					image.cid = c.getString(c.getColumnIndex("cid"));
					image.name = c.getString(c.getColumnIndex("name"));
					image.validTillDate = c.getString(c.getColumnIndex("date"));
					image.path = c.getString(c.getColumnIndex("path"));
					images.add(image);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "loadImages: " + cid, e);
		}
		return images;
	}

	public void removeEventImage(String cid) {
		db.delete("eventImage", "cid=?", new String[]{String.valueOf(cid)});
	}

	/**
	 * Writes one row per station with the train-level fields copied onto each row. The try sits
	 * inside the loop, so a failing station is skipped and the rest are still inserted. A stats
	 * object with no stations stores nothing, and loadRailStats then returns null.
	 */
	public void persistRailStats(RailStats stats) {
		for (RailStation station : stats.stations) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("rail_name", stats.trainName);
				cv.put("cid", stats.cid);
				cv.put("date", stats.date);
				cv.put("name", station.name);
				cv.put("arr_time", station.arrivalTime);
				cv.put("arr_delay", station.arrivalDelay);
				cv.put("arr_delayed_time", station.arrivalDelayedTime);
				cv.put("dep_time", station.departureTime);
				cv.put("dep_delay", station.departureDelay);
				cv.put("dep_delayed_time", station.departureDelayedTime);
				cv.put("user_on_train", station.userIsOnTrain);
				cv.put("start", station.isStartStation);
				cv.put("end", station.isEndStation);
				cv.put("time_stamp", sqlStringFromDate(stats.timeStamp));
				db.insert("railstats", null, cv);
			} catch (Exception e) {
				Log.e(TAG, "persistRailStats", e);
			}
		}
	}

	/**
	 * Rebuilds one RailStats from all rows for the cid. The train-level fields are set again on
	 * every row, so the last row's values remain. Stations are added in query order, and each flag
	 * is true only for the value 1.
	 */
	public RailStats loadRailStats(String cid) {
		RailStats stats = null;
		try {
			Cursor c = db.query("railstats", null, "cid=?", new String[]{cid}, null, null, null);
			if (c.moveToFirst()) {
				stats = new RailStats();
				do {
					stats.cid = c.getString(c.getColumnIndex("cid"));
					stats.trainName = c.getString(c.getColumnIndex("rail_name"));
					stats.date = c.getString(c.getColumnIndex("date"));
					RailStation station = new RailStation();
					station.name = c.getString(c.getColumnIndex("name"));
					station.arrivalTime = c.getString(c.getColumnIndex("arr_time"));
					station.arrivalDelay = c.getString(c.getColumnIndex("arr_delay"));
					station.arrivalDelayedTime = c.getString(c.getColumnIndex("arr_delayed_time"));
					station.departureTime = c.getString(c.getColumnIndex("dep_time"));
					station.departureDelay = c.getString(c.getColumnIndex("dep_delay"));
					station.departureDelayedTime = c.getString(c.getColumnIndex("dep_delayed_time"));
					station.userIsOnTrain = (c.getInt(c.getColumnIndex("user_on_train")) == 1) ? true
						: false;
					station.isStartStation = (c.getInt(c.getColumnIndex("start")) == 1) ? true
						: false;
					station.isEndStation = (c.getInt(c.getColumnIndex("end")) == 1) ? true
						: false;
					stats.timeStamp = dateFromSqlString(c.getString(c.getColumnIndex("time_stamp")));
					stats.stations.add(station);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "loadRailStats", e);
		}
		return stats;
	}

	/**
	 * A null cid deletes every row in the table.
	 */
	public void deleteRailStats(String cid) {
		if (cid == null) {
			db.delete("railstats", null, null);
		} else {
			db.delete("railstats", "cid=?", new String[]{cid});
		}
	}

	public void persistFeedback(OpenFeedback fb) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("iid", fb.iid);
			cv.put("pnr", fb.pnrToUpdate);
			db.insert("feedback", null, cv);
		} catch (Exception e) {
			Log.e(TAG, "persistFeedback", e);
		}
	}

	/**
	 * A null argument deletes every feedback row; otherwise rows are deleted by invite id.
	 */
	public void deleteFeedback(OpenFeedback fb) {
		if (fb != null) {
			db.delete("feedback", "iid=?",
								new String[]{fb.iid});
		} else {
			db.delete("feedback", null, null);
		}
	}

	/**
	 * Returns the first row whose iid matches, or null.
	 */
	public OpenFeedback getFeedback(String inviteId) {
		OpenFeedback fb = null;
		try {
			Cursor c = db.query("feedback", null, "iid=?",
													new String[]{inviteId},
													null, null, null);
			if (c.moveToFirst()) {
				fb = new OpenFeedback(
					c.getString(c.getColumnIndex("iid")),
					c.getString(c.getColumnIndex("pnr")));
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "getFeedback", e);
		}
		return fb;
	}

	/**
	 * Returns -1 when the route has no row or the query fails; otherwise it returns the flow of
	 * the first matching row.
	 */
	public int getFlowForRoute(String route) {
		int flow = -1;
		try {
			Cursor c = db.query("traffic_flow", null, "cid=?",
													new String[]{route},
													null, null, null);
			if (c.moveToFirst()) {
				flow = c.getInt(c.getColumnIndex("flow"));
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "getFlowForRoute", e);
		}
		return flow;
	}

	/**
	 * Unlike most persist methods this one has no catch, and a plain insert means a route stored
	 * again gains a second row.
	 */
	public void persistFlowForRoute(String route, int flow) {
		ContentValues cv = new ContentValues();
		cv.put("cid", route);
		cv.put("flow", flow);
		db.insert("traffic_flow", null, cv);
	}

	public void deleteFlowForRoute(String route) {
		if (route == null) {
			// The where clause "1" is true for every row, so all rows are removed and the count of
			// deleted rows is returned and logged.
			int deleted = db.delete("traffic_flow", "1", null);
			Log.i(TAG, "deleted " + deleted + " rows");
		} else {
			db.delete("traffic_flow", "cid=?", new String[]{route});
		}
	}

	/*
	 * ################# Database utility functions #####################
	 */
	@SuppressLint("SimpleDateFormat")
	public static String sqlStringFromDate(Date inDate) {
		// A count of three 'y' letters still prints the full year, as any count other than two
		// does; HH is the 24-hour clock, and the default time zone applies. A new formatter is
		// built on each call, so none is shared between threads. A null date throws, which the
		// calling persist methods catch.
		SimpleDateFormat sdfSource = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
		return sdfSource.format(inDate);
	}

	@SuppressLint("SimpleDateFormat")
	public static Date dateFromSqlString(String dateString) {
		Date result = null;
		try {
			// Parses the same pattern that sqlStringFromDate writes. Null or unparseable text is
			// logged and gives null.
			SimpleDateFormat sdfSource = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
			result = sdfSource.parse(dateString);
		} catch (Exception e) {
			Log.e(TAG, "dateFromSqlString", e);
		}
		return result;
	}

	/*
	 * reset all statistic data
	 */
	public void deleteAllStats() {
		// Clears flights, rail stats, weather and feedback only; currency rates, locations, event
		// images and traffic flow rows are kept.
		deleteFlight(null);
		deleteRailStats(null);
		deleteWeather();
		deleteFeedback(null);
	}

}
