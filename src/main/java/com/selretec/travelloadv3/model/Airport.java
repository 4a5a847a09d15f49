package com.selretec.travelloadv3.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.model.Marker;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.map.MapHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The airport.db is bundled in the app. On first start or after an app update the database will be copied from
 * the assets directory to the android file system. From now on we can use it when needed.
 */
public class Airport implements MapHelper.MapMarker
{
    /**
     * Airport row that can be drawn as a map marker. The marker is transient, so it is not
     * serialized.
     */
    private static final String TAG = "travelloadV3.Airports";
    public String iata;
    public String name;
    public String city;
    public String country;
    public float lat;
    public float lon;
    
    transient Marker marker;

    public Airport(String iata, String name, String city, String country, float lat, float lon)
    {
        this.iata = iata;
        this.name = name;
        this.city = city;
        this.country = country;
        this.lat = lat;
        this.lon = lon;
    }

    public Airport(Cursor c)
    {
        // Column order must match the select lists below: iata, name, city, country, lat, lon.
        this(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                c.getFloat(4), c.getFloat(5));
    }
    
    public boolean isLocationValid()
    {
        // A coordinate of exactly 0 on either axis counts as missing, so real points on the
        // equator or the prime meridian are rejected too.
        return this.lat != 0.0f && this.lon != 0.0f;
    }

    /**
     * Returns an empty list on any failure. The cursor and helper are always closed in the finally
     * block.
     */
    public static ArrayList<Airport> getAirports(String pattern)
    {
        final ArrayList<Airport> airports = new ArrayList<Airport>();

        // the pattern is passed as a bound query argument, so it needs no escaping
        Cursor c = null;
        final Airport.DBHelper dbHelper = new Airport.DBHelper();
        try
        {
            dbHelper.createDatabase();
            final SQLiteDatabase db = dbHelper.openDataBase();
            
            c = getAirportsCursor(db, pattern);
            if (c.moveToFirst())
            {
                do
                {
                    final Airport a = new Airport(c);
                    airports.add(a);
                }
                while (c.moveToNext());
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "getAirports: " + pattern, e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
            dbHelper.close();
        }
        return airports;
    }
    
    /**
     * The caller owns the returned cursor and must close it. The _id alias lets it back a
     * CursorAdapter.
     */
    public static Cursor getAirportsCursor(SQLiteDatabase db, String pattern)
    {
        Cursor c = null;
        
        // When pattern is null these become "null%" and "%null%", but they are only used in the
        // non-null branch.
        String startPattern = pattern + "%";
        String inPattern    = "%" + pattern + "%";

        String lang = "en";
        // Only German and English names are stored, and every other locale falls back to English.
        if ("de".equals(Locale.getDefault().getLanguage()))
        {
            lang = "de";
        }

        if (pattern != null)
        {
            // Rows where the IATA code matches the pattern exactly, case-insensitive for ASCII and
            // without wildcards, come first. Rows with an exact city match come next. With "ber",
            // an airport whose code is BER sorts ahead of one whose city name is Ber.
            c = db.rawQuery("SELECT a.iata iata, n.name name, c.name city, cc.name country, a.lat, a.lon, a.iata as _id FROM airport a, name n, city c, country cc WHERE (n.name LIKE ? OR n.name LIKE ? OR c.name LIKE ? OR c.name LIKE ? OR a.iata LIKE ?) AND n.iata=a.iata AND n.language_code=? AND c.iata=a.iata AND c.language_code=? AND cc.country_code=a.country_code AND cc.language_code=? ORDER by a.iata LIKE ? DESC, c.name LIKE ? DESC", new String[] {startPattern,
                    inPattern, startPattern, inPattern, pattern, lang, lang, lang, pattern, pattern});
        }
        else
        {
            // A null pattern returns every airport, sorted by code.
            c = db.rawQuery("SELECT a.iata iata, n.name name, c.name city, cc.name country, a.lat, a.lon, a.iata as _id FROM airport a, name n, city c, country cc WHERE n.iata=a.iata AND n.language_code=? AND c.iata=a.iata AND c.language_code=? AND cc.country_code=a.country_code AND cc.language_code=? ORDER by a.iata ASC", new String[] {lang, lang, lang});            
        }
        return c;
    }

    /**
     * Returns null for a null code, when no row is found, or when an error occurs.
     */
    public static Airport getAirportByIata(String iata)
    {
        if (iata != null)
        {
            Cursor c = null;
            final Airport.DBHelper dbHelper = new Airport.DBHelper();
            try
            {
                dbHelper.createDatabase();
                final SQLiteDatabase db = dbHelper.openDataBase();

                String lang = "en";
                if ("de".equals(Locale.getDefault().getLanguage()))
                {
                    lang = "de";
                }
                // The inner joins drop any airport that has no name, city or country row for the
                // chosen language.
                c = db.rawQuery("select a.iata, n.name, c.name, cc.name, a.lat, a.lon from airport a, name n, city c, country cc where a.iata=? and n.iata=a.iata and n.language_code=? and c.iata=a.iata and c.language_code=? and cc.country_code=a.country_code and cc.language_code=?", new String[] {iata, lang, lang, lang});
                if (c.moveToFirst())
                {
                    return new Airport(c);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "getAirportByIata: " + iata, e);
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
                dbHelper.close();
            }
        }
        return null;
    }   

    /**
     * The database file has to be in the Android project. It has to be in the folder db within the assets folder.
     */
    public static class DBHelper extends SQLiteOpenHelper
    {
        // the database file has to be in the Android project
        private static final String ASSET_DB_DIRECTORY = "db";
        
        // The database version. If you change the database schema, you must
        // increment the database version.
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "airport.db";
        private final Context context;
        private SQLiteDatabase db;

        public DBHelper()
        {
            super(TLApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
            this.context = TLApplication.getAppContext();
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
            // Uses the same preference store as the airline helper, but its own key, so each file
            // tracks its version separately.
            final int dbOldVersion = prefs.getInt(DATABASE_NAME, 0);
            if (dbOldVersion != TLApplication.getAppVersionCode())
            {
                dbNeedsUpdate = true;            
            }
            
            if (dbExist && !dbNeedsUpdate) return;

            // reserve the name for the new connection. getReadableDatabase will be used later on, so the name will be used.
            this.getReadableDatabase();
            try
            {
                copyDatabase();
                // Saved synchronously with commit, so the version is stored before any query runs.
                prefs.edit().putInt(DATABASE_NAME, TLApplication.getAppVersionCode()).commit();
            }
            catch (IOException e)
            {
                // This escapes the catch (Exception) blocks in the lookup methods.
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
            try
            {
                checkDB = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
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
            final InputStream myInput = context.getAssets().open(ASSET_DB_DIRECTORY + File.separator + DATABASE_NAME);

            // Path to the just created empty db
            final String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();

            // Open the empty db as the output stream
            final OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the inputfile to the outputfile
            final byte[] buffer = new byte[1024];
            int length;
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
            db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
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

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public String getSnippet()
    {
        // If either part is null, the word "null" appears in the snippet.
        return this.city + ", " + this.country;
    }

    @Override
    public int getDrawableResId()
    {
        return R.drawable.map_departure;
    }

    @Override
    public double getLat()
    {
        return this.lat;
    }

    @Override
    public double getLon()
    {
        return this.lon;
    }

    @Override
    public Marker getMarker()
    {
        return this.marker;
    }

    @Override
    public void setMarker(Marker marker)
    {
        this.marker = marker;
    }
}
