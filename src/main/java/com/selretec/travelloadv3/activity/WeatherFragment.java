/*
 * Shows weather city pickers in one of two modes, chosen by the fragment arguments. The first mode
 * lists the itinerary cities grouped under country headers, followed by a favorite row. The second
 * mode lists the candidate cities from a weather search, sorted by name. Picking a candidate opens
 * a forecast either natively, fetched and stored by NativeWeatherTask, or as a web page, depending
 * on the user's setting. CityTask runs the city search in the background and either passes several
 * matches on to MainActivity or opens the single match directly. The favorite is kept in two
 * preference files, and the sentinel cityId FavoriteItem.CITY_ID marks every flow that must update
 * it.
 */
package com.selretec.travelloadv3.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.CityWeather;
import com.selretec.travelloadv3.model.Country;
import com.selretec.travelloadv3.model.TLCityData;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.WeatherParser;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.views.Item;
import com.selretec.travelloadv3.views.SectionItem;
import com.selretec.travelloadv3.views.TLProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * The state field decides which list onCreateView builds, and only the fields belonging to that
 * state are filled in onCreate.
 */
public class WeatherFragment extends Fragment {
    private static final String TAG = "travelloadV3.WeatherFragment";

    private static final String ARG_STATE = "state";
    /**
     * "WEATHER" here and the lower-case "weather" file used for the favourite URL are two separate
     * preference files, because preference file names are case-sensitive.
     */
    private static final String PREF_WEATHER = "WEATHER";

    private static final String PREF_CITY = "fav_city";
    private static final String PREF_COUNTRY_CODE = "fav_country";

    private static final String ARG_COUNTRY = "country";
    /**
     * Despite its value, this key carries the country's display name, which becomes the section
     * header of the candidate list.
     */
    private static final String ARG_COUNTRY_NAME = "country_code";
    private static final String ARG_CITY_LIST = "city_list";
    private static final String ARG_CITY_MAP = "city_map";
    private static final String ARG_CITY_ID = "city_id";

    /**
     * These two values are stored under ARG_STATE and read back in onCreate; any other value makes
     * onCreateView return an empty View.
     */
    private static final int STAT_CITY_LIST = 0;
    private static final int STAT_WEATHER_CITY_LIST = 1;

    private String countryName;
    private HashMap<String, String> cities;
    /**
     * Holds FavoriteItem.CITY_ID (-100) when the candidate list was opened for the favorite; any
     * other value is passed unchanged to NativeWeatherTask as the stored weather's index.
     */
    private int cityId;
    private int state;
    private ArrayList<TLCityData> cityList;
    /**
     * Filled in getCityList from Country.getIso2Country() and used to turn country codes into
     * section headers.
     */
    private HashMap<String, Country> countries;

    public WeatherFragment() {
        // With no arguments, the fragment stays in city-list mode.
        state = STAT_CITY_LIST;
    }

    public static WeatherFragment newInstance() {
        // Uses the city data of the current itinerary as the list to show.
        return newInstance(TLItinerary.getItinerary().cty.datas);
    }

