/*
 * Builds a rail search form from user input, event context and stored preferences, then runs a
 * search whose answer either lists connections or asks the user to pick among ambiguous stations.
 * Every widget reads and writes one RailSearch object held by the fragment, so text fields,
 * pickers, class and card choices and the return toggle all meet there before RailSearchTask turns
 * it into a URL. onCreateView must find views, attach listeners, apply arguments and refresh the
 * display in that order, because argument handling clicks buttons whose listeners must already
 * exist. A station answer settles single matches itself, shows a chooser otherwise, and starts a
 * new task once both ends are settled.
 */
package com.selretec.travelloadv3.activity.rail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.MainActivity.OptionsMenuState;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.model.rail.RailHistory;
import com.selretec.travelloadv3.model.rail.RailSearch;
import com.selretec.travelloadv3.model.rail.RailSearchStation;
import com.selretec.travelloadv3.parser.RailSearchParser;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.AndroidTimePickerFragment;
import com.selretec.travelloadv3.views.DatePickerFragment.OnDateChangeListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Handlers cast getActivity() to MainActivity for the date picker and the fragment commit, so this
 * fragment depends on being hosted there.
 */
public class RailSearchFragment extends Fragment {
	private static final String TAG = "TL.RailSearchActivity";
	/**
	 * Keys under which newInstance stores the serializable event context; initArgumentsOnce reads
	 * them back with the same keys.
	 */
	private static final String ARG_EVENT_DATA = "arg_event_data";
	private static final String ARG_EDIT_EVENT = "arg_edit_event";

	private LinearLayout dateContainer;
	private ViewGroup returnBox;
	private EditText departureLocation;
	private EditText arrivalLocation;
	private RadioButton radioOut;
	private RadioButton radioReturn;
	private ViewGroup outDateContainer;
	private TextView outDateText;
	private TextView outTime;
	private TextView returnDate;
	private ViewGroup returnDateContainer;
	private TextView returnDateText;
	private TextView returnTime;
	private Button returnDepartureTime;
	private Button returnArrivalTime;
	private TextView returnDepartureCity;
	private TextView returnArrivalCity;
	private CheckBox returnCheckBox;
	private Button departureTimeButton;
	private Button arrivalTimeButton;
	private RadioButton radioClassFirst;
	private RadioButton radioClassSecond;
	private TextView forwardHint;

	/**
	 * Event context for inserting a rail leg; once it is non-null, initArgumentsOnce no longer
	 * overwrites the search from the arguments.
	 */
	AddEventData addEventData;
	/**
	 * Event being edited, read once from the arguments; a null value means a new search rather
	 * than an edit.
	 */
	private TLEvent editEvent;
	private Spinner bahnCardSpinner;

	/**
	 * Shared search state read and written by all listeners, the date display and the task;
	 * onPause copies its card and class into the user's preferences.
	 */
	private RailSearch search;

