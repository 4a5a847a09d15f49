/*
 * Posts route data to the feed and reads each tf element under the tfs root into a TrafficFlow of
 * start index, end index, flow and speed. The instance also keeps the highest flow value seen,
 * which getFlowInformation reports after parsing. That field is never reset, so it spans every
 * call on the same parser.
 */
package com.selretec.travelloadv3.parser;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.selretec.travelloadv3.map.TrafficFlow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the traffic flow XML response
 * 
 *
 */
public class TrafficFlowParser extends BaseFeedParser {

    private static final String TAG = "travelload.TrafficFlowParser";

    private static final String TFS = "tfs";
    private static final String TF = "tf";
    
    private static final String SI = "si";
    private static final String EI = "ei";
    private static final String FL = "fl";
    private static final String SP = "sp"; 
    
    /**
     * Starts at -1, so a parser that has seen no flow value reports -1.
     */
    private int flowInformation = -1;

    public TrafficFlowParser(String feedUrl) {
        super(feedUrl);
    }

    public List<TrafficFlow> parseTrafficFlowData(String routeData)
            throws IOException, TLErrorException, SAXException {
        
        // The POST body is routeData encoded with the platform default charset of getBytes().
        String xml = getXmlByHttpPost(new ByteArrayEntity(routeData.getBytes()));
        final List<TrafficFlow> data = new ArrayList<TrafficFlow>();
        
        RootElement root = new RootElement(TFS);
        Element dataElement = root.getChild(TF);
        
        dataElement.setStartElementListener(new StartElementListener() {
            
            @Override
            public void start(Attributes attrs) {
                // Any failure here, such as a NumberFormatException on a non-numeric attribute, is
                // logged, and only that element is dropped; parsing continues with the next tf.
                try {
                    // Every value defaults to -1, so a missing attribute fails the non-negative
                    // check below.
                    int startIndex = -1;
                    int endIndex = -1;
                    int flow = -1;
                    int speed = -1;
                    if (attrs.getValue(SI) != null) {
                        startIndex = Integer.parseInt(attrs.getValue(SI));
                    }
                    if (attrs.getValue(EI) != null) {
                        endIndex = Integer.parseInt(attrs.getValue(EI));
                    }
                    if (attrs.getValue(FL) != null) {
                        flow = Integer.parseInt(attrs.getValue(FL));
                    }
                    if (attrs.getValue(SP) != null) {
                        speed = Integer.parseInt(attrs.getValue(SP));
                    }
                    // Keep the highest flow value seen so far
                    if (flow > flowInformation) {
                        flowInformation = flow;
                    }
                    // An entry is kept only when all four values are present and non-negative. The
                    // maximum flow is raised before this check, so fl=3 with no si still sets
                    // flowInformation to 3 while adding no TrafficFlow.
                    if (startIndex >= 0 && endIndex >= 0 && flow >= 0 && speed >= 0) {
                        data.add(new TrafficFlow(startIndex, endIndex, flow, speed));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing traffic flow", e);
                }
            }
        });
        
        Xml.parse(xml, root.getContentHandler());
        return data;
    }


    public int getFlowInformation() {
        return flowInformation;
    }    
}
