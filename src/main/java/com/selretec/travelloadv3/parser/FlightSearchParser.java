/*
 * Fetches flight search results and turns them into lists. parseFlightConnections reads
 * connections made of legs under an xml root, and parseFlightObject reads single flights from leg
 * elements under a fly root. Both use android.sax listeners that fill one shared mutable object
 * and add a clone of it to the result list. Parse errors are swallowed, so a reply with no
 * flights, or a malformed one, yields whatever was collected before the error, often an empty
 * list.
 */
package com.selretec.travelloadv3.parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.FlightLeg;
import com.selretec.travelloadv3.model.FlightObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * FlightSearch parsing 
 */
public class FlightSearchParser extends BaseFeedParser{
	private static final String TAG = "travelloadV3.FlightSearchParser";

	
	private static final String FS_NS = "http://pathfinder-xml/EMSFlightMonitorService.xsd";

	
	public FlightSearchParser(String url) {
		super(url);
	}
	
	/**
	 * Parses text in the "yyyy-MM-dd HH:mm" pattern. Null, empty or unparseable input returns the
	 * current time instead of failing, and the unparseable case is also logged.
	 */
	private Date parseFlightSearchDate(String date)
	{
		Date dateTime = new Date();
		
		if (date != null && date.length() != 0)
		{
			try
			{
				// A new SimpleDateFormat is created per call because instances of that class hold
				// state while parsing.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				dateTime = sdf.parse(date);
			}
			catch (Exception e)
			{
				Log.e(TAG, "parseFlightSearchDate: " + date , e);
			}
		}
		
		return dateTime;
	}
	
