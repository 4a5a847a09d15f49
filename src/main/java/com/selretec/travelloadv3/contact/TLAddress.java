package com.selretec.travelloadv3.contact;

import android.location.Address;

import java.io.Serializable;

/**
 * A postal address as kept in the contacts: its parts, its type (e.g. "home") and, for contact
 * entries, the address as formatted there.
 */
public class TLAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String formatted;
	private String street;
	private String city;
	private final String region;
	private String postalCode;
	private String country;
	private String type;

	public TLAddress(String formatted, String street, String city, String region, String postalCode, String country,
			String type) {
		this.formatted = formatted;
		this.street = street;
		this.city = city;
		this.region = region;
		this.postalCode = postalCode;
		this.country = country;
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * One line, e.g. "Main Street 1, 12345 Springfield, Country"; empty parts are left out. An
	 * address without parts gives its formatted form, or "" if it has none.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String place = ((postalCode != null ? postalCode : "") + " " + (city != null ? city : "")).trim();
		for (String part : new String[] { street, place, region, country }) {
			if (part != null && part.length() > 0) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(part);
			}
		}
		if (sb.length() == 0 && formatted != null)
			return formatted;
		return sb.toString();
	}

	/**
	 * The address lines joined with ", "; an address without lines (e.g. one built from an event
	 * location) gives its feature name.
	 */
	public static String getStringFromAddress(Address address) {
		if (address.getMaxAddressLineIndex() < 0)
			return address.getFeatureName();
		StringBuilder sb = new StringBuilder(address.getAddressLine(0));
		for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
			sb.append(", ").append(address.getAddressLine(i));
		}
		return sb.toString();
	}
}
