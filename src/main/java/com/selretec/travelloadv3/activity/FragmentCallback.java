/*
 * Lets fragments report to their host activity: the active master menu item, a replaced event, a
 * requested itinerary update and markers for the map.
 */
package com.selretec.travelloadv3.activity;

import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.model.TLEvent;

import java.util.Collection;

public interface FragmentCallback {

    void onMasterFragmentStart(int itemId);
    void replaceEvent(TLEvent event);
    void onItineraryRequestUpdate(boolean showDialog);
    void showMarkersOnMap(Collection<? extends MapHelper.MapMarker> markers);
}
