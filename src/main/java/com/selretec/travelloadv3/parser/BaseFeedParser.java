/*
 * Base for the XML feed parsers. It stores the feed URL once and offers two fetch helpers, GET and
 * POST, that return the raw response text after a soft error check. Subclasses call one of the
 * helpers, then parse the string themselves using the short tag and attribute name constants
 * declared here.
 */
package com.selretec.travelloadv3.parser;

import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.xml.sax.SAXException;

public abstract class BaseFeedParser {

	private static final String TAG = "TL.BaseFeedParser.java";

	/**
	 * This is a literal reply text rather than a tag or attribute name, unlike the constants that
	 * follow.
	 */
	static final String UP_TO_DATE = "<up_to_date/>";
	static final String URL = "url";
	static final String STATUS = "stu";
	
	/**
	 * DATA and DAT below hold the same "dat" value, so either name matches the same tag or
	 * attribute.
	 */
	static final String DATA = "dat";
	static final String COMPONENTS = "cmp";
	static final String EVENT = "evn";
	static final String NAM = "nam";
	static final String LGO = "lgo";
	static final String ALO = "alo";
	static final String ADT = "adt";
	static final String DLO = "dlo";
	static final String DDT = "ddt";
    static final String ATI = "ati";
    static final String DTI = "dti";
	static final String SUM = "sum";
	static final String DETAILS = "det";
	static final String TXT = "txt";
	static final String LTS = "lts";
	static final String DEP = "dep";
	static final String END = "end";
	static final String TRP = "trp";
	static final String STA = "sta";
	static final String PRE = "pre";
	static final String DAT = "dat";
	static final String CTP = "ctp";
	static final String CTR = "ctr";
	static final String MTN = "mtn";
	static final String THC = "thc";
	static final String CKS = "cks";
	static final String EML = "eml";
	static final String TEL = "tel";
	static final String ETP = "etp";
	static final String DAY = "day";
	static final String CAT = "cat";
	static final String UID = "uid";
	static final String CID = "cid";
	static final String CX1 = "cx1";
	static final String CX2 = "cx2";
	static final String FIELDS = "fds";
	static final String OID = "oid";
	static final String AID = "aid";
	static final String LIC = "lic";
	static final String KEY = "key";
	static final String TRAVEL_AGENCY = "tra";
	static final String NEW = "new";
	static final String VUID = "vuid";
	static final String AGN = "agn";
	static final String CITY = "cty";
	static final String ISO = "iso";
	static final String COUNTRY = "cnt";
	static final String TID = "tid";
	
	static final String TDS = "tds";
	static final String MAN = "man";
	static final String ALT = "alt";
	static final String CALENDAR = "cal";
	static final String YMD = "ymd";
	static final String LAT = "lat";
	static final String LON = "lon";
	static final String XML = "xml";
	static final String CIX = "cix";
	static final String CHECKIN = "ciu";
	static final String AAC = "aac";
	static final String TCD = "tcd";
    static final String DAC = "dac";
	static final String REM = "rem";
	static final String TYP = "typ";
	static final String TZN = "tzn";
	static final String VAL = "val";
    
    static final String AIB = "aib";		// arr info bus
    static final String DIB = "dib";		// dep info bus

	/**
	 * The field is final and set only in the constructor, so one parser instance always targets
	 * the same feed URL.
	 */
	protected final String url;

	protected BaseFeedParser(String feedUrl)
	{
		this.url = feedUrl;
	}
	
	/**
	 * The GET response goes through ErrorUtils.softCheckXMLError before it is returned. Any
	 * TLErrorException or SAXException raised by that check reaches the caller in place of the
	 * xml.
	 */
	protected String getXml() throws IOException, TLErrorException, SAXException
	{	
		// Retrieve the xml:
		String xml = HttpUtils.doHttpGet(url);

		// Do the soft error checking:
		ErrorUtils.softCheckXMLError(xml, this.url);
		
		return xml;
	}

	// Get the Xml by HTTP POST:
	protected String getXmlByHttpPost(HttpEntity httpEntity) throws IOException, TLErrorException, SAXException
	{
		// Retrieve the xml:
		String xml = HttpUtils.doHttpPost(url, httpEntity);

		// Do the soft error checking:
		ErrorUtils.softCheckXMLError(xml, this.url);
		
		// The POST variant returns only after the same soft check as getXml, with httpEntity sent
		// as the request body to the same url.
		return xml;
	}
}