	/**
	 * Either argument may be null; initArgumentsOnce treats a null value as absent and skips the
	 * matching prefill.
	 */
	public static RailSearchFragment newInstance(AddEventData data,
			TLEvent editEvent) {
		RailSearchFragment fragment = new RailSearchFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_EVENT_DATA, data);
		args.putSerializable(ARG_EDIT_EVENT, editEvent);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_rail_search,
				container, false);
		// The field outlives view recreation, so an existing search keeps its entries instead of
		// being replaced by a fresh instance.
		if (search == null) {
			search = RailSearch.getFreshInstance();
		}
		findViews(rootView);
		initViews(rootView);
		// Must follow initViews, because it uses performClick on the class buttons so their
		// freshly attached listeners copy the preference into search.
		initArgumentsOnce(rootView);
		updateViews();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the date labels whenever the fragment comes back to the foreground, so they
		// match the current calendars.
		updateDate();
	}

	@Override
	public void onPause() {
		super.onPause();
		// preferences
		User.getInstance().setPreferredRailCard(search.selectedDeduction);
		User.getInstance().setPreferredRailFirstClass(search.isFirstClass);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_calendar:
			// Reuses the out-date handler so the menu entry acts like tapping the outbound date;
			// the view passed is only used to hide the keyboard.
			new OnOutDateClickListener().onClick(getView());
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void findViews(View rootView) {
		dateContainer = (LinearLayout) rootView
				.findViewById(R.id.date_container);
		returnBox = (ViewGroup) rootView.findViewById(R.id.return_box);
		departureLocation = (EditText) rootView.findViewById(R.id.editText1);
		arrivalLocation = (EditText) rootView.findViewById(R.id.editText2);
		outDateContainer = (ViewGroup) rootView
				.findViewById(R.id.out_date_button_container);
		outDateText = (TextView) rootView.findViewById(R.id.out_date_button_text);
		outTime = (TextView) rootView.findViewById(R.id.textView6);
		returnDate = (TextView) rootView.findViewById(R.id.textView8);
		returnDateContainer = (ViewGroup) rootView
				.findViewById(R.id.ret_date_button_container);
		returnDateText = (TextView) rootView.findViewById(R.id.ret_date_button_text);
		returnTime = (TextView) rootView.findViewById(R.id.textView10);
		returnDepartureTime = (Button) rootView.findViewById(R.id.ret_dep_time);
		returnArrivalTime = (Button) rootView.findViewById(R.id.ret_arr_time);
		returnDepartureCity = (TextView) rootView
				.findViewById(R.id.return_dep_city);
		returnArrivalCity = (TextView) rootView.findViewById(R.id.return_arr_city);
		bahnCardSpinner = (Spinner) rootView.findViewById(R.id.bahnCardSpinner);
		departureTimeButton = (Button) rootView.findViewById(R.id.button_dep_time);
		arrivalTimeButton = (Button) rootView.findViewById(R.id.button_arr_time);
		radioOut = (RadioButton) rootView.findViewById(R.id.radio_out);
		radioReturn = (RadioButton) rootView.findViewById(R.id.radio_return);
		returnCheckBox = (CheckBox) rootView.findViewById(R.id.returnCheckBox);
		radioClassFirst = (RadioButton) rootView
				.findViewById(R.id.radio_class_first);
		radioClassSecond = (RadioButton) rootView
				.findViewById(R.id.radio_class_second);
		forwardHint = (TextView) rootView.findViewById(R.id.forward_hint);
	}

	private void initViews(View rootView) {
		dateContainer.setOnClickListener(new OnOutDateClickListener());
		returnDateContainer.setOnClickListener(new OnReturnDateClickListener());
		// Checking the outbound-only button turns the return leg off and unchecking it turns it
		// on, then redraws dates and the return box.
		radioOut.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				search.hasReturnConnection = !isChecked;
				updateViews();
			}
		});

		departureTimeButton.setOnClickListener(new OnOutTimeClickListener(false));
		arrivalTimeButton.setOnClickListener(new OnOutTimeClickListener(true));
		returnDepartureTime
				.setOnClickListener(new OnReturnTimeClickListener(false));
		returnArrivalTime.setOnClickListener(new OnReturnTimeClickListener(true));
		bahnCardSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onNothingSelected(AdapterView<?> parent) {
			}

			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// The spinner position itself is stored as the deduction and later passed to
				// URLUtils unchanged.
				search.selectedDeduction = pos;
			}
		});
		rootView.findViewById(R.id.switch_locations).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// Swap first so updateReturnBox reads the already swapped fields for the
						// reversed return cities.
						switchLocations();
						updateReturnBox();
					}
				});
		((RadioButton) rootView.findViewById(R.id.radio_out_departure))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// This listener also fires on uncheck, so choosing the other option in the
						// pair sets outIsArrival true.
						search.outIsArrival = !isChecked;
					}
				});
		((RadioButton) rootView.findViewById(R.id.radio_return_departure))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						search.returnIsArrival = !isChecked;
					}
				});
		radioClassFirst
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						search.isFirstClass = isChecked;
					}
				});
		// The button container opens the same out-date picker as the date header.
		outDateContainer.setOnClickListener(new OnOutDateClickListener());
		// These no-argument handlers leave changeArrival false, so tapping the plain labels edits
		// the time without switching between departure and arrival mode.
		rootView.findViewById(R.id.textView6).setOnClickListener(
				new OnOutTimeClickListener());
		rootView.findViewById(R.id.textView8).setOnClickListener(
				new OnReturnDateClickListener());
		rootView.findViewById(R.id.textView10).setOnClickListener(
				new OnReturnTimeClickListener());

		departureLocation.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard action stores the typed text as the raw location and moves focus
				// on; returning true consumes the action.
				search.departureLocation = v.getText().toString();
				arrivalLocation.requestFocus();
				updateReturnBox();
				return true;
			}

		});

		arrivalLocation.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				search.arrivalLocation = v.getText().toString();
				Utils.hideKeyboard(getActivity(), v);
				updateReturnBox();
				return true;
			}
		});

		forwardHint.setText(getString(R.string.add_event_forward_hint,
				getString(R.string.forward_mail)));
		forwardHint
				.setOnClickListener(new Utils.OnForwardMailClickListener(this));
		rootView.findViewById(R.id.button1).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// Locations are nulled after validation so onPreExecute re-reads the
						// current text, dropping any station id left from an earlier pick.
						if (isValid()) {
							Utils.hideKeyboard(getActivity(), v);
							search.departureLocation = null;
							search.arrivalLocation = null;
							new RailSearchTask().execute();
						}
					}

					// Checks both fields instead of stopping at the first, so each empty one gets
					// its own error; text of only spaces counts as empty.
					private boolean isValid() {
						boolean valid = true;
						if (departureLocation.getText().toString().trim()
								.isEmpty()) {
							departureLocation
									.setError(getString(R.string.mandatory_field));
							valid = false;
						}
						if (arrivalLocation.getText().toString().trim()
								.isEmpty()) {
							arrivalLocation
									.setError(getString(R.string.mandatory_field));
							valid = false;
						}
						return valid;
					}
				});
		returnCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The checkbox and radioOut drive the same flag, and updateReturnBox
						// writes the flag back to the checkbox so the two stay consistent.
						search.hasReturnConnection = isChecked;
						updateReturnBox();
					}
				});
	}

	/**
	 * An address fills only the departure and starts now. Adding before an event aims to arrive at
	 * its departure location by its departure time. Otherwise the search leaves from the event's
	 * arrival at its arrival time toward the next event.
	 */
	private void initArgumentsOnce(View rootView) {
		if (addEventData == null) {
			addEventData = (AddEventData) getArguments().getSerializable(
					ARG_EVENT_DATA);
			if (addEventData != null) {
				if (addEventData.address != null) {
					search.departureLocation = addEventData.address;
					search.outCalendar.setTime(new Date());
					search.outIsArrival = false;
				} else if (addEventData.isAddBefore()) {
					TLEvent previous = addEventData.event.getPreviousEvent();
					if (previous != null) { // null for the first event
						search.departureLocation = previous.alo;
					}
					search.arrivalLocation = addEventData.event.dlo;
					search.outCalendar.setTime(addEventData.event
							.getDepartureDate());
					search.outIsArrival = true;
				} else {
					search.departureLocation = addEventData.event.alo;
					search.outCalendar.setTime(addEventData.event
							.getArrivalDate());
					search.outIsArrival = false;
					TLEvent next = addEventData.event.getNextEvent();
					if (next != null) { // null for the last event
						search.arrivalLocation = next.dlo;
					}
				}
			}
		}
		// Edit data is applied after add data, so when both arguments are present the edited event
		// wins for locations and both dates.
		if (editEvent == null) {
			editEvent = (TLEvent) getArguments().getSerializable(ARG_EDIT_EVENT);
			if (editEvent != null) {
				search.departureLocation = editEvent.dlo;
				search.arrivalLocation = editEvent.alo;
				search.outCalendar.setTime(editEvent.getDepartureDate());
				search.returnCalendar.setTime(editEvent.getArrivalDate());
			}
		}
		// The fields show whatever search holds after the prefill, which may be nothing when no
		// context was given.
		departureLocation.setText(search.departureLocation);
		arrivalLocation.setText(search.arrivalLocation);
		User user = User.getInstance();
		if (user.isPreferredRailFirstClass()) {
			// performClick rather than setChecked runs the listeners attached in initViews, so
			// search.isFirstClass follows the stored preference.
			radioClassFirst.performClick();
		} else {
			radioClassSecond.performClick();
		}
		// Restores the stored card position; the spinner listener from initViews is what copies a
		// selection into search.
		bahnCardSpinner.setSelection(user.getPreferredRailCard());
	}

	private void updateViews() {
		updateDate();
		updateReturnBox();
	}

	@SuppressWarnings("deprecation")
	private void showStationListDialog(
			final ArrayList<RailSearchStation> stations,
			final boolean isDeparture) {
		Builder builder = new AlertDialog.Builder(getActivity());
		// Rows are station names in list order, so the clicked position indexes straight back into
		// stations.
		String[] items = new String[stations.size()];
		for (int i = 0; i < stations.size(); i++) {
			items[i] = stations.get(i).name;
		}
		builder.setTitle(isDeparture ? R.string.rail_departure
				: R.string.rail_arrival);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				RailSearchStation station = stations.get(position);
				if (isDeparture) {
					setDepartureStation(station);
					// onPostExecute handles departure before arrival, so a map of size one here
					// holds only departure matches and the search can run at once.
					if (search.stations.size() == 1) {
						// only a departure station, search for rails
						new RailSearchTask().execute();
					} else if (search.stations.size() == 2) {
						// arrival stations available
						ArrayList<RailSearchStation> arrivalStations = search.stations
								.get("arrival");
						// A single arrival match is taken without asking; several open a second
						// dialog chained from this one.
						if (arrivalStations.size() == 1) {
							// exactly that one arrival station
							setArrivalStation(arrivalStations
									.get(0));
							// search for rails
							new RailSearchTask().execute();
						} else {
							showStationListDialog(arrivalStations, false);
						}
					}
				} else {
					// stations in this list are arrival stations
					setArrivalStation(station);
					// search for rails
					new RailSearchTask().execute();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The field shows the readable name while search keeps the station id for the next task round.
	 */
	private void setArrivalStation(RailSearchStation station) {
		arrivalLocation.setText(station.name);
		search.arrivalLocation = station.id;
	}

	private void setDepartureStation(RailSearchStation station) {
		departureLocation.setText(station.name);
		search.departureLocation = station.id;
	}

	private void setupHistory(final boolean isDeparture) {
	}

	/**
	 * Redraws every date and time label from the two calendars; the mode flags decide which button
	 * of each time pair shows the time in the main colour and which shows the no-time text in
	 * black.
	 */
	private void updateDate() {
		outDateText
				.setText(DateFormat.getDateInstance(DateFormat.FULL).format(
						search.outCalendar.getTime()));
		outTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
				search.outCalendar.getTime()));
		((TextView) dateContainer.findViewById(R.id.date_header_title))
				.setText(DateUtils.getWeekdayString(search.outCalendar.getTime()));
		((TextView) dateContainer.findViewById(R.id.date_header_title_right))
				.setText(DateUtils.getDateString(search.outCalendar.getTime()));
		returnDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(
				search.returnCalendar.getTime()));
		returnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
				search.returnCalendar.getTime()));
		returnDateText.setText(DateFormat
				.getDateInstance(DateFormat.FULL).format(
						search.returnCalendar.getTime()));
		// With outIsArrival true and an out time of 14:30, the arrival button shows 14:30 in short
		// format and the departure button shows no_time.
		if (search.outIsArrival) {
			departureTimeButton.setText(R.string.no_time);
			departureTimeButton.setTextColor(Utils.getColor(R.color.black));
			arrivalTimeButton.setText(DateFormat.getTimeInstance(
					DateFormat.SHORT).format(search.outCalendar.getTime()));
			arrivalTimeButton.setTextColor(Utils.getColor(R.color.main));
		} else {
			departureTimeButton.setText(DateFormat.getTimeInstance(
					DateFormat.SHORT).format(search.outCalendar.getTime()));
			departureTimeButton.setTextColor(Utils.getColor(R.color.main));
			arrivalTimeButton.setText(R.string.no_time);
			arrivalTimeButton.setTextColor(Utils.getColor(R.color.black));
		}
		if (search.returnIsArrival) {
			returnDepartureTime.setText(R.string.no_time);
			returnDepartureTime.setTextColor(Utils.getColor(R.color.black));
			returnArrivalTime.setText(DateFormat.getTimeInstance(
					DateFormat.SHORT).format(
					search.returnCalendar.getTime()));
			returnArrivalTime.setTextColor(Utils.getColor(R.color.main));
		} else {
			returnDepartureTime.setText(DateFormat.getTimeInstance(
					DateFormat.SHORT).format(
					search.returnCalendar.getTime()));
			returnDepartureTime.setTextColor(Utils.getColor(R.color.main));
			returnArrivalTime.setText(R.string.no_time);
			returnArrivalTime.setTextColor(Utils.getColor(R.color.black));
		}
	}

	/**
	 * Swaps the shown texts and the stored values separately so a stored station id stays with its
	 * own name.
	 */
	private void switchLocations() {
		String tmp = departureLocation.getText().toString();
		departureLocation.setText(arrivalLocation.getText());
		arrivalLocation.setText(tmp);
		tmp = search.departureLocation;
		search.departureLocation = search.arrivalLocation;
		search.arrivalLocation = tmp;
	}

	/**
	 * Return cities are the outbound cities reversed, read from the text fields rather than from
	 * search.
	 */
	private void updateReturnBox() {
		returnCheckBox.setChecked(search.hasReturnConnection);
		returnDepartureCity.setText(arrivalLocation.getText()
				.toString());
		returnArrivalCity.setText(departureLocation.getText()
				.toString());
		if (search.hasReturnConnection) {
			returnBox.setVisibility(View.VISIBLE);
		} else {
			returnBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Static so it needs only a MainActivity; outgoing and editEvent are passed unchanged to
	 * RailResultListFragment.newInstance.
	 */
	public static void showRailResultListFragment(MainActivity main,
			boolean outgoing, TLEvent editEvent) {
		RailResultListFragment railResultListFragment = RailResultListFragment
				.newInstance(outgoing, editEvent);
		main.commitFragmentToMaster(0, railResultListFragment,
				R.string.itin_add_rail, OptionsMenuState.SHOW_NOTHING,
				"rail_search");
	}

	/**
	 * Calendar.set with year, month and day keeps the hour and minute. If out then lies after
	 * return, return moves to out plus two hours: out at 09:00 on a day after the return gives a
	 * return at 11:00 that day.
	 */
	private final class OnOutDateClickListener implements OnClickListener {
		public void onClick(View v) {
			Utils.hideKeyboard(getActivity(), v);
			((MainActivity) getActivity()).showDatePicker(search.outCalendar,
					new OnDateChangeListener() {
						public void onSelectedDayChange(int year, int month,
								int dayOfMonth) {
							search.outCalendar.set(year, month, dayOfMonth);
							if (search.outCalendar
									.after(search.returnCalendar)) {
								search.returnCalendar
										.setTime(search.outCalendar.getTime());
								search.returnCalendar.add(Calendar.HOUR, 2);
							}
							updateDate();
						}
					});
		}
	}

	/**
	 * Mirror of the out handler: a return moved before out pulls out back to two hours earlier, so
	 * a return at 08:00 puts out at 06:00 the same day.
	 */
	private final class OnReturnDateClickListener implements OnClickListener {
		public void onClick(View v) {
			Utils.hideKeyboard(getActivity(), v);
			((MainActivity) getActivity()).showDatePicker(search.returnCalendar,
					new OnDateChangeListener() {
						public void onSelectedDayChange(int year, int month,
								int dayOfMonth) {
							search.returnCalendar.set(year, month,
									dayOfMonth);
							if (search.outCalendar
									.after(search.returnCalendar)) {
								search.outCalendar
										.setTime(search.returnCalendar.getTime());
								search.outCalendar.add(Calendar.HOUR, -2);
							}
							updateDate();
						}
					});
		}
	}

	/**
	 * The flag constructor records which time button was tapped and switches the out mode to
	 * match; the no-argument form keeps the current mode.
	 */
	private class OnOutTimeClickListener implements OnClickListener {
		boolean isArrival;
		private boolean changeArrival;

		public OnOutTimeClickListener() {
		}

		public OnOutTimeClickListener(boolean isArrival) {
			this.isArrival = isArrival;
			changeArrival = true;
		}

		public void onClick(View v) {
			if (changeArrival) {
				search.outIsArrival = isArrival;
			}
			// Redraw before the picker opens so the highlighted button already shows the chosen
			// mode.
			updateDate();
			AndroidTimePickerFragment dialog = new AndroidTimePickerFragment();
			dialog.setListener(new OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					// Only hour and minute change and the day stays; the same two-hour push keeps
					// return after out.
					search.outCalendar.set(Calendar.HOUR_OF_DAY,
							hourOfDay);
					search.outCalendar.set(Calendar.MINUTE, minute);
					if (search.outCalendar.after(search.returnCalendar)) {
						search.returnCalendar
								.setTime(search.outCalendar.getTime());
						search.returnCalendar.add(Calendar.HOUR, 2);
					}
					updateDate();
				}
			});
			// The picker starts from the current out time.
			dialog.setArguments(dialog, R.string.time, search.outCalendar);
			dialog.show(getActivity().getSupportFragmentManager(),
					"time_picker");
		}
	}

	/**
	 * Same pattern as the out handler, acting on the return calendar and returnIsArrival.
	 */
	private class OnReturnTimeClickListener implements OnClickListener {
		boolean isArrival;
		private boolean changeArrival;

		public OnReturnTimeClickListener() {
		}

		public OnReturnTimeClickListener(boolean isArrival) {
			this.isArrival = isArrival;
			changeArrival = true;
		}

		public void onClick(View v) {
			if (changeArrival) {
				search.returnIsArrival = isArrival;
			}
			updateDate();
			AndroidTimePickerFragment dialog = new AndroidTimePickerFragment();
			dialog.setListener(new OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					search.returnCalendar.set(Calendar.HOUR_OF_DAY,
							hourOfDay);
					search.returnCalendar.set(Calendar.MINUTE, minute);
					// When the new return time falls before out, out moves to two hours earlier,
					// which may roll back into the previous day.
					if (search.outCalendar
							.after(search.returnCalendar)) {
						search.outCalendar
								.setTime(search.returnCalendar.getTime());
						search.outCalendar.add(Calendar.HOUR, -2);
					}
					updateDate();
				}
			});
			// The picker starts from the current return time.
			dialog.setArguments(dialog, R.string.time, search.returnCalendar);
			dialog.show(getActivity().getSupportFragmentManager(),
					"time_picker");
		}
	}

	/**
	 * Lists earlier station entries by name; tapping one fills the given end with its name and
	 * stores its rail id in search.
	 */
	private class HistoryListAdapter extends BaseAdapter {
		private ArrayList<RailHistory> list;

		private LayoutInflater inflater;

		private boolean isDeparture;

		public HistoryListAdapter(Context context, ArrayList<RailHistory> list,
				boolean isDeparture) {
			inflater = LayoutInflater.from(context);
			setList(list);

			this.isDeparture = isDeparture;
		}

		public void setList(ArrayList<RailHistory> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and the click listener is replaced on every bind so it
			// refers to this position's entry.
			if (convertView == null)
				convertView = inflater.inflate(android.R.layout.simple_list_item_1,
						parent, false);

			final RailHistory hist = (RailHistory) getItem(position);

			TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			textView.setText(hist.name);
			convertView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (isDeparture) {
						departureLocation.setText(hist.name);
						search.departureLocation = hist.railId;
					} else {
						arrivalLocation.setText(hist.name);
						search.arrivalLocation = hist.railId;
					}
					// Re-attaches all form listeners on the current root view after the pick.
					initViews(RailSearchFragment.this.getView());
				}
			});

			return convertView;
		}
	}

	/**
	 * Runs one search round: fill in missing locations, fetch and parse the answer, then either
	 * show connections or settle stations and start another round.
	 */
	class RailSearchTask extends SimpleAsyncTask<Void, Void, RailSearchParser> {
		public RailSearchTask() {
			super(RailSearchFragment.this, true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Only null locations are taken from the fields, so station ids set while settling
			// stations survive into the next round.
			if (search.departureLocation == null) {
				search.departureLocation = departureLocation
						.getText().toString();
			}
			if (search.arrivalLocation == null) {
				search.arrivalLocation = arrivalLocation.getText()
						.toString();
			}
		}

		@Override
		public RailSearchParser doInBackground() throws Exception {
			String url;
			// Without a return leg the return date is sent as null; returnIsArrival is passed
			// either way.
			if (search.hasReturnConnection) {
				url = URLUtils
						.getRailsSearch(
								search.departureLocation,
								search.arrivalLocation,
								search.outCalendar.getTime(),
								search.outIsArrival,
								search.returnCalendar.getTime(),
								search.returnIsArrival,
								search.selectedDeduction,
								search.isFirstClass);
			} else {
				url = URLUtils
						.getRailsSearch(
								search.departureLocation,
								search.arrivalLocation,
								search.outCalendar
										.getTime(),
								search.outIsArrival,
								null,
								search.returnIsArrival,
								search.selectedDeduction,
								search.isFirstClass);
			}
			// Fetching and parsing run in the background; anything thrown here goes to
			// onException.
			RailSearchParser parser = new RailSearchParser(url);
			parser.parseSearch();
			return parser;
		}

		@Override
		protected boolean onException(Exception exception) {
			// Server error codes map to a message resource shown in an alert, and returning true
			// marks the exception handled; other exceptions get the default handling.
			if (exception instanceof TLErrorException) {
				ErrorUtils
						.showAlert(
								getFragmentManager(),
								RailSearch.getMessageResource(((TLErrorException) exception)
										.getCode()));
				return true;
			}
			return super.onException(exception);
		}

		@Override
		public void onPostExecute(RailSearchParser railParserResult,
				Fragment fragment, Activity activity) {
			// An explicit answer replaces search.connections; an empty list only logs and leaves
			// the form as it was.
			if (railParserResult.isExplicitConnection()) {
				search.connections = railParserResult.getConnections();
				if (search.connections.size() > 0) {
					showRailResultListFragment((MainActivity) getActivity(),
							true, editEvent);
				} else {
					Log.e(TAG, "no connections found");
				}
			} else {
				// Otherwise candidates come under departure and arrival keys. Single matches are
				// taken silently; the first list with several opens a dialog and ends this round,
				// and the dialog click starts the next.
				search.stations = railParserResult.getStations();
				if (search.stations.containsKey("departure")) {
					ArrayList<RailSearchStation> departureStations = search.stations
							.get("departure");
					if (departureStations.size() == 1) {
						setDepartureStation(departureStations.get(0));
					} else {
						showStationListDialog(departureStations, true);
						// break and return on this here.
						// as soon as user clicked on the corresponding item of
						// the list, call this task again.
						return;
					}
				}
				if (search.stations.containsKey("arrival")) {
					ArrayList<RailSearchStation> arrivalStations = search.stations
							.get("arrival");
					if (arrivalStations.size() == 1) {
						setArrivalStation(arrivalStations.get(0));
					} else {
						showStationListDialog(arrivalStations, false);
						// break and return on this here.
						// as soon as user clicked on the corresponding item of
						// the list, call this task again.
						return;
					}
				}
				// Each end is now settled or absent from the map, so search again with the stored
				// ids; the next round either lists connections or asks again.
				new RailSearchTask().execute();
			}
		}
	}
}
