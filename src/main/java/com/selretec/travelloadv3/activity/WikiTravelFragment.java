/*
 * Shows the trip's cities as a list grouped by country, and opens the WikiTravel page for a tapped
 * row in whatever app handles a view intent on that URL. The factory methods put the city list
 * into the fragment arguments, onCreate reads it back, and onCreateView hands it to
 * CitiesCountriesListAdapter, whose getLocationItems turns it into city and country rows. A click
 * resolves the row to a city or country name and passes it to wikiTravelAction, which builds the
 * URL and starts the activity. wikiTravelActionFromAddress first geocodes a free-text address off
 * the main thread and then takes the same path.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.Country;
import com.selretec.travelloadv3.model.TLCityData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.TLGeoCoder;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class WikiTravelFragment extends ListFragment {

    private static final String TAG = "travelloadV3.WikiTravelLocationListFragment";

    private static final String ARG_CITIES = "cities";

    /**
     * Cities restored from the arguments in onCreate; the field stays null when the fragment has
     * no arguments.
     */
    private ArrayList<TLCityData> cities;

    public WikiTravelFragment() {

    }

    static public WikiTravelFragment newInstance(TLEvent firstEvent) {
        // The cast types the null branch as a list, so this calls the list overload, which
        // replaces a null list with the whole itinerary's cities.
        return WikiTravelFragment.newInstance(firstEvent == null ? (ArrayList<TLCityData>)null : firstEvent.getCities());
    }

    static public WikiTravelFragment newInstance(ArrayList<TLCityData> cities) {

        WikiTravelFragment fragment = new WikiTravelFragment();

        if(cities == null) {
            // Without an explicit list, every city of the current itinerary is shown.
            cities = TLItinerary.getItinerary().getCities();
        }

        Bundle args = new Bundle();
        // Stored as Serializable so the list survives recreation, when the framework rebuilds the
        // fragment through the no-argument constructor with the same arguments.
        args.putSerializable(ARG_CITIES, cities);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cities = (ArrayList<TLCityData>)getArguments().getSerializable(ARG_CITIES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Here the adapter is always built with countries enabled, so country rows are clickable
        // too.
        setListAdapter(new CitiesCountriesListAdapter(getActivity(), cities, true));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((FragmentCallback)getActivity()).onMasterFragmentStart(R.id.menu_wikitravel);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        CitiesCountriesListAdapter adapter = (CitiesCountriesListAdapter)getListAdapter();
        CitiesCountriesListAdapter.LocationItem item = adapter.getItem(position);

        // Rows from getLocationItems carry a city, a country or both; any row with a city opens
        // the city page by simple name, and only pure country rows use the country name.
        if(item.city != null) {
            WikiTravelFragment.wikiTravelAction(getActivity(), item.city.getSimpleName());
        } else {
            WikiTravelFragment.wikiTravelAction(getActivity(), item.country.name);
        }
    }

    static public void wikiTravelActionFromAddress(Fragment fragment, final String addressString) {

        new SimpleAsyncTask<Void, Void, Address>(fragment, true) {
            @Override
            public Address doInBackground() throws Exception {
                Address ret = null;
                List<Address>addresses = TLGeoCoder.getFromLocationName(addressString, 1);

                // A null or empty result means the full string was not recognized.
                if(addresses == null || addresses.isEmpty()) {
                    // Example: for "Main St 1, Springfield, State" the retry looks up "
                    // Springfield", leading space included, since split does not trim.
                    String[] parts = addressString.split(",");
                    if(parts.length >= 2) { // retry with the second comma-separated part
                        addresses = TLGeoCoder.getFromLocationName(parts[1], 1);

                        if(addresses != null && !addresses.isEmpty()) {
                            ret = addresses.get(0);
                        }
                    }
                } else {
                    ret = addresses.get(0);
                }

                return ret;
            }

            @Override
            public void onPostExecute(Address address, Fragment fragment, Activity activity) {
                // The locality is preferred; when geocoding found nothing or no locality, the raw
                // address string goes into the URL instead, so a page is opened in every case.
                if(address != null && address.getLocality() != null) {
                    WikiTravelFragment.wikiTravelAction(activity, address.getLocality());
                } else {
                    WikiTravelFragment.wikiTravelAction(activity, addressString);
                }
            }
        }.execute();
    }

    static public void wikiTravelAction(Activity activity, String cityName) {

        // URLUtils turns the name into the WikiTravel URL; the intent names no app, so the system
        // chooses the handler.
        String wikiTravel = URLUtils.getWikiTravelUrl(cityName);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(wikiTravel));
        activity.startActivity(intent);
    }

    static public class CitiesCountriesListAdapter extends ArrayAdapter<CitiesCountriesListAdapter.LocationItem> {

        private boolean isCountriesEnabled;

        public CitiesCountriesListAdapter(Context context, ArrayList<TLCityData> cities, boolean isCountriesEnabled) {
            // Base layout and text view id for ArrayAdapter; getView below inflates its own item
            // layout instead.
            super(context, R.layout.cities_countries_list_item, R.id.textView1);

            this.isCountriesEnabled = isCountriesEnabled;

            List<LocationItem> items = getLocationItems(cities);

            addAll(items);
        }

        /**
         * Builds the row order: first each city whose country code is missing from the ISO map, as
         * a standalone row, then each known country in first-seen order followed by its cities.
         * Example: cities A("de"), B("fr"), C("de") and D (code not in the map) give D, country
         * de, A, C, country fr, B.
         */
        public static List<LocationItem> getLocationItems(ArrayList<TLCityData> cities) {
            List<LocationItem> items = new ArrayList<LocationItem>();

            HashMap<String, Country> iso2Country = Country.getIso2Country();
            List<Country> countries = new LinkedList<Country>();
            List<TLCityData> notFoundCities = new LinkedList<TLCityData>();

            for(TLCityData city : cities) {
                Country country = iso2Country.get(city.ctr);
                if(country != null) {
                    // Each country header is added once, however many cities share it.
                    if(!countries.contains(country)) {
                        countries.add(country);
                    }
                } else {
                    notFoundCities.add(city);
                }
            }

            for(TLCityData city : notFoundCities) {
                items.add(new LocationItem(city.getSimpleName(), null, city));
            }

            for(Country country : countries) {
                LocationItem countryItem = new LocationItem(country.name, country, null);
                items.add(countryItem);

                // Reset for each country; a name is checked only at its first occurrence in
                // cities, so a repeated city name yields one row, under the country of that first
                // occurrence.
                List<String> allreadyAddedCityNames = new ArrayList<String>();
                for(TLCityData city : cities) {
                    if(!allreadyAddedCityNames.contains(city.getSimpleName())) {
                        allreadyAddedCityNames.add(city.getSimpleName());
                        Country country2 = iso2Country.get(city.ctr);
                        if(country2 != null && country.iso.equals(country2.iso)) {
                            items.add(new LocationItem(city.getSimpleName(), country2, city));
                        }
                    }
                }
            }

            return items;
        }

        static public class LocationItem {
            String name;
            Country country = null;
            TLCityData city = null;
            List<LocationChooserFragment.EventAddress> addresses = new ArrayList<LocationChooserFragment.EventAddress>(0);

            public LocationItem(String name, Country country, TLCityData city) {
                this.name = name;
                this.country = country;
                this.city = city;

                // A row must point at a city, a country or both, which the click handler relies
                // on.
                if(country == null && city == null)
                    throw new IllegalArgumentException("Either city or country needs to be defined");
            }

            @Override
            public String toString() {
                return name;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled view keeps the colours, typeface and drawables of its last row, so the
            // branches below set each of them again.
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_city, parent, false);
            }

            TextView cityName = (TextView) convertView.findViewById(R.id.name);

            LocationItem locationItem = getItem(position);

            convertView.setTag(locationItem);

            cityName.setText(locationItem.name);

            if(locationItem.country != null) {
                // Country rows get their flag as a left drawable; city rows also carry a country,
                // but their drawable is cleared again below, so only headers show flags.
                cityName.setCompoundDrawablesWithIntrinsicBounds(locationItem.country.getFlagResId(), 0, 0, 0);
            } else {
                cityName.setCompoundDrawables(null, null, null, null);
            }

            if(locationItem.city != null) {
                // City rows use a grey background with normal black text.
                int bgColor = getContext().getResources().getColor(R.color.main_grey);

                convertView.setBackgroundColor(bgColor);

                cityName.setTextColor(Utils.getColor(R.color.black));

                cityName.setTypeface(null, Typeface.NORMAL);
                cityName.setCompoundDrawables(null, null, null, null);
                cityName.setTextColor(getContext().getResources().getColor(R.color.black));

            } else {
                int bgColor = getContext().getResources().getColor(R.color.main);

                convertView.setBackgroundColor(bgColor);

                cityName.setTextColor(Utils.getColor(R.color.white));
                cityName.setTypeface(null, Typeface.BOLD);
                // With countries disabled the header text is faded, matching isEnabled, which
                // makes those rows unclickable.
                if(!isCountriesEnabled) {
                    cityName.setTextColor(getContext().getResources().getColor(R.color.selection_very_transparent));
                }
            }

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Needed because isEnabled can return false for some rows.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {

            // The || binds before ?:, so a row is enabled when countries are enabled or the row
            // has a city; a pure country row with countries disabled always gets false.
            boolean enabled = isCountriesEnabled || getItem(position).city != null ? super.isEnabled(position) : false;
            return enabled;
        }
    }
}
