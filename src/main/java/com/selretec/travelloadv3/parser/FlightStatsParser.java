/*
 * Parses an XML flight-status feed, read by the base class's getXml, into a list of Flight
 * objects. It uses android.sax listeners along the path stats/stat/flights/flight. Start listeners
 * copy attributes into one shared Flight and one shared FlightPart. The departure and arrival end
 * listeners store copies of that part in the flight. The flight end listener stamps each flight
 * and appends a clone to the list. Every listener must be registered before Xml.parse runs,
 * because the parse is what fires them; the list is returned once it finishes.
 */
package com.selretec.travelloadv3.parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.FlightPart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Each call to parseFlight builds its own listener tree and scratch objects, so no parse state is
 * kept in fields between calls.
 */
public class FlightStatsParser extends BaseFeedParser {

	// names of the XML tags

	private static final String TAG = "TL.FlightStatsParser";

	// level 1 root

	private static final String STATS = "stats";

	// level 2

	private static final String STAT = "stat";

	// level 3

	private static final String FLIGHTS = "flights";

	private static final String FLIGHT = "flight";

	private static final String FLIGHT_STATE = "flightstate";
	private static final String FLIGHT_DATA = "flightdata";

	/**
	 * AIRLINE and NUMBER are attributes of flightdata, while FLIGHT_NUMBER is an attribute of
	 * codeshare, even though all three sit among the tag names.
	 */
	private static final String AIRLINE = "airline";
	private static final String FLIGHT_NUMBER = "flightNumber";

	/**
	 * DEPARTURE and ARRIVAL are children of flightstate, and each holds the five tags listed below
	 * AIRPORT.
	 */
	private static final String DEPARTURE = "departure";
	private static final String ARRIVAL = "arrival";

	/**
	 * Of this group only CODE_SHARE is a tag; AIRLINE_CODE and AIRLINE_NAME are attributes read
	 * from it.
	 */
	private static final String CODE_SHARE = "codeshare";
	private static final String AIRLINE_CODE = "airlineCode";
	private static final String AIRLINE_NAME = "airlineName";

	private static final String AIRPORT = "airport";
	private static final String SCHEDULED = "scheduledTime";
	private static final String ACTUAL = "actualTime";
	private static final String TERMINAL = "terminal";
	private static final String GATE = "gate";

	// attributes
	private static final String DATE = "date";
	private static final String NUMBER = "number";

	private static final String CODE = "code";
	private static final String NAME = "name";

	/**
	 * The heading, time and delay attributes, each with a style, come from scheduledTime and
	 * actualTime; terminal and gate carry heading and value with their styles.
	 */
	private static final String HEADING = "heading";
	private static final String HEADING_STYLE = "headingstyle";
	private static final String TIME = "time";
	private static final String TIME_STYLE = "timestyle";
	private static final String DELAY = "delay";
	private static final String DELAY_STYLE = "delaystyle";
	/**
	 * COUNT and DATE are read from the flights element.
	 */
	private static final String COUNT = "count";

	private static final String VALUE = "value";
	private static final String VALUE_STYLE = "valuestyle";

	/**
	 * The URL goes to the base class, whose getXml supplies the feed text inside parseFlight.
	 */
	public FlightStatsParser(String feedUrl) {
		super(feedUrl);
	}

