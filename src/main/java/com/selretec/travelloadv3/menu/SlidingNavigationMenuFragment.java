/*
 * Fills the navigation menu's dynamic sections from the future itinerary, the user's account and
 * the user's calendars, on top of the XML-built list from the parent. onCreateView lets the parent
 * parse the XML, then fills the user calendars and runs onItineraryUpdated. That rewrites the
 * account, demo and help entries, travel agencies and named itineraries, then re-inserts expanded
 * sub-items and resets checks. Generated items get negative ids in separate ranges and carry their
 * model object as tag, which the lookup methods use to map model ids back to menu ids.
 */
package com.selretec.travelloadv3.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.AgencyFragment;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.events.UserCalendar;
import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.CheckItem;
import com.selretec.travelloadv3.menu.items.HeaderItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTravelAgency;
import com.selretec.travelloadv3.model.TLTrip;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;

public class SlidingNavigationMenuFragment extends SlidingMenuFragment implements
		AdapterView.OnItemClickListener {

	public static SlidingNavigationMenuFragment newInstance() {
        return newInstance(new SlidingNavigationMenuFragment(), R.menu.sliding_menu);
	}

	private static final String TAG = "travelloadV3.SlidingNavigationMenuFragment";

	public SlidingNavigationMenuFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The parent builds menuItems first; everything below edits that list.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		futureItinerary = TLItinerary.getFutureItinerary();

		updateUserCalendarItems();
		onItineraryUpdated();

		if (Utils.isDualPane()) {
			removeItem(R.id.menu_map);
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void updateUserMenuEntry() {
		// The first row is taken as the account entry and changed only when it is a check item.
		Item i = getMenuItem(0);

		if (i != null && i instanceof CheckItem) {
			CheckItem item = (CheckItem) i;
			User user = User.getInstance();
			// Virtual users see a login prompt; signed-in users see their email or id with no
			// second line.
			if (user.isVirtualUser()) {
				item.text = getString(R.string.login);
			} else {
				item.text = user.getEmailOrVuid();
				item.secondLine = null;
			}
			if (getListAdapter() != null)
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		}

	}

	/**
	 * Cached on first lookup because once the header is removed from menuItems getItem can no
	 * longer find it, yet it is needed to add the header back.
	 */
	private CheckItem agencyEmptyItem;
	private HeaderItem agencyHeaderItem;

	private void updateAgencies() {
		if (agencyHeaderItem == null)
			agencyHeaderItem = (HeaderItem) getItem(R.id.menu_agency_header);
		if (agencyEmptyItem == null) {
			agencyEmptyItem = getCheckItem(R.id.menu_agency_empty);
		}

		if (getItem(R.id.menu_agency_header) == null) {
			if (futureItinerary.tra.isEmpty())
				return;
			// Re-inserts the header relative to the tools header, e.g. tools header at row 7 puts
			// the agency header at row 6 and moves tools to 8.
			int index = getMenuItemPosition(R.id.menu_tools_header) - 1;
			menuItems.add(index, agencyHeaderItem);
		}
		// Old agency rows leave the visible list before the sub-item list is rebuilt;
		// updateMenuItemExpansions puts the new ones back if the header is expanded.
		menuItems.removeAll(agencyHeaderItem.subItems);
		agencyHeaderItem.subItems.clear();
		if (futureItinerary.tra.isEmpty()) {
			menuItems.remove(agencyHeaderItem ); 
		} else {
			int i = 0;
			for (TLTravelAgency travelAgency : futureItinerary.tra) {
				CheckItem ci = new CheckItem();
				// Ids run -3000, -3001 and onward in agency order; the tag lets getAgencyItem map
				// an agency id back to its row.
				ci.resid = AGENCIES_RESID - (i++);
				final String text = travelAgency.nam;
				ci.text = text;
				ci.tag = travelAgency;
				agencyHeaderItem.subItems.add(ci);
			}
		}

	}

	/**
	 * Named ranges count down from -1000 and user calendars from -4000, so their generated ids
	 * stay apart.
	 */
	private static final int CALENDAR_RESID = -1000;
	private static final int USER_CALENDAR_RESID = -4000;
	/**
	 * Agencies count down from -3000, clear of the user calendar range as long as there are fewer
	 * than 1000 of them.
	 */
	private static final int AGENCIES_RESID = -3000;
	private static final int BOOKINGS_RESID = -2000;

	private CheckItem bookingAllCheckItem;
	private CheckItem bookingEmptyCheckItem;

	private void updateNamedItineraries() {
		Item item = getItem(R.id.menu_calendar_header);
		if (item != null) {
			// The three fixed entries are fetched before clearing, since afterwards they are
			// reachable neither through the header nor the visible rows.
			CheckItem calendarFutureCheckItem = getCheckItem(R.id.menu_calendar);
			CheckItem calendarNewCheckItem = getCheckItem(R.id.menu_named_range_new);
			CheckItem calendarAllCheckItem = getCheckItem(R.id.menu_calendar_all);

			menuItems.removeAll(item.subItems);
			item.subItems.clear();

			int i = 0;

			// add the named itineraries
			DateFormat df = android.text.format.DateFormat
					.getDateFormat(getActivity());
			for (TLTripNamedRange
					trip : futureItinerary.tns) {
				CheckItem ci = new CheckItem();
				ci.resid = CALENDAR_RESID - (i++);
				final String text = trip.nam;
				ci.text = text;
				// The second line is the start date, plus " - " and the end date when sta and end
				// differ, both in the device's date format.
				ci.secondLine = df.format(trip.getStartDate());
				if (!trip.sta.equals(trip.end))
					ci.secondLine += " - " + df.format(trip.getEndDate());
				ci.tag = trip;
				item.subItems.add(ci);
			}
			// Final order: future entry, the named ranges, then the new and all entries, e.g. two
			// ranges give future, -1000, -1001, new, all.
			item.subItems.add(0, calendarFutureCheckItem);

			item.subItems.add(calendarNewCheckItem);
			item.subItems.add(calendarAllCheckItem);
		}
	}

	/**
	 * Returns the id of the row tagged with the named range whose tid matches, or 0 when none
	 * does; getBookingItem and getAgencyItem do the same for trips and agencies.
	 */
	public int getNamedItineraryItem(String tid) {
		for (Item item : getAllItems()) {
			if (item.tag instanceof TLTripNamedRange) {
				if (((TLTripNamedRange) item.tag).tid.equals(tid))
					return item.resid;
			}
		}
		return 0;
	}

	public int getBookingItem(String tid) {
		for (Item item : getAllItems()) {
			if (item.tag instanceof TLTrip) {
				if (((TLTrip) item.tag).tid.equals(tid))
					return item.resid;
			}
		}
		return 0;
	}
	
	public int getAgencyItem(String aid) {
		for (Item item : getAllItems()) {
			if (item.tag instanceof TLTravelAgency) {
				if (((TLTravelAgency) item.tag).aid.equals(aid))
					return item.resid;
			}
		}
		return 0;
	}

	private void updateUserCalendarItems() {

		// The header must be present in the parsed menu; the placeholder shown when no calendars
		// exist is taken before the sub-items are cleared.
		HeaderItem header = (HeaderItem) getItem(R.id.menu_user_calendars_header);
		Item empty = getItem(R.id.menu_user_calendars_empty);

		menuItems.removeAll(header.subItems);
		header.subItems.clear();

		ArrayList<UserCalendar> cals = TLEventManager.getCalendars();
		if (cals.isEmpty()) {
			header.subItems.add(empty);
		} else {
			for (int i = 0; i < cals.size(); i++) {
				UserCalendar o = cals.get(i);
				CalendarItem item = new CalendarItem();
				// Ids run -4000, -4001 and onward by position in the calendar list.
				item.resid = USER_CALENDAR_RESID - i;
				item.color = o.color;
				item.text = o.displayName;
				// mark as checked if the user selected it, if the calendar is
				// known
				// or returned value is true when not found
				if (UserCalendar.isCalendarKnown(getActivity(), o.id)) {
					item.checked = UserCalendar.isCalendarSelected(
							getActivity(), o.id);
				} else {
					// it is a new calendar and we need to set it to checked
					UserCalendar.setCalendarSelected(getActivity(), o.id, true);
					item.checked = true;
				}
				item.calendarId = o.id;
				header.subItems.add(item);
			}
		}

	}

	private TLItinerary futureItinerary;

	/**
	 * Sub-item lists are rebuilt before updateMenuItemExpansions turns them into rows, and checks
	 * are reset last so they apply to the new items. It also runs from onCreateView before any
	 * adapter exists, which the helpers tolerate by skipping the refresh.
	 */
	public void onItineraryUpdated() {
		futureItinerary = TLItinerary.getFutureItinerary();

		updateUserMenuEntry();

		updateDemoItinerary();

		updateAgencies();

		updateNamedItineraries();

		updateHelp();

		updateMenuItemExpansions();

		updateCheckedItems(0);
	}

	private void updateHelp() {
		// change the labels for logged out and logged in users

		if (User.getInstance().isVirtualUser()) {
		} else {
			CheckItem item = (CheckItem) getItem(R.id.menu_help);
			item.text = getString(R.string.menu_faq);
		}

	}

	private void updateDemoItinerary() {
		if (User.getInstance().isVirtualUser()) {
		} else {
			// Only virtual users keep the demo entry.
			removeItem(R.id.menu_demo);
		}
	}

	@Override
	public void updateCheckedItems(int itemId) {
		super.updateCheckedItems(itemId);
		
		// The demo entry mirrors demo mode rather than the last selection; for signed-in users it
		// has been removed and this does nothing.
		setItemChecked(R.id.menu_demo, User.getInstance().isDemoMode());
		
		// Requires the hosting activity to be MainActivity; when its master container shows an
		// agency, that agency's row is checked.
		Fragment fragment = ((MainActivity)getActivity()).getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);
		if (fragment instanceof AgencyFragment){
			AgencyFragment agencyFragment = (AgencyFragment) fragment;
			if (agencyFragment.agency != null ){
				int id = getAgencyItem(agencyFragment.agency.aid);
				setItemChecked(id, true);
			}
		}
			
	}

}
