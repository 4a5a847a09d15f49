/*
 * Holds one stop of a train run as display strings (scheduled time, delayed time and delay text
 * for arrival and departure) plus flags for the user's and the run's position at that stop. It is
 * Serializable, so a stop can be passed whole between components. copy gives a field-by-field
 * duplicate, and the two delay helpers read departureDelay as a number or as unknown.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;

public class RailStation implements Serializable {
	private static final String TAG = "TL.RailStation";

	private static final long serialVersionUID = -2133564466349030043L;
	public String name;
	public String date;
	public String arrivalTime;
	public String arrivalDelayedTime;
	public String arrivalDelay;
	public String departureDelay;
	public String departureDelayedTime;
	public String departureTime;
	public boolean userIsOnTrain = false;
	public boolean isEndStation = false;
	public boolean isStartStation = false;
	public boolean hasSuccessor = false;
	
	
	/**
	 * Copies every field one by one; sharing the String references is harmless because String is
	 * immutable. A field added to the class must be added here too, or copies will lose it.
	 */
	public RailStation copy() {
		RailStation result = new RailStation();
		result.name = name;
		result.date = date;
		result.arrivalTime = arrivalTime;
		result.arrivalDelayedTime = arrivalDelayedTime;
		result.arrivalDelay = arrivalDelay;
		result.departureDelay = departureDelay;
		result.departureDelayedTime = departureDelayedTime;
		result.departureTime = departureTime;
		result.userIsOnTrain = userIsOnTrain;
		result.isEndStation = isEndStation;
		result.isStartStation = isStartStation;
		result.hasSuccessor = hasSuccessor;
		return result;
	}
	
	@Override
	public String toString() {
		return "RailStation [name=" + name + ", date=" + date
				+ ", arrivalTime=" + arrivalTime + ", arrivalDelay="
				+ arrivalDelay + ", arrivalDelayedTime=" + arrivalDelayedTime
				+ ", departureTime=" + departureTime + ", departureDelay="
				+ departureDelay + ", departureDelayedTime="
				+ departureDelayedTime
				+ ", userIsOnTrain=" + 	userIsOnTrain 
				+ ", isEndStation=" + isEndStation
				+ ", isStartStation=" + isStartStation
				+ ", hasSuccessor=" + hasSuccessor
				+ "]";
	}

	
	/**
	 * Strips any plus sign before parsing, so "+5" gives 5; a null, empty or non-numeric value
	 * falls into the catch and yields 0.
	 */
	public int getDepartureDelay() {
		int result=0;
		try {
			result=Integer.parseInt(departureDelay.replace("+", ""));
		} catch (Exception e) {
			//ignore
		}
		return result;
	}
	
	/**
	 * Only an empty string counts as unknown, and null returns false. getDepartureDelay gives 0
	 * for both a real 0 and an empty value, so this is what tells them apart.
	 */
	public boolean isDepartureDelayUnknown() {
		return "".equals(departureDelay);
	}
	

}
