/*
 * Fetches railway XML for one train and turns it into a RailStats holding the train name, its date
 * and the stations in document order. It then marks which stations lie on the user's journey. The
 * root start listener fills the name and date before any station child is reported, as SAX
 * delivers them. Each station listener therefore stamps that date onto a reused scratch
 * RailStation and appends its copy. A backward pass over the list then sets the start, end and
 * on-train flags.
 */
package com.selretec.travelloadv3.parser;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.selretec.travelloadv3.model.RailStation;
import com.selretec.travelloadv3.model.RailStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RailStatsParser extends BaseFeedParser {
	private static final String TAG = "TL.RailStatsParser";
	
	
	private static final String RAILWAY = "railway";
	private static final String TRAIN = "t";
	private static final String DATE = "d";
	private static final String STATION = "station";
	private static final String NAME = "n";
	private static final String ARRIVAL_TIME = "at";
	private static final String ARRIVAL_DELAY = "ad";
	private static final String ARRIVAL_DELAYED_TIME = "adt";
	private static final String DEPARTURE_TIME = "dt";
	private static final String DEPARTURE_DELAY = "dd";
	private static final String DEPARTURE_DELAYED_TIME = "ddt";
	
	public RailStatsParser(String feedURL) {
		super(feedURL);

	}
	
	public RailStats parseRailStats(final String startStation, final String endStation, final String cid) throws IOException, SAXException, TLErrorException {		
		final RailStats railStats = new RailStats();
		railStats.cid = cid;
		railStats.timeStamp = new Date();
		
		final RailStation station = new RailStation();
		
		String xml = getXml();
		
		RootElement root = new RootElement(RAILWAY);
		
		root.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				// Missing attributes become empty strings here and for every station field, so the
				// station name compared after parsing is never null. Each double space in the
				// train name is replaced by a single one.
				railStats.trainName = (attributes.getValue(TRAIN) != null) ? attributes.getValue(TRAIN).replace("  ", " ") : "";
				railStats.date = (attributes.getValue(DATE) != null) ? attributes.getValue(DATE) : "";
			}
		});
		
		Element stationElement = root.getChild(STATION);
		
		stationElement.setStartElementListener(new StartElementListener() {
		
			@Override
			public void start(Attributes attributes) {
				station.name = (attributes.getValue(NAME) != null) ? attributes.getValue(NAME) : "";
				station.date = railStats.date;
				station.arrivalTime = (attributes.getValue(ARRIVAL_TIME) != null) ? attributes.getValue(ARRIVAL_TIME) : "";
				station.arrivalDelay = (attributes.getValue(ARRIVAL_DELAY) != null) ? attributes.getValue(ARRIVAL_DELAY) : "";
				station.arrivalDelayedTime = (attributes.getValue(ARRIVAL_DELAYED_TIME) != null) ? attributes.getValue(ARRIVAL_DELAYED_TIME) : "";
				station.departureTime = (attributes.getValue(DEPARTURE_TIME) != null) ? attributes.getValue(DEPARTURE_TIME) : "";
				station.departureDelay = (attributes.getValue(DEPARTURE_DELAY) != null) ? attributes.getValue(DEPARTURE_DELAY) : "";
				station.departureDelayedTime = (attributes.getValue(DEPARTURE_DELAYED_TIME) != null) ? attributes.getValue(DEPARTURE_DELAYED_TIME) : "";
				
				// The one scratch station is overwritten by every station element, so the list
				// receives the object returned by copy() rather than the scratch itself.
				railStats.stations.add(station.copy());
			}
		});		
		
		Xml.parse(xml, root.getContentHandler());
		
		boolean userIsOnTrain = false;
		ArrayList<RailStation> stations = railStats.stations;
		// Walking backwards, the flag switches on at the end station and off after the start
		// station, so both endpoints and everything between are marked. Example: with stations A,
		// B, C, D, start B and end C, only B and C get userIsOnTrain. If the end is not found,
		// nothing is marked. If only the start is missing, every station up to the end is marked.
		// Names compare case-insensitively.
		for (int i = stations.size() - 1; i >= 0; i--) {
			RailStation currStation = stations.get(i);
			if (currStation.name.equalsIgnoreCase(endStation)) {
				currStation.isEndStation = true;
				userIsOnTrain = true;
			}
			currStation.userIsOnTrain = userIsOnTrain;
			if (currStation.name.equalsIgnoreCase(startStation)) {
				userIsOnTrain = false;
				currStation.isStartStation = true;
			}
		}
		
		return railStats;
	}
	
}
