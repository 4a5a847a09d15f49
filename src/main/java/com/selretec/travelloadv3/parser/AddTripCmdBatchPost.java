package com.selretec.travelloadv3.parser;

import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Posts a JSON trip batch and splits the XML reply into per-trip successes and errors.
 */
public class AddTripCmdBatchPost {

    private static final String TAG = AddTripCmdBatchPost.class.getSimpleName();

    /**
     * Send the trips list to the server
     *
     * @return A map representing the Trip Id  (or error) associated to the trip name
     */
    public AddTripResult addTrips(JSONObject json) throws IOException, ParserConfigurationException,
                                                        SAXException, TLErrorException {
        // The body is encoded as UTF-8; the content type is set on the entity as JSON.
        StringEntity se = new StringEntity(json.toString(), HTTP.UTF_8);
        se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        final String url = URLUtils.getAddTripsURL();
        final String xmlResult = HttpUtils.doHttpPost(url, se);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not process DTDs or external entities from the response:
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(new InputSource(new StringReader(xmlResult)));

        AddTripResult result = new AddTripResult();

        NodeList okTrips= doc.getElementsByTagName("ok");
        for (int i = 0; i < okTrips.getLength(); ++i) {
            NamedNodeMap namedNodeMap = okTrips.item(i).getAttributes();
            if (namedNodeMap.getLength() == 0) {
                // no trip created but ok
                result.noTripButOk = true;
            } else {
                // An ok element with any attribute is assumed to have both tna and tid; if either
                // is missing this throws NullPointerException. A repeated tna keeps only the last
                // tid.
                final String tna = namedNodeMap.getNamedItem("tna").getNodeValue();
                final String tid = namedNodeMap.getNamedItem("tid").getNodeValue();
                result.ok.put(tna, tid);
            }
        }

        NodeList errorTrips= doc.getElementsByTagName("error");
        for (int i = 0; i < errorTrips.getLength(); ++i) {
            NamedNodeMap namedNodeMap = errorTrips.item(i).getAttributes();
            // if we have error code attribute we should check if we have global error and reject:
            if (namedNodeMap.getNamedItem("code") != null) {
                // If checkXMLError throws, the whole batch fails; if it returns, the element is
                // still read as a single-trip error below.
                ErrorUtils.checkXMLError(xmlResult, url);
            }

            // in other case this is single trip error so record it and continue with others:
            final String tna = namedNodeMap.getNamedItem("tna").getNodeValue();
            final String message = namedNodeMap.getNamedItem("message").getNodeValue();
            result.error.put(tna, message);
        }

        return result;
    }

    public static class AddTripResult {
        public boolean noTripButOk = false;
        public final Map<String, String> ok = new HashMap<String, String>();
        public final Map<String, String> error = new HashMap<String, String>();

        public boolean isOk() {
            // Any single error makes the batch not ok, even if some trips were created; no ok and
            // no empty ok element also counts as not ok.
            return error.isEmpty() && (ok.size() > 0 || noTripButOk);
        }
    }

}
