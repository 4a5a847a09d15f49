/*
 * Models one itinerary parsed from XML with Simple XML, and selects and loads the itinerary the
 * app shows: the future one, a named range or a booking trip, chosen by a stored preference.
 * Static loaders read each kind through a file cache (one file for the future itinerary, per-tid
 * files for the others), parse it, and keep parsed objects in a shared in-memory map. Named and
 * booking loaders load the future itinerary first, because the range or trip that frames them is
 * looked up in its tns and tds lists. Several XML attribute accessors read and write the User
 * singleton rather than instance fields, so parsing any itinerary updates user state. Writing a
 * freshly downloaded future itinerary clears the memory cache, flags named and booking caches for
 * update and queues booking feedback for new trips.
 */
package com.selretec.travelloadv3.model;

import android.util.Log;

import com.selretec.travelloadv3.activity.AgencyFragment;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.preference.PushManager;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.ExceptionAsyncTask;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.cache.FileCache;
import com.selretec.travelloadv3.utils.cache.FileCacheListener;
import com.selretec.travelloadv3.utils.cache.SingleFileCache;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.PersistenceException;

public class TLItinerary implements Serializable {
	
	private static final long serialVersionUID = -5513750932662048411L;
	
	private static final String PREF_KEY_CURRENT_ITINERARY = "current_itinerary";	
	private static final String PREF_VAL_FUTURE = "future";
	private static final String PREF_VAL_NAMED = "named-";
	private static final String PREF_VAL_BOOKING = "booking-";   
	private static final String TAG = TLItinerary.class.getSimpleName();	
	/**
	 * Parsed itineraries keyed by cache.getFileNameUpToDate(tid), shared by every loader; entries
	 * are replaced on each parse and emptied by clearMemoryCache.
	 */
	private static Map<String, TLItinerary> itineraryMemoryCache = new ConcurrentHashMap<String, TLItinerary>();
		
	@Attribute(required=false)
	public String loc;
	@Attribute(required=false)
	public String isp;
	@Attribute(required=false)
	public String adm;	
	
	/**
	 * Holds the parsed dat attribute only until afterRead copies it into cal.lastUpdate; getDat
	 * reads the calendar, so writing XML emits the calendar's value, not this field.
	 */
	private String dat;
	@Element(required=false)
	public TLCalendar cal = new TLCalendar();
	@ElementList(required=false)
	public List<TLComponent> det = new ArrayList<TLComponent>();
	@Element(required=false)
	public TLCities cty = new TLCities();
	@Element(required=false)
	public TLCountries cnt = new TLCountries();
	@ElementList(required=false)
	public List<TLTravelAgency> tra = new ArrayList<TLTravelAgency>();
	@Element(required=false)
	public TLCampaign cam;
	@ElementList(required=false)
	public List<TLTrip> tds = new ArrayList<TLTrip>();
	@Element(required=false)
	public Ens ens = new Ens();
	@ElementList(required=false)
	public List<TLTripNamedRange> tns = new ArrayList<TLTripNamedRange>();
	
	public TLTrip refBookingTrip;
	public TLTripNamedRange refNamedRange;
	
	/**
	 * The uid, cks, pre, tmu and vuid attributes are not stored on the itinerary; they pass
	 * straight through to User, so reading any itinerary XML overwrites these user values.
	 */
	@Attribute(required=false)
	public String getUid() {
		return User.getInstance().getUserID();
	}

	@Attribute(required=false)
	public void setUid(String uid) {
		User.getInstance().setUserID(uid);
	}
	
	@Attribute(required=false)
	public String getCks() {
		return User.getInstance().getUsertoken();
	}
	
	@Attribute(required=false)
	public void setCks(String cks) {
		User.getInstance().setUsertoken(cks);
	}
	
	@Attribute(required=false)
	public String getPre() {
		return User.getInstance().getPremiumUntilDate();
	}
	
	/**
	 * Any pre attribute present in the XML marks the user as premium with that value as the end
	 * date.
	 */
	@Attribute(required=false)
	public void setPre(String pre) {
		User.getInstance().setPremium(true, pre);
	}
	
	@Attribute(required=false)
	public String getDat() {
		return cal.lastUpdate;
	}
	