    public static WeatherFragment newInstance(ArrayList<TLCityData> cityList) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STATE, STAT_CITY_LIST);
        args.putSerializable(ARG_CITY_LIST, cityList);
        fragment.setArguments(args);
        return fragment;
    }

    public static WeatherFragment newInstance(String country,
                                              String countryName, HashMap<String, String> cities, int cityId) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STATE, STAT_WEATHER_CITY_LIST);
        args.putString(ARG_COUNTRY, country);
        args.putString(ARG_COUNTRY_NAME, countryName);
        args.putSerializable(ARG_CITY_MAP, cities);
        args.putInt(ARG_CITY_ID, cityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Each case reads only the argument keys that its factory wrote, so the fields of the
            // other state remain unset.
            this.state = getArguments().getInt(ARG_STATE);
            switch (this.state) {
                case STAT_CITY_LIST:
                    this.cityList = (ArrayList<TLCityData>) getArguments()
                            .getSerializable(ARG_CITY_LIST);
                    break;
                case STAT_WEATHER_CITY_LIST:
                    this.countryName = getArguments().getString(ARG_COUNTRY_NAME);
                    this.cities = (HashMap<String, String>) getArguments()
                            .getSerializable(ARG_CITY_MAP);
                    this.cityId = getArguments().getInt(ARG_CITY_ID);

                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        switch (this.state) {
            case STAT_CITY_LIST:
                view = getCityList(inflater, container);
                break;
            case STAT_WEATHER_CITY_LIST:
                view = getWeatherCityList(inflater, container);
                break;
            default:
                // Fallback for an unexpected state: a blank view instead of a crash.
                view = new View(getActivity());
                break;
        }
        return view;
    }

    @Override
    public void onStart() {
        ((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_weather);
        super.onStart();
    }

    private View getCityList(LayoutInflater inflater, ViewGroup parent) {
        View result = inflater.inflate(R.layout.fragment_weather_list, parent, false);

        // Sorts the list in place before grouping, so the cities inside each country section keep
        // this sorted order; TLCityData must therefore be Comparable.
        Collections.sort(cityList);

        countries = Country.getIso2Country();

        HashMap<String, ArrayList<CityItem>> country2CitiesMap = new HashMap<>();

        for (TLCityData city : cityList) {
            // Cities with no country code are left out, since they cannot be placed under a
            // header.
            if (city.ctr != null) {
                ArrayList<CityItem> list = country2CitiesMap.get(city.ctr);
                if (list == null)
                    list = new ArrayList<>();
                CityItem cityItem = new CityItem(city, inflater);
                // Removes duplicates within a country by simple name, using CityItem.equals; for
                // example, two itinerary entries both named "Paris" under the same code produce
                // one row.
                if (!list.contains(cityItem))
                    list.add(cityItem);

                // Putting the list back on every pass is only needed the first time, when a new
                // list was just created; later puts store the same list again.
                country2CitiesMap.put(city.ctr, list);
            }
        }

        ArrayList<String> keys = new ArrayList<>(country2CitiesMap.keySet());
        // Sections appear in sorted code order, and a code that is missing from the country table
        // gets an empty header.
        Collections.sort(keys);

        ArrayList<com.selretec.travelloadv3.views.Item> items = new ArrayList<>();
        for (String key : keys) {
            Country c = countries.get(key);
            items.add(new SectionItem(c != null ? c.name : "", null));
            items.addAll(country2CitiesMap.get(key));
        }

        // The favorite section is always appended last, after all country sections, because the
        // list was already sorted above.
        if (cityList != null) {
            items.add(new SectionItem(getActivity().getString(R.string.favorite), null));
            items.add(getFavoriteItem(inflater));
        }

        ListView listView = (ListView) result.findViewById(android.R.id.list);
        listView.setAdapter(new WeatherListAdapter(getActivity(), items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // Section headers are also rows, so the position is resolved through the adapter
                // and only CityItem and FavoriteItem clicks act.
                WeatherListAdapter adapter = (WeatherListAdapter) arg0
                        .getAdapter();
                Item item = (Item) adapter.getItem(position);
                if (item instanceof CityItem) {
                    TLCityData city = ((CityItem) item).city;
                    ((MainActivity) getActivity()).showWeatherValidCities(
                            city);
                }

                if (item instanceof FavoriteItem) {
                    FavoriteItem fav = (FavoriteItem) item;
                    // In native mode, a forecast already stored under the favorite id opens at
                    // once; otherwise the code falls through to the web URL or a fresh search.
                    if (User.getInstance().showNativeWeather()) {
                        CityWeather weather = TLApplication.getDB().loadWeather(FavoriteItem.CITY_ID);
                        if (weather != null) {
                            ((MainActivity) getActivity())
                                    .showWeatherForecastNativeView(weather);
                            return;
                        }
                    }
                    // A stored favourite URL opens the web forecast; with none stored, a search
                    // runs on the favorite's name and country, tagged with CITY_ID so that its
                    // result is saved as the favorite.
                    if (getFavouriteWeatherUrl() != null) {
                        ((MainActivity) getActivity())
                                .showWeatherForecastWebView(getFavouriteWeatherUrl());
                    } else {
                        new CityTask((MainActivity) getActivity(), fav.getCity(), fav.getCountry(), FavoriteItem.CITY_ID)
                                .execute();
                    }
                }
            }
        });

        // Long-pressing the favorite opens the search dialog and returns true to consume the
        // event, so no click follows; long presses on other rows return false.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                boolean result = false;
                WeatherListAdapter adapter = (WeatherListAdapter) arg0.getAdapter();
                Item item = (Item) adapter.getItem(position);
                if (item instanceof FavoriteItem) {
                    Log.v(TAG, "choose fav");
                    handleFavoriteSearch();
                    result = true;
                }
                return result;
            }
        });

        return result;
    }

    private String getFavouriteWeatherUrl() {
        SharedPreferences pref = TLApplication.getAppContext().getSharedPreferences(
                "weather", Context.MODE_PRIVATE);
        // Returns null when no URL was saved, or when the last favorite was chosen in native mode,
        // which stores null.
        return pref.getString("favourite_url", null);
    }

    private boolean setFavouriteWeatherUrl(String url) {
        SharedPreferences pref = TLApplication.getAppContext().getSharedPreferences(
                "weather", Context.MODE_PRIVATE);
        // commit() writes synchronously and returns whether the write succeeded.
        return pref.edit().putString("favourite_url", url).commit();
    }

    private View getWeatherCityList(LayoutInflater inflater,
                                    ViewGroup parent) {
        View view = inflater.inflate(R.layout.fragment_weather_list, parent, false);
        ArrayList<com.selretec.travelloadv3.views.Item> items = new ArrayList<>();
        // The list starts with one header carrying the country name, followed by one row per
        // candidate in sorted name order.
        items.add(new SectionItem(countryName, null));

        ArrayList<String> keys = new ArrayList<>(cities.keySet());
        Collections.sort(keys);

        for (String key : keys)
            items.add(new WeatherCityItem(key, cities.get(key), inflater));

        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(new WeatherListAdapter(getActivity(), items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                WeatherListAdapter adapter = (WeatherListAdapter) arg0
                        .getAdapter();
                Item item = (Item) adapter.getItem(position);
                if (item instanceof WeatherCityItem) {
                    WeatherCityItem weatherCityItem = (WeatherCityItem) item;
                    // When this list was opened for the favorite, the chosen candidate becomes the
                    // new favorite. Its URL is kept only in web mode; in native mode it is
                    // cleared, so a later favorite click uses the stored native forecast or
                    // searches again.
                    if (cityId == FavoriteItem.CITY_ID) {
                        setFavoriteItem(weatherCityItem.name, weatherCityItem.country);
                        setFavouriteWeatherUrl(User.getInstance().showNativeWeather() ? null : weatherCityItem.url);
                    }

                    if (User.getInstance().showNativeWeather())
                        new NativeWeatherTask((MainActivity) getActivity()
                                , weatherCityItem.name, weatherCityItem.url, cityId).execute();
                    else {
                        Log.d(TAG, "open url " + weatherCityItem.url);
                        ((MainActivity) getActivity()).showWeatherForecastWebView(
                                weatherCityItem.url);
                    }
                }
            }
        });
        return view;
    }

    private void handleFavoriteSearch() {
        // Asks for a new favorite city name. The positive button dismisses the dialog on every
        // press; empty input only starts nothing.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_weather_fav, null);
        final EditText city = (EditText) view.findViewById(R.id.city);
        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.favorite)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                String cityname = city.getText().toString();
                                if (cityname.length() > 0) {
                                    dialog.dismiss();

                                    // Hides the keyboard before the progress dialog appears; the
                                    // search then runs without a country code, so CityTask shows
                                    // an empty header if several matches come back.
                                    InputMethodManager imm = (InputMethodManager) getActivity()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(city.getWindowToken(), 0);
                                    new CityTask((MainActivity) getActivity(), cityname, null, FavoriteItem.CITY_ID)
                                            .execute();

                                }
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();

                            }
                        }).create();
        alert.show();
    }

    /**
     * Serves a mixed list of section headers and city rows, letting each Item inflate or reuse its
     * own view.
     */
    private class WeatherListAdapter extends BaseAdapter {
        private final ArrayList<Item> list;
        private LayoutInflater inflater;

        public WeatherListAdapter(Context ctx, ArrayList<Item> list) {
            this.list = list;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Row kinds are identified by ItemType ordinals, which is why getViewTypeCount below
            // returns the number of ItemType values.
            return list.get(position).getViewType();

        }

        @Override
        public int getViewTypeCount() {

            return Item.ItemType.values().length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = (Item) getItem(position);
            // Each item hides the divider when it builds its view, so a recycled view never keeps
            // a divider from its previous row.
            View view = item.getView(inflater, convertView, parent);

            // A divider is shown only between two consecutive rows of the same kind; for example,
            // a CityItem followed by a SectionItem or by the FavoriteItem keeps its divider
            // hidden.
            if (position + 1 < getCount()) {
                Item next = (Item) getItem(position + 1);
                if (item instanceof CityItem && next instanceof CityItem) {
                    view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }

                if (item instanceof WeatherCityItem && next instanceof WeatherCityItem) {
                    view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }
            }

            return view;
        }

    }

    private FavoriteItem getFavoriteItem(LayoutInflater inflater) {
        SharedPreferences prefs = getActivity().getSharedPreferences(PREF_WEATHER, Context.MODE_PRIVATE);
        // Without a saved favorite, the defaults "Rio de Janeiro" and "br" are used.
        return new FavoriteItem(prefs.getString(PREF_CITY, "Rio de Janeiro"), prefs.getString(PREF_COUNTRY_CODE, "br"), inflater);
    }

    private void setFavoriteItem(String city, String countryCode) {
        SharedPreferences pref = TLApplication.getAppContext().getSharedPreferences(
                PREF_WEATHER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_CITY, city);
        editor.putString(PREF_COUNTRY_CODE, countryCode);
        // Writes the favorite's name and country code together in one commit to the "WEATHER"
        // file.
        editor.commit();
    }


    /**
     * A row for one itinerary city, showing its simple name and a flag drawable looked up from its
     * country code.
     */
    private class CityItem implements Item {
        private final TLCityData city;
        private final LayoutInflater inflater;

        public CityItem(TLCityData city, LayoutInflater inflater) {
            this.city = city;
            this.inflater = inflater;
        }

        @Override
        public View getView(LayoutInflater inflater, View v, ViewGroup parent) {
            View view = null;
            if (v == null) {
                view = inflater.inflate(R.layout.item_city, parent, false);
            } else {
                view = v;
            }
            view.findViewById(R.id.divider).setVisibility(View.GONE);
            TextView tv = (TextView) view.findViewById(R.id.name);
            // The drawable name is the lower-cased country code; getIdentifier returns 0 when no
            // such drawable exists, and a 0 resource sets no left icon.
            tv.setCompoundDrawablesWithIntrinsicBounds(getResources()
                            .getIdentifier(city.ctr.toLowerCase(Locale.getDefault()),
                                    "drawable", TLApplication.getAppContext().getPackageName()),
                    0, 0, 0);
            tv.setText(city.getSimpleName());
            return view;
        }

        @Override
        public int getViewType() {
            return ItemType.CITY.ordinal();
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof CityItem) {
                CityItem other = (CityItem) o;
                result = this.city.getSimpleName().equals(other.city.getSimpleName());
            }
            return result;
        }

        @Override
        public int hashCode() {
            return this.city.getSimpleName().hashCode();
        }

        @Override
        public boolean isEnabled() {

            return true;
        }

    }

    private class FavoriteItem implements Item {

        /**
         * Sentinel id -100 marking the favorite: it is the database index of the cached favorite
         * forecast and the cityId that tells the tasks to save their result as the favorite.
         */
        public static final int CITY_ID = -100;
        private final String city;
        private final String country;
        private final LayoutInflater inflater;

        public FavoriteItem(String city, String country, LayoutInflater l) {
            this.city = city;
            this.country = country;
            this.inflater = l;
        }

        /**
         * Built like a CityItem row but from the stored name and country strings, so it reports
         * the same view type and can reuse the same layout.
         */
        @Override
        public View getView(LayoutInflater inflater, View v, ViewGroup parent) {
            View view = null;
            if (v == null) {
                view = inflater.inflate(R.layout.item_city, parent, false);
            } else {
                view = v;
            }
            view.findViewById(R.id.divider).setVisibility(View.GONE);
            TextView tv = (TextView) view.findViewById(R.id.name);
            tv.setCompoundDrawablesWithIntrinsicBounds(getResources()
                            .getIdentifier(country.toLowerCase(Locale.getDefault()),
                                    "drawable", TLApplication.getAppContext().getPackageName()),
                    0, 0, 0);
            tv.setText(city);
            return view;
        }

        @Override
        public int getViewType() {
            return ItemType.CITY.ordinal();
        }

        public String getCity() {
            return city;
        }

        public String getCountry() {
            return country;
        }

        @Override
        public boolean isEnabled() {

            return true;
        }

    }

    /**
     * A search result row whose flag country is derived from its URL when the row is constructed.
     */
    private class WeatherCityItem implements Item {
        String name;
        String url;
        String country;
        private final LayoutInflater inflater;

        public WeatherCityItem(String name, String url, LayoutInflater inflater) {
            this.name = name;
            this.url = url;
            this.inflater = inflater;

            // In native mode, the country is the last two characters of the URL; for example,
            // "...BR" gives "BR". In web mode, it is the two characters after the first "id=";
            // "x?id=FR12" gives "FR". Without "id=", indexOf returns -1, so pos becomes 2 and
            // characters 2 and 3 are taken.
            if (User.getInstance().showNativeWeather()) {
                this.country = url.substring(url.length() - 2, url.length());
            } else {
                int pos = url.indexOf("id=") + 3;
                this.country = url.substring(pos, pos + 2);
            }

        }

        @Override
        public View getView(LayoutInflater inflater, View v, ViewGroup parent) {
            if (v == null) {
                v = inflater.inflate(R.layout.item_city, parent, false);
            }
            // Lower-cased with Locale.US so that the drawable name does not depend on the device
            // locale.
            int img = getResources().getIdentifier(country.toLowerCase
                            (Locale.US), "drawable",
                    TLApplication.getAppContext().getPackageName());
            v.findViewById(R.id.divider).setVisibility(View.GONE);
            TextView tv = (TextView) v.findViewById(R.id.name);
            tv.setCompoundDrawablesWithIntrinsicBounds(img, 0, 0, 0);
            tv.setText(name);
            return v;
        }

        @Override
        public int getViewType() {
            return ItemType.CITY.ordinal();
        }

        @Override
        public boolean isEnabled() {

            return true;
        }

    }

    /**
     * Runs a city search off the main thread and routes the result according to how many matches
     * came back.
     */
    public static class CityTask extends ExceptionAsyncTask<Void, Void,
            HashMap<String, String>> {

        private final String cityCountryCode;
        private AlertDialog progressDialog = null;
        private MainActivity mainActivity;
        private HashMap<String, Country> countries;
        private final String cityName;
        private final int cityId;

        public CityTask(MainActivity mainActivity, String cityName, String cityCountryCode, int cityId) {
            this.mainActivity = mainActivity;
            this.cityName = cityName;
            this.cityCountryCode = cityCountryCode;
            this.cityId = cityId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = TLProgressDialog.show(mainActivity);
        }

        @Override
        protected HashMap<String, String> doInBackground() throws Exception{
            // The country table is loaded in the background as well, so onPostExecute can name the
            // country header without further lookups.
            String url = URLUtils.getWeatherCities(cityName, cityCountryCode);
            WeatherParser parser = new WeatherParser(url);
            HashMap<String, String> cities = parser.parseCities();
            countries = Country.getIso2Country();
            return cities;
        }

        @Override
        protected void onPostExecute(Exception e, HashMap<String, String> result) {
            try {
                // The dismiss is wrapped because the progress dialog's window may already be gone
                // when the task finishes.
                progressDialog.dismiss();
            } catch (Exception ignore) {
            }
            // The result is used only when handleExceptions returns false for the task's exception
            // and a result map exists.
            if (!ErrorUtils.handleExceptions(mainActivity, mainActivity.getSupportFragmentManager(), "", e)
                    && result != null) {
                if (result.size() > 1) {
                    // Country names are keyed by upper-case ISO-2 code; a code not in the table
                    // gets an empty header. A search without a country code
                    // gets an empty header.
                    Country country = cityCountryCode != null ? countries.get( cityCountryCode.toUpperCase(Locale.US) ) : null;
                    String s = country != null ? country.name : "";
                    mainActivity.showWeatherValidCities(cityCountryCode, s, result, cityId);
                } else if (result.size() == 1) {
                    ArrayList<String> keys = new ArrayList<>(result.keySet());
                    if (cityId == FavoriteItem.CITY_ID) {
                        String favUrl = result.get(keys.get(0));
                        boolean nativeWeather = User.getInstance().showNativeWeather();
                        int pos = favUrl.indexOf("id=") + 3;
                        String favCountry = nativeWeather ? favUrl.substring(favUrl.length() - 2)
                                : favUrl.substring(pos, pos + 2);
                        TLApplication.getAppContext().getSharedPreferences(PREF_WEATHER, Context.MODE_PRIVATE)
                                .edit().putString(PREF_CITY, keys.get(0))
                                .putString(PREF_COUNTRY_CODE, favCountry).commit();
                        TLApplication.getAppContext().getSharedPreferences("weather", Context.MODE_PRIVATE)
                                .edit().putString("favourite_url", nativeWeather ? null : favUrl).commit();
                    }
                    // Repeats the native-mode check to choose between fetching a native forecast
                    // and opening the match's URL as a web page.
                    if (User.getInstance().showNativeWeather()) {
                        String s = result.get(keys.get(0));
                        new NativeWeatherTask(mainActivity, keys.get(0), result.get(keys.get(0)), cityId)
                                .execute();
                    } else {
                        mainActivity
                                .showWeatherForecastWebView(result.get
                                        (keys.get(0)));
                    }
                } else {
                    // Zero matches produce the no-result alert.
                    ErrorUtils.showAlert(mainActivity.getSupportFragmentManager(), R.string.http_err_no_result);
                }
            }
        }

    }

    /**
     * Fetches and parses a native forecast off the main thread, stores it in the database, and
     * then shows it.
     */
    private static class NativeWeatherTask extends ExceptionAsyncTask<Void, Void,
            CityWeather> {
        private final String name;
        private final String weatherId;
        private final int cityId;
        private AlertDialog progressDialog = null;
        private MainActivity mainActivity;

        public NativeWeatherTask(MainActivity mainActivity, String name, String weatherId, int cityId) {
            this.mainActivity = mainActivity;
            this.name = name;
            this.weatherId = weatherId;
            this.cityId = cityId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = TLProgressDialog.show(mainActivity);
        }

        @Override
        protected CityWeather doInBackground() throws Exception{
            WeatherParser parser = new WeatherParser(URLUtils.getWeatherUrl(weatherId));
            CityWeather result = parser.parseCityWeather(name, weatherId);
            // The forecast is indexed by cityId, and any earlier stored forecast with that index
            // is deleted first, so each id holds at most the latest one; the favorite click reads
            // it back via loadWeather(CITY_ID).
            result.index = cityId;
            TLApplication.getDB().deleteWeather(cityId);
            TLApplication.getDB().persistWeather(result);
            return result;
        }

        @Override
        protected void onPostExecute(Exception e, CityWeather result) {
            try {
                // Same guarded dismiss as in CityTask; the forecast is shown only when no
                // exception was handled and a result exists.
                progressDialog.dismiss();
            } catch (Exception ignore) {
            }
            if (!ErrorUtils.handleExceptions(mainActivity, mainActivity.getSupportFragmentManager(), "", e)
                    && result != null) {
                mainActivity.showWeatherForecastNativeView(result);
            }

        }

    }

}
