/*
 * Reads an XML rail feed with getXml and chooses one of two android.sax listener trees by looking
 * for "<stations" in the raw text. The stations form collects id and name pairs under departure
 * and arrival into stationsMap. The connections form fills one scratch RailConnection per
 * connection element, groups its seg elements by date, and stores clones under "outward" and
 * "return" in connections. isExplicitConnection records which form was read, and callers read the
 * results through the getters after parseSearch returns.
 */
package com.selretec.travelloadv3.parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.selretec.travelloadv3.model.rail.RailConnection;
import com.selretec.travelloadv3.model.rail.RailConnection.Segment;
import com.selretec.travelloadv3.model.rail.RailHistory;
import com.selretec.travelloadv3.model.rail.RailSearchStation;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RailSearchParser extends BaseFeedParser {

	private static final String TAG = "TL.RailSearchParser";

	/**
	 * Keyed "departure" and "arrival", and filled only by the stations form.
	 */
	private HashMap<String, ArrayList<RailSearchStation>> stationsMap;
	/**
	 * Keyed "outward" and "return". Both maps are created once here and never cleared, so a second
	 * parseSearch overwrites matching keys but keeps the others.
	 */
	private HashMap<String, ArrayList<RailConnection>> connections;

	private boolean isExplicitConnection;

	public RailSearchParser(String feedUrl) {
		super(feedUrl);

		stationsMap = new HashMap<String, ArrayList<RailSearchStation>>();
		connections = new HashMap<String, ArrayList<RailConnection>>();
	}

	public void parseSearch() throws IOException, SAXException,
			TLErrorException {
		RootElement root;

		// Reset before the fetch, so if getXml throws, the flag reads false.
		setExplicitConnection(false);
		String feed = getXml();

		// The choice rests on a plain substring test of the whole text, not on the root element's
		// name.
		if (feed.contains("<stations")) {
			root = new RootElement("stations");

			Element departureElement = root.getChild("departure");
			Element arrivalElement = root.getChild("arrival");

			Element dStationElement = departureElement.getChild("station");
			Element aStationElement = arrivalElement.getChild("station");

			// One buffer serves both sections; each section's end listener copies it into the map
			// and then clears it, so departure stations never leak into arrival.
			final ArrayList<RailSearchStation> stations = new ArrayList<RailSearchStation>();

			// departure end element listener
			departureElement.setEndElementListener(new EndElementListener() {
				public void end() {
					stationsMap.put("departure", new ArrayList<RailSearchStation>(stations));
					stations.clear();
				}
			});

			// arrival end element listener
			arrivalElement.setEndElementListener(new EndElementListener() {
				public void end() {
					stationsMap.put("arrival", new ArrayList<RailSearchStation>(stations));
					stations.clear();
				}
			});

			StartElementListener stationsStartListener = new StartElementListener() {
				public void start(Attributes attributes) {
					String name = attributes.getValue("name");
					String stationId = attributes.getValue("id");
					
					// A station missing either name or id is skipped.
					if (name != null && stationId != null) {
						RailSearchStation station = new RailSearchStation(stationId, name);

						stations.add(station);
					}
				}
			};

			dStationElement.setStartElementListener(stationsStartListener);
			aStationElement.setStartElementListener(stationsStartListener);

		} else {

			setExplicitConnection(true);

			root = new RootElement("connections");

			// This scratch connection is reused for every connection element, and the list
			// receives clones of it.
			final RailConnection currentConnection = new RailConnection();

			final ArrayList<RailConnection> list = new ArrayList<RailConnection>();

			Element outwardElement = root.getChild("outward");
			Element outConnectionElement = outwardElement.getChild("connection");
			Element outDetailsElement = outConnectionElement.getChild("details");
			Element outSegment = outDetailsElement.getChild("seg");

			Element returnElement = root.getChild("return");
			Element retConnectionElement = returnElement.getChild("connection");
			Element retDetailsElement = retConnectionElement.getChild("details");
			Element retSegment = retDetailsElement.getChild("seg");

			// Price listeners are registered only under return connections, so price elements
			// inside outward connections are ignored.
			Element pricesElement = retConnectionElement.getChild("prices");
			Element priceElement = pricesElement.getChild("price");

			root.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					RailHistory from = new RailHistory();
					from.railId = attributes.getValue("from_id");
					from.name = attributes.getValue("from_station");

					RailHistory to = new RailHistory();
					to.railId = attributes.getValue("to_id");
					to.name = attributes.getValue("to_station");
					
				}
			});

			// Sets from, to, date and time once per outward or return section, and every
			// connection cloned in that section carries them.
			StartElementListener mainListener = new StartElementListener() {
				public void start(Attributes attributes) {
					
					currentConnection.fromLocation = attributes.getValue("from") != null ? attributes.getValue("from") : "";
					currentConnection.toLocation = attributes.getValue("to") != null ? attributes.getValue("to") : "";

					currentConnection.date = attributes.getValue("date") != null ? attributes.getValue("date") : "";
					currentConnection.time = attributes.getValue("time") != null ? attributes.getValue("time") : "";
				}
			};

			StartElementListener connectionStartListner = new StartElementListener() {
				public void start(Attributes attributes) {
					// New maps at each connection start keep this connection's segments and prices
					// apart from those already cloned into the list.
					currentConnection.segments = new HashMap<String, ArrayList<Segment>>();
					currentConnection.prices = new HashMap<String, String>();

					currentConnection.departurTime = attributes.getValue("dep") != null ? attributes.getValue("dep") : "";
					currentConnection.arrivalTime = attributes.getValue("arr") != null ? attributes.getValue("arr") : "";
					currentConnection.duration = attributes.getValue("dur") != null ? attributes.getValue("dur") : "";
					currentConnection.changes = attributes.getValue("changes") != null ? attributes.getValue("changes") : "";
					currentConnection.using = attributes.getValue("using") != null ? attributes.getValue("using") : "";
					currentConnection.price = attributes.getValue("price") != null ? attributes.getValue("price") : "";
				}
			};

			StartElementListener segmentStartListner = new StartElementListener() {
				public void start(Attributes attributes) {

					String startDate = (attributes.getValue("dep_date") != null ? attributes.getValue("dep_date") : "");
					String finishDate = (attributes.getValue("arr_date") != null ? attributes.getValue("arr_date") : "");

					// The dates are compared ignoring case. A same-day segment becomes one JOIN
					// entry under its date; otherwise it is split into OPEN and CLOS entries. If
					// both dates are missing, both are "", which counts as equal and files a JOIN
					// under the key "".
					if (startDate.equalsIgnoreCase(finishDate)) {
						Segment joinSegment = currentConnection.getNewSegment();
						joinSegment.departureLocation = attributes.getValue("dep_location") != null ? attributes.getValue("dep_location") : "";
						joinSegment.arrivalLocation = attributes.getValue("arr_location") != null ? attributes.getValue("arr_location") : "";

						joinSegment.departureDate = attributes.getValue("dep_date") != null ? attributes.getValue("dep_date") : "";
						joinSegment.departureTime = attributes.getValue("dep_time") != null ? attributes.getValue("dep_time") : "";
						joinSegment.arrivalDate = attributes.getValue("arr_date") != null ? attributes.getValue("arr_date") : "";
						joinSegment.arrivalTime = attributes.getValue("arr_time") != null ? attributes.getValue("arr_time") : "";

						joinSegment.departurePlatform = attributes.getValue("dep_platform") != null ? attributes.getValue("dep_platform") : "";
						joinSegment.arrivalPlatform = attributes.getValue("arr_platform") != null ? attributes.getValue("arr_platform") : "";
						joinSegment.using = attributes.getValue("using") != null ? attributes.getValue("using") : "";
						joinSegment.eventType = "JOIN";

						ArrayList<Segment> joinList;
						if (currentConnection.segments.containsKey(startDate))
							joinList = currentConnection.segments.get(startDate);
						else
							joinList = new ArrayList<Segment>();

						joinList.add(joinSegment.clone());
						currentConnection.segments.put(startDate, joinList);

					} else {
						// With dep_date D1 and arr_date D2, an OPEN segment holding only departure
						// fields is added under D1. A CLOS segment holding only arrival fields is
						// then added under D2.
						Segment openSegment = currentConnection.getNewSegment();
						openSegment.departureLocation = attributes.getValue("dep_location") != null ? attributes.getValue("dep_location") : "";
						openSegment.arrivalLocation = "";

						openSegment.departureDate = attributes.getValue("dep_date") != null ? attributes.getValue("dep_date") : "";
						openSegment.departureTime = attributes.getValue("dep_time") != null ? attributes.getValue("dep_time") : "";
						openSegment.arrivalDate = "";
						openSegment.arrivalTime = "";

						openSegment.departurePlatform = attributes.getValue("dep_platform") != null ? attributes.getValue("dep_platform") : "";
						openSegment.arrivalPlatform = "";
						openSegment.using = attributes.getValue("using") != null ? attributes.getValue("using") : "";
						openSegment.eventType = "OPEN";

						ArrayList<Segment> openList;
						if (currentConnection.segments.containsKey(startDate))
							openList = currentConnection.segments.get(startDate);
						else
							openList = new ArrayList<Segment>();

						openList.add(openSegment.clone());
						currentConnection.segments.put(startDate, openList);

						Segment closeSegment = currentConnection.getNewSegment();
						closeSegment.departureLocation = "";
						closeSegment.arrivalLocation = attributes.getValue("arr_location") != null ? attributes.getValue("arr_location") : "";

						closeSegment.departureDate = "";
						closeSegment.departureTime = "";
						closeSegment.arrivalDate = attributes.getValue("arr_date") != null ? attributes.getValue("arr_date") : "";
						closeSegment.arrivalTime = attributes.getValue("arr_time") != null ? attributes.getValue("arr_time") : "";

						closeSegment.departurePlatform = "";
						closeSegment.arrivalPlatform = attributes.getValue("arr_platform") != null ? attributes.getValue("arr_platform") : "";
						closeSegment.using = attributes.getValue("using") != null ? attributes.getValue("using") : "";
						closeSegment.eventType = "CLOS";

						ArrayList<Segment> closeList;
						if (currentConnection.segments.containsKey(finishDate))
							closeList = currentConnection.segments.get(finishDate);
						else
							closeList = new ArrayList<Segment>();

						closeList.add(closeSegment.clone());
						currentConnection.segments.put(finishDate, closeList);
					}
				}
			};

			EndElementListener connectionEndListener = new EndElementListener() {
				public void end() {
					// The index is one-based within the current section, so the first connection
					// gets 1. It restarts at each section because the section end listeners clear
					// the list.
					currentConnection.index = list.size() + 1;

					list.add(currentConnection.clone());
				}
			};

			outwardElement.setStartElementListener(mainListener);
			outwardElement.setEndElementListener(new EndElementListener() {
				public void end() {
					// The copy goes into the map before the shared list is cleared for the next
					// section.
					connections.put("outward", new ArrayList<RailConnection>(list));
					list.clear();
				}
			});

			returnElement.setStartElementListener(mainListener);
			returnElement.setEndElementListener(new EndElementListener() {
				public void end() {
					// The flag is set on the clones in the list, which are the same objects the
					// copied list stored in the map holds.
					for (RailConnection railConnection : list) {
						railConnection.isReturn = true;
					}

					connections.put("return", new ArrayList<RailConnection>(list));
					list.clear();
				}
			});

			StartElementListener priceListener = new StartElementListener() {
				public void start(Attributes attributes) {
					// Keyed by the index attribute; a missing index or value is stored as null.
					currentConnection.prices.put(attributes.getValue("index"), attributes.getValue("value"));
				}
			};

			outConnectionElement.setStartElementListener(connectionStartListner);
			outConnectionElement.setEndElementListener(connectionEndListener);
			outSegment.setStartElementListener(segmentStartListner);

			retConnectionElement.setStartElementListener(connectionStartListner);
			retConnectionElement.setEndElementListener(connectionEndListener);
			retSegment.setStartElementListener(segmentStartListner);

			priceElement.setStartElementListener(priceListener);
		}

		Xml.parse(feed, root.getContentHandler());
	}

	public HashMap<String, ArrayList<RailSearchStation>> getStations() {
		return stationsMap;
	}

	public HashMap<String, ArrayList<RailConnection>> getConnections() {
		return connections;
	}

	public boolean isExplicitConnection() {
		return isExplicitConnection;
	}

	public void setExplicitConnection(boolean isExplicitConnection) {
		this.isExplicitConnection = isExplicitConnection;
	}

	// SUBMIT DATA TO SERVER

	public boolean parseBook(String xmlString) throws Exception {
		// Posts the XML to the base class URL and checks the response with softCheckXMLError. The
		// method returns true whenever neither step throws, and the response body is not otherwise
		// used.
		String responseXML = HttpUtils.doHttpPost(url, xmlString);
		ErrorUtils.softCheckXMLError(responseXML, url);

		return true;
	}
}
