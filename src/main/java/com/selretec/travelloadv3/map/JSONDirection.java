package com.selretec.travelloadv3.map;

import com.selretec.travelloadv3.model.transit.JSONDistance;
import com.selretec.travelloadv3.model.transit.JSONDuration;
import com.selretec.travelloadv3.model.transit.JSONStep;
import com.selretec.travelloadv3.model.transit.JSONTime;

import java.util.ArrayList;

/**
 * Read-only view of one directions result. Times, distance and duration come back as wrapper
 * objects; an implementation may return null for values it does not keep.
 */
public interface JSONDirection {
	public JSONTime getArrivalTime();
	public JSONTime getDepartureTime();
	public JSONDistance getDistance();
	public JSONDuration getDuration();
	public ArrayList<JSONStep> getSteps();
	public String getEndAddress();
	public String getStartAddress();
	public String getCopyrights();
	
}
