/*
 * Defines a list row that reports whether it is enabled and its view type, and builds its own view
 * from an inflater and a possibly recycled view. ItemType names the kinds of row.
 */
package com.selretec.travelloadv3.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface Item {

    boolean isEnabled();

    int getViewType();

    View getView(LayoutInflater inflater, View convertView, ViewGroup parent);

    public enum ItemType {
        SECTION,
        EVENT,
        BANNER,
        ADD,
        COUNTRY,
        MORE,
        CURRENCY,
        REMINDER,
        MESSAGE,
        CITY,
        RAIL_SEARCH_RESULT_DETAILS,
        ALL_ITINERARY_ITEM,
        FLIGHT_CONNECTION_RESULT,
        EMPTY
    }
}
