/*
 * Turns coordinates or a place name into a list of Address objects on a background thread.
 * doInBackground chooses a reverse or a forward lookup by whether a name was given. Each lookup
 * tries the platform Geocoder first. If the Geocoder is absent or throws, it builds a geocode URL
 * on the configured server, fetches the JSON with HttpUtils.doHttpGet and parses up to maxResults
 * entries. Name lookups check a static map before doing any work, and any failure on the server
 * path yields an empty list rather than an exception.
 */
package com.selretec.travelloadv3.utils;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves {@link android.location.Address} results using the platform {@link android.location.Geocoder},
 * falling back to the server's geocoding service when the Geocoder is unavailable or fails.
 * <p/>
 * <b>Note: the in-memory address cache has no persistent storage.</b>
 */
public class GeocoderHelperTask extends AsyncTask<Void, Void, List<Address>> {
    static final String TAG = GeocoderHelperTask.class.getSimpleName();

    /**
     * Static, so every task and caller shares it; keys are the location name exactly as passed,
     * with no trimming or case folding.
     */
    static Map<String, List<Address>> name2AddressMemoryCache = new HashMap<>();

    /**
     * JSON keys read from the server's geocode response; the longitude key is "lng".
     */
    private static String RESULTS = "results";
    private static String FORMATTED_ADDRESS = "formatted_address";
    private static String GEOMETRY = "geometry";
    private static String LOCATION = "location";
    private static String LAT = "lat";
    private static String LON = "lng";
    private static String ADDRESS_COMPONENTS = "address_components";

    private double lat;
    private double lon;
    private int maxResults;

    /**
     * Stays null when the coordinate constructor is used, which is how doInBackground tells the
     * two modes apart.
     */
    private String locationName;

    public GeocoderHelperTask(double lat, double lon, int maxResults) {
        this.lat = lat;
        this.lon = lon;
        this.maxResults = maxResults;
    }

    public GeocoderHelperTask(String locationName, int maxResults) {
        this.locationName = locationName;
        this.maxResults = maxResults;
    }

    @Override
    protected List<Address> doInBackground(Void... params) {
        // Under the coordinate constructor, lat and lon hold the values passed in; under the name
        // constructor they keep their default 0.0 but are not read.
        return locationName == null ? getFromLocation(lat, lon, maxResults) : getFromLocationName(locationName, maxResults);
    }

    /**
     * If Geocoder implementation present and works returns result by {@link android.location.Geocoder#getFromLocation(double, double, int)}, else it returns
     * Addresses generated from the Google Maps geocoding API.
     */
    public static List<Address> getFromLocation(double lat, double lon, int maxResults) {
        try {
            // When no Geocoder is present, the code skips the try result and goes straight to the
            // server request below.
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(TLApplication.getAppContext(), Locale.getDefault());
                return geocoder.getFromLocation(lat, lon, maxResults);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached after any Geocoder exception, such as an IOException from a failed platform
        // lookup.
        return fetchAddressesUsingGoogleMap(getUrl(lat, lon), maxResults);
    }

    public static List<Address> getFromLocationName(String locationName, int maxResults) {
        // A cached list is returned as is, without using the Geocoder or the server.
        List<Address> result = name2AddressMemoryCache.get(locationName);
        if (result == null) {
            try {
                if (Geocoder.isPresent()) {
                    Geocoder geocoder = new Geocoder(TLApplication.getAppContext(), Locale.getDefault());
                    result = geocoder.getFromLocationName(locationName, maxResults);
                    // A null from the Geocoder becomes an empty list, so this path never returns
                    // null.
                    if (result == null)
                        result = new ArrayList<>();
                    return result;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            result = fetchAddressesUsingGoogleMap(getUrl(locationName), maxResults);
        }
        return result;
    }


    /**
     * Any failure, including the RuntimeException that doHttpGet throws on the main thread or
     * malformed JSON, is caught and gives Collections.emptyList(), which cannot be modified.
     */
    private static List<Address> fetchAddressesUsingGoogleMap(String googleMapUrl, int maxResults) {

        List<Address> result;
        try {
            JSONObject googleMapResponse = new JSONObject(HttpUtils.doHttpGet(googleMapUrl));
            result = parseAddressFromGoogleMapsJson(googleMapResponse, maxResults);
        } catch (Exception e) {
            e.printStackTrace();
            result = Collections.emptyList();
        }
        return result;
    }

    public static String getUrl(double lat, double lon) {
        // The coordinates go into the query through plain double-to-string conversion, and the
        // language comes from the device's default locale.
        String url = Config.getServerUrl() + "maps/api/geocode/json?latlng=" + lat + "," +
                lon + "&language=" + Locale.getDefault().getLanguage() + "&sensor=false";
        return url;
    }

    public static String getUrl(String locationName) {
        // The name is encoded with URLUtils before being placed in the query.
        String url = Config.getServerUrl() + "maps/api/geocode/json?address=" + URLUtils.encodeString(locationName) +
                "&language=" + Locale.getDefault().getLanguage() + "&sensor=true";
        return url;
    }

    private static List<Address> parseAddressFromGoogleMapsJson(JSONObject jsonObject, int maxResults) {
        List<Address> result;

        result = new ArrayList<>(maxResults);
        try {
            // maxResults is capped at the number of results the response actually holds, so the
            // caller's limit is kept. Example: maxResults 1 with 5 results in the JSON
            // gives 1 address.
            maxResults = Math.min(maxResults, jsonObject.getJSONArray(RESULTS).length());
        }
        catch (Exception e) {
            // If the results array is missing, maxResults keeps the caller's value, every pass of
            // the loop below then fails and is logged, and an empty list is returned.
            Log.e(TAG, e.getMessage());
        }
        for (int i = 0; i < maxResults; i++) {
            // each entry is parsed separately so one broken entry does not stop the others
            try {
                Address adr = new Address(Locale.getDefault());
                adr.setFeatureName(jsonObject.getJSONArray(RESULTS).getJSONObject(i).getString(FORMATTED_ADDRESS));
                adr.setLatitude(jsonObject.getJSONArray(RESULTS).getJSONObject(i).getJSONObject(GEOMETRY).getJSONObject(LOCATION)
                        .getDouble(LAT));
                adr.setLongitude(jsonObject.getJSONArray(RESULTS).getJSONObject(i).getJSONObject(GEOMETRY).getJSONObject(LOCATION)
                        .getDouble(LON));
                adr.setAddressLine(0, adr.getFeatureName());
                // The locality's name and the country's short name (its ISO code) from the address parts.
                JSONArray parts = jsonObject.getJSONArray(RESULTS).getJSONObject(i).getJSONArray(ADDRESS_COMPONENTS);
                for (int k = 0; k < parts.length(); k++) {
                    // Only the first entry of each part's "types" array is checked, so a part
                    // whose locality or country type is not listed first is ignored.
                    String type = parts.getJSONObject(k).getJSONArray("types").getString(0);
                    if ("locality".equals(type))
                        adr.setLocality(parts.getJSONObject(k).getString("long_name"));
                    else if ("country".equals(type))
                        adr.setCountryCode(parts.getJSONObject(k).getString("short_name"));
                }

                result.add(adr);
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }
}
