/*
 * Wraps the countries parsed from inline dat elements and finds entries by ISO code or by name,
 * ignoring case and returning the first match or null.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class TLCountries implements Serializable {

	private static final String TAG = "TL.TLCountry";
	private static final long serialVersionUID = 5429585115895487069L;
	
	@ElementList(name = "dat", inline=true,required=false)
	public List<TLCountryData> datas = new ArrayList<TLCountryData>();

	public String toString() {
		return "TLCountry [datas="+datas+"]";
	}

	/**
	 * Calls equalsIgnoreCase on each entry's iso, so every entry needs a non-null iso; a null
	 * argument simply matches nothing.
	 */
	public TLCountryData getByIso(String iso) {
		TLCountryData result  = null;
		for (TLCountryData data:datas) {
			if (data.iso.equalsIgnoreCase(iso)) {
				result = data;
				break;
			}
		}
		return result;	
	}
	
	/**
	 * Uses the same scan as getByIso but on nam, so entries need a non-null nam.
	 */
	public TLCountryData getByName(String name) {
		TLCountryData result  = null;
		for (TLCountryData data:datas) {
			if (data.nam.equalsIgnoreCase(name)) {
				result = data;
				break;
			}
		}
		return result;	
	}
	
	public boolean containsIso(String countryIsoCode) {
		return getByIso(countryIsoCode) != null;
	}
}