	public ArrayList<Flight> parseFlight() throws IOException, SAXException,
			TLErrorException {
		// One Flight and one FlightPart act as scratch buffers for the whole parse. The list
		// receives clones and copies, so each stored flight is a snapshot. Any field a later
		// element does not set keeps its earlier value, except each part's actual time, terminal
		// and gate and each flight's codeshares, which start empty.
		final Flight flight = new Flight();
		final FlightPart flightPart = new FlightPart();
		final ArrayList<Flight> flightlist = new ArrayList<Flight>();

		// The whole feed is read as one string before the listener tree is built, and Xml.parse
		// below consumes that string.
		String feed = getXml();

		// The document's root must be named stats; with any other root name, android.sax fails the
		// parse with a SAXException.
		RootElement root = new RootElement(STATS);
		Element statElement = root.getChild(STAT);
		Element flightsElement = statElement.getChild(FLIGHTS);

		flightsElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// A missing count defaults to "1"; for example, count="3" presizes the list for
				// three flights. A count that is not an integer throws NumberFormatException out
				// of the parse.
				String strCapacity = (attributes.getValue(COUNT) != null ? attributes
						.getValue(COUNT) : "1");
				int capacity = Integer.parseInt(strCapacity);
				flightlist.ensureCapacity(capacity);

				// The date is set once per flights element and is never reset, so every flight
				// cloned afterwards carries it.
				flight.flightDate = (attributes.getValue(DATE) != null ? attributes
						.getValue(DATE) : "");
			}
		});

		Element flightElement = flightsElement.getChild(FLIGHT);

		flightElement.setEndElementListener(new EndElementListener() {
			public void end() {
				// segmentIndex is the number of flights already stored, which makes it the
				// zero-based position in the returned list: the first flight gets 0 and the third
				// gets 2. It is set before getFlightId, which takes it as an argument.
				flight.segmentIndex = (flightlist.size());
				flight.flightId = (Flight.getFlightId(flight.airline,
						flight.flightNumber, flight.segmentIndex));
				// Each flight is stamped at the moment its flight element closes.
				flight.timeStamp = (new Date());
				flightlist.add(flight.clone());
				// Replacing the list instead of clearing it leaves the list held by the stored
				// clone untouched, even if clone copied only the reference.
				flight.codeShares = new ArrayList<String>();
			}
		});

		Element flightstateElement = flightElement.getChild(FLIGHT_STATE);
		Element flightDataElement = flightstateElement.getChild(FLIGHT_DATA);

		flightDataElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Missing attributes become empty strings rather than null.
				flight.airline = (attributes.getValue(AIRLINE) != null ? attributes
						.getValue(AIRLINE) : "");
				flight.flightNumber = (attributes.getValue(NUMBER) != null ? attributes
						.getValue(NUMBER) : "");
			}
		});

		// set the listener for the departure
		Element departureElement = flightstateElement.getChild(DEPARTURE);

		// Each part starts without the times, terminal and gate of the part read before it.
		StartElementListener partStartElementListener = new StartElementListener() {
			public void start(Attributes attributes) {
				// Taking these defaults from a fresh FlightPart keeps the reset in step with
				// whatever that constructor assigns.
				FlightPart blank = new FlightPart();
				flightPart.actual = blank.actual;
				flightPart.terminal = blank.terminal;
				flightPart.gate = blank.gate;
			}
		};
		departureElement.setStartElementListener(partStartElementListener);

		departureElement.setEndElementListener(new EndElementListener() {
			public void end() {
				// The flag is set on every end, because the single scratch part serves both
				// departure and arrival.
				flightPart.isDeparture = (true);
				flight.departure = (flightPart.copy());
			}
		});

		// One listener instance serves both departure and arrival airports. It writes into the
		// scratch part, and the next part end listener decides which side of the flight receives
		// that data.
		StartElementListener airportStartElementListener = new StartElementListener() {
			public void start(Attributes attributes) {
				flightPart.airportCode = (attributes.getValue(CODE) != null ? attributes
						.getValue(CODE) : "");
				flightPart.airportName = (attributes.getValue(NAME) != null ? attributes
						.getValue(NAME) : "");
			}
		};

		// Always produces all six keys (head, hStyle, time, tStyle, delay, dStyle), with "" for
		// any missing attribute, so readers of the map need no null checks per key.
		StartElementListener scheduledStartElementListener = new StartElementListener() {
			public void start(Attributes attributes) {
				Map<String, String> tmpMap = new HashMap<String, String>(6);
				tmpMap.put("head",
						(attributes.getValue(HEADING) != null ? attributes
								.getValue(HEADING) : ""));
				tmpMap.put(
						"hStyle",
						(attributes.getValue(HEADING_STYLE) != null ? attributes
								.getValue(HEADING_STYLE) : ""));
				tmpMap.put("time",
						(attributes.getValue(TIME) != null ? attributes
								.getValue(TIME) : ""));
				tmpMap.put(
						"tStyle",
						(attributes.getValue(TIME_STYLE) != null ? attributes
								.getValue(TIME_STYLE) : ""));
				tmpMap.put("delay",
						(attributes.getValue(DELAY) != null ? attributes
								.getValue(DELAY) : ""));
				tmpMap.put(
						"dStyle",
						(attributes.getValue(DELAY_STYLE) != null ? attributes
								.getValue(DELAY_STYLE) : ""));

				flightPart.scheduled = (new HashMap<String, String>(tmpMap));
			}
		};

		// Same six keys as the scheduled map, but written to the part's actual field. A part
		// without actualTime keeps the blank value set by the part start listener.
		StartElementListener actualStartElementListener = new StartElementListener() {
			public void start(Attributes attributes) {
				Map<String, String> tmpMap = new HashMap<String, String>(6);
				tmpMap.put("head",
						(attributes.getValue(HEADING) != null ? attributes
								.getValue(HEADING) : ""));
				tmpMap.put(
						"hStyle",
						(attributes.getValue(HEADING_STYLE) != null ? attributes
								.getValue(HEADING_STYLE) : ""));
				tmpMap.put("time",
						(attributes.getValue(TIME) != null ? attributes
								.getValue(TIME) : ""));
				tmpMap.put(
						"tStyle",
						(attributes.getValue(TIME_STYLE) != null ? attributes
								.getValue(TIME_STYLE) : ""));
				tmpMap.put("delay",
						(attributes.getValue(DELAY) != null ? attributes
								.getValue(DELAY) : ""));
				tmpMap.put(
						"dStyle",
						(attributes.getValue(DELAY_STYLE) != null ? attributes
								.getValue(DELAY_STYLE) : ""));

				flightPart.actual = (new HashMap<String, String>(tmpMap));
			}
		};

		// Four keys (head, hStyle, value, vStyle), each defaulting to "" when its attribute is
		// absent.
		StartElementListener terminalStartElementListener = new StartElementListener() {
			public void start(Attributes attributes) {
				Map<String, String> tmpMap = new HashMap<String, String>(4);
				tmpMap.put("head",
						(attributes.getValue(HEADING) != null ? attributes
								.getValue(HEADING) : ""));
				tmpMap.put(
						"hStyle",
						(attributes.getValue(HEADING_STYLE) != null ? attributes
								.getValue(HEADING_STYLE) : ""));
				tmpMap.put("value",
						(attributes.getValue(VALUE) != null ? attributes
								.getValue(VALUE) : ""));
				tmpMap.put(
						"vStyle",
						(attributes.getValue(VALUE_STYLE) != null ? attributes
								.getValue(VALUE_STYLE) : ""));

				flightPart.terminal = (new HashMap<String, String>(tmpMap));
			}
		};

		// Same four-key layout as terminal, stored in the part's gate field.
		StartElementListener gateStartElementListener = new StartElementListener() {
			public void start(Attributes attributes) {
				Map<String, String> tmpMap = new HashMap<String, String>(4);
				tmpMap.put("head",
						(attributes.getValue(HEADING) != null ? attributes
								.getValue(HEADING) : ""));
				tmpMap.put(
						"hStyle",
						(attributes.getValue(HEADING_STYLE) != null ? attributes
								.getValue(HEADING_STYLE) : ""));
				tmpMap.put("value",
						(attributes.getValue(VALUE) != null ? attributes
								.getValue(VALUE) : ""));
				tmpMap.put(
						"vStyle",
						(attributes.getValue(VALUE_STYLE) != null ? attributes
								.getValue(VALUE_STYLE) : ""));

				flightPart.gate = (new HashMap<String, String>(tmpMap));
			}
		};

		// These five child listeners are registered again under arrival below, using the same
		// instances.
		Element dAirportElement = departureElement.getChild(AIRPORT);
		dAirportElement.setStartElementListener(airportStartElementListener);

		Element dScheduledElement = departureElement.getChild(SCHEDULED);
		dScheduledElement.setStartElementListener(scheduledStartElementListener);

		Element dActualElement = departureElement.getChild(ACTUAL);
		dActualElement.setStartElementListener(actualStartElementListener);

		Element dTerminalElement = departureElement.getChild(TERMINAL);
		dTerminalElement.setStartElementListener(terminalStartElementListener);

		Element dGateElement = departureElement.getChild(GATE);
		dGateElement.setStartElementListener(gateStartElementListener);

		// set the listener for the arrival
		Element arrivalElement = flightstateElement.getChild(ARRIVAL);

		arrivalElement.setStartElementListener(partStartElementListener);

		// The arrival end listener mirrors the departure one: it marks the scratch part as not
		// departure and stores a copy in flight.arrival.
		arrivalElement.setEndElementListener(new EndElementListener() {
			public void end() {
				flightPart.isDeparture = (false);
				flight.arrival = (flightPart.copy());
			}
		});

		Element aAirportElement = arrivalElement.getChild(AIRPORT);
		aAirportElement.setStartElementListener(airportStartElementListener);

		Element aScheduledElement = arrivalElement.getChild(SCHEDULED);
		aScheduledElement.setStartElementListener(scheduledStartElementListener);

		Element aActualElement = arrivalElement.getChild(ACTUAL);
		aActualElement.setStartElementListener(actualStartElementListener);

		Element aTerminalElement = arrivalElement.getChild(TERMINAL);
		aTerminalElement.setStartElementListener(terminalStartElementListener);

		Element aGateElement = arrivalElement.getChild(GATE);
		aGateElement.setStartElementListener(gateStartElementListener);

		// set the listener for the codeshare
		Element codeShareElement = flightElement.getChild(CODE_SHARE);

		// Appends to the scratch flight's current codeShares list. The flight end listener then
		// hands that list to the clone and starts a new one.
		codeShareElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				String airLineCode = (attributes.getValue(AIRLINE_CODE) != null ? attributes
						.getValue(AIRLINE_CODE) : "");
				String airLineName = (attributes.getValue(AIRLINE_NAME) != null ? attributes
						.getValue(AIRLINE_NAME) : "");
				String flightNumber = (attributes.getValue(FLIGHT_NUMBER) != null ? attributes
						.getValue(FLIGHT_NUMBER) : "");

				// Formats the entry as "name - code number" and trims it; for example, name Alpha,
				// code AL and number 12 give "Alpha - AL 12". With all three attributes missing, "
				// -  " trims to "-".
				flight.codeShares.add(new StringBuilder(airLineName)
						.append(" - ").append(airLineCode).append(" ")
						.append(flightNumber).toString().trim());
			}
		});

		// Xml.parse fires every listener synchronously, so the list is complete when it returns.
		Xml.parse(feed, root.getContentHandler());
		return flightlist;
	}
}
