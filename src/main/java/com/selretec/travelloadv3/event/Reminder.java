package com.selretec.travelloadv3.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.db.TLDatabase;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;

import java.util.ArrayList;
import java.util.Date;

/**
 * A departure reminder for an event (FLIGHT, RAIL or DRIVE): its text and the time it fires. Kept
 * in the table "reminder", one row per event, type and time; fired ones are listed in the inbox.
 */
public class Reminder {

	private static final String TABLE = "reminder";

	private final String cid;
	private final String ctp;
	private final String title;
	private final String text;
	private final Date timeStamp;
	private TLEvent event;

	public Reminder(String cid, String ctp, String title, String text, Date timeStamp) {
		this.cid = cid;
		this.ctp = ctp;
		this.title = title;
		this.text = text;
		this.timeStamp = timeStamp;
	}

	private static SQLiteDatabase db() {
		return TLApplication.getDB().getDB();
	}

	/** Stores the reminder; one with the same event, type and time is replaced. */
	public static void persist(Reminder reminder) {
		ContentValues cv = new ContentValues();
		cv.put("cid", reminder.cid);
		cv.put("ctp", reminder.ctp);
		cv.put("title", reminder.title);
		cv.put("text", reminder.text);
		cv.put("time_stamp", TLDatabase.sqlStringFromDate(reminder.timeStamp));
		db().replace(TABLE, null, cv);
	}

	public static void delete(Reminder reminder) {
		db().delete(TABLE, "cid=? AND ctp=? AND time_stamp=?",
				new String[] { reminder.cid, reminder.ctp, TLDatabase.sqlStringFromDate(reminder.timeStamp) });
	}

	/** Deletes all reminders of the event. */
	public static void delete(String cid, String ctp) {
		db().delete(TABLE, "cid=? AND ctp=?", new String[] { cid, ctp });
	}

	public static void deleteType(String ctp) {
		db().delete(TABLE, "ctp=?", new String[] { ctp });
	}

	public static void deleteAll() {
		db().delete(TABLE, null, null);
	}

	/** All stored reminders, earliest first. */
	public static ArrayList<Reminder> getAllReminders() {
		ArrayList<Reminder> list = new ArrayList<Reminder>();
		Cursor c = db().query(TABLE, null, null, null, null, null, "time_stamp");
		while (c.moveToNext()) {
			list.add(new Reminder(c.getString(c.getColumnIndex("cid")), c.getString(c.getColumnIndex("ctp")),
					c.getString(c.getColumnIndex("title")), c.getString(c.getColumnIndex("text")),
					TLDatabase.dateFromSqlString(c.getString(c.getColumnIndex("time_stamp")))));
		}
		c.close();
		return list;
	}

	/**
	 * The row shown when no reminder has fired. Its cid is empty, which the inbox takes as "open the
	 * reminder settings".
	 */
	public static Reminder getNoReminder() {
		Context ctx = TLApplication.getAppContext();
		return new Reminder("", "", ctx.getString(R.string.no_entry), ctx.getString(R.string.push_service), new Date());
	}

	/** The event in the future itinerary, or null when it is gone. Looked up once. */
	public TLEvent getEvent() {
		if (event == null)
			event = TLItinerary.getFutureItinerary().cal.getEvent(cid);
		return event;
	}

	public boolean isFired() {
		return !timeStamp.after(new Date());
	}

	public String getCid() {
		return cid;
	}

	public String getCtp() {
		return ctp;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	/** The time the reminder fires. */
	public Date getTimeStamp() {
		return timeStamp;
	}
}
