package com.selretec.travelloadv3.model;

import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.cache.SingleFileCache;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Persister;

/**
 * Root of the cached messages XML file.
 */
public class TLMessageList {
	
    @ElementList(inline=true, entry="msg", required=false)
    public List<TLMessage> messages;

	@Attribute(required=false)
	public String dat;
    
	public TLMessageList() {
		messages = new ArrayList<TLMessage>();
	}
	
    /**
     * Reads the cached messages list
     * @return the messages list
     */
    public static List<TLMessage> getMessages() {
		try {
			// A null URL with no forced fetch reads only the local cache file.
			String messageString = getCache().loadString(null, false);
			// Any failure (missing file, bad XML) is swallowed and yields an empty list, so
			// callers never get null from here.
			TLMessageList messages = new Persister().read(TLMessageList.class, messageString, false);
			return messages.messages;
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<TLMessage>(0);
		}
    }
	
    /**
     * Downloads the messages from the server
     * @param forceFetch if true, will force the download
     * @return the list of messages
     */
	public static List<TLMessage> getMessages(boolean forceFetch)
			throws Exception {
		String url = URLUtils.getMessages();
		String messageString = getCache().loadString(url, forceFetch);
		// Server error replies are rejected before parsing, so they are neither parsed as messages
		// nor returned.
		ErrorUtils.checkXMLError(messageString, url);
		TLMessageList messages = new Persister().read(TLMessageList.class, messageString, false);
		return messages.messages;
	}
	

	/**
	 * Returns the file cache for the messages
	 * @return the messages file cache
	 */
	public static SingleFileCache getCache() {
		// A new cache object per call; all callers share the same "messages.xml" file.
		return new SingleFileCache("messages.xml");
	}

}