	@Attribute(required=false)
	public void setDat(String updated) {
		this.dat = updated;
	}
	
	@Attribute(required=false)
	public boolean getTmu() {
		return User.getInstance().isManagedUser();
	}
	
	@Attribute(required=false)
	public void setTmu(boolean tmu) {
		User.getInstance().setManagedUser(tmu);
	}
	
	@Attribute(required=false)
	public String getVuid() {
		return User.getInstance().getEmailOrVuid();
	}
	
	@Attribute(required=false)
	public void setVuid(String vuid) {
		// A missing or empty vuid leaves the stored value untouched.
		if (vuid != null && !"".equals(vuid))
			User.getInstance().setEmailOrVuid(vuid);	
	}
	
	public TLItinerary() {
		// The calendar needs a back-link to its itinerary; afterRead sets it again because parsing
		// may replace cal.
		cal.itinerary = this;
	}
	
	@Commit
	public void afterRead() {
		// Runs after Simple XML has filled the fields, when cal may be a newly parsed object that
		// lacks both the update stamp and the back-link.
		cal.lastUpdate = dat;
		cal.itinerary = this;
		User user = User.getInstance();
		
		// The push address list is reset first, so an itinerary without rec entries leaves the
		// user with no push addresses.
		user.setPushEmailAdress(new String[0]);
		for (Rec rec : ens.rec)
			user.addPushEmailAddress(rec.eml);
		
		user.setPushEmailSelectedFlightsOnly(ens.isSelectedFlightsOnly());
	}
	
	public boolean isFutureItinerary() {
		// The kind is decided only by which reference a loader attached; a named or booking load
		// whose tid is missing from the future itinerary therefore reports itself as future.
		return refNamedRange == null && refBookingTrip == null;
	}
	
	public boolean isNamedItinerary() {
		return refNamedRange != null;
	}

	public boolean isBookingItinerary() {
		return refBookingTrip != null;
	}
	
	public List<TLDay> getItineraryDays(boolean addSpecialBanner) {
		// The future itinerary shows days from the future only; named and booking itineraries show
		// their whole calendar.
		return (isFutureItinerary() ? cal.getDaysFuture(addSpecialBanner) : cal.getDaysAllTime(addSpecialBanner));
	}
	
	public Date getStartDate() {
		// A booking trip takes precedence over a named range; with neither, start and end are both
		// the current time.
		return (refBookingTrip != null ? refBookingTrip.getStartDate() 
			               : (refNamedRange != null ? refNamedRange.getStartDate() : new Date()));
	}

	public Date getEndDate() {
		return (refBookingTrip != null ? refBookingTrip.getEndDate() 
							   : (refNamedRange != null ? refNamedRange.getEndDate() : new Date()));
	
	}
	
	// Resolves the itinerary currently selected in the preferences.
	public static TLItinerary getItinerary() {
		TLItinerary result;
		// Stored values are "future", "named-" plus a tid or "booking-" plus a tid; for example
		// "booking-42" strips the 8-character prefix and loads booking tid "42". Any other value
		// is logged and falls back to the future itinerary.
		String current = User.getInstance().getPreference(PREF_KEY_CURRENT_ITINERARY, PREF_VAL_FUTURE);
		if (PREF_VAL_FUTURE.equals(current))
			result = TLItinerary.getFutureItinerary();
		else if (current.startsWith(PREF_VAL_NAMED)) {			
			result = TLItinerary.getNamedItinerary(current.substring(PREF_VAL_NAMED.length()));
		} else if (current.startsWith(PREF_VAL_BOOKING)) { 
			result = TLItinerary.getBookingItinerary(current.substring(PREF_VAL_BOOKING.length()));
		} else {
			Log.e(TAG, "No such itinerary in cache: " + current + ", defaulting to future itinerary.");
			result = TLItinerary.getFutureItinerary();
		}
		return result;
	}
	
	/**
	 * These setters write the preference key that getItinerary reads, so they decide which
	 * itinerary the next call returns.
	 */
	public static void setCurrentItineraryFuture() {
		User.getInstance().setPreference(PREF_KEY_CURRENT_ITINERARY, PREF_VAL_FUTURE);
	}
	
