/*
 * Holds one rail connection as plain public fields plus its legs, grouped in a map of segment
 * lists, and a map of prices keyed by outward connection index. Text turns an outward connection
 * and an optional return connection into a readable, locale-formatted message: first a summary and
 * prices, then every segment. XML writes the same pair as a connections document. Both helpers
 * walk the segment map in the key order Utils.asSortedList gives, and both take the return price
 * from its own price or, when that is empty, from its prices entry for the outward index. Segment
 * is an inner class, so segments are created through getNewSegment on an owning connection.
 */
package com.selretec.travelloadv3.model.rail;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.utils.Utils;

import java.io.Serializable;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class RailConnection implements Cloneable, Serializable
{
	
	/**
	 * Fixed serialization id; changing it makes previously serialized connections fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 8738330714576754836L;

    private static final String TAG = "TL.RailConnection";

    /**
     * Direction names; the XML class declares its own constants with the same names and values.
     */
    public static final String OUTWARD = "outward";
    public static final String RETURN = "return";

    /**
     * Position of this connection; its string form is the key into a return connection's prices
     * map.
     */
    public int index;
    /**
     * Text and XML never read this flag; they treat a connection as outward or return by the
     * argument it is passed as.
     */
    public boolean isReturn;
    public String fromLocation;
    public String toLocation;
    /**
     * Single date paired with both departurTime and arrivalTime when Text.getText formats the
     * summary.
     */
    public String date;
    public String time;
    public String departurTime;
    public String arrivalTime;
    public String duration;
    public String changes;
    public String using;
    /**
     * An empty string means no own price; for a return connection Text and XML then look in
     * prices.
     */
    public String price;
    /**
     * Segment lists grouped by string keys; readers walk the keys in the order from
     * Utils.asSortedList and each list in its stored order.
     */
    public HashMap<String, ArrayList<Segment>> segments;
    /**
     * Prices keyed by an outward connection's index as a string, e.g. "3" for index 3; read only
     * for a return connection whose own price is empty.
     */
    public HashMap<String, String> prices;
    
    @Override
    public RailConnection clone()
    {
    	RailConnection clone = new RailConnection();
    	clone.index = this.index;
    	clone.isReturn = this.isReturn;
    	clone.fromLocation = this.fromLocation;
    	clone.toLocation = this.toLocation;
    	clone.date = this.date;
    	clone.time = this.time;
    	clone.departurTime = this.departurTime;
    	clone.arrivalTime = this.arrivalTime;
    	clone.duration = this.duration;
    	clone.changes = this.changes;
    	clone.using = this.using;
    	clone.price = this.price;
    	// Both maps are new, but the segment lists and Segment objects inside them are shared with
    	// the original, so editing a list through the clone also changes this connection.
    	clone.segments = new HashMap<String,ArrayList<Segment>>(this.segments);
    	clone.prices = new HashMap<String,String>(this.prices);
    	return clone;
    }

    @Override
    public String toString() {
        return "RailConnection [index=" + index + ", isReturn="
                + isReturn + ", fromLocation=" + fromLocation
                + ", toLocation=" + toLocation + ", date=" + date
                + ", time=" + time + ", departurTime=" + departurTime
                + ", arrivalTime=" + arrivalTime + ", duration=" + duration
                + ", changes=" + changes + ", using=" + using
                + ", price=" + price + ", segments=" + segments
                + ", prices=" + prices + "]";
    }

    /**
     * Segment is a non-static inner class, so each segment has to be created from an existing
     * connection, which this method does.
     */
    public Segment getNewSegment()
	{
		return new Segment();
	}

    /**
     * One leg of a connection; eventType decides how XML writes it: JOIN is a full segment, while
     * OPEN and CLOS carry the two halves of one segment. Serializing a Segment also serializes its
     * enclosing RailConnection, which Java keeps in a hidden field.
     */
    public class Segment implements Cloneable, Serializable
	{
		private static final long serialVersionUID = -4593756114037592438L;

        public String departureLocation;
    	public String arrivalLocation;
    	public String departureDate;
    	public String departureTime;
    	public String arrivalDate;
    	public String arrivalTime;
    	public String departurePlatform;
    	public String arrivalPlatform;
    	public String using;
    	public String eventType;
    	@Override
        public Segment clone()
    	{
    		// The copy gets the same enclosing connection as the original.
    		Segment clone = new Segment();
    		clone.departureLocation = this.departureLocation;
    		clone.arrivalLocation = this.arrivalLocation;
    		clone.departureDate = this.departureDate;
    		clone.departureTime = this.departureTime;
    		clone.arrivalDate = this.arrivalDate;
    		clone.arrivalTime = this.arrivalTime;
    		clone.departurePlatform = this.departurePlatform;
    		clone.arrivalPlatform = this.arrivalPlatform;
    		clone.using = this.using;
    		clone.eventType = this.eventType;
    		return clone;
    	}

        @Override
        public String toString() {
            return "Segment [departureLocation="
                    + departureLocation + ", arrivalLocation="
                    + arrivalLocation + ", departureDate=" + departureDate
                    + ", departureTime=" + departureTime + ", arrivalDate="
                    + arrivalDate + ", arrivalTime=" + arrivalTime
                    + ", departurePlatform=" + departurePlatform
                    + ", arrivalPlatform=" + arrivalPlatform + ", using="
                    + using + ", eventType=" + eventType + "]";
        }
	}
	
    /**
     * Builds the plain-text message; the private constructor keeps it a static-only helper.
     */
    public static class Text
    {
    	private static final String SPACE = " ";
		private static final String DEVIDER = " - ";
		private static final String NEW_LINE = "\n";
		
    	private Text() {}
    	
    	/**
    	 * Parses with fixed patterns in US locale and reformats in the device's default locale:
    	 * date and time give medium date plus short time, date only gives medium date, time only
    	 * gives short time, and both null give an empty string. On a parse error the error is
    	 * logged and the raw input is returned unchanged, e.g. "9:5x" stays "9:5x".
    	 */
    	private static String formatDate(String date, String time)
		{
			String result = "";
			if(date != null && time != null)
			{
				// The space matches the space between the two parts of the yyyy-MM-dd HH:mm
				// pattern.
				result = date + " " + time;
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
					Date parsed = formatter.parse(result);
					result = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(parsed);
				} catch(Exception e) {
					Log.e(TAG, null, e);
				}
			}
			else if(date != null)
			{
				result = date;
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					Date parsed = formatter.parse(result);
					result = DateFormat.getDateInstance(DateFormat.MEDIUM).format(parsed);
				} catch(Exception e) {
					Log.e(TAG, null, e);
				}
			}
			else if(time != null)
			{
				result = time;
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
					Date parsed = formatter.parse(result);
					result = DateFormat.getTimeInstance(DateFormat.SHORT).format(parsed);
				} catch(Exception e) {
					Log.e(TAG, null, e);
				}
			}
			return result;
		}
		
		/**
		 * outwardIt is required while retIt may be null; with no return, the outward label and
		 * every return section are left out. deduction is turned into text by
		 * RailSearch.getDeductionDescription, and isFirstClass picks the first or second class
		 * string.
		 */
		public static String getText(RailConnection outwardIt, RailConnection retIt, int deduction, boolean isFirstClass)
		{
			// Strings come from the application context, so the text follows the app's resource
			// language.
			Context context = TLApplication.getAppContext();
            StringBuilder sb = new StringBuilder();
			
            sb.append(context.getString(R.string.rail_it_msg_head)).append(NEW_LINE);

			if(retIt != null)
				sb.append(context.getString(R.string.rail_outward)).append(":").append(NEW_LINE);
            
            sb.append(context.getString(R.string.rail_it_msg_from)).append(SPACE).append(outwardIt.fromLocation).append(NEW_LINE);
            sb.append(context.getString(R.string.rail_it_msg_to)).append(SPACE).append(outwardIt.toLocation).append(NEW_LINE);
            // Both summary times are combined with the connection's single date; the segment lines
            // further down format their own dates and times separately.
            sb.append(context.getString(R.string.rail_it_msg_dep)).append(SPACE).append(formatDate(outwardIt.date, outwardIt.departurTime)).append(NEW_LINE);
            sb.append(context.getString(R.string.rail_it_msg_arr)).append(SPACE).append(formatDate(outwardIt.date, outwardIt.arrivalTime)).append(NEW_LINE);
            sb.append(context.getString(R.string.rail_it_msg_duration)).append(SPACE).append(outwardIt.duration).append(NEW_LINE);
            sb.append(context.getString(R.string.rail_it_msg_class)).append(SPACE).append(isFirstClass?context.getString(R.string.rail_firstClass):context.getString(R.string.rail_secClass)).append(NEW_LINE);
            sb.append(context.getString(R.string.rail_it_msg_deduction)).append(SPACE).append(RailSearch.getDeductionDescription(deduction)).append(NEW_LINE).append(NEW_LINE);
            
			// The second heading is written whether or not there is a return connection, and comes
			// before the return summary.
			sb.append(context.getString(R.string.rail_it_msg_head2)).append(NEW_LINE).append(NEW_LINE);
			if(retIt != null)
			{
				sb.append(context.getString(R.string.rail_it_msg_from)).append(SPACE).append(retIt.fromLocation).append(NEW_LINE);
				sb.append(context.getString(R.string.rail_it_msg_to)).append(SPACE).append(retIt.toLocation).append(NEW_LINE);
				sb.append(context.getString(R.string.rail_it_msg_dep)).append(SPACE).append(formatDate(retIt.date, retIt.departurTime)).append(NEW_LINE);
				sb.append(context.getString(R.string.rail_it_msg_arr)).append(SPACE).append(formatDate(retIt.date, retIt.arrivalTime)).append(NEW_LINE);
				sb.append(context.getString(R.string.rail_it_msg_duration)).append(SPACE).append(retIt.duration).append(NEW_LINE).append(NEW_LINE);
			}
			
			// An empty price leaves out the price line.
			if(outwardIt.price.length() > 0)
	        	sb.append(context.getString(R.string.rail_it_msg_price)).append(SPACE).append(context.getString(R.string.rail_con_ab)).append(SPACE).append(outwardIt.price).append(NEW_LINE).append(NEW_LINE);
			if(retIt != null)
			{
				// A return without its own price takes the price for the chosen outward connection
				// from prices; e.g. outward index 2 looks up key "2", and when that key is missing
				// no return price line is written.
				if(retIt.price.length() > 0)
					sb.append(context.getString(R.string.rail_it_msg_price)).append(SPACE).append(context.getString(R.string.rail_con_ab)).append(SPACE).append(retIt.price).append(NEW_LINE).append(NEW_LINE);
				else if(retIt.prices.containsKey(String.valueOf(outwardIt.index)))
					sb.append(context.getString(R.string.rail_it_msg_price)).append(SPACE).append(context.getString(R.string.rail_con_ab)).append(SPACE).append(retIt.prices.get(String.valueOf(outwardIt.index))).append(NEW_LINE).append(NEW_LINE);
			}
				
			//next section for itinerary itself
			sb.append(context.getString(R.string.rail_outward)).append(":").append(NEW_LINE).append(NEW_LINE);
            
			// Segments are listed group by group in the order Utils.asSortedList returns the keys,
			// and within a group in list order.
			Set<String> keySet = outwardIt.segments.keySet();
			List<String> keys = Utils.asSortedList(keySet);
            for(String s:keys)
            {
                ArrayList<Segment> segments = outwardIt.segments.get(s);
            	for(Segment seg:segments)
                {
            		sb.append(context.getString(R.string.rail_it_msg_from)).append(SPACE).append(seg.departureLocation).append(NEW_LINE);
            		sb.append(context.getString(R.string.rail_it_msg_to)).append(SPACE).append(seg.arrivalLocation).append(NEW_LINE);
            		// Date and time are formatted separately and joined with " - "; a null date or
            		// time becomes an empty string on its side of the divider.
            		sb.append(context.getString(R.string.rail_it_msg_dep)).append(SPACE).append(formatDate(seg.departureDate, null)).append(DEVIDER).append(formatDate(null, seg.departureTime)).append(NEW_LINE);
            		sb.append(context.getString(R.string.rail_it_msg_arr)).append(SPACE).append(formatDate(seg.arrivalDate, null)).append(DEVIDER).append(formatDate(null, seg.arrivalTime)).append(NEW_LINE);
            		sb.append(context.getString(R.string.rail_it_msg_use)).append(SPACE).append(seg.using).append(NEW_LINE).append(NEW_LINE);
                }
            }
            
            if(retIt != null)
            {
            	sb.append(context.getString(R.string.rail_return)).append(":").append(NEW_LINE).append(NEW_LINE);
            	
                keySet = retIt.segments.keySet();
                keys = Utils.asSortedList(keySet);
                for(String s:keys)
                {
                    ArrayList<Segment> segments = retIt.segments.get(s);
                	for(Segment seg:segments)
                    {
                		sb.append(context.getString(R.string.rail_it_msg_from)).append(SPACE).append(seg.departureLocation).append(NEW_LINE);
                		sb.append(context.getString(R.string.rail_it_msg_to)).append(SPACE).append(seg.arrivalLocation).append(NEW_LINE);
                		sb.append(context.getString(R.string.rail_it_msg_dep)).append(SPACE).append(formatDate(seg.departureDate, null)).append(DEVIDER).append(formatDate(null, seg.departureTime)).append(NEW_LINE);
                		sb.append(context.getString(R.string.rail_it_msg_arr)).append(SPACE).append(formatDate(seg.arrivalDate, null)).append(DEVIDER).append(formatDate(null, seg.arrivalTime)).append(NEW_LINE);
                		sb.append(context.getString(R.string.rail_it_msg_use)).append(SPACE).append(seg.using).append(NEW_LINE).append(NEW_LINE);
                    }
                }
            }
			return sb.toString();
		}
    }

    /**
     * Serializes the chosen connections with the Android XmlSerializer; OUTWARD and RETURN here
     * hide the outer constants of the same name but have the same values.
     */
    public static class XML
    {
    	/**
    	 * The empty namespace puts every tag and attribute in no namespace.
    	 */
    	private static final String NS = "";
    	
    	private static final String CONNECTIONS = "connections";
    	private static final String DEDUCTION = "deduction";
    	private static final String CLASS = "class";
    	private static final String OUTWARD = "outward";
    	private static final String PRICE = "price";
    	private static final String SEGMENT = "segment";
    	private static final String DEP_LOCATION = "dep_location";
    	private static final String ARR_LOCATION = "arr_location";
    	private static final String DEP_DATE = "dep_date";
    	private static final String DEP_TIME = "dep_time";
    	private static final String ARR_DATE = "arr_date";
    	private static final String ARR_TIME = "arr_time";
    	private static final String DEP_PLATFORM = "dep_platform";
    	private static final String ARR_PLATFORM = "arr_platform";
    	private static final String USING = "using";
    	private static final String RETURN = "return";
    	
		private XML() {}
		
		/**
		 * Produces a connections element carrying deduction and class attributes, with an outward
		 * element and, when retIt is given, a return element, each holding segment elements.
		 * deduction and bookedClass are written as given, with no translation as in Text.getText.
		 */
		public static String getXML(RailConnection outwardIt, RailConnection retIt, String deduction, String bookedClass) throws Exception
		{
            XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            // Writes the XML declaration with UTF-8 encoding and standalone set to true.
            serializer.startDocument("UTF-8", true);
        	serializer.startTag(XML.NS, CONNECTIONS);
            serializer.attribute(XML.NS, DEDUCTION, deduction);
        	serializer.attribute(XML.NS, CLASS, bookedClass);
        	serializer.startTag(XML.NS, OUTWARD);
        	// Price is an attribute, so it has to be written right after startTag and before any
        	// segment child.
        	if(outwardIt.price.length() > 0)
        		serializer.attribute(XML.NS, PRICE, outwardIt.price);
    		Set<String> keySet = outwardIt.segments.keySet();
			List<String> keys = Utils.asSortedList(keySet);
            for(String s:keys)
            {
                ArrayList<Segment> segments = outwardIt.segments.get(s);
            	for(Segment seg:segments)
                {
                	// JOIN writes a complete segment in one step. OPEN starts a segment with
                	// departure data and leaves it open; the next CLOS adds the arrival attributes
                	// and closes it. XmlSerializer accepts attributes only directly after a start
                	// tag, so an OPEN must be followed by its CLOS with no other segment between
                	// them in sorted key and list order. Any other event type, compared
                	// case-insensitively, is skipped.
                	if(seg.eventType.equalsIgnoreCase("JOIN"))
                	{
                    	serializer.startTag(XML.NS, SEGMENT);
                        serializer.attribute(XML.NS, DEP_LOCATION, seg.departureLocation);
                        serializer.attribute(XML.NS, ARR_LOCATION, seg.arrivalLocation);
                        serializer.attribute(XML.NS, DEP_DATE, seg.departureDate);
                        serializer.attribute(XML.NS, DEP_TIME, seg.departureTime);
                        serializer.attribute(XML.NS, ARR_DATE, seg.arrivalDate);
                        serializer.attribute(XML.NS, ARR_TIME, seg.arrivalTime);
                        serializer.attribute(XML.NS, DEP_PLATFORM, seg.departurePlatform);
                        serializer.attribute(XML.NS, ARR_PLATFORM, seg.arrivalPlatform);
                        serializer.attribute(XML.NS, USING, seg.using);
                        serializer.endTag(XML.NS, SEGMENT);
                	}
                	else if(seg.eventType.equalsIgnoreCase("OPEN"))
                	{
                    	serializer.startTag(XML.NS, SEGMENT);
                        serializer.attribute(XML.NS, DEP_LOCATION, seg.departureLocation);
                        serializer.attribute(XML.NS, DEP_DATE, seg.departureDate);
                        serializer.attribute(XML.NS, DEP_TIME, seg.departureTime);
                        serializer.attribute(XML.NS, DEP_PLATFORM, seg.departurePlatform);
                        serializer.attribute(XML.NS, USING, seg.using);
                	}
                	else if(seg.eventType.equalsIgnoreCase("CLOS"))
                	{
                        serializer.attribute(XML.NS, ARR_LOCATION, seg.arrivalLocation);
                        serializer.attribute(XML.NS, ARR_DATE, seg.arrivalDate);
                        serializer.attribute(XML.NS, ARR_TIME, seg.arrivalTime);
                        serializer.attribute(XML.NS, ARR_PLATFORM, seg.arrivalPlatform);
                        serializer.endTag(XML.NS, SEGMENT);
                	}
                }
            }
            serializer.endTag(XML.NS, OUTWARD);	
			if(retIt != null)
            {
            	serializer.startTag(XML.NS, RETURN);
            	// Same price choice as Text.getText: the return's own price, else its prices entry
            	// for the outward index, else no price attribute.
            	if(retIt.price.length() > 0)
            		serializer.attribute(XML.NS, PRICE, retIt.price);
            	else if(retIt.prices.containsKey(String.valueOf(outwardIt.index)))
            		serializer.attribute(XML.NS, PRICE, retIt.prices.get(String.valueOf(outwardIt.index)));
        		keySet = retIt.segments.keySet();
                keys = Utils.asSortedList(keySet);
                for(String s:keys)
                {
                    ArrayList<Segment> segments = retIt.segments.get(s);
                    for(Segment seg:segments)
                    {
                    	// Same JOIN, OPEN and CLOS handling as for the outward segments.
                    	if(seg.eventType.equalsIgnoreCase("JOIN"))
                    	{
                        	serializer.startTag(XML.NS, SEGMENT);
                            serializer.attribute(XML.NS, DEP_LOCATION, seg.departureLocation);
                            serializer.attribute(XML.NS, ARR_LOCATION, seg.arrivalLocation);
                            serializer.attribute(XML.NS, DEP_DATE, seg.departureDate);
                            serializer.attribute(XML.NS, DEP_TIME, seg.departureTime);
                            serializer.attribute(XML.NS, ARR_DATE, seg.arrivalDate);
                            serializer.attribute(XML.NS, ARR_TIME, seg.arrivalTime);
                            serializer.attribute(XML.NS, DEP_PLATFORM, seg.departurePlatform);
                            serializer.attribute(XML.NS, ARR_PLATFORM, seg.arrivalPlatform);
                            serializer.attribute(XML.NS, USING, seg.using);
                            serializer.endTag(XML.NS, SEGMENT);
                    	}
                    	else if(seg.eventType.equalsIgnoreCase("OPEN"))
                    	{
                        	serializer.startTag(XML.NS, SEGMENT);
                            serializer.attribute(XML.NS, DEP_LOCATION, seg.departureLocation);
                            serializer.attribute(XML.NS, DEP_DATE, seg.departureDate);
                            serializer.attribute(XML.NS, DEP_TIME, seg.departureTime);
                            serializer.attribute(XML.NS, DEP_PLATFORM, seg.departurePlatform);
                            serializer.attribute(XML.NS, USING, seg.using);
                    	}
                    	else if(seg.eventType.equalsIgnoreCase("CLOS"))
                    	{
                            serializer.attribute(XML.NS, ARR_LOCATION, seg.arrivalLocation);
                            serializer.attribute(XML.NS, ARR_DATE, seg.arrivalDate);
                            serializer.attribute(XML.NS, ARR_TIME, seg.arrivalTime);
                            serializer.attribute(XML.NS, ARR_PLATFORM, seg.arrivalPlatform);
                            serializer.endTag(XML.NS, SEGMENT);
                    	}
                    }
                }
                serializer.endTag(XML.NS, RETURN);
            }
            serializer.endTag(XML.NS, CONNECTIONS);
            serializer.endDocument();
			// Logs the complete document at verbose level before returning it.
			Log.v(TAG, "XML:\n" + writer.toString());
			return writer.toString();
		}
    }
}