	public ArrayList<FlightConnection> parseFlightConnections() throws TLErrorException, IOException, SAXException
	{
		final ArrayList<FlightConnection> result = new ArrayList<FlightConnection>();
		
		// The connection and leg objects are reused for every element, so each must be cloned
		// before it is stored.
		final FlightConnection connection = new FlightConnection();
		final FlightLeg flightLeg = new FlightLeg();

		// Retrieve the XML:
		String xml = getXml();
		Log.i(TAG, "xml: " + xml);

		RootElement root = new RootElement("xml");
		Element fly = root.getChild("fly");
		Element leg = fly.getChild("leg");
		fly.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				connection.duration = attributes.getValue("dur") != null ? attributes.getValue("dur") : "";
				connection.miles = attributes.getValue("mil") != null ? attributes.getValue("mil") : "";
				connection.type = attributes.getValue("typ") != null ? attributes.getValue("typ") : "";
				connection.waitTime = attributes.getValue("lay") != null ? attributes.getValue("lay") : "";
				// Clears the legs collected for the previous fly so they do not carry into this
				// connection.
				connection.legs.clear();
			}
		});
		fly.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				// Each fly end stores a clone, and the shared connection is then overwritten by
				// the next fly start.
				result.add(connection.clone());
			}

		});
		
		leg.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				flightLeg.flightNumber = attributes.getValue("fln") != null ? attributes.getValue("fln") : "";
				flightLeg.airline = attributes.getValue("aln") != null ? attributes.getValue("aln") : "";
				flightLeg.departureAirportIata = attributes.getValue("dac") != null ? attributes.getValue("dac") : "";
				flightLeg.arrivalAirportIata = attributes.getValue("aac") != null ? attributes.getValue("aac") : "";
				flightLeg.departureDate = attributes.getValue("ddt") != null ? attributes.getValue("ddt") : "";
				flightLeg.arrivalDate = attributes.getValue("adt") != null ? attributes.getValue("adt") : "";
				flightLeg.duration = attributes.getValue("dur") != null ? attributes.getValue("dur") : "";
				flightLeg.departureTerminal = attributes.getValue("dtm") != null ? attributes.getValue("dtm") : "";
				flightLeg.arrivalTerminal = attributes.getValue("atm") != null ? attributes.getValue("atm") : "";
				flightLeg.aircraftCode = attributes.getValue("acc") != null ? attributes.getValue("acc") : "";
				flightLeg.miles = attributes.getValue("mil") != null ? attributes.getValue("mil") : "";
				flightLeg.stops = attributes.getValue("sts") != null ? attributes.getValue("sts") : "";
				flightLeg.lay = attributes.getValue("lay") != null ? attributes.getValue("lay") : "";
				// The leg is added as a clone at its start tag because the leg object is reused;
				// legs are kept in document order.
				connection.legs.add(flightLeg.clone());
			}
		});
		
		// TODO: Check if this is the only possible exception
		try{
			// A SAXException here is caught, and the returned list then holds only the connections
			// whose fly ended before the error.
			Xml.parse(xml, root.getContentHandler());
		}catch(SAXException e){
			// This is valid for response when there are no connections
		}

		return result;
	}
	
	
	
	/**
	 * Each leg becomes one FlightObject. Fields are filled at the leg start and the clone is added
	 * at the leg end, so a leg cut off by a parse error is dropped.
	 */
	public ArrayList<FlightObject> parseFlightObject() throws TLErrorException, IOException, SAXException
	{
		final ArrayList<FlightObject> result = new ArrayList<FlightObject>();
		final FlightObject flight = new FlightObject();

		// Retrieve the XML:
		String xml = getXml();
		Log.i(TAG, "xml: " + xml);

		RootElement fly = new RootElement("fly");
		// requireChild makes a fly root without any leg a SAX error, which the catch below turns
		// into an empty list.
		Element leg = fly.requireChild("leg");

		leg.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// fln is split into a two-character airline code and the trimmed rest, so "AB 123"
				// gives "AB" and "123". A value shorter than two characters throws.
				flight.airlineCode = attributes.getValue("fln") != null ? attributes.getValue("fln").substring(0, 2) : "";
				flight.flightNumber = attributes.getValue("fln") != null ? attributes.getValue("fln").substring(2).trim() : "";
				flight.airlineName = attributes.getValue("aln") != null ? attributes.getValue("aln") : "";

				flight.departureAirportCode = attributes.getValue("dac") != null ? attributes.getValue("dac") : "";
				flight.departureAirportName = attributes.getValue("dan") != null ? attributes.getValue("dan") : "";

				flight.departureAirportCity = attributes.getValue("dci") != null ? attributes.getValue("dci") : "";
				flight.departureAirportCountryCode = attributes.getValue("dcc") != null ? attributes.getValue("dcc") : "";
				flight.departureAirportLat = attributes.getValue("dla") != null ? attributes.getValue("dla") : "";
				flight.departureAirportLon = attributes.getValue("dlo") != null ? attributes.getValue("dlo") : "";

				// Missing or bad dates become the current time through parseFlightSearchDate
				// rather than null.
				flight.departureDate = parseFlightSearchDate( attributes.getValue("ddt") != null ? attributes.getValue("ddt") : "");

				flight.arrivalAirportCode = attributes.getValue("aac") != null ? attributes.getValue("aac") : "";
				flight.arrivalAirportName = attributes.getValue("aan") != null ? attributes.getValue("aan") : "";
				flight.arrivalAirportCity = attributes.getValue("aci") != null ? attributes.getValue("aci") : "";
				// In this feed acc is read as the arrival country code, while
				// parseFlightConnections reads the same key as the aircraft code.
				flight.arrivalAirportCountryCode = attributes.getValue("acc") != null ? attributes.getValue("acc") : "";
				flight.arrivalAirportLat = attributes.getValue("ala") != null ? attributes.getValue("ala") : "";
				flight.arrivalAirportLon = attributes.getValue("alo") != null ? attributes.getValue("alo") : "";

				flight.arrivalDate = parseFlightSearchDate( attributes.getValue("adt") != null ? attributes.getValue("adt") : "");

				flight.duration = attributes.getValue("dur") != null ? attributes.getValue("dur") : "";
				flight.miles = attributes.getValue("mil") != null ? attributes.getValue("mil") : "";
				flight.stops = attributes.getValue("sts") != null ? attributes.getValue("sts") : "";
				flight.lay = attributes.getValue("lay") != null ? attributes.getValue("lay") : "";
			}
		});
		
		leg.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				result.add(flight.clone());
			}
		});
		
		// TODO: Check if this is the only possible exception!!
		try {
			// As above, a SAXException from parsing is swallowed, but getXml still throws its own
			// errors before parsing starts.
			Xml.parse(xml, fly.getContentHandler());
		}catch(SAXException e){
			// This is valid for response when there are no connections
		}

		return result;
	}
				
}