	public static void setCurrentItineraryNamed(String tid) {
		User.getInstance().setPreference(PREF_KEY_CURRENT_ITINERARY, PREF_VAL_NAMED + tid);
	}

	public static void setCurrentItineraryBooking(String tid) {
		User.getInstance().setPreference(PREF_KEY_CURRENT_ITINERARY, PREF_VAL_BOOKING + tid);
	}	

	public static synchronized TLItinerary getFutureItinerary() {
		TLItinerary result;
		// Reads only from cache (no URL, no forced update); any failure is reported and replaced
		// by an empty itinerary, so callers never receive null from this overload.
		try {
			result = TLItinerary.getFutureItinerary(null, false, false, null);
		} catch (Exception e) {
			ErrorUtils.handleExceptions(null, e);
			result = new TLItinerary();
		}		
		return result;
	}

	public static synchronized TLItinerary getFutureItinerary(boolean update, boolean business, Set<TLEvent> eventsToDelete) throws TLErrorException, IOException {
		// The cached future calendar's lastUpdate and the events to delete go into the details
		// URL, so the server can answer relative to what is already stored.
		TLCalendar cal = TLItinerary.getFutureItinerary().cal;
		String url = URLUtils.getDetails(cal != null ? cal.lastUpdate : null, eventsToDelete);
		return TLItinerary.getFutureItinerary(url, update, business, null);
	}
	
	/**
	 * Downloads the future itinerary, forcing a refresh, and sends the booking feedback.
	 * @return The default itinerary
	 * @throws TLErrorException 
	 * @throws IOException 
	 */
	public static synchronized TLItinerary getFutureItineraryInitial() throws TLErrorException, IOException {
		// A null last-update and no deletions request the full itinerary rather than changes since
		// the last download.
		String url = URLUtils.getDetails(null, null);
		return TLItinerary.getFutureItinerary(url, true, true, null);
	}
	
	/**
	 * Order of work: snapshot the previously cached itinerary, load or download through
	 * getCachedItinerary, mark its calendar as future, refresh push reminders if the file changed,
	 * optionally send booking feedback, then compare old and new for the logo cache.
	 */
	public static synchronized TLItinerary getFutureItinerary(String url, boolean update, final boolean business, final FileCacheListener<String, TLErrorException> listener) throws TLErrorException, IOException {
		SingleFileCache cache = getFutureCache();
		TLItinerary oldItinerary = new TLItinerary();		
		try {
			// Read from cache only, so this snapshot shows what was stored before any download
			// below; an empty cache leaves the blank itinerary.
			oldItinerary = getCachedItinerary(cache.getCache(), "", null, false, null);
		} catch (Exception e) {
			// nothing in the cache. fine.
		}
        // Called only when new XML is about to be written: forwards to the caller's listener,
        // drops the memory cache and flags other caches, then queues feedback for new trips. A
        // parse failure here is reported but still returns true, so the write goes ahead.
        FileCacheListener<String,TLErrorException> cacheListener = new FileCacheListener<String,TLErrorException>() {
			@Override
			public boolean onWriteCache(String xml) throws TLErrorException {
				if (listener != null) {
					listener.onWriteCache(xml);
				}
		        clearItineraryCaches(false);
	        	try {
	        		TLItinerary update = new org.simpleframework.xml.core.Persister().read(TLItinerary.class, xml, false);
	        		updateFeedbackQueue(update.tds);
	        	} catch (Exception e) {
	        		ErrorUtils.handleExceptions(null, "Could not queue booking feedback", e);
	        	}
	            return true;
			}
        };
		// The future itinerary lives in a single file, so its tid key is the empty string.
		TLItinerary itinerary = TLItinerary.getCachedItinerary(cache.getCache(), "", url, update, cacheListener);
		itinerary.cal.isFutureCalendar = true;
		if (cache.getCache().isCacheUpdatedOnLastLoad())
			PushManager.updateReminders(null);
		if (business)
			TLItinerary.asyncSendBookingFeedback(null, null);
		AgencyFragment.clearLogoCache(oldItinerary, itinerary);
		return itinerary;
	}
	
