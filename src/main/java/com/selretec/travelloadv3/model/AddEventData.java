/*
 * Serializable holder for the data needed to add an event, built either from an existing TLEvent
 * with a before/after flag or from an address string.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;

public class AddEventData implements Serializable
{
    private static final String TAG = "travelloadV3.AddEventData";
    private static final long serialVersionUID = -4561018293936725764L;

    public boolean isAddBefore;
    public TLEvent event;
    public String address;
    public double latitude;
    public double longitude;
    
    public AddEventData(TLEvent event, boolean isAddBefore)
    {
        this.event = event;
        this.isAddBefore = isAddBefore;
    }
    
    /**
     * This constructor leaves event null, isAddBefore false and latitude/longitude at 0.0; the
     * coordinates are only set by assigning the public fields.
     */
    public AddEventData(String address)
    {
        this.address = address;
    }

    public boolean isAddBefore()
    {
        return isAddBefore;
    }

    @Override
    public String toString()
    {
        return "AddEventData [isAddBefore=" + isAddBefore + ", event=" + event
                + ", address=" + address + ", latitude=" + latitude
                + ", longitude=" + longitude + "]";
    }
}
