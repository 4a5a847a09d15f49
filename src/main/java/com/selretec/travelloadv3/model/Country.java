/*
 * Country lookup backed by a CSV asset chosen by the device language, with a fallback to the
 * countries held by the current and future itineraries. The two static maps, by ISO code and by
 * name, are built together on first use by readDataFromCSV and then shared by all callers.
 * getByIso and getByName check the map first; on a miss they ask TLItinerary and wrap the result
 * with valueOf, which copies only the ISO code and name.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

/**
 * Information about a specific Country in the Itinerary
 */
public class Country implements Comparable<Country>, Serializable
{
    private static final String TAG = "TL.Country";
    private static final long serialVersionUID = 3554828147802636858L;
    /**
     * Null until the first getter call; readDataFromCSV replaces both at once.
     */
    private static HashMap<String, Country> iso2Country;
    private static HashMap<String, Country> name2Country;
    
    public String      iso;
    public String      name;
    public String      currencyCode;
    public String      currencyName;
    
    @Override
    public String toString()
    {
        return "Country [iso=" + iso + ", name=" + name + ", currencyCode="
                + currencyCode + ", currencyName=" + currencyName + "]";
    }

    /**
     * Orders by name with String.compareTo, which is case-sensitive; a null name on either side
     * throws NullPointerException.
     */
    @Override
    public int compareTo(Country another)
    {
        return this.name.compareTo(another.name);
    }
    
    public static HashMap<String, Country> getIso2Country()
    {
        // readDataFromCSV assigns fresh maps before reading, so the map is non-null afterwards
        // even if the file fails to load, and a failed load is not retried.
        if (Country.iso2Country == null)
        {
            readDataFromCSV();
        }
        return Country.iso2Country;
    }
 
    public static HashMap<String, Country> getName2Country()
    {
        if (Country.name2Country == null)
        {
            readDataFromCSV();
        }
        return Country.name2Country;
    }
    
    /**
     * Replaces both maps, then fills them from the asset for the device language; any exception is
     * logged and keeps the rows read up to that point.
     */
    public static void readDataFromCSV()
    {
        Country.iso2Country = new HashMap<String, Country>();
        Country.name2Country = new HashMap<String, Country>();
 
        try
        {
            String file = "db/countries_en.csv";
            
            // Only German has its own file, matched ignoring case; every other language gets the
            // English file.
            if ("de".equalsIgnoreCase(Locale.getDefault().getLanguage()))
            {
                file = "db/countries_de.csv";
            }
            
            final BufferedReader br = new BufferedReader(new InputStreamReader(TLApplication.getAppContext().getAssets().open(file)), 8192);
            // The header line is discarded: the loop condition overwrites line before it is used.
            String line = br.readLine(); // header     
            while ( (line=br.readLine())!=null )
            {
                Country c = new Country();

                // Split on every comma with no quote handling; quotes are only stripped
                // afterwards. For "DE","Germany","Euro","EUR" this gives iso DE, name Germany,
                // currencyName Euro, currencyCode EUR: the currency name comes before the code.
                String[] rowData = line.split(",");
                // Rows with fewer than four fields are skipped; extra fields are ignored.
                if (rowData.length >= 4)
                {
                    c.iso           = rowData[0].replace("\"", "");
                    c.name          = rowData[1].replace("\"", "");
                    c.currencyName  = rowData[2].replace("\"", "");
                    c.currencyCode  = rowData[3].replace("\"", "");    
                    // A repeated ISO code or name overwrites the earlier entry, so the last row
                    // wins.
                    iso2Country.put(c.iso, c);
                    name2Country.put(c.name, c);
                }
            }
            br.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "readDataFromCSV", e);
        }
    }
    
    public static Country getByIso(String iso)
    {
        Country country = Country.getIso2Country().get(iso);
        if (country == null)
        {
            final TLItinerary itin = TLItinerary.getItinerary();
            // valueOf turns a null lookup into null, so the check below works; a fallback Country
            // carries only iso and name, and both currency fields are null.
            country = Country.valueOf(itin.getCountries().getByIso(iso));
            if (country == null)
            {
                final TLItinerary itinFut = TLItinerary.getFutureItinerary();
                // Reference comparison: the future itinerary is searched only when it is a
                // separate object, so the same list is not searched twice.
                if (itin != itinFut)
                {
                    country = Country.valueOf(itinFut.getCountries().getByIso(iso));
                }
            }
        }
        return country;
    }
    
    public static Country getByName(String name)
    {
        // Names are keyed as written in the CSV for the current language, so an English name finds
        // nothing in the map once the German file was loaded, and the lookup goes on to the
        // itineraries.
        Country country = Country.getName2Country().get(name);
        if (country == null)
        {
            final TLItinerary itin = TLItinerary.getItinerary();
            country = Country.valueOf(itin.getCountries().getByName(name));
            if (country == null)
            {
                final TLItinerary itinFut = TLItinerary.getFutureItinerary();
                if (itin != itinFut)
                {
                    country = Country.valueOf(itinFut.getCountries().getByName(name));
                }
            }
        }
        return country;
    }    
    
    public static Country valueOf(TLCountryData tlCountry)
    {
        if (tlCountry == null) return null;
        
        Country country = new Country();
        country.iso = tlCountry.iso;
        country.name = tlCountry.nam;
        return country;
    }
    
    /**
     * Looks up a drawable named after the lower-cased ISO code, so "DE" looks for "de". Locale.US
     * keeps the lower-casing independent of device locale rules such as the Turkish dotless i.
     * getIdentifier returns 0 when no such drawable exists.
     */
    public int getFlagResId()
    {
        final Context c = TLApplication.getAppContext();
        return c.getResources().getIdentifier(this.iso.toLowerCase(Locale.US), 
                "drawable", 
                c.getPackageName());
    }
}
