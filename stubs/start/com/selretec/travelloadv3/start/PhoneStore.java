/*
 * Stand-in for the phone's own content providers that Robolectric lacks: the calendar storage
 * (com.android.calendar, with one calendar of the phone's account) and the media gallery (media).
 * Rows live in an in-memory SQLite database, one table per path (its non-number segments), with
 * the columns that callers name; a number at the end of a path selects the row with that _id.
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
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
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
		String table = table(uri, projection == null ? null : java.util.Arrays.asList(projection));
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

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
