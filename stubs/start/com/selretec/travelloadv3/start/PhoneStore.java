/*
 * Stand-in for the phone's own content providers that Robolectric lacks: the calendar storage
 * (com.android.calendar, with one calendar of the phone's account) and the media gallery (media).
 * Rows live in an in-memory SQLite database, one table per path (its non-number segments), with
 * the columns that callers name; a number at the end of a path selects the row with that _id.
 * Instances of a time range (instances/when/<begin>/<end>) are read from the events.
 */
package com.selretec.travelloadv3.start;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

public class PhoneStore extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// the event columns that selections name, there from the start as in the provider
		db.execSQL("CREATE TABLE t_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id NUMERIC, dtstart NUMERIC,"
				+ " dtend NUMERIC, allDay NUMERIC DEFAULT 0, deleted NUMERIC DEFAULT 0)");
		ContentValues phone = new ContentValues();
		phone.put(CalendarContract.Calendars.ACCOUNT_NAME, "phone@example.com");
		phone.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone");
		phone.put(CalendarContract.Calendars.OWNER_ACCOUNT, "phone@example.com");
		phone.put(CalendarContract.Calendars.VISIBLE, 1);
		insert(CalendarContract.Calendars.CONTENT_URI, phone);
		return true;
	}

	/** The table of the path, made or widened to have these columns. */
	private String table(Uri uri, Iterable<String> columns) {
		List<String> names = new ArrayList<>();
		for (String s : uri.getPathSegments()) {
			if (!s.matches("\\d+")) {
				names.add(s.replaceAll("\\W", "_"));
			}
		}
		String table = "t_" + String.join("_", names);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		List<String> have = new ArrayList<>();
		try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
			while (c.moveToNext()) {
				have.add(c.getString(1));
			}
		}
		for (String column : columns == null ? new ArrayList<String>() : columns) {
			if (!have.contains(column)) {
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " NUMERIC");
				have.add(column);
			}
		}
		return table;
	}

	private static String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		if (last == null || !last.matches("\\d+")) {
			return selection;
		}
		return "_id = " + last + (selection == null ? "" : " AND (" + selection + ")");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 4 && path.get(0).equals("instances")) {
			// instances/when/<begin>/<end>: each event is its one instance (none repeats here)
			List<String> columns = new ArrayList<>(java.util.Arrays.asList(projection));
			columns.removeAll(java.util.Arrays.asList(CalendarContract.Instances.BEGIN, CalendarContract.Instances.END));
			columns.addAll(java.util.Arrays.asList(CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND));
			String instances = "(SELECT *, dtstart AS begin, dtend AS end FROM " + table(CalendarContract.Events.CONTENT_URI, columns)
					+ " WHERE deleted != 1 AND dtstart <= " + Long.parseLong(path.get(3)) + " AND dtend >= " + Long.parseLong(path.get(2)) + ")";
			return db.query(instances, projection, selection, args, null, null, sort);
		}
		List<String> columns = new ArrayList<>(projection == null ? new ArrayList<String>() : java.util.Arrays.asList(projection));
		java.util.regex.Matcher named = java.util.regex.Pattern.compile("(\\w+)\\s*[=<>!]").matcher(selection == null ? "" : selection);
		while (named.find()) { // the columns the selection names, too
			columns.add(named.group(1));
		}
		String table = table(uri, columns);
		return db.query(table, projection, where(uri, selection), args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri, values.keySet()), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri, values.keySet()), values, where(uri, selection), args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri, null), where(uri, selection), args);
	}

	/** The content of a gallery row: the file its _data column names, read only. */
	@Override
	public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
		try (Cursor c = query(uri, new String[] { android.provider.MediaStore.MediaColumns.DATA }, null, null, null)) {
			if (!c.moveToFirst() || c.getString(0) == null) {
				throw new java.io.FileNotFoundException(uri.toString());
			}
			return android.os.ParcelFileDescriptor.open(new java.io.File(c.getString(0)),
					android.os.ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
