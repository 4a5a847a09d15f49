/*
 * Wraps the inline list of dat elements parsed as TLCityData; the list starts empty, so a response
 * without cities gives an empty list rather than null.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;

public class TLCities implements Serializable {
	private static final String TAG = "TL.TLCity";
	private static final long serialVersionUID = -4936128828204087757L;

	@ElementList(name = "dat", inline=true,required=false)
	public ArrayList<TLCityData> datas = new ArrayList<TLCityData>();

	public String toString() {
		return "TLCity [datas="+datas+"]";
	}
	
}
