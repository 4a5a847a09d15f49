/*
 * Copies travel itinerary events into the device calendar through the Android CalendarContract
 * provider. It also records each calendar event id it creates in the local SQLite table
 * "eventmanager", keyed by the itinerary event's cid and etp joined together. Each static entry
 * point gets the shared instance, takes the first Google account and the first row of the calendar
 * query, and then adds one event, rebuilds all future itinerary events, or deletes the events it
 * recorded. A rebuild first deletes the recorded events, then batch-inserts the new ones and
 * stores each returned id against its itinerary event by batch position. Read-only helpers list
 * the calendars, upcoming event locations and one day's events, including recurring instances.
 */
package com.selretec.travelloadv3.events;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.util.Log;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLFields;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.Tracking;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class TLEventManager
{
  private static final String TAG = "travelloadV3.TLEventManager";

  /**
   * Column names of the local table. cid holds the key cid+etp of an itinerary event, and eid
   * holds the calendar provider's event id as a string.
   */
  public final static class Columns implements BaseColumns
  {
    public static final String TABLE_NAME   = "eventmanager";
    public static final String CID          = "cid";
    public static final String EID          = "eid";

    private Columns()
    {
    }
  }

  private static final int MINIMUM_DURATION = 15;

  private static  final String ACCOUNT_TYPE_GOOGLE = "com.google";
  /**
   * Sentinel returned by getCalendar when the provider query yields no rows; the entry points skip
   * all calendar work when they see it.
   */
  private static final long NO_CALENDAR_ID = -1;
  private static final long NO_EVENT_ID = -1;

  /**
   * The column order must match the PROJECTION_* indexes below: _ID at 0, ACCOUNT_NAME at 1,
   * display name at 2, owner at 3, colour at 4 and visibility at 5.
   */
  public static final String[] CALENDAR_PROJECTION = new String[] {
   CalendarContract.Calendars._ID,
   CalendarContract.Calendars.ACCOUNT_NAME,
   CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
   CalendarContract.Calendars.OWNER_ACCOUNT,
   CalendarContract.Calendars.CALENDAR_COLOR,
   CalendarContract.Calendars.VISIBLE
 };

 public static final String[] EVENT_PROJECTION = new String[] {
   BaseColumns._ID, CalendarContract.Events.TITLE
 };
 public static final String[] EVENT_LOCATION_PROJECTION = new String[] {
   BaseColumns._ID, CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION
};
 /**
  * Positions 0 to 6 match the PROJECTION_EVENT_* indexes, so the same constants read both this
  * projection and the shorter ones.
  */
 public static final String[] EVENT_ALL_PROJECTION = new String[] {
   BaseColumns._ID, CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION,  CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY
};
 /**
  * Keeps the same positions as EVENT_ALL_PROJECTION, with BEGIN and END at 4 and 5, so getEvents
  * reads instance rows with the DTSTART and DTEND indexes.
  */
 public static final String[] INSTANCE_ALL_PROJECTION = new String[] {
   BaseColumns._ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.EVENT_LOCATION,  CalendarContract.Instances.DESCRIPTION,CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY
};

 /**
  * Index 1 means the title in the event projections but the account name in CALENDAR_PROJECTION,
  * so each set may only be used with its own projection.
  */
 private static final int PROJECTION_ID_INDEX = 0;
 private static final int PROJECTION_EVENT_TITLE_INDEX = 1;
 private static final int PROJECTION_EVENT_LOCATION_INDEX = 2;
 private static final int PROJECTION_EVENT_DESCRIPTION_INDEX = 3;
 private static final int PROJECTION_EVENT_DTSTART_INDEX = 4;
 private static final int PROJECTION_EVENT_DTEND_INDEX = 5;
 private static final int PROJECTION_EVENT_ALL_DAY_INDEX = 6;

 private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
 private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
 private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
 private static final int PROJECTION_CALENDAR_COLOR_INDEX = 4;
 private static final int PROJECTION_CALENDAR_VISIBLE_INDEX = 5;


 /**
  * Reset to the application context on every getInstance call, so the static entry points do not
  * depend on a caller's context.
  */
 private Context ctx;
 private static TLEventManager singleton = null;

  private TLEventManager()
  {
  }

  /**
   * Creates the shared instance lazily on the first call and refreshes its context every time.
   */
  private static TLEventManager getInstance()
  {
    if (singleton == null)
      singleton = new TLEventManager();
    singleton.ctx = TLApplication.getAppContext();
    return singleton;
  }

  /**
   * Takes the first account of Google type that AccountManager returns, or null when the device
   * has none.
   */
  private Account getAccount()
  {
    AccountManager am = AccountManager.get(ctx);
    Account[] ma = am.getAccountsByType(ACCOUNT_TYPE_GOOGLE);
    Account result = null;
    if (ma.length != 0)
    {
      result = ma[0];
    }
    return result;
  }

  /**
   * Returns true only when a calendar row exists and the insert produced an id. A null event
   * throws, and any other failure is logged and gives false.
   */
  public static boolean addSingleEvent(TLEvent event)
  {
    if (event == null)
      throw new IllegalArgumentException("TLEvent event can not be null");

    boolean result = false;
    Tracking.track(Tracking.TRACK_KEYS.CAL_SYNC);
    TLEventManager em = getInstance();
    long calID = em.getCalendar(em.getAccount());

    if (calID != NO_CALENDAR_ID)
      try
      {
        long eventId = em.addEvent(calID, event);
        result = (eventId != NO_EVENT_ID);
      }
      catch (Exception e)
      {
        Log.e(TAG, "Error while adding single event: " + event.toString(), e);
      }

    return result;
  }

  /**
   * Rebuilds this app's calendar entries from the future itinerary. Failures are logged and not
   * reported to the caller.
   */
  public static void synchronize()
  {
    Tracking.track(Tracking.TRACK_KEYS.CAL_SYNC);
    TLEventManager em = getInstance();
    Account account = em.getAccount();
    long calID = em.getCalendar(account);

    if (calID != NO_CALENDAR_ID)
      try
      {
        em.synchronizeCalendar(calID, account);
      }
      catch (Exception e)
      {
        Log.e(TAG, "Error while synchronizing calendar", e);
      }
  }

  /**
   * Deletes only the calendar events recorded in the local table; the -1 check is the
   * NO_CALENDAR_ID sentinel.
   */
  public static void remove()
  {
    TLEventManager em = getInstance();
    Account account =  em.getAccount();
    long calID = em.getCalendar(account);

    if (calID != -1)
      try
      {
        em.deleteAllEvents(calID);
      }
      catch (Exception e)
      {
        Log.e(TAG, "Error while removing calendar entries", e);
      }
  }

  /**
   * Returns the generic Calendars URI whatever the account is, so queries through it list every
   * calendar the provider exposes.
   */
  private Uri getCalendarUri(Account account)
  {
    return CalendarContract.Calendars.CONTENT_URI;
  }

  /**
   * Returns the _ID of the first row in provider order. For example, rows with ids 3 and 7 give 3,
   * and no rows gives -1.
   */
  private long getCalendar(Account account)
  {
      long calID = NO_CALENDAR_ID;
      ContentResolver cr = ctx.getContentResolver();
      Cursor cur = cr.query(getCalendarUri(account), CALENDAR_PROJECTION, null, null, null);
      
      if (cur.getCount() != 0)
      {
          cur.moveToFirst();
          calID = cur.getLong(PROJECTION_ID_INDEX);
      }

      cur.close();

      return calID;
  }

  /**
   * Return id of newly added calendar event
   */
  private long addEvent(long calID, TLEvent event) throws Exception
  {
    // Uses the departure and arrival dates for the event times, while synchronizeCalendar uses the
    // start and end dates. Times are stored as epoch milliseconds.
    TLComponent comp = event.getComponent();
    ContentResolver cr = ctx.getContentResolver();
    ContentValues values = new ContentValues();

    // Insert
    values.put(CalendarContract.Events.DTSTART, event.getDepartureDate().getTime());
    values.put(CalendarContract.Events.DTEND, event.getArrivalDate().getTime());
    values.put(CalendarContract.Events.TITLE, getTitle(event));
    values.put(CalendarContract.Events.EVENT_LOCATION, getLocation(event));
    values.put(CalendarContract.Events.DESCRIPTION, getNotes(comp));
    values.put(CalendarContract.Events.CALENDAR_ID, calID);
    // The zone id of the device default time zone tells the provider how to interpret the event.
    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
    Log.v(TAG, "addEvent: " + uri.toString());
    // The new id is the last path segment of the returned URI, so ".../events/42" gives 42. It is
    // then saved under the key cid+etp so that later deletion and existence checks can find it.
    long eventID = Long.parseLong(uri.getLastPathSegment());

    // saveEvents id to db
    saveEventIdToDB(eventID, event.cid + event.etp);

    return eventID;
  }

  /**
   * Static access to getDescription through the shared instance, so the app's context supplies the
   * localized strings.
   */
  public static String getEventDescription(TLEvent event)
  {
    return getInstance().getDescription(event);
  }

  /**
   * Builds the text in this order: up to two date lines, a blank line, the notes, and then the
   * title and location only when the notes are blank. Date formatting errors are swallowed and
   * leave out that line.
   */
  public String getDescription(TLEvent event)
  {
    String desc = "";
    TLComponent comp = event.getComponent();
    String startDate = "";

    try
    {
      // For "CLOS" events the start date is skipped. startDate then stays "", so the arrival date
      // below never equals it and is always printed.
      if (!"CLOS".equals(event.etp))
      {
        startDate = SimpleDateFormat.getDateInstance().format(event.getStartDate());
        desc += ctx.getString(R.string.date) + ": ";
        desc += startDate + "\n";
      }
    }
    catch (Exception e)
    {
    }
    
    try
    {
      String endDate = SimpleDateFormat.getDateInstance().format(event.getArrivalDate());
      // Dates are compared as formatted day strings without time, so a trip that departs and
      // arrives on the same day gets one date line.
      if (!endDate.equals(startDate))
      {
        desc += ctx.getString(R.string.date) + ": ";
        desc += endDate + "\n";
      }
    }
    catch (Exception e)
    {
    }

    String notes = getNotes(comp);
    desc += "\n" + notes + "\n";

    if ("".equals(notes.trim())) // add title and location only if no notes available
    {
      desc += getTitle(event)    + "\n\n";
      desc += getLocation(event) + "\n\n";
    }
    return desc;
  }
  
  /**
   * Only the local id table takes part in this SQLite transaction, not the calendar provider. The
   * id rows removed during deletion and the rows added here commit together or roll back together.
   */
  private void synchronizeCalendar(long calID, Account account)
  {
      TLApplication.getDB().getDB().beginTransaction();

    try
    {
        // deleteAllEvents catches its own exceptions, so a failed deletion does not stop the
        // inserts that follow.
        singleton.deleteAllEvents(calID);

        List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        List<TLEvent> eventCache = new ArrayList<TLEvent>();

        // Only events of the future itinerary are written. Each event uses its start and end
        // dates.
        TLCalendar cal = TLItinerary.getFutureItinerary().cal;
        List<TLEvent> events = cal.getAllEventsFuture();

            for (TLEvent event : events)
            {
                // cancelled bookings are not added to the calendar
                if (!event.isCancelledBookingEvent())
                {
                    TLComponent comp = event.getComponent();
                    ContentProviderOperation co = ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI)
                    .withValue(CalendarContract.Events.DTSTART, event.getStartDate().getTime())
                    .withValue(CalendarContract.Events.DTEND, event.getEndDate().getTime())
                    .withValue(CalendarContract.Events.TITLE, getTitle(event))
                    .withValue(CalendarContract.Events.EVENT_LOCATION, getLocation(event))
                    .withValue(CalendarContract.Events.DESCRIPTION,getNotes(comp))
                    .withValue(CalendarContract.Events.CALENDAR_ID, calID)
                    .withValue(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID())
                    .build();

                // Add insert operation to operations list
                ops.add(co);
                // eventCache is filled in step with ops. applyBatch returns results in operation
                // order, so result i belongs to eventCache.get(i).
                eventCache.add(event);
              }
          }
          // With nothing to insert, the batch is skipped but the transaction is still marked
          // successful, which keeps the preceding id deletions.
          if (ops.size() > 0) {
            // Apply all inset operations as batch
            ContentProviderResult[] results = ctx.getContentResolver().applyBatch(CalendarContract.AUTHORITY, (ArrayList<ContentProviderOperation>) ops);

            // saveEvents ids to db
            for (int i = 0; i < results.length; i++) {
              ContentProviderResult result = results[i];
              TLEvent event = eventCache.get(i);
              Log.v(TAG, "addBatchEvent: " + result.uri.toString());
              long eventID = Long.parseLong(result.uri.getLastPathSegment());
              saveEventIdToDB(eventID, event.cid + event.etp);
            }
          }
          else Log.w(TAG, "No batch operations found! Do nothing");
      
    // Reached only when no exception was thrown. endTransaction in finally then commits, and
    // otherwise it rolls back.
    TLApplication.getDB().getDB().setTransactionSuccessful();
    }

    catch (Exception e) {Log.e(TAG, "synchronizeCalendar", e);}
    finally {TLApplication.getDB().getDB().endTransaction();}
    
  }
  
  /**
   * Deletes one provider event by appending its id to the Events URI; the account argument is not
   * used.
   */
  private void deleteEvent(Account account, long eventId)
  {
      Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
      int rows = ctx.getContentResolver().delete(deleteUri, null, null);
      Log.i(TAG, "Rows deleted: " + rows);
  }

  /**
   * Reads every event in the calendar and keeps those whose id appears in the local table, so
   * events created elsewhere are never touched. They are deleted in one batch, and their id rows
   * are removed afterwards. Any exception is logged and swallowed.
   */
  private void deleteAllEvents(long calID)
  {
      ContentResolver cr = ctx.getContentResolver();

    try
    {
        String selection =
                "((" + CalendarContract.Events.CALENDAR_ID + " = ?))";
        String[] selectionArgs = new String[] { String.valueOf(calID) };

        Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, selection, selectionArgs, null);

        List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        List<EventData> eventCache = new ArrayList<EventData>();

        Cursor c=null;
        //get the cursor object and point to first record
        c = TLApplication.getDB().getDB().query(Columns.TABLE_NAME, null, null, null, null, null, null);
        Log.i(TAG, "count: " + c.getCount());
        //display all records
        while(c.moveToNext()){
          String cid = c.getString(c.getColumnIndex(Columns.CID));
          String eid = c.getString(c.getColumnIndex(Columns.EID));
          Log.i(TAG, "cid: " + cid + " eid: " + eid);
        }
        c.close();

        // iterate all events created by tlv3 to delete
        while (cur.moveToNext())
        {
          long eventId = cur.getLong(PROJECTION_ID_INDEX);

          // Looks up by eid alone. The cid is taken from the first matching row so that
          // removeEventIdFromDB can match both columns.
          Cursor csid = TLApplication.getDB().getDB().query(Columns.TABLE_NAME, null, Columns.EID + " = ?",
                  new String[] {String.valueOf(eventId)}, null, null, null);
          if(csid.moveToFirst()){
            Log.i(TAG, "add eventId for del: " + eventId);

            String cid = csid.getString(csid.getColumnIndex(TLEventManager.Columns.CID));
            EventData ed = new EventData(eventId, cid);
            eventCache.add(ed);

            ContentProviderOperation co = ContentProviderOperation.newDelete(CalendarContract.Events.CONTENT_URI)
              .withSelection("_id=?",new String[]{String.valueOf(eventId)})
              .build();

          // Add delete operation to operations list
          ops.add(co);
          }
          csid.close();
        }
        cur.close();

        // ops and eventCache were filled together, so result i pairs with eventCache entry i. If
        // applyBatch throws, no id rows are removed.
        if (ops.size() > 0)
        {
          // Apply all delete operations as batch
          ContentProviderResult[] results = cr.applyBatch(CalendarContract.AUTHORITY, (ArrayList<ContentProviderOperation>) ops);

          // remove deleted event ids from db
          for (int i = 0; i < results.length; i++)
          {
            ContentProviderResult result = results[i];
            EventData ed = eventCache.get(i);
            //Clean-up DB
            removeEventIdFromDB(ed.eid, ed.cid);
          }
        }
        else
          Log.v(TAG, "Nothing to delete");
    }
    catch (Exception e)
    {
        Log.e(TAG, "deleteAllEvents", e);
    }
  }

  /**
   * Uses the event's sum, except that a ctp of DRIVE or WALK (in any case) is replaced by the
   * localized word.
   */
  private String getTitle(TLEvent event)
  {
    String title = event.sum;
    if (event.ctp.equalsIgnoreCase("DRIVE"))
      title = ctx.getString(R.string.drive);
    if (event.ctp.equalsIgnoreCase("WALK"))
      title = ctx.getString(R.string.walk);
    return title;
  }

  /**
   * "Berlin" and "Munich" give "Berlin - Munich". Values equal ignoring case give the departure
   * value alone, and when one side is empty the other is used. Two empty values match at the first
   * test and give "".
   */
  private String getLocation(TLEvent event)
  {
    String result = "";

    if (event.dlo.equalsIgnoreCase(event.alo))
      result = event.dlo;
    else if (event.dlo.length() > 0 && event.alo.length() > 0)
      result = event.dlo + " - " + event.alo;
    else if (event.dlo.length() > 0)
      result = event.dlo;
    else if (event.alo.length() > 0)
      result = event.alo;

    return result;
  }

  /**
   * Writes one "nam: value" line per entry and inserts a blank line whenever cat differs from the
   * previous entry. For example, cats A, A, B give two lines, a blank line, then one line. When
   * fields is set, datas must hold at least one entry because get(0) is read first. Null fields
   * give "".
   */
  public static String getNotes(TLComponent comp) {
    String notes = "";
    TLFields comFields = comp.fields;
    String buf = "";

    if(comFields != null) {
      // List all entries in component
      List<TLData> comDatas = comFields.datas;
      StringBuilder sb = new StringBuilder();
      String cat = comDatas.get(0).cat;
      for (TLData data : comDatas) {
        if (!data.cat.equals(cat)) {
          sb.append("\n");
          cat = data.cat;
        }
        buf = data.nam + ": " + data.getValueText();
        sb.append(buf + "\n");
      }

      notes = sb.toString();
    }
    return notes;
  }

  
  /**
   * Parses "yyyy-MM-dd HH:mm" in the default time zone and throws ParseException on any other
   * form.
   */
  private Date getDate(String dateString) throws ParseException
  {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // i.e. 2001-12-31 12:00
    return sdf.parse(dateString);
  }

  /**
   * Adds a event id to the DB.
   * @param eventId the event id of an added event
   * 
   * */
  private void saveEventIdToDB(long eventId, String componentId){
    // Only ids of zero or more with a non-null key are stored. SQLite errors raised here are
    // swallowed.
    if(eventId >= 0 && componentId != null){
      try {
        ContentValues cv = new ContentValues();
        String cbuff = componentId;
        cv.put(Columns.CID, cbuff);
        cbuff = String.valueOf(eventId);
        cv.put(Columns.EID, cbuff);
        // a failed insert is ignored
        TLApplication.getDB().getDB().insert(Columns.TABLE_NAME, null, cv);

        // This query only logs the row count after the insert.
        Cursor c=null;
        //get the cursor object and point to first record
        c = TLApplication.getDB().getDB().query(Columns.TABLE_NAME, null, null, null, null, null, null);
        Log.i(TAG, "count: " + c.getCount());
        c.close();

      }catch(SQLiteException e){
      }
    }
  }
  
  
 /**
  * Deletes only rows that match both the key and the event id. SQLite errors are swallowed.
  */
 private void removeEventIdFromDB(long eventId, String componentId){
    try {
      TLApplication.getDB().getDB().execSQL("DELETE FROM " + Columns.TABLE_NAME + " WHERE " + Columns.CID + "=? AND " + Columns.EID + "=?;",
              new Object[] {componentId, String.valueOf(eventId)});
    }catch(SQLiteException e){

    }
  }

  /**
   * Builds the key the same way saveEventIdToDB stores it: cid "X1" with etp "FLT" gives "X1FLT".
   * Returns true if any row has that key, and false on any exception.
   */
  public static boolean checkIfEventExistsInCalendar(String cid, String etp){
    logDB();
    boolean ci = false;
    Cursor c=null;

    try {
      //get the cursor object and point to first record
      c = TLApplication.getDB().getDB().query(Columns.TABLE_NAME, null, Columns.CID + "=?", new String[] {cid + etp}, null, null, null);
      ci = c.moveToFirst();
      c.close();
    }
    catch(Exception e){}

    return ci;
  }

  private static void logDB()
  {
  }

    /**
     * Collects distinct (title, location) pairs from events that start now or later, in start
     * order, across all listed calendars. It returns an empty list when no Google account exists.
     */
    public static ArrayList<String[]> getEventLocations(String locationFilterConstraint) {
        TLEventManager em = getInstance();
        ArrayList<String []> result = new ArrayList<String []>();
        ArrayList<String> locations = new ArrayList<String>();
        ArrayList<UserCalendar> calendars = TLEventManager.getCalendars();
        for (UserCalendar cal : calendars) {
            if (cal.id != -1) {
                ContentResolver cr = em.ctx.getContentResolver();

                // only upcoming events of this calendar
                String selection =
                        "((" + CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.DTSTART + " >= ?))";
                // Sets the cutoff as the current time in epoch milliseconds, matching DTSTART's
                // unit.
                String[] selectionArgs = new String[] { String.valueOf(cal.id), String.valueOf(new Date().getTime())};

                Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_LOCATION_PROJECTION, selection, selectionArgs, CalendarContract.Events.DTSTART + " ASC");
                 while (cur.moveToNext()) {
                    try {
                        String title = cur.getString(PROJECTION_EVENT_TITLE_INDEX);
                        String eventLocation = cur.getString(PROJECTION_EVENT_LOCATION_INDEX);
                        if (title != null && eventLocation != null) {
                            title = title.trim();
                            eventLocation = eventLocation.trim();
                            // A null filter accepts every event. Otherwise the filter must occur,
                            // ignoring case, in the trimmed location or the title.
                            if (locationFilterConstraint == null
                                    || eventLocation.toLowerCase().contains(locationFilterConstraint.toLowerCase())
                                    || title.toLowerCase().contains(locationFilterConstraint.toLowerCase())) {
                                // Keeps only the first event for each trimmed location and drops
                                // blank locations.
                                if (!locations.contains(eventLocation) && eventLocation.length() > 0) {
                                    locations.add(eventLocation);
                                    result.add(new String[]{title, eventLocation});
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "getEventLocations: " + locationFilterConstraint, e);
                    }

                }
                cur.close();
            }
        }
        locations.clear();
        return  result;
    }

  /**
   * Returns an empty list when no Google account exists. Otherwise it returns every calendar row,
   * because the URI is not narrowed by account.
   */
  public static ArrayList<UserCalendar> getCalendars() {
    TLEventManager em = getInstance();
    Account account = em.getAccount();

    ContentResolver cr = em.ctx.getContentResolver();
    ArrayList<UserCalendar> cal = new ArrayList<UserCalendar>();

    if(account != null)
    {
      Cursor cur = cr.query(em.getCalendarUri(account), CALENDAR_PROJECTION, null, null, null);
      if(cur != null) {
        while(cur.moveToNext()) {
          UserCalendar c = new UserCalendar();
          c.id = cur.getLong(PROJECTION_ID_INDEX);
          c.displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
          c.account = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
          c.owner = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
          // Forces the alpha byte to fully opaque, so a stored colour of 0x3366CC becomes
          // 0xFF3366CC.
          c.color = 0xFF000000 | cur.getInt(PROJECTION_CALENDAR_COLOR_INDEX);
          cal.add(c);
        }
        cur.close();
      }
    }
    return cal;
  }

  /**
   * First reads non-deleted events that lie inside the day, or all-day events that end by
   * getDTAllDayEnd, sorted by DTSTART. It then adds recurring instances from the day's Instances
   * window that were not already found; these are appended without sorting.
   */
  public static ArrayList<UserEvent> getEvents(Context context, UserCalendar cal, Date date) {

    // Called only so that the shared instance and its context exist; the query itself uses the
    // context argument.
    getInstance();
    ContentResolver cr = context.getContentResolver();
    ArrayList<UserEvent> events = new ArrayList<UserEvent>();
    HashSet<Integer> hashValues = new HashSet<Integer>();
    String selection = CalendarContract.Events.CALENDAR_ID + " = ? AND ((" +
            CalendarContract.Events.DTSTART + " >= ? AND " + CalendarContract.Events.DTEND + " <= ?) OR (" +
            CalendarContract.Events.ALL_DAY + " = 1 AND " + CalendarContract.Events.DTSTART + " >= ? AND " + CalendarContract.Events.DTEND + " <= ?"+ ")) AND "+ CalendarContract. Events.DELETED + " != 1 ";
    Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_ALL_PROJECTION,
            selection,
            new String[]{String.valueOf(cal.id),
                    String.valueOf(DateUtils.getStartOfDay(date).getTimeInMillis()),
                    String.valueOf(DateUtils.getEndOfDay(date).getTimeInMillis()),
                    String.valueOf(DateUtils.getStartOfDay(date).getTimeInMillis()),
                    String.valueOf(DateUtils.getDTAllDayEnd(date))},
            CalendarContract.Events.DTSTART);
    // read events
    while (c.moveToNext()) {
      UserEvent event = new UserEvent();
      event.id = c.getLong(PROJECTION_ID_INDEX);
      event.calendarId = cal.id;
      event.title = c.getString(PROJECTION_EVENT_TITLE_INDEX);
      event.description = c.getString(PROJECTION_EVENT_DESCRIPTION_INDEX);
      event.location = c.getString(PROJECTION_EVENT_LOCATION_INDEX);
      event.start = new Date(c.getLong(PROJECTION_EVENT_DTSTART_INDEX));
      event.end = new Date(c.getLong(PROJECTION_EVENT_DTEND_INDEX));
      event.allDay = (c.getInt(PROJECTION_EVENT_ALL_DAY_INDEX) == 1) ? true : false;
      event.color = cal.color;

      // Records the title/location/start/end hash so the instance pass can skip the same
      // occurrence.
      hashValues.add(event.hashCode());
      events.add(event);
    }
    c.close();

    // add recurring event instances of the day not found above
    selection = "(" + CalendarContract.Instances.CALENDAR_ID + " = ?)";
    Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
    // The Instances URI takes the window's begin and end in milliseconds as its last two path
    // segments.
    ContentUris.appendId(builder, DateUtils.getStartOfDay(date).getTimeInMillis());
    ContentUris.appendId(builder, DateUtils.getEndOfDay(date).getTimeInMillis());
    c = cr.query(builder.build(), INSTANCE_ALL_PROJECTION, selection, new String[]{String.valueOf(cal.id)}, null);

    while (c.moveToNext()) {
      UserEvent event = new UserEvent();
      event.id = c.getLong(PROJECTION_ID_INDEX);
      event.calendarId = cal.id;
      event.title = c.getString(PROJECTION_EVENT_TITLE_INDEX);
      event.description = c.getString(PROJECTION_EVENT_DESCRIPTION_INDEX);
      event.location = c.getString(PROJECTION_EVENT_LOCATION_INDEX);
      event.start = new Date(c.getLong(PROJECTION_EVENT_DTSTART_INDEX));
      event.end = new Date(c.getLong(PROJECTION_EVENT_DTEND_INDEX));
      event.allDay = (c.getInt(PROJECTION_EVENT_ALL_DAY_INDEX) == 1) ? true : false;
      event.color = cal.color;

      int hash = event.hashCode();
      // An instance is kept only if its hash is new and it starts strictly after the start of the
      // day. An instance that begins exactly at midnight is therefore left out.
      if (!hashValues.contains(hash)
              && event.start.getTime() > DateUtils.getStartOfDay(date).getTimeInMillis()) {
        hashValues.add(hash);
        events.add(event);
      }
    }
    c.close();
    return events;
  }

    /**
     * Pairs a calendar event id with its stored key so that the id row can be removed after the
     * batch delete.
     */
    private static class EventData
    {
        public long eid;
        public String cid;

        public EventData(long eid, String cid)
        {
            super();
            this.eid = eid;
            this.cid = cid;
        }

        @Override
        public String toString()
        {
            return "EventData [eid=" + eid + ", cid=" + cid + "]";
        }
    }
}
