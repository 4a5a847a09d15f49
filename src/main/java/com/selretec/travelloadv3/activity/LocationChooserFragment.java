/*
 * The address chooser behind every address field (request 100 start, 101 end, 102 general) and
 * "my places" of the left menu (103). Its tabs list the hits of a geocoder search, the server's
 * favourites, the contacts' postal addresses, places of upcoming device calendar events and the
 * places of the trip; the text field is the search, or the filter of the other tabs. A tapped
 * address goes to the caller's LocationChooserCallback, which closes the chooser. Without a
 * caller ("my places") a tapped address offers weather, WikiTravel, sharing and adding an event
 * there. The star button of a row saves its address as a favourite, or renames or deletes the
 * favourite it is.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.contact.TLAddress;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.favourite.FavouriteLocationList;
import com.selretec.travelloadv3.model.favourite.FavouriteLocationList.FavouriteLocation;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.TLGeoCoder;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own tab changes and row taps; showAddresses swaps the addresses list as a whole,
 * and both the adapter and onItemClick read that same list, so a tapped position always matches
 * the row shown.
 */
public class LocationChooserFragment extends Fragment implements RadioGroup.OnCheckedChangeListener,
		AdapterView.OnItemClickListener {

	/**
	 * Gets the chosen address with the request id the chooser was opened with; the second form
	 * also gets its coordinates when the chooser knows them.
	 */
	public interface LocationChooserCallback {
		/**
		 * Used when the tapped row has no coordinates, as contact, calendar and trip rows never
		 * do, and search hits lacking latitude or longitude.
		 */
		public void onAddressSelected(int requestType, String address);

		/**
		 * Used when the row carries a LatLng: a geocoder hit with both coordinates, or a favourite
		 * whose getLatLng returned one.
		 */
		public void onAddressSelected(int requestType, String address, double latitude, double longitude);
	}

	/**
	 * An address with the title of what it belongs to: a trip or calendar event, a contact, a
	 * favourite, or for a search hit the found place. The coordinates are null where unknown.
	 */
	public static class EventAddress {
		/**
		 * Shown as the row's first line; for a search hit the feature name, or the address when
		 * the geocoder gives none.
		 */
		public final String title;
		public final String address;
		/**
		 * Null sends the coordinate-less callback and makes saveFavourite geocode the address
		 * before creating a favourite.
		 */
		public final LatLng latLng;

		public EventAddress(String title, String address, LatLng latLng) {
			this.title = title;
			this.address = address;
			this.latLng = latLng;
		}
	}

	private static final String ARG_REQUEST = "request";
	/**
	 * Read into the field only while no rows are loaded, so a rebuilt view keeps the text the user
	 * typed instead of the caller's.
	 */
	private static final String ARG_TEXT = "text";

	/** "My places" actions; the ones between WikiTravel and share add an event at the address. */
	private static final int[] ACTIONS = { R.string.menu_weather, R.string.tools_wikitravel,
			R.string.itin_add_hotel, R.string.itin_add_restaurant, R.string.itin_add_route,
			R.string.itin_add_car, R.string.itin_add_rail, R.string.generic_add, R.string.share };
	/**
	 * Indexed by the dialog choice minus two: choice 2 (hotel) gives menu_hotel, up to choice 7
	 * (generic) giving menu_generic, so this array must stay aligned with the middle of ACTIONS.
	 */
	private static final int[] ADD_EVENT_IDS = { R.id.menu_hotel, R.id.menu_restaurant, R.id.menu_drive,
			R.id.menu_car, R.id.menu_transit, R.id.menu_generic };

	/**
	 * Handed back unchanged to the callback; 103 marks "my places", which opens on favourites and
	 * reports itself to the activity on start.
	 */
	private int request;
	/**
	 * Set only through setCallback, never from the arguments; while null a tapped row opens the
	 * actions dialog instead of returning an address.
	 */
	private LocationChooserCallback callback;
	/**
	 * Id of the checked tab's radio button; each load copies it so a late result can be checked
	 * against the tab current when it arrives.
	 */
	private int tab;
	/**
	 * Marks favourite rows with a star and answers editFavourite's lookup by address; replaced
	 * whenever the favourites tab loads or a save or delete returns a list.
	 */
	private FavouriteLocationList favourites;
	/**
	 * Starts empty; onCreateView uses emptiness to tell a new chooser, which prefills and loads,
	 * from one whose rows are still held.
	 */
	private ArrayList<EventAddress> addresses = new ArrayList<EventAddress>();
	private AddressAdapter adapter = new AddressAdapter();
	private EditText text;

	/**
	 * @param text the field's current text: the first search
	 */
	public static LocationChooserFragment newInstance(int chooserRequestId, String text) {
		LocationChooserFragment fragment = new LocationChooserFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_REQUEST, chooserRequestId);
		args.putString(ARG_TEXT, text);
		fragment.setArguments(args);
		return fragment;
	}

	public void setCallback(LocationChooserCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		request = getArguments().getInt(ARG_REQUEST);
		// Only the cached favourites mark rows here; the favourites tab asks the server.
		favourites = FavouriteLocationList.getInstance();
		// Field requests 100 to 102 open on the search tab; only "my places" opens on favourites.
		tab = request == 103 ? R.id.radio_favourite : R.id.radio_search;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_location_chooser, container, false);
		text = (EditText) view.findViewById(R.id.edittext);
		if (addresses.isEmpty() && getArguments().getString(ARG_TEXT) != null) {
			text.setText(getArguments().getString(ARG_TEXT));
		}
		// Any editor action, the keyboard's search key included, reloads the current tab;
		// returning true marks it handled.
		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				load();
				return true;
			}
		});
		view.findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});

		RadioGroup tabs = (RadioGroup) view.findViewById(R.id.radioGroup1);
		// The stored tab is checked before the listener is set, so restoring it does not start a
		// second load.
		tabs.check(tab);
		tabs.setOnCheckedChangeListener(this);

		ListView list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// Coming back from a screen opened here keeps the rows; a new chooser loads its first tab.
		if (addresses.isEmpty()) {
			load();
		}
		return view;
	}

	@Override
	public void onStart() {
		// Only the "my places" chooser reports itself to the activity with menu_places; an address
		// field's chooser does not.
		if (request == 103) {
			((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_places);
		}
		super.onStart();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The field's current text serves as the new tab's filter, or as the search for the search
		// tab.
		tab = checkedId;
		load();
	}

	/**
	 * Copies the tab and trimmed text before the task starts, so later edits don't change what
	 * this load fetches; empty text becomes null, which lists everything on every tab but search.
	 */
	private void load() {
		Utils.hideKeyboard(getActivity(), text);
		final int loadTab = tab;
		final String filter = text.getText().toString().trim().length() > 0 ? text.getText().toString().trim() : null;
		// The search needs a text; the other tabs list everything without one.
		if (loadTab == R.id.radio_search && filter == null) {
			showAddresses(new ArrayList<EventAddress>());
			return;
		}
		// The flag given to SimpleAsyncTask is set for the search and favourites tabs only, not
		// for the contacts, calendar and trip tabs.
		new SimpleAsyncTask<Void, Void, ArrayList<EventAddress>>(this, loadTab == R.id.radio_search
				|| loadTab == R.id.radio_favourite) {
			@Override
			protected ArrayList<EventAddress> doInBackground() throws Exception {
				return getAddresses(loadTab, filter);
			}

			@Override
			protected void onPostExecute(ArrayList<EventAddress> result, Fragment fragment, Activity activity) {
				// A tab changed while loading shows the later tab's result only.
				if (loadTab == tab) {
					showAddresses(result);
				}
			}
		}.execute();
	}

	/**
	 * Runs on the task's background thread and builds the rows of one tab; a null filter means no
	 * filtering, except on search, which load never sends here without text.
	 */
	private ArrayList<EventAddress> getAddresses(int tab, String filter) throws Exception {
		ArrayList<EventAddress> result = new ArrayList<EventAddress>();
		if (tab == R.id.radio_search) {
			// Asks the geocoder for at most five places matching the text.
			for (Address adr : TLGeoCoder.getFromLocationName(filter, 5)) {
				String address = TLAddress.getStringFromAddress(adr);
				result.add(new EventAddress(adr.getFeatureName() != null ? adr.getFeatureName() : address, address,
						adr.hasLatitude() && adr.hasLongitude() ? new LatLng(adr.getLatitude(), adr.getLongitude()) : null));
			}
		} else if (tab == R.id.radio_favourite) {
			// Also replaces the cached favourites from the background thread, so row stars and
			// editFavourite use the fetched list afterwards.
			favourites = FavouriteLocationList.GetFavouriteTask.getFavourites(false);
			for (FavouriteLocation fav : favourites.favourites) {
				// The filter is passed as it stands, null when the field is empty.
				if (fav.contains(filter)) {
					result.add(new EventAddress(fav.nam, fav.adr, fav.getLatLng()));
				}
			}
		} else if (tab == R.id.radio_contacts) {
			String selection = null;
			String[] args = null;
			if (filter != null) {
				// Matches the text anywhere in the contact's name or formatted address, e.g.
				// filter "berlin" binds "%berlin%" to both placeholders; the text goes in as
				// arguments, not into the SQL.
				selection = StructuredPostal.DISPLAY_NAME + " LIKE ? OR " + StructuredPostal.FORMATTED_ADDRESS + " LIKE ?";
				args = new String[] { "%" + filter + "%", "%" + filter + "%" };
			}
			// Sorted by contact name; without a filter every postal address the provider returns
			// is read.
			Cursor c = TLApplication.getAppContext().getContentResolver().query(StructuredPostal.CONTENT_URI,
					new String[] { StructuredPostal.DISPLAY_NAME, StructuredPostal.FORMATTED_ADDRESS }, selection, args,
					StructuredPostal.DISPLAY_NAME);
			if (c != null) {
				while (c.moveToNext()) {
					// Rows without a formatted address are skipped; a multi-line address such as
					// "Main St 1\nBerlin" becomes "Main St 1, Berlin".
					if (c.getString(1) != null) {
						result.add(new EventAddress(c.getString(0), c.getString(1).trim().replace("\n", ", "), null));
					}
				}
				c.close();
			}
		} else if (tab == R.id.radio_calendar) {
			// Each entry is read as a title followed by a location.
			for (String[] location : TLEventManager.getEventLocations(filter)) {
				result.add(new EventAddress(location[0], location[1], null));
			}
		} else {
			// The trip's places, each once, titled by the first event there.
			List<String> found = new ArrayList<String>();
			for (TLEvent event : TLItinerary.getItinerary().getCalendar().getAllEvents()) {
				// Events without a component are skipped; each other event offers its departure
				// address, then its arrival address.
				if (event.getComponent() != null) {
					for (String address : new String[] { event.getDepartureAddressString(), event.getArrivalAddressString() }) {
						// found only receives addresses that passed the filter, so an address
						// rejected under one event's title can still be added under a later event
						// whose title matches.
						if (address != null && address.length() > 0 && !found.contains(address)) {
							EventAddress adr = new EventAddress(event.getSummary(), address, null);
							// Case-insensitive: filter "Hotel" matches a title "hotel adlon" or an
							// address containing "HOTEL".
							if (filter == null || adr.title.toLowerCase().contains(filter.toLowerCase())
									|| address.toLowerCase().contains(filter.toLowerCase())) {
								found.add(address);
								result.add(adr);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Replaces the list the adapter reads; called on the main thread, either by load's task or
	 * directly for a search without text.
	 */
	private void showAddresses(ArrayList<EventAddress> result) {
		addresses = result;
		adapter.notifyDataSetChanged();
		// Only an empty search result with text in the field raises the toast; empty lists on
		// other tabs stay silent.
		if (result.isEmpty() && tab == R.id.radio_search && text.getText().length() > 0) {
			Toast.makeText(getActivity(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions come from the list view backed by the same addresses list.
		EventAddress adr = addresses.get(position);
		if (callback == null) {
			showActions(adr);
		} else if (adr.latLng != null) {
			callback.onAddressSelected(request, adr.address, adr.latLng.latitude, adr.latLng.longitude);
		} else {
			callback.onAddressSelected(request, adr.address);
		}
	}

	/**
	 * Items follow ACTIONS in order, so the chosen index picks the action: 0 weather, 1
	 * WikiTravel, the last one share, and 2 to 7 an add-event entry.
	 */
	private void showActions(final EventAddress adr) {
		String[] items = new String[ACTIONS.length];
		for (int i = 0; i < ACTIONS.length; i++) {
			items[i] = getString(ACTIONS[i]);
		}
		new AlertDialog.Builder(getActivity()).setTitle(adr.address)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity activity = (MainActivity) getActivity();
						if (which == 0) {
							activity.showWeatherValidCitiesFromAddress(LocationChooserFragment.this, adr.address);
						} else if (which == 1) {
							WikiTravelFragment.wikiTravelActionFromAddress(LocationChooserFragment.this, adr.address);
						} else if (which == ACTIONS.length - 1) {
							// Shares the row's title and address as plain text through the system
							// chooser.
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.places_share_subject));
							intent.putExtra(Intent.EXTRA_TEXT, adr.title + "\n" + adr.address);
							startActivity(Intent.createChooser(intent, getString(R.string.share)));
						} else {
							// The new event is prefilled with the address and, when known, its
							// coordinates; e.g. choice 3 (restaurant) gives ADD_EVENT_IDS[1],
							// menu_restaurant.
							AddEventData data = new AddEventData(adr.address);
							if (adr.latLng != null) {
								data.latitude = adr.latLng.latitude;
								data.longitude = adr.latLng.longitude;
							}
							activity.onAddEventItemSelected(ADD_EVENT_IDS[which - 2], data);
						}
					}
				}).show();
	}

	/**
	 * Saves the address as a favourite under a name, or renames or deletes the favourite with
	 * this address. A new favourite needs coordinates, so an address without them is geocoded
	 * first.
	 */
	private void editFavourite(final EventAddress adr) {
		// Looks up by address text, so a row from any tab whose address equals a favourite's edits
		// that favourite rather than making a second one.
		final FavouriteLocation existing = favourites.getByAddressString(adr.address);
		final EditText name = new EditText(getActivity());
		name.setId(R.id.name);
		name.setText(existing != null ? existing.nam : adr.title);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(existing != null ? R.string.places_favourite_edit : R.string.places_favourite)
				.setMessage(adr.address).setView(name).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FavouriteLocation fav = existing;
						if (fav == null) {
							fav = new FavouriteLocation();
							fav.adr = adr.address;
						}
						// An empty name falls back to the address itself.
						fav.nam = name.getText().toString().trim().length() > 0 ? name.getText().toString().trim() : adr.address;
						// A favourite found by address is updated, any other address created.
						saveFavourite(fav, existing == null ? URLUtils.FavouriteAction.CREATE
								: URLUtils.FavouriteAction.UPDATE, adr.latLng);
					}
				});
		if (existing != null) {
			builder.setNeutralButton(R.string.action_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes by the favourite's server id; the returned list refreshes the rows
					// like a save does.
					new FavouriteLocationList.DeleteFavouriteTask(LocationChooserFragment.this, true, existing.fid) {
						@Override
						protected void onPostExecute(FavouriteLocationList result, Fragment fragment, Activity activity) {
							onFavouritesChanged(result);
						}
					}.execute();
				}
			});
		}
		builder.show();
	}

	/**
	 * Wraps the create or update task so coordinates are settled on the background thread before
	 * the server call.
	 */
	private void saveFavourite(final FavouriteLocation fav, URLUtils.FavouriteAction action, final LatLng latLng) {
		new FavouriteLocationList.CreateFavouriteTask(this, true, action, fav) {
			@Override
			protected FavouriteLocationList doInBackground() throws Exception {
				// Only a favourite without a server id gets coordinates here; an update keeps
				// those it already has.
				if (fav.fid == null) {
					LatLng position = latLng;
					if (position == null) {
						// Takes the first geocoder hit; none ends the task with null before the
						// server is called, and onPostExecute shows that as "location not found".
						List<Address> found = TLGeoCoder.getFromLocationName(fav.adr, 1);
						if (found.isEmpty()) {
							return null;
						}
						position = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
					}
					fav.setLatLng(position);
				}
				// Sends the create or update, now with coordinates set for a new favourite.
				return super.doInBackground();
			}

			@Override
			protected void onPostExecute(FavouriteLocationList result, Fragment fragment, Activity activity) {
				if (result == null) {
					Toast.makeText(activity, R.string.location_not_found, Toast.LENGTH_SHORT).show();
				} else {
					onFavouritesChanged(result);
				}
			}
		}.execute();
	}

	/**
	 * On the favourites tab the list is fetched again so the rows show the change; on any other
	 * tab only the stars are redrawn against the new list.
	 */
	private void onFavouritesChanged(FavouriteLocationList result) {
		favourites = result;
		if (tab == R.id.radio_favourite) {
			load();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the fragment's addresses and favourites fields directly, so each notifyDataSetChanged
	 * draws whatever they hold at that moment.
	 */
	private class AddressAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return addresses.size();
		}

		@Override
		public EventAddress getItem(int position) {
			return addresses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location_chooser, parent, false);
			}
			final EventAddress adr = getItem(position);
			((TextView) convertView.findViewById(R.id.name)).setText(adr.title);
			((TextView) convertView.findViewById(R.id.address)).setText(adr.address);
			// INVISIBLE rather than GONE keeps the row's layout the same with or without the star.
			convertView.findViewById(R.id.favourite).setVisibility(
					favourites.containsAddressString(adr.address) ? View.VISIBLE : View.INVISIBLE);
			// The listener is set on every bind, so a recycled row edits the address it now shows,
			// not the one it was first made for.
			convertView.findViewById(R.id.edit_favourite).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editFavourite(adr);
				}
			});
			return convertView;
		}
	}
}