	public static SingleFileCache getFutureCache() {
		// Each call returns a fresh handle; callers share state only through the file itself.
		return new SingleFileCache("itinerary-future.xml");
	}
	

	/**
	 * Stores one OpenFeedback per trip marked new, keyed by its tid with a pnr of the form
	 * "aid,oid"; an empty list stores nothing.
	 */
	private static void updateFeedbackQueue(List<TLTrip> trips) {
		if (trips.size() > 0) {
			for (TLTrip bt : trips) {
				if (bt.isNew()) {
					String pnr = bt.aid + "," + bt.oid;
					TLApplication.getDB().persistFeedback(new OpenFeedback(bt.tid, pnr));
				}
			}
		}		
	}
	
	/**
	 * Picks trips in order of precedence: only the given tid if specificOnly is set, otherwise
	 * trips fully inside range if range is set, otherwise all trips starting today or later. It
	 * then keeps only new trips with an open feedback row, joins their aid,oid pairs and sends
	 * them in one background GET request.
	 */
	public static void asyncSendBookingFeedback(String specificOnly, TLTripNamedRange range) {
		List<TLTrip> trips = TLItinerary.getFutureItinerary().tds;
		final List<TLTrip> feedbackTrips = new ArrayList<TLTrip>();
		
		if (specificOnly != null) {
			TLTrip trip = TLItinerary.getFutureItinerary().getBookingTrip(specificOnly);
			if (trip != null)
				feedbackTrips.add(trip);
		} else if (specificOnly == null && range == null) {
			for (TLTrip trip : trips) {
				// Compared with the start of today, so a trip starting at 00:00 today is kept even
				// though that time has passed.
				if (!trip.getStartDate().before(DateUtils.getStartOfDay(new Date()).getTime())) // remove those that are in the past already
					feedbackTrips.add(trip);
			}
		} else if (range != null) {
			for (TLTrip trip : trips) {
				if (!trip.getStartDate().before(range.getStartDate()) && !trip.getEndDate().after(range.getEndDate()))
					feedbackTrips.add(trip);
			}
		}
		
		// Walks backwards so remove(i) never shifts an entry that is still to be visited.
		for (int i = feedbackTrips.size() - 1; i >= 0; i--) {
			// remove those that have no open feedback in the DB or are no longer new
			TLTrip trip = feedbackTrips.get(i);
			OpenFeedback fb = TLApplication.getDB().getFeedback(trip.tid);
			if (fb != null && trip.isNew()) {
				// keep this trip, its feedback will be requested
			} else {
				// A row whose trip is no longer new is stale and is deleted here; a new trip
				// without a row is simply skipped.
				if (fb != null)
					TLApplication.getDB().deleteFeedback(fb);
				feedbackTrips.remove(i);
			}
		}
		
		if (feedbackTrips.size() > 0) {
			// For two trips with aid A1, oid X and aid A2, oid Y the queue becomes "A1,X;A2,Y".
			StringBuilder sb = new StringBuilder();
			for (TLTrip trip : feedbackTrips) {
				if (sb.length() != 0)
					sb.append(";");
				sb.append(trip.aid).append(",").append(trip.oid);
			}
			final StringBuilder feedbackQueue = sb;
			new ExceptionAsyncTask<Void, Void, Void>() {
				@Override
				public Void doInBackground() throws Exception {
					try {
						String startURL = URLUtils.getFeedbackUrl(feedbackQueue.toString());
						String result = HttpUtils.doHttpGet(startURL);
						ErrorUtils.checkXMLError(result, startURL);
						
						// Rows are deleted only after the response passes the XML error check; if
						// the request fails the rows stay, so those trips are selected again on a
						// later call while still new.
						for (TLTrip trip : feedbackTrips) {
							OpenFeedback fb = TLApplication.getDB().getFeedback(trip.tid);
							if (fb != null)
								TLApplication.getDB().deleteFeedback(fb);							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				protected void onPostExecute(Exception exception, Void result) {
					if (exception != null) {
						Log.e(TAG, "", exception);					
					}
				}
				
			}.execute();
		}
		
	}	

	/**
	 * Returns the cached named itinerary, or an empty one if it cannot be read.
	 * @param tid
	 * @return
	 */
	public static TLItinerary getNamedItinerary(String tid) {
        // Takes the same class lock as the four-argument overload, so reads of the named cache run
        // one at a time; any failure gives an empty itinerary.
        synchronized (TLTripNamedRange.class) {
        	TLItinerary result;        
        	try {
				result = TLItinerary.getNamedItinerary(tid, null, false, false);
			} catch (Exception e) {
				Log.i(TAG,"Could not read from cache. This is ok if the cache is still empty. "+e.getMessage());
				result = new TLItinerary();
			}        	
        	return result;
        }
	}

	public static TLItinerary getNamedItinerary(final String tid, String url, boolean update, final boolean business) throws TLErrorException, IOException {
		// Loaded before taking the TLTripNamedRange lock; the future loader holds the TLItinerary
		// class lock instead.
		TLItinerary futureItinerary = getFutureItinerary();
		synchronized (TLTripNamedRange.class) {
			TLItinerary result = TLItinerary.getCachedItinerary(getNamedCache(), tid, url, update, new FileCacheListener<String,TLErrorException>() {
				@Override
				public boolean onWriteCache(String result)
						throws TLErrorException {
					// After a new named file is written, feedback is sent for trips lying inside
					// this range of the future itinerary.
					if (business) {						
						TLItinerary.asyncSendBookingFeedback(null, TLItinerary.getFutureItinerary().getNamedRange(tid));
					}
					return true;
				}
			});
			// Set on every call, including memory-cache hits, because the cached object itself is
			// returned; a null here means the tid is not in the future itinerary's tns.
			result.refNamedRange = futureItinerary.getNamedRange(tid);
			return result;
		}
	}
	
	public static FileCache getNamedCache() {
		// Each call returns a fresh handle over the per-tid named itinerary files.
		return new FileCache("itinerary-named-", ".xml");
	}

	public static TLItinerary getBookingItinerary(String tid) {
		// Mirrors getNamedItinerary but locks on TLTrip.class; a read failure is logged and gives
		// an empty itinerary.
		synchronized (TLTrip.class) {
			try { 
				TLItinerary itinerary = getBookingItinerary(tid, null, false, false);
				return itinerary;
			} catch (Exception e) {
				Log.w(TAG,"Could not read from cache. This is ok if the cache is still empty. "+e.getMessage());	
				return new TLItinerary();
			}
		}
	}
	
	public static TLItinerary getBookingItinerary(final String tid, String url, boolean update, final boolean business) throws TLErrorException, IOException {
		TLItinerary futureItinerary = getFutureItinerary();
		synchronized (TLTrip.class) {
			TLItinerary result = TLItinerary.getCachedItinerary(getBookingCache(), tid, url, update, new FileCacheListener<String,TLErrorException>() {
				@Override
				public boolean onWriteCache(String result)
						throws TLErrorException {
					if (business) {						
						// After a new booking file is written, feedback is sent for this trip
						// only.
						TLItinerary.asyncSendBookingFeedback(tid, null);
					}
					return true;
				}
			});
			// Like the named case, reassigned on each call and null when the future itinerary has
			// no trip with this tid.
			result.refBookingTrip = futureItinerary.getBookingTrip(tid);
			return result;
		}
	}
	
	public static FileCache getBookingCache() {
		return new FileCache("itinerary-booking-", ".xml");
	}
	
	/**
	 * Get the cached or downloaded itinerary. This loads the items into the cache.
	 * @param cache
	 * @param tid
	 * @param url
	 * @param update
	 * @param injectedListener
	 * @return
	 * @throws TLErrorException
	 * @throws IOException
	 */
	private static TLItinerary getCachedItinerary(FileCache cache, final String tid, final String url, boolean update, final FileCacheListener<String, TLErrorException> injectedListener) throws TLErrorException, IOException {
		TLItinerary result;
		
		
		// Fast path: if no update is forced and the file cache reports this tid up to date, the
		// object already parsed from that file is returned without touching the disk.
		if (!update && !cache.isUpdateNeeded(tid)) {
			result = itineraryMemoryCache.get(cache.getFileNameUpToDate(tid));
			if (result != null) {
				return result;
			}
		}
		// Checks downloaded XML before it is written: a Simple XML PersistenceException becomes
		// TLErrorException "-101", any other parse failure returns false, and the injected
		// listener runs only when the parse succeeds.
		FileCacheListener<String,TLErrorException> listener = new FileCacheListener<String,TLErrorException>() {
			@Override
			public boolean onWriteCache(String result) throws TLErrorException {
				boolean success = false;
				ErrorUtils.softCheckXMLError(result, url);
	        	try {
	        		new org.simpleframework.xml.core.Persister().read(TLItinerary.class, result, false);
	        		success = true;
	        	} catch (Exception e) {
	        		Log.e(TAG, "", e); // We have to catch the exception and rethrow the TLErrorException here.
	        		if (e instanceof PersistenceException) {
	        			throw new TLErrorException("-101", "", "", e);
	        		}
	        		return success;
	        	}
	        	
	        	if (injectedListener != null)
	        		injectedListener.onWriteCache(result);
	        	
	            return success;
			}
        };

		String xml = cache.loadString(tid, url, update, listener);
		
		ErrorUtils.softCheckXMLError(xml, url);
        
        try {
        	long start = System.currentTimeMillis();
        	// The parsed object goes into the memory map under the up-to-date file name, so the
        	// fast path above finds it next time.
        	result = new org.simpleframework.xml.core.Persister().read(TLItinerary.class, xml, false);
        	itineraryMemoryCache.put(cache.getFileNameUpToDate(tid), result);
        	Log.v(TAG, "Parsing " + cache.getFileNameUpToDate(tid) + " took " + (System.currentTimeMillis() - start) + "ms for " + result.det.size() + " components");
        } catch (Exception e) {
        	// A parse failure is reported together with the raw XML and gives an empty itinerary
        	// that is not put in the memory cache.
        	ErrorUtils.handleExceptions(null, "Failed to parse cached itinerary " + cache.getFileNameUpToDate(tid) + "\n" + xml, e);
        	result = new TLItinerary();
        }        	
        return result;
	}


	/**
	 * Cleanup these local itineraries
	 * @param loginLogout true to delete the named and booking cache files, false to only mark them as outdated
	 */
	public static void clearItineraryCaches(boolean loginLogout) {
		// The memory map is emptied first so later loads go back to the files instead of returning
		// stale objects.
		clearMemoryCache(true);
		// The future file is cleaned up in both modes; only named and booking files differ between
		// login/logout and a plain refresh.
		TLItinerary.getFutureCache().cleanup();
		if (loginLogout) {
			TLItinerary.getNamedCache().cleanup(null); // remove all produced cache files
			TLItinerary.getBookingCache().cleanup(null); 
		} else {		
			TLItinerary.getNamedCache().setUpdateNeeded(Collections.<String>emptySet());
			TLItinerary.getBookingCache().setUpdateNeeded(Collections.<String>emptySet());
		}
	}
	
	/**
	 * With deleteFuture false and a cached future file, the future itinerary is loaded before the
	 * map is cleared and put back under its up-to-date name, so it alone survives.
	 */
	public static void clearMemoryCache(boolean deleteFuture) {
		TLItinerary futureItinerary = null; 
		if (!deleteFuture && TLItinerary.getFutureCache().isCached()) {
			futureItinerary = TLItinerary.getFutureItinerary();   
		}
		TLItinerary.itineraryMemoryCache.clear();
		if (!deleteFuture && futureItinerary != null)
			TLItinerary.itineraryMemoryCache.put(TLItinerary.getFutureCache().getFileNameUpToDate(), futureItinerary);
	}	
	
	public static Calendar getNewEventDefaultStartDate() {
		TLItinerary itinerary = TLItinerary.getItinerary();
    	Calendar date;
    	// Within the itinerary's range use now, otherwise take the current clock time
    	// and paste it to the start date
    	if (itinerary.getStartDate().before(new Date()) && itinerary.getEndDate().after(new Date())) {
    		date = Calendar.getInstance();
    	} else {
    		date = Calendar.getInstance(); // for the time
        	int hour = date.get(Calendar.HOUR_OF_DAY);
        	int minutes = date.get(Calendar.MINUTE);
        	date.setTime(itinerary.getStartDate());
        	date.set(Calendar.HOUR_OF_DAY, hour);
        	date.set(Calendar.MINUTE, minutes);
    	}    	
		return date;		
	}
	
	/**
	 * Builds a standalone calendar holding only events whose cid starts with the given prefix,
	 * each in a copy of its original day; days without a match are left out. A new itinerary wraps
	 * it so back-links resolve, but that itinerary has no components, cities or bookings.
	 */
	public TLCalendar getCalendarFilteredByCid(String cid) {
		TLCalendar result = new TLCalendar();
		
		List<TLDay> days2 = new LinkedList<TLDay>();
		List<TLDay> days1 = this.cal.getDaysAllTime(false);
		for (TLDay day1 : days1) {
			TLDay day2 = null;
			for (TLEvent event1 : day1.getEvents(false)) {
				if (event1.cid.startsWith(cid)) {
					if (day2 == null) {
						// The day copy is made on the first matching event only, so each original
						// day yields at most one filtered day.
						day2 = new TLDay(day1);
						day2.calendar = result;
						days2.add(day2);
					}
					day2.add(event1);
				}
			}
		}
		result.itinerary = new TLItinerary();
		result.itinerary.cal = result;
		result.setDays(days2);
		return result;
	}
	
	public TLComponent getComponent(String cid) {
		// Linear search for the first component with an equal cid, or null if none; cid must be
		// non-null.
		TLComponent result = null;
		for (TLComponent cmp : this.det) {
			if (cid.equals(cmp.cid)) {
				result = cmp;
				break;
			}
		}
		return result;		
	}

	public TLCountries getCountries() {
		return this.cnt;
	}

	public TLEvent getEvent(String cid) {
		return cal.getEvent(cid); 
	}

	public TLCalendar getCalendar() {
		return cal;
	}

	public TLCityData getCity(String cid) {
		// Returns the first city with an equal cid, or null when there is none.
		TLCityData result = null;
		for (TLCityData city : cty.datas) {
			if (city.cid.equals(cid)) {
				result = city;
				break;
			}
		}
		return result;		
	}

	public ArrayList<TLCityData> getCities() {
		return cty.datas;
	}

	// Booking data
	
	public TLTripNamedRange getNamedRange(String tid) {
		// Returns the first named range with this tid, or null; named and booking loaders use this
		// to attach refNamedRange.
		TLTripNamedRange result = null;
		for (TLTripNamedRange trip : tns) {
			if (trip.tid.equals(tid)) {
				result = trip;
				break;
			}
		}
		return result;		
	}
	
	public @Nullable TLTrip getBookingTrip(String tid) {
		// Returns null when no trip has this tid, for instance before the future itinerary has
		// been downloaded.
		TLTrip result = null;
		for (TLTrip trip : tds) {
			if (trip.tid.equals(tid)) {
				result = trip;
				break;
			}
		}
		return result;		
	}	
	
	public TLTravelAgency getAgency(String aid) {
		// Returns the first agency with this aid, or null.
		TLTravelAgency result = null;
		for (TLTravelAgency agency : tra) {
			if (agency.aid.equals(aid)) {
				result = agency;
				break;
			}
		}
		return result;
	}	
	
	public boolean isAdmin() {
		// Only the exact string "true" counts; any other value or a missing attribute means not
		// admin.
		return (this.adm != null && "true".equals(this.adm));
	}

	/**
	 * Notification settings read by afterRead: the sel flag for selected flights only and the
	 * inline list of recipient addresses.
	 */
	static class Ens implements Serializable {

		private static final long serialVersionUID = -6128567291947246373L;

		@Attribute(required=false)
		String sel = "false";

		public boolean isSelectedFlightsOnly() {
			return "true".equals(this.sel);
		}

		@ElementList(inline=true, required=false)
		List<Rec> rec = new ArrayList<Rec>();
	}
	
	/**
	 * One push recipient; its eml attribute is copied into the user's push addresses.
	 */
	static class Rec implements Serializable {

		private static final long serialVersionUID = -775658927045446676L;
		
		@Attribute(required=false)
		String eml;
	}
}
