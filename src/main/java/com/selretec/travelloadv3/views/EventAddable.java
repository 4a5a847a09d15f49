/*
 * Holds bundle argument keys shared by screens that add or edit events.
 */
package com.selretec.travelloadv3.views;

public interface EventAddable {
    public static final String ARG_EDIT_EVENT = "edit_event";
    public static final String ARG_BANNER_LOCATION = "banner_location";
    public static final String ARG_EVENT_DATA = "event_data";
}
