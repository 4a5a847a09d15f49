/*
 * Downloads a currency-rate feed, builds one CurrencyExchange per rate element under the result
 * root, and replaces the stored currencies with the new list.
 */
package com.selretec.travelloadv3.parser;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.CurrencyExchange;
import com.selretec.travelloadv3.model.TLItinerary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CurrencyParser extends BaseFeedParser{
	
	private static final String TAG = "TL.CurrencyParser";
	
	private static final String RESULT = "result";
	private static final String RATE = "rate";
	private static final String RATE_TO = "rate2";
	private static final String RATE_FROM = "rate1";
	private static final String CODE_FROM = "code1";
	private static final String CODE_TO = "code2";
	/**
	 * This private COUNTRY hides the inherited COUNTRY constant, so inside this class it names the
	 * "country" attribute.
	 */
	private static final String COUNTRY = "country";
	
	public CurrencyParser(String url) {
		super(url);
	}
	
	public ArrayList<CurrencyExchange> parseCurrency() throws IOException, SAXException, TLErrorException
	{
		final ArrayList<CurrencyExchange> currencyList = new ArrayList<CurrencyExchange>();
		
		// Retrieve the XML:
		final String feed = getXml();
		
		// setup the XML parser:
		RootElement root = new RootElement(RESULT);
		Element item = root.getChild(RATE);
		
		// Add listeners to populate the object
		item.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				CurrencyExchange c = new CurrencyExchange();
				c.countryIsoCode = attributes.getValue(COUNTRY) != null ? attributes.getValue(COUNTRY) : "";
				c.codeFrom = attributes.getValue(CODE_FROM) != null ? attributes.getValue(CODE_FROM) : "";
				c.codeTo = attributes.getValue(CODE_TO) != null ? attributes.getValue(CODE_TO) : "";
				// Decimal commas become dots before parsing, so "1,25" gives 1.25f. A missing rate
				// defaults to 1f, and a non-numeric value throws NumberFormatException.
				c.rateFrom = attributes.getValue(RATE_FROM) != null ? Float.parseFloat(attributes.getValue(RATE_FROM).replace(",", ".")) : 1f;
				c.rateTo = attributes.getValue(RATE_TO) != null ? Float.parseFloat(attributes.getValue(RATE_TO).replace(",", ".")) : 1f;
				c.timeStamp = new Date();
				// Flags rates whose country ISO code is in the current itinerary's country list;
				// an absent code is checked as an empty string.
				c.isFromItinerary = TLItinerary.getItinerary().getCountries().containsIso(c.countryIsoCode);
				currencyList.add(c);
			}
		});

		// The database is touched only after the whole feed parses, so a fetch or parse failure
		// leaves the stored currencies as they were.
		Xml.parse(feed, root.getContentHandler());

		// Delete the old currencies and persist the updated
		TLApplication.getDB().deleteCurrency();
		TLApplication.getDB().persistCurrency(currencyList);

		return currencyList;
	}

}
