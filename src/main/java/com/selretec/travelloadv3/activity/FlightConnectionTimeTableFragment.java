/*
 * Shows flight connections as vertical blocks on a scrollable time table, one column per
 * connection, with the user's selected calendar events drawn in a left column for comparison. The
 * arguments bundle carries the flight list, the arrival flag and an event being edited.
 * onCreateView reads them and calls initFlightTable, which keeps either direct or multi-leg
 * connections, works out a shared start hour and builds one segment view per leg, stop and
 * connection wait. Tapping a block highlights it and hands the connection to MainActivity, and in
 * dual pane to Callback for the map. The menu switch flips the direct/multi-leg choice and
 * rebuilds the table from the same list.
 */
package com.selretec.travelloadv3.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.events.UserCalendar;
import com.selretec.travelloadv3.events.UserEvent;
import com.selretec.travelloadv3.map.MapHelper.MapMarker;
import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.FlightLeg;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.Utils;
import com.selretec.travelloadv3.views.EventAddable;
import com.selretec.travelloadv3.views.timetable.TimeTableChooserView;
import com.selretec.travelloadv3.views.timetable.TimeTableChooserView.VerticalEventView;
import com.selretec.travelloadv3.views.timetable.ViewsOverTableRelativeLayout.ViewLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FlightConnectionTimeTableFragment extends Fragment implements
		OnClickListener, EventAddable {

	private static final String TAG = "travelloadV3.FlightConnectionResultFragment";

	public static final String	ARG_FLIGHTS	= "flights";
	public static final String	ARG_ARRIVAL	= "is_arrival";

	/**
	 * Chooses which subset is drawn: true means single-leg connections, false means multi-leg.
	 * initFlightTable flips it when the chosen subset is empty, and the menu switch toggles it.
	 */
	public boolean showDirectFlights = true;

	protected FlightConnection selectedFlightConnection;
	private List<FlightConnection> flights;
	/**
	 * The list actually drawn; each block's flight index is its position here, which onClick uses
	 * to find the tapped connection.
	 */
	private List<FlightConnection> filteredFlights;
	/**
	 * Kept so the previous selection's background can be reset when another block is tapped.
	 */
	protected VerticalEventView selectedFlightConnectionView;

	private boolean isArrival;
	/**
	 * Departure date of the first connection in the unfiltered list, or the current time if the
	 * list is empty; used to fetch calendar events for that day.
	 */
	private Date departureDate;
	
	private TimeTableChooserView timeTableChooser;
	
	private TLEvent editEvent;

	/**
	 * The edit event goes under the literal key "edit_event", which onCreateView reads back with
	 * the same literal. The arrival flag is stored as a serializable Boolean and read with
	 * getBoolean, which returns that Boolean's value.
	 */
	public static FlightConnectionTimeTableFragment newInstance(
			ArrayList<FlightConnection> flights, boolean isArrival, TLEvent editEvent) {
		FlightConnectionTimeTableFragment fragment = new FlightConnectionTimeTableFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_FLIGHTS, flights);
		args.putSerializable("edit_event", editEvent);
		args.putSerializable(ARG_ARRIVAL, isArrival);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.time_table_chooser, null);

		if (getArguments() != null) {
			flights = (ArrayList<FlightConnection>) getArguments()
					.getSerializable(ARG_FLIGHTS);
			isArrival = getArguments().getBoolean(ARG_ARRIVAL);
			editEvent = (TLEvent) getArguments().getSerializable("edit_event");
			// The table is only built when arguments exist; otherwise the inflated layout is
			// returned empty.
			initFlightTable(view);
		} else {
			Log.w(TAG, "no extras");
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// refresh the options menu
		((MainActivity) getActivity()).invalidateOptionsMenu();
		super.onViewCreated(view, savedInstanceState);
	}

	private void initFlightTable(View view) {

		if (flights != null) {
			Log.i(TAG, flights.toString());

			if (flights.size() > 0) {
				departureDate = getDateFromFlights(flights.get(0));
			} else {
				departureDate = new Date();
			}

			// If the chosen subset is empty the flag is flipped once and the other subset is
			// tried; if both are empty the error branch below runs.
			filteredFlights = filterFlights(flights, showDirectFlights);
			
			if (filteredFlights.isEmpty()) {
				showDirectFlights = !showDirectFlights;
				filteredFlights = filterFlights(flights, showDirectFlights);
			}
			
			if(!filteredFlights.isEmpty()) {
				// sort arrivals by latest arrival first
				if(isArrival) {
					filteredFlights = sortByArrivalReversed(filteredFlights);
				}
				
				// Earliest departure day among first legs, passed to getDepartureFloatTime so
				// every connection's departure is measured from the same day.
				int startDay = Integer.MAX_VALUE;
				for (FlightConnection flightConnection : filteredFlights) {
					startDay = Math.min(startDay, flightConnection.legs.get(0).getDepartureDay());
				}
				
				// The int cast truncates, so departures at 7.5 and 9.25 give a start hour of 7 and
				// the table starts on a whole hour.
				int startHour = Integer.MAX_VALUE;
				for (FlightConnection flightConnection : filteredFlights) {
					FlightLeg firstLeg = flightConnection.legs.get(0);
					startHour = Math.min(startHour, (int) firstLeg.getDepartureFloatTime(startDay));
				}
				
				float totalAvg = 0;
				float maxHeight = 0;
				int flightIndex = 0;
				List<ViewLocation> flightViews = new ArrayList<ViewLocation>();
				for (FlightConnection flightConnection : filteredFlights) {
					VerticalEventView flightSingleView = new VerticalEventView(
							getActivity());
					flightSingleView.setFlightIndex(flightIndex);
					
					for (int i=0; i<flightConnection.legs.size(); i++) {
							
						FlightLeg flightLeg = flightConnection.legs.get(i);	
						
						// Takes the first two characters of the flight number, so a flight number
						// shorter than two characters throws here.
						String airlineCode = flightLeg.flightNumber.substring(0, 2);
						float totalHours = DateUtils.getFloatTime(flightLeg.duration);
						float stopTime = DateUtils.getFloatTime(flightLeg.lay);
				
						// A leg without stops is one segment. Otherwise the stop sits in the
						// middle: duration 3h with lay 1h gives segments of 1h, 1h and 1h, summing
						// to the leg's duration.
						if ("".equals(flightLeg.stops)) {
							flightSingleView.addSegment(airlineCode, totalHours);
						} else {
							//here text is set for each airline and stop
							flightSingleView.addSegment(airlineCode, totalHours / 2f - stopTime / 2f);
							flightSingleView.addSegment(flightLeg.stops, stopTime);
							flightSingleView.addSegment(airlineCode, totalHours / 2f - stopTime / 2f);
						}
						
						// Adds a wait segment after every leg but the last. The connection's total
						// wait time is split evenly over the gaps, so three legs with 2h wait give
						// 1h per gap.
						if (flightConnection.legs.size() > 1 && i < flightConnection.legs.size()-1 ) {
							//add segment for the wait time at the connecting airport
							flightSingleView.addSegment(flightLeg.arrivalAirportIata, DateUtils.getFloatTime(flightConnection.waitTime) / ((float) flightConnection.legs.size() -1f));
						}
					
					}
					
					FlightLeg flightLeg = flightConnection.legs.get(0);
					// The block's top is its departure in hours after startHour, and its height is
					// the whole connection duration. The left edge is the column index plus 0.05
					// with width 0.9, leaving a margin on each side.
					float hourOffset = flightLeg.getDepartureFloatTime(startDay) - startHour;
					float hour = DateUtils.getFloatTime(flightConnection.duration);
					float left = flightIndex+0.05f;
					float width = 0.9f;
					flightViews.add(new  ViewLocation(flightSingleView, left, hourOffset, width, hour));
					// Average connection duration, used below to scale the row height.
					totalAvg+=hour/filteredFlights.size();
					// The three extra rows leave space below the latest-ending block.
					maxHeight = Math.max(maxHeight, hourOffset + hour + 3);
					flightSingleView.setOnClickListener(this);
					flightIndex++;
				}
				ViewGroup container = (ViewGroup) view.findViewById(R.id.timeTableContainer);
				container.removeAllViews();
				timeTableChooser = new TimeTableChooserView(getActivity());
				if(Utils.isDualPane()) {
					timeTableChooser.setLeftCalWidth(4 * timeTableChooser.CELL_WIDTH);	
				} else {
					timeTableChooser.setLeftCalWidth(timeTableChooser.CELL_WIDTH);
				}
				container.addView(timeTableChooser);
				// Two columns are added beyond the flights. Row height is the smaller of 1.5 cells
				// and 4 cells divided by the average duration: an 8h average gives half a cell,
				// and a 2h average is capped at 1.5. A zero average makes the quotient infinite,
				// so the cap applies.
				timeTableChooser.initTables(filteredFlights.size()+2, (int)maxHeight
						, (int)Math.min(timeTableChooser.CELL_HEIGHT*1.5, timeTableChooser.CELL_HEIGHT*4/totalAvg), startHour, flightViews);
				// Must run after initTables, because event placement uses the chooser's time
				// offset.
				addCalendarEvents();
				if(isArrival) {
					// Arrivals are sorted latest first and scrolled to the bottom of the table.
					timeTableChooser.scrollToCell(maxHeight);
				}

				LinearLayout dateRow = (LinearLayout) view
						.findViewById(R.id.date_container);
				Date todayDate = new Date();
				Date displayDate;
				// The header shows the latest arrival for arrival searches and the earliest
				// departure otherwise.
				if (isArrival) {
					displayDate = getLastFlightArrival(filteredFlights);
				} else {
					displayDate = getFirstFlightDeparture(filteredFlights);
				}
				((TextView) dateRow.findViewById(R.id.date_header_title)).setText(
						DateUtils.getWeekdayString(displayDate));
				((TextView) dateRow.findViewById(R.id.date_header_title_right)).setText(
						DateUtils.getDateString(displayDate));
			}  else {
				ErrorUtils.handleExceptions(this, new IllegalArgumentException("Tried to initiate flight connection result time table with empty flight list."));
			}
		} else {
			Log.w(TAG, "no flights found");
		}
	}

	/**
	 * Needs a non-empty list; scans first legs for the earliest departure date.
	 */
	private static Date getFirstFlightDeparture(List<FlightConnection> flights) {
		Date date = flights.get(0).legs.get(0).getDepartureDate();
		for (FlightConnection f : flights) {
			Date d = f.legs.get(0).getDepartureDate();
			if(d.compareTo(date) < 0) {
				date = d;
			}
		}
		return date;
	}
	
	/**
	 * Needs a non-empty list; scans last legs for the latest arrival date.
	 */
	private static Date getLastFlightArrival(List<FlightConnection> flights) {
		Date date = flights.get(0).legs.get(flights.get(0).legs.size()-1).getArrivalDate();
		for (FlightConnection f : flights) {
			Date d = f.legs.get(f.legs.size()-1).getArrivalDate();
			if(d.compareTo(date) > 0) {
				date = d;
			}
		}
		return date;
	}


	/**
	 * Direct means exactly one leg and multi-leg means more than one, so a connection with no legs
	 * lands in neither list. Order is kept.
	 */
	private static List<FlightConnection> filterFlights(List<FlightConnection> flights, boolean showDirectFlights) {
		List<FlightConnection> filteredFlights = new ArrayList<FlightConnection>(flights.size());
		for (FlightConnection flight : flights) {
			if(showDirectFlights && flight.legs.size() == 1) {
				filteredFlights.add(flight);
			}
			
			if(!showDirectFlights && flight.legs.size() > 1) {
				filteredFlights.add(flight);
			}
		}
		
		return filteredFlights;
	}
	
	/**
	 * Sorts a copy, leaving the input list unchanged. Negating Date.compareTo puts the latest
	 * last-leg arrival first.
	 */
	private static List<FlightConnection> sortByArrivalReversed(List<FlightConnection> flights) {
		List<FlightConnection> filteredFlights = new ArrayList<FlightConnection>(flights.size());
		filteredFlights.addAll(flights);
		Collections.sort(filteredFlights, new Comparator<FlightConnection>() {
			@Override
			public int compare(FlightConnection f1, FlightConnection f2) {
				Date f1Arrival = f1.legs.get(f1.legs.size()-1).getArrivalDate();
				Date f2Arrival = f2.legs.get(f2.legs.size()-1).getArrivalDate();
				return -f1Arrival.compareTo(f2Arrival);
			}
		});

		return filteredFlights;
	}

	private Date getDateFromFlights(FlightConnection flight) {
		return flight.legs.get(0).getDepartureDate();
	}
	

	@Override
	public void onClick(View v) {
		// Only flight blocks register this listener, so the cast and the index lookup both refer
		// to filteredFlights.
		if (filteredFlights != null) {
			VerticalEventView view = (VerticalEventView) v;
			
			if (selectedFlightConnectionView != null) {
				selectedFlightConnectionView
						.setBackgroundResource(R.drawable.rectangle_round);
			}
			selectedFlightConnectionView = view;
			selectedFlightConnectionView
					.setBackgroundResource(R.drawable.rectangle_round_pressed);
			selectedFlightConnectionView.invalidate();
			FlightConnection flightConnection = filteredFlights
					.get(view.getFlightIndex());
			selectedFlightConnection = flightConnection;
			// Any exception, including a host activity that is not a Callback or MainActivity, is
			// logged and the tap has no further effect.
			try {
				if (Utils.isDualPane()) {
					((FlightConnectionTimeTableFragment.Callback) getActivity())
							.showFlightsOnMap(selectedFlightConnection.getAirports(getActivity()));
				}
				((MainActivity) getActivity()).openFlightConnectionResult(
						selectedFlightConnection, editEvent);
			} catch (Exception e) {
				Log.e(TAG, "onClick", e);
			}
		}

	}
	
	/**
	 * For each selected calendar, fetches events on departureDate and places each one in the left
	 * column. The top is the event start minus the chooser's time offset, and the height is end
	 * minus start. Only events starting strictly after the offset are drawn. Offset 2.5 with a 1h
	 * event greys rows 2 and 3, from the truncated offset through offset plus height.
	 */
	public void addCalendarEvents() {
		if(timeTableChooser != null) {
			ArrayList<UserCalendar> cals = TLEventManager.getCalendars();
	
			for (UserCalendar userCalendar : cals) {
				if (UserCalendar.isCalendarSelected(getActivity(), userCalendar.id)) {
					ArrayList<UserEvent> events = TLEventManager.getEvents(getActivity(), userCalendar, departureDate);
					for (UserEvent userEvent : events) {
		
						float floatTimeHeight = userEvent.getEndDateAsFloat()
								- userEvent.getStartDateAsFloat();
						VerticalEventView eventView = new VerticalEventView(
								getActivity());
						eventView.addSegment(userEvent.title, floatTimeHeight);
						eventView.setColor(userCalendar.color);
						float hourOffset = userEvent.getStartDateAsFloat();
						float hour = floatTimeHeight;
						float left = 0.05f;
						float width = 0.9f;
						float relativeHourOffset = hourOffset - timeTableChooser.getTimeOffset();

						if(relativeHourOffset > 0) {
							timeTableChooser.getLeftCalViewsOverTableRelativelayout().addView(
								eventView, left, relativeHourOffset, width, hour);
							
							for(int i=(int)relativeHourOffset; i<=relativeHourOffset+hour; i++) {
								timeTableChooser.setRowColor(i, getActivity().getResources().getColor(R.color.light_grey_transparent));
							}
						}
					}
				}
			}
			
			VerticalEventView eventView = new VerticalEventView(
					getActivity());
			 eventView.setColor( getActivity().getResources().getColor(R.color.main));
			 // Both the left column and the chooser are scheduled for redraw so the new event
			 // views appear.
			 timeTableChooser.getLeftCalViewsOverTableRelativelayout().postInvalidate();
			timeTableChooser.postInvalidate();
		}
	}
	
	/**
	 * Removes only the event views in the left column; the flight blocks stay.
	 */
	public void clearCalendarEvents() {
		if(timeTableChooser != null) {
			timeTableChooser.getLeftCalViewsOverTableRelativelayout().removeSubViews();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.menu_switch:
			// Checks the other subset first so the switch never leaves an empty table; a toast
			// reports that there are no further results.
			if (filterFlights(flights, !showDirectFlights).isEmpty()) {
				Toast.makeText(getActivity(), R.string.no_further_results,
						Toast.LENGTH_SHORT).show();
			} else {
				if (getView() != null) {
					showDirectFlights = !showDirectFlights ? true : false;
					// Rebuilding is safe to repeat, because initFlightTable clears the container
					// before adding a new chooser.
					initFlightTable(getView());
				}
				// Refreshes the menu so it matches the new choice.
				getActivity().invalidateOptionsMenu();
			}
			break;
	
		default:
			handled = false;
			break;
		}
		return handled;
	}	

	/**
	 * Implemented by the host activity; in dual pane it receives the selected connection's
	 * airports for the map.
	 */
	public interface Callback {
		void showFlightsOnMap(Collection<? extends MapMarker> airports);
	}
}
