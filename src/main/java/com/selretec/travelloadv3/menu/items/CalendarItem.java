/*
 * A checkable menu entry that also holds a calendar id and a colour.
 */
package com.selretec.travelloadv3.menu.items;

public class CalendarItem extends CheckItem
{
    private static final String TAG = "travelloadV3.CalendarItem";

    public long calendarId;
    
    public int color;

    public CalendarItem()
    {
        // Overwrites the CHECK type that the CheckItem constructor has already set, since the
        // superclass constructor runs first.
        this.type = SlidingMenuItemType.CALENDAR;
    }

    @Override
    public String toString()
    {
        return "CalendarItem [color=" + color + "]";
    }
}
