/*
 * The add-flight form, also opened to edit a flight or to look for an alternative to it. By flight
 * number, the airline and number are searched for the chosen day through
 * FlightNumberResultFragment.FlightSearch. By route, the connections between two airports on the
 * chosen day of departure (or of arrival) are read with FlightSearchParser and shown in the time
 * table; for a flight being edited they go to the list that can keep to that flight's airline.
 * Airports and airlines are suggested from the bundled databases while the user types.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.Airline;
import com.selretec.travelloadv3.model.Airport;
import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.parser.FlightSearchParser;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.EventAddable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FlightSearchFragment extends Fragment implements EventAddable {

	private static final String ARG_DIRECT_FILTER = "direct_filter";

	private TLEvent editEvent;
	private AddEventData eventData;
	private Calendar date;
	private boolean byFlightNumber;

	private AutoCompleteTextView airline;
	private EditText flightNumber;
	private AutoCompleteTextView depAirport;
	private AutoCompleteTextView arrAirport;
	private CompoundButton arrivalSwitch;

	/**
	 * directFilter opens the form on the search by flight number (the first choice of the add
	 * flight dialog); otherwise it opens on the search by route, as editing does.
	 */
	public static FlightSearchFragment newInstance(AddEventData eventData, TLEvent editEvent,
			boolean directFilter) {
		FlightSearchFragment f = new FlightSearchFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_EVENT_DATA, eventData);
		args.putSerializable(ARG_EDIT_EVENT, editEvent);
		args.putBoolean(ARG_DIRECT_FILTER, directFilter);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		editEvent = (TLEvent) getArguments().getSerializable(ARG_EDIT_EVENT);
		eventData = (AddEventData) getArguments().getSerializable(ARG_EVENT_DATA);
		byFlightNumber = getArguments().getBoolean(ARG_DIRECT_FILTER);

		// The day comes from the flight being edited, or from the event the new flight is added
		// before or after; otherwise from the itinerary's default.
		date = TLItinerary.getNewEventDefaultStartDate();
		if (editEvent != null) {
			date.setTime(editEvent.getDepartureDate());
		} else if (eventData != null && eventData.event != null) {
			date.setTime(eventData.isAddBefore() ? eventData.event.getStartDate() : eventData.event.getEndDate());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_flight_search, container, false);

		airline = (AutoCompleteTextView) view.findViewById(R.id.airline);
		flightNumber = (EditText) view.findViewById(R.id.flightnumber);
		depAirport = (AutoCompleteTextView) view.findViewById(R.id.dep_airport);
		arrAirport = (AutoCompleteTextView) view.findViewById(R.id.arr_airport);
		arrivalSwitch = (CompoundButton) view.findViewById(R.id.switch_dep_arr);

		airline.setAdapter(new SuggestionAdapter<Airline>() {
			@Override
			List<Airline> lookup(String pattern) {
				return Airline.getAirlines(TLApplication.getAppContext(), pattern);
			}

			@Override
			String getCode(Airline item) {
				return item.iata;
			}

			@Override
			String getName(Airline item) {
				return item.name;
			}
		});
		SuggestionAdapter<Airport> airports = new SuggestionAdapter<Airport>() {
			@Override
			List<Airport> lookup(String pattern) {
				return Airport.getAirports(pattern);
			}

			@Override
			String getCode(Airport item) {
				return item.iata;
			}

			@Override
			String getName(Airport item) {
				return item.name + ", " + item.city;
			}
		};
		depAirport.setAdapter(airports);
		arrAirport.setAdapter(airports);

		// Texts set here are overwritten by the saved view state when the form comes back from
		// the date picker, so the user's edits stay.
		if (editEvent != null) {
			depAirport.setText(editEvent.dac, false);
			arrAirport.setText(editEvent.aac, false);
			TLData flight = editEvent.getComponentData("flight");
			if (flight != null && flight.val.length() > 2) {
				airline.setText(flight.val.substring(0, 2), false);
				flightNumber.setText(flight.val.substring(2).trim());
			}
		} else if (eventData != null && eventData.event != null
				&& TLEvent.CTP_FLIGHT.equals(eventData.event.ctp)) {
			// Next to another flight, the new one starts where that one lands or lands where it
			// starts.
			if (eventData.isAddBefore()) {
				arrAirport.setText(eventData.event.dac, false);
			} else {
				depAirport.setText(eventData.event.aac, false);
			}
		}

		CompoundButton byNumber = (CompoundButton) view.findViewById(R.id.radio_flight_number);
		((CompoundButton) view.findViewById(byFlightNumber ? R.id.radio_flight_number : R.id.radio_flight_connection))
				.setChecked(true);
		showSearchType(view);
		byNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				byFlightNumber = isChecked;
				showSearchType(view);
			}
		});

		showDate(view);
		view.findViewById(R.id.date_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(getActivity(), v);
				((MainActivity) getActivity()).showDatePicker(date, new DatePickerFragment.OnDateChangeListener() {
					@Override
					public void onSelectedDayChange(int year, int monthOfYear, int dayOfMonth) {
						// The form's view is rebuilt when the picker closes and shows the new day.
						date.set(year, monthOfYear, dayOfMonth);
					}
				});
			}
		});

		view.findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(getActivity(), v);
				search();
			}
		});
		return view;
	}

	private void showSearchType(View view) {
		view.findViewById(R.id.viewgroup_flight_number).setVisibility(byFlightNumber ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.viewgroup_flight_connection).setVisibility(byFlightNumber ? View.GONE : View.VISIBLE);
	}

	private void showDate(View view) {
		View dateContainer = view.findViewById(R.id.date_container);
		((TextView) dateContainer.findViewById(R.id.date_header_title)).setText(DateUtils.getWeekdayString(date.getTime()));
		((TextView) dateContainer.findViewById(R.id.date_header_title_right)).setText(DateUtils.getDateString(date.getTime()));
	}

	private void search() {
		if (byFlightNumber) {
			String iata = getIata(airline, 2, R.string.flight_number_err_iata);
			String number = flightNumber.getText().toString().trim();
			if (number.length() == 0) {
				flightNumber.setError(getString(R.string.mandatory_field));
			} else if (iata != null) {
				new FlightNumberResultFragment.FlightSearch(this, iata, number, date.getTime()).execute();
			}
		} else {
			String dep = getIata(depAirport, 3, R.string.location_not_found);
			String arr = getIata(arrAirport, 3, R.string.location_not_found);
			if (dep != null && arr != null) {
				boolean isArrival = arrivalSwitch.isChecked();
				new FlightConnectionSearch(URLUtils.getSearchFlightConnections(dep, arr, date.getTime(), isArrival), isArrival)
						.execute();
			}
		}
	}

	/**
	 * The code in a field is its first word when that has the code's length (as a picked
	 * suggestion "MUC Munich Airport, Munich" has); other text is taken as a name, and the first
	 * match in the database gives the code. Without a code the field shows an error and null is
	 * returned.
	 */
	private String getIata(AutoCompleteTextView field, int codeLength, int notFoundResId) {
		String text = field.getText().toString().trim();
		if (text.length() == 0) {
			field.setError(getString(R.string.mandatory_field));
			return null;
		}
		String code = text.split(" ")[0].toUpperCase(Locale.US);
		if (code.length() != codeLength) {
			code = ((SuggestionAdapter<?>) field.getAdapter()).getFirstCode(text);
			if (code == null) {
				field.setError(getString(notFoundResId));
			}
		}
		return code;
	}

	/**
	 * Connections between two airports, read with FlightSearchParser. No connection gives the "no
	 * result" alert.
	 */
	private class FlightConnectionSearch extends SimpleAsyncTask<Void, Void, ArrayList<FlightConnection>> {
		private final String url;
		private final boolean isArrival;

		public FlightConnectionSearch(String url, boolean isArrival) {
			super(FlightSearchFragment.this, true);
			this.url = url;
			this.isArrival = isArrival;
		}

		@Override
		protected ArrayList<FlightConnection> doInBackground() throws Exception {
			return new FlightSearchParser(url).parseFlightConnections();
		}

		@Override
		protected void onPostExecute(ArrayList<FlightConnection> result, Fragment f, Activity act) {
			if (result != null) {
				if (result.isEmpty()) {
					ErrorUtils.showAlert(f.getFragmentManager(), R.string.http_err_no_result);
				} else if (editEvent == null) {
					((MainActivity) act).openFlightConnectionTimeTable(result, isArrival, null);
				} else {
					// An edited flight gets the list, which can keep to the flight's airline.
					((MainActivity) act).commitFragmentToMaster(0,
							FlightConnectionResultListFragment.newinstance(result, editEvent, isArrival),
							R.string.itin_add_flight2, MainActivity.OptionsMenuState.SHOW_NOTHING,
							"flight_connection_result_list");
				}
			}
		}
	}

	/**
	 * Suggestions for an airline or airport field, looked up in the bundled database on the
	 * filter's background thread. Rows show the IATA code beside the name; a picked row puts
	 * "code name" into the field.
	 */
	private abstract class SuggestionAdapter<T> extends BaseAdapter implements Filterable {
		private List<T> items = new ArrayList<T>();

		abstract List<T> lookup(String pattern);

		abstract String getCode(T item);

		abstract String getName(T item);

		String getFirstCode(String pattern) {
			List<T> found = lookup(pattern);
			return found.isEmpty() ? null : getCode(found.get(0));
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public T getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.flightnumber_search_list_item,
						parent, false);
			}
			T item = getItem(position);
			((TextView) convertView.findViewById(R.id.iata)).setText(getCode(item));
			((TextView) convertView.findViewById(R.id.name)).setText(getName(item));
			return convertView;
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					if (constraint != null) {
						List<T> found = lookup(constraint.toString().trim());
						results.values = found;
						results.count = found.size();
					}
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					items = results.values != null ? (List<T>) results.values : new ArrayList<T>();
					notifyDataSetChanged();
				}

				@SuppressWarnings("unchecked")
				@Override
				public CharSequence convertResultToString(Object resultValue) {
					return getCode((T) resultValue) + " " + getName((T) resultValue);
				}
			};
		}
	}
}
