/*
 * Receives clicks from a sliding menu: item clicks together with the fragment they came from, and
 * calendar item clicks.
 */
package com.selretec.travelloadv3.menu;

import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.Item;

public interface SlidingMenuCallback {
	void onSlidingMenuItemClick(SlidingMenuFragment slidingMenuFragment, Item item);

	void onCalendarItemClicked(CalendarItem item);

}
