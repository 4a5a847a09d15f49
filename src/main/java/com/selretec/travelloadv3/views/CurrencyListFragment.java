/*
 * Lists the countries that have a currency, grouped under letter section rows, and reports a
 * tapped country to a Callback. onCreate loads the map from ISO code to country, and onCreateView
 * builds the adapter from its values. The adapter flattens them into one ordered list of section
 * and country items. Clicks on section rows are ignored, so only country rows reach the callback.
 */
package com.selretec.travelloadv3.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.Country;
import com.selretec.travelloadv3.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class CurrencyListFragment extends ListFragment {
	private static final String TAG = "travelloadV3.CurrencyListFragment";

	/**
	 * Classes which want to be notified of country selection may implement
	 * this interface and pass instances via {@link #newInstance(Callback)} to
	 * this fragment.
	 * 
	 */
	public interface Callback {
		/**
		 * 
		 * @param cntry
		 *            The selected country.
		 */
		public void onCountrySelected(Country cntry);
	}

	/**
	 * A no-op default, so a fragment created without newInstance, such as one rebuilt by the
	 * system, ignores selections.
	 */
	private Callback callback = new Callback() {
		@Override
		public void onCountrySelected(Country cntry) {

		}
	};

	private HashMap<String, Country> countries;

	public static CurrencyListFragment newInstance(Callback callback) {
		CurrencyListFragment frag = new CurrencyListFragment();
		frag.callback = callback;
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		countries = Country.getIso2Country();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.countrylist, container, false);
		// If no map was loaded, no adapter is set and the list stays empty.
		if (countries != null) {
			CurrencyListAdapter adapter = new CurrencyListAdapter(
					getActivity(), countries.values());
			setListAdapter(adapter);
		}
		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		CurrencyListAdapter adapter = ((CurrencyListAdapter) getListAdapter());
		Item item = (Item) adapter.getItem(position);
		if (item instanceof CountryItem) {
			callback.onCountrySelected(((CountryItem) item).country);
		}
	}

	private class CountryItem implements Item {
		private final Country country;
		private final Context context;
		private final LayoutInflater inflater;

		public CountryItem(LayoutInflater inflater, Context ctx, Country country) {
			this.country = country;
			this.inflater = inflater;
			this.context = ctx;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView,
				ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(
						R.layout.countrylist_item, parent, false);
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.imageView1);
			TextView tv1 = (TextView) convertView.findViewById(R.id.textView1);
			TextView tv2 = (TextView) convertView.findViewById(R.id.textView2);
			// The flag drawable is looked up by the lower-cased ISO code in the app's package;
			// getIdentifier returns 0 when no such drawable exists.
			int id = getResources().getIdentifier(
					country.iso.toLowerCase(), "drawable",
					context.getPackageName());
			iv.setImageResource(id);
			tv1.setText(country.name);
			tv2.setText(country.currencyName + " (" + country.currencyCode + ")");
			return convertView;
		}

		@Override
		public int getViewType() {
			// The ordinal doubles as the adapter view type, so a recycled convertView comes from a
			// row of the same type.
			return Item.ItemType.COUNTRY.ordinal();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	private class CurrencyListAdapter extends BaseAdapter {
		private final ArrayList<Item> list;
		private final Context ctx;
		private final LayoutInflater inflater;

		public CurrencyListAdapter(Context ctx, Collection<Country> countries) {
			inflater = LayoutInflater.from(ctx);
			this.ctx = ctx;
			list = new ArrayList<Item>();
			ArrayList<Country> countriesList = new ArrayList<Country>(countries);
			HashMap<String, ArrayList<Country>> sectionMap = new HashMap<String, ArrayList<Country>>(
					26);

			// group countries with a currency by the first letter of their name
			for (Country ctry : countriesList) {
				// Countries with an empty currency code are left out entirely.
				if (ctry.currencyCode.length() > 0) {
					// Keys are the first character of the name as written, so case matters;
					// Albania and Austria both go under A.
					String firstLetter = ctry.name.substring(0, 1);
					ArrayList<Country> l;
					if (sectionMap.get(firstLetter) != null) {
						l = sectionMap.get(firstLetter);
					} else {
						l = new ArrayList<Country>();
					}
					l.add(ctry);
					sectionMap.put(firstLetter, l);
				}
			}

			// Sections come out in sorted key order, each header followed by its countries in
			// their natural ordering, for example A, Albania, Austria, B, Belgium.
			for (String key : Utils.asSortedList(sectionMap.keySet())) {
				list.add(new SectionItem(key, null));

				ArrayList<Country> l = sectionMap.get(key);
				Collections.sort(l);
				for (Country ctry : l) {
					CountryItem item = new CountryItem(inflater, ctx, ctry);
					list.add(item);
				}
			}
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
			// Ids are just positions, since the list is fixed once it is built.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return list.get(position).getViewType();
		}

		@Override
		public int getViewTypeCount() {
			// Must cover the ordinals returned by getViewType, which range over all ItemType
			// values.
			return Item.ItemType.values().length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = list.get(position).getView(inflater, convertView,
					parent);
			View divider = view.findViewById(R.id.divider);
			// A country row shows its divider only when the next row is also a country. In A,
			// Albania, Austria, B, the divider for Albania is visible and the one for Austria is
			// hidden. Section rows keep whatever divider state their layout gives them.
			if (getItem(position) instanceof CountryItem) {
				if (position + 1 < getCount()
						&& getItem(position + 1) instanceof CountryItem) {
					divider.setVisibility(View.VISIBLE);
				} else {
					divider.setVisibility(View.GONE);
				}
			}
			return view;
		}
	}
}
