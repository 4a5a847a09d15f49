package com.selretec.travelloadv3.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Airline name and IATA code, read from the bundled airlines.db copy.
 */
public class Airline
{
    private static final String TAG = "travelloadV3.Airline";

    public String name;
    public String iata;

    public Airline(String name, String iata)
    {
        this.name = name;
        this.iata = iata;
    }

    @Override
    public String toString()
    {
        return "Airline [name=" + name + ", iata=" + iata + "]";
    }

    /**
     * Returns an empty list when pattern is null or any step fails; failures are only logged.
     * Cursor and helper are closed only on the success path.
     */
    public static ArrayList<Airline> getAirlines(Context context, String pattern)
    {
        ArrayList<Airline> airlines = new ArrayList<Airline>();

        if (pattern == null) return airlines;

        try
        {
            DBHelper dbHelper = new DBHelper(context);
            dbHelper.createDatabase();
            SQLiteDatabase db = dbHelper.openDataBase();
            Cursor c = null;
            
            // With pattern "lh", the query uses "lh%" and "%lh%". Any match in "lh%" also matches
            // "%lh%", so both bind values give the same rows.
            String startPattern = pattern + "%";
            String inPattern    = "%" + pattern + "%";
    
            // The pattern goes in as bound arguments. It is not escaped, so any % or _ typed by
            // the user still acts as a LIKE wildcard.
            c = db.query(Columns.TABLE_NAME, 
                    null, 
                    Columns.NAME + " like ? OR " +
                    Columns.NAME + " like ? OR " +
                    Columns.IATA + " like ? OR " +
                    Columns.IATA + " like ?", 
                    new String[] {startPattern, inPattern, startPattern, inPattern}, 
                    null, null, Columns.NAME);
            if (c.moveToFirst())
            {
                do
                {                    
                    // Column indices assume the table lists name first and IATA code second,
                    // because the query asks for all columns.
                    final Airline a = new Airline(c.getString(0), c.getString(1));
                    airlines.add(a);
                }
                while (c.moveToNext());
            }
            c.close();
            dbHelper.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "getAirlines: " + pattern, e);
        }

        return airlines;
    }

    /**
     * Manages a prebuilt database copied from the assets. onCreate and onUpgrade are left empty,
     * so the schema comes only from the bundled file.
     */
    public static class DBHelper extends SQLiteOpenHelper
    {
        // the database file has to be in the Android project
        private static final String ASSET_DB_DIRECTORY = "db";
        
        // The database version. If you change the database schema, you must
        // increment the database version.
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "airlines.db";
        private final Context context;
        private SQLiteDatabase db;

        private static final String DATABASE_RESOURCE_PATH = ASSET_DB_DIRECTORY + File.separator + DATABASE_NAME;

        public DBHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase dB)
        {
        }

        @Override
        public void onUpgrade(SQLiteDatabase dB, int oldVersion, int newVersion)
        {
        }

        /**
         * Copies the bundled database from the assets if it is missing or the app version changed.
         */
        public void createDatabase() throws IOException
        {
            boolean dbNeedsUpdate = false;

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            final boolean dbExist = checkDatabase();
            // The stored app version code is kept under the database file name as its key. 0 means
            // no copy has been recorded, which forces a copy.
            final int dbOldVersion = prefs.getInt(DATABASE_NAME, 0);
            if (dbOldVersion != TLApplication.getAppVersionCode())
            {
                dbNeedsUpdate = true;            
            }
            
            if (dbExist && !dbNeedsUpdate) return;

            // reserve the name for the new connection. getReadableDatabase will be used later on, so
            // the name will be used.
            this.getReadableDatabase();
            try
            {
                copyDatabase();
                // The version is recorded only after a successful copy, so a failed copy is tried
                // again on the next call.
                prefs.edit().putInt(DATABASE_NAME, TLApplication.getAppVersionCode()).commit();
            }
            catch (IOException e)
            {
                // This is an Error, not an IOException, so callers that catch Exception do not
                // catch it.
                throw new Error("Error copying database");
            }
        }

        /**
         * Check if the database exist. The check is done by trying to open the database. If the open
         * works, the database file is copied. If the file is corrupt - open fails as well.
         * 
         * @return true if database seams to be ok
         */
        public boolean checkDatabase()
        {
            SQLiteDatabase checkDB = null;
            final File dbFile = context.getDatabasePath(DATABASE_NAME);

            try
            {
                // Opened read-only and without localized collators, so the asset file needs no
                // android_metadata table.
                checkDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            }
            catch (final Exception e)
            {
            }

            if (checkDB != null)
            {
                checkDB.close();
            }
            return checkDB != null;
        }

        private void copyDatabase() throws IOException
        {
            // Open your local db as the input stream
            final InputStream myInput = context.getAssets().open(DATABASE_RESOURCE_PATH);

            // Path to the just created empty db
            final String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();

            // Open the empty db as the output stream
            final OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the inputfile to the outputfile
            final byte[] buffer = new byte[1024];
            int length;
            // Copies until read returns -1 at end of stream. If an exception is thrown, the
            // streams are left open.
            while ((length = myInput.read(buffer)) > 0)
            {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }

        public SQLiteDatabase openDataBase() throws SQLException
        {
            // Open the database
            final String myPath = context.getDatabasePath(DATABASE_NAME).getPath();
            // The handle is stored in a field so that close() can release it along with the
            // helper's own connection.
            db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            return db;
        }

        @Override
        public synchronized void close()
        {
            if (db != null)
            {
                db.close();
            }
            super.close();
        }
    }
    
    /**
     * columns of the airlines database table. for public usage
     */
    public static class Columns
    {
        /**
         * These are not final, so other code could reassign them.
         */
        public static String TABLE_NAME     = "airlines";
        public static String NAME           = "name";
        public static String IATA           = "iata_code";
        
        private Columns()
        {
        }
    }    
}
