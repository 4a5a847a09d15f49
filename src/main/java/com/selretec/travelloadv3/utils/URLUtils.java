package com.selretec.travelloadv3.utils;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLTrip;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.model.rail.RailSearch;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Builds every URL the app requests, all on the one server of {@link Config}. Backend commands
 * carry the user's identity ("usr", the e-mail or virtual user id), the encrypted password
 * ("passwd", accounts only), the app language and, in demo mode, "demo=1".
 */
public class URLUtils {

	/** What a favourite request does with the given location. */
	public enum FavouriteAction {
		CREATE, UPDATE
	}

	/**
	 * Percent-encodes a value for a URL query; null gives an empty string.
	 */
	public static String encodeString(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A URL of an outside service (no identity). */
	private static String service(String command) {
		return Config.getServerUrl() + command + "?lang=" + Utils.getAppLanguage();
	}

	/** A URL of a backend command, with the identity of the current user. */
	private static String backend(String command) {
		User user = User.getInstance();
		StringBuilder sb = new StringBuilder(service(command));
		sb.append("&usr=").append(encodeString(user.getEmailOrVuid()));
		if (!user.isVirtualUser()) {
			sb.append("&passwd=").append(user.getEncryptedPassword());
		}
		if (user.isDemoMode()) {
			sb.append("&demo=1");
		}
		return sb.toString();
	}

	private static String param(String name, String value) {
		return value == null ? "" : "&" + name + "=" + encodeString(value);
	}

	// users

	public static String getVUserCreateUrl() {
		return service("user/virtual");
	}

	public static String getUserCreateUrl(String email) {
		return service("user/register") + param("email", email);
	}

	public static String getPasswordLostUrl(String email) {
		return service("user/password") + param("email", email);
	}

	// itinerary

	/**
	 * @param lastUpdate the "dat" of the cached itinerary, or null
	 * @param eventsToDelete events the server removes before it answers, or null
	 */
	public static String getDetails(String lastUpdate, Set<TLEvent> eventsToDelete) {
		String url = backend("itinerary") + param("lu", lastUpdate);
		if (eventsToDelete != null && !eventsToDelete.isEmpty()) {
			url += param("del", JSONTripEditUtils.getJsonEventsDelete(eventsToDelete).toString());
		}
		return url;
	}

	/** Login that moves the trips of the previous virtual user into the account. */
	public static String getDetailsMergeVirtualUser(String previousVuid) {
		return backend("itinerary") + param("merge", previousVuid);
	}

	public static String getDetailsForNamedItinerary(TLTripNamedRange range) {
		return backend("itinerary/named") + param("tid", range.tid);
	}

	public static String getDetailsForBookingItinerary(String tid) {
		return backend("itinerary/booking") + param("tid", tid);
	}

	/** Deletes the bookings and answers with the future itinerary, like getDetails. */
	public static String getDeleteBookingItineraryURL(List<TLTrip> bookings, String lastUpdate) {
		StringBuilder tids = new StringBuilder();
		for (TLTrip booking : bookings) {
			tids.append(tids.length() > 0 ? "," : "").append(booking.tid);
		}
		return backend("itinerary") + param("lu", lastUpdate) + param("delbooking", tids.toString());
	}

	public static String getCheckChangesUrl(String lastUpdate) {
		return backend("itinerary/changes") + param("lu", lastUpdate);
	}

	/** @param bookings "aid,oid;aid,oid" of the bookings to confirm */
	public static String getFeedbackUrl(String bookings) {
		return backend("feedback") + param("bookings", bookings);
	}

	// named ranges

	public static String getNamedRagesUrl() {
		return backend("ranges");
	}

	/** Creates the range when its tid is null, else updates it. */
	public static String getAddUpdateNamedItineraryUrl(TLTripNamedRange range) {
		return backend("ranges/save") + param("tid", range.tid) + param("nam", range.nam) + param("sta", range.sta)
				+ param("end", range.end);
	}

	public static String getDeleteNamedItineraryUrl(List<TLTripNamedRange> ranges, boolean deleteEvents) {
		StringBuilder tids = new StringBuilder();
		for (TLTripNamedRange range : ranges) {
			tids.append(tids.length() > 0 ? "," : "").append(range.tid);
		}
		return backend("ranges/delete") + param("tid", tids.toString()) + "&events=" + deleteEvents;
	}

	// trip editing

	public static String getAddTripsURL() {
		return backend("trips/add");
	}

	public static String getUpdateDatesUrl(String cid, Date from, Date to) {
		return backend("trips/dates") + param("cid", cid) + "&from=" + DateUtils.getURLDateTimeWithoutSeconds(from)
				+ "&to=" + DateUtils.getURLDateTimeWithoutSeconds(to);
	}

	/** Adds a restaurant from a Places result and its Places details (phone, web, opening hours). */
	public static String getAddRestaurantUrl(PlacesResult place, JSONObject details, Calendar from, Calendar to) {
		StringBuilder sb = new StringBuilder(backend("trips/restaurant"));
		sb.append(param("name", place.name)).append(param("address", place.address));
		sb.append("&lat=").append(place.lat).append("&lon=").append(place.lon);
		sb.append(param("rating", place.rating)).append(param("reference", place.reference));
		JSONObject result = details.optJSONObject("result");
		if (JSONUtils.STATUS_OK.equals(details.optString(JSONUtils.TAG_STATUS)) && result != null) {
			sb.append(param("phone", result.optString("international_phone_number", null)));
			sb.append(param("web", result.has("website") ? result.optString("website") : result.optString("url", null)));
			if (result.has("opening_hours")) {
				sb.append(param("open", JSONTripEditUtils.getOpeningHours(result)));
			}
		}
		sb.append("&from=").append(DateUtils.getURLDateTimeWithoutSeconds(from.getTime()));
		sb.append("&to=").append(DateUtils.getURLDateTimeWithoutSeconds(to.getTime()));
		return sb.toString();
	}

	/**
	 * Posts a rail connection (XML) to be added.
	 * @param tid the trip to add it to, or null for a new trip
	 */
	public static String getRailAdd(String tid) {
		return backend("rail/add") + param("tid", tid);
	}

	// messages and push

	public static String getMessages() {
		return backend("messages");
	}

	public static String getC2DMRegisterUrl(String registrationId, int pushFlags) {
		return backend("push/register") + param("reg", registrationId) + "&flags=" + pushFlags;
	}

	public static String getC2DMUnRegisterUrl(String registrationId, boolean isGcm) {
		return backend("push/unregister") + param("reg", registrationId) + "&gcm=" + isGcm;
	}

	public static String getPushEmailAddAdressUrl(String email) {
		return backend("pushmail/add") + param("email", email);
	}

	public static String getPushEmailRemoveAdressUrl(String email) {
		return backend("pushmail/remove") + param("email", email);
	}

	public static String getPushEmailSetSelectedFlightsOnlyUrl(boolean selectedFlightsOnly) {
		return backend("pushmail/selected") + "&value=" + selectedFlightsOnly;
	}

	public static String getPushEmailSelectFlightUrl(String cid) {
		return backend("pushmail/flight") + param("cid", cid);
	}

	// assistants

	public static String getAssistantsUrl() {
		return backend("assistants");
	}

	public static String getInviteAssistantUrl(String email) {
		return backend("assistants/invite") + param("email", email);
	}

	public static String getRemoveAssistantUrl(String email) {
		return backend("assistants/remove") + param("email", email);
	}

	// favourite locations

	public static String getFavouriteGetUrl() {
		return backend("favourites");
	}

	/** @param fid null for a new favourite */
	public static String getFavouriteCreateUrl(FavouriteAction action, String fid, String nam, String adr, LatLng latLng,
			boolean home) {
		return backend("favourites/save") + "&action=" + action + param("fid", fid) + param("nam", nam) + param("adr", adr)
				+ "&lat=" + latLng.latitude + "&lon=" + latLng.longitude + "&hom=" + (home ? "y" : "n");
	}

	public static String getFavouriteDeleteUrl(String fid) {
		return backend("favourites/delete") + param("fid", fid);
	}

	// expenses, tickets, texts

	public static String getExpensesUrl() {
		return backend("expenses");
	}

	public static String getOnlineTicketUrl(String oti) {
		return backend("ticket") + param("oti", oti);
	}

	public static String getTermsUrl() {
		return backend("text/terms");
	}

	public static String getPrivacyUrl() {
		return backend("text/privacy");
	}

	public static String getFaqUrl() {
		return backend("text/faq");
	}

	// outside services

	/**
	 * Places of a type near a point whose name matches the keyword; with a page token only the
	 * token counts.
	 */
	public static String getPlacesURL(double lat, double lon, String keyword, String type, String pageToken) {
		return service("places/search") + "&location=" + lat + "," + lon + param("keyword", keyword) + param("type", type)
				+ param("pagetoken", pageToken);
	}

	public static String getPlacesDetailsURL(String reference) {
		return service("places/details") + param("reference", reference);
	}

	public static String getPlacesPhotosURL(String photoReference, int maxWidth, int maxHeight) {
		return service("places/photo") + param("photoreference", photoReference) + "&maxwidth=" + maxWidth
				+ "&maxheight=" + maxHeight;
	}

	public static String getWeatherCities(String city, String countryIso2) {
		return service("weather/cities") + param("city", city) + param("country", countryIso2);
	}

	public static String getWeatherUrl(String weatherId) {
		return service("weather/forecast") + param("id", weatherId);
	}

	public static String getCurrency(String homeCurrencyCode) {
		return service("currency") + param("code", homeCurrencyCode);
	}

	/** @param date yyyy-MM-dd */
	public static String getSearchFlight(String airlineIata, String flightNumber, String date) {
		return service("flights/search") + param("airline", airlineIata) + param("number", flightNumber)
				+ param("date", date);
	}

	/**
	 * Direct and one-stop connections between two airports leaving (or, with isArrival, arriving)
	 * on the day of the date, as read by FlightSearchParser.parseFlightConnections.
	 */
	public static String getSearchFlightConnections(String departureIata, String arrivalIata, Date date, boolean isArrival) {
		return service("flights/connections") + param("from", departureIata) + param("to", arrivalIata)
				+ param("date", DateUtils.getStringFromDate(date)) + "&arrival=" + isArrival;
	}

	/** @param departure the component's departure, yyyy-MM-dd HH:mm */
	public static String getFlightState(String flightNumber, String departure, String departureIata, String arrivalIata) {
		return service("flights/status") + param("flight", flightNumber) + param("date", departure)
				+ param("dep", departureIata) + param("arr", arrivalIata);
	}

	/**
	 * @param from station text or, once settled, station id
	 * @param returnDate null without a return connection
	 * @param deductionIndex spinner index, see {@link RailSearch#getDeduction(int)}
	 */
	public static String getRailsSearch(String from, String to, Date date, boolean isArrival, Date returnDate,
			boolean returnIsArrival, int deductionIndex, boolean firstClass) {
		StringBuilder sb = new StringBuilder(service("rail/search"));
		sb.append(param("from", from)).append(param("to", to));
		sb.append("&date=").append(DateUtils.getURLDateTimeWithoutSeconds(date)).append("&arrival=").append(isArrival);
		if (returnDate != null) {
			sb.append("&rdate=").append(DateUtils.getURLDateTimeWithoutSeconds(returnDate));
			sb.append("&rarrival=").append(returnIsArrival);
		}
		sb.append(param("deduction", RailSearch.getDeduction(deductionIndex))).append("&class=").append(firstClass ? 1 : 2);
		return sb.toString();
	}

	public static String getRailStatus(String trainId, String ymd) {
		return service("rail/status") + param("train", trainId) + param("date", ymd);
	}

	public static String getRailStatus(String ymd, String departureStation, String arrivalStation, String departureTime,
			String arrivalTime) {
		return service("rail/status") + param("date", ymd) + param("from", departureStation) + param("to", arrivalStation)
				+ param("dep", departureTime) + param("arr", arrivalTime);
	}

	public static String getTrafficFlow() {
		return service("traffic");
	}

	public static String getWikiTravelUrl(String cityName) {
		return service("wiki") + param("city", cityName);
	}

	public static String getImageUrl(String image, int width, int height) {
		return service("image") + param("src", image) + "&w=" + width + "&h=" + height;
	}
}
