/*
 * Part of the stand-in server (see StandInServer): the app's own backend. Users, their trips and
 * everything they set are kept in memory; each itinerary reply is built from that state.
 */
package com.selretec.travelloadv3.standin;

import static com.selretec.travelloadv3.standin.StandInServer.attrs;
import static com.selretec.travelloadv3.standin.StandInServer.esc;
import static com.selretec.travelloadv3.standin.World.HM;
import static com.selretec.travelloadv3.standin.World.YMD;
import static com.selretec.travelloadv3.standin.World.YMD_HM;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selretec.travelloadv3.standin.StandInServer.Fail;
import com.selretec.travelloadv3.standin.StandInServer.Reply;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves the app's backend commands from memory. handle, holding the object's lock, runs the three
 * user commands without login. Any other command must pass auth on usr and passwd, then uses
 * either the account's own State or, when demo is 1, a sample booking built once per account. Each
 * State holds trips with their components, named ranges, messages, favourites and push settings.
 * changed() moves its dat stamp forward, by one second when the clock has not yet passed it, and
 * itinerary/changes compares that stamp with the app's lu. Outgoing mail, such as passwords and
 * invitations, is only appended to a list that getSentMail copies.
 */
final class Backend {

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String MAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

	private final World world;
	private final ObjectMapper mapper = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new HashMap<>();
	private final List<String> mail = new ArrayList<>();
	private int ids = 1000;

	static final class Account {
		String id, md5, token;
		boolean virtual;
		int uid;
		final State state = new State();
		State demo;
	}

	/** Everything a user has; "dat" is the time of the last change. */
	static final class State {
		String dat;
		final Map<String, Trip> trips = new LinkedHashMap<>();
		final List<String[]> ranges = new ArrayList<>(); // tid, nam, sta, end
		final List<String[]> messages = new ArrayList<>(); // tid, typ, dat, exp, sub, frm, msg, compId
		final List<String[]> favourites = new ArrayList<>(); // fid, nam, adr, hom, lat, lon
		final List<String> assistants = new ArrayList<>();
		final List<String> pushMail = new ArrayList<>();
		final List<String> watchedFlights = new ArrayList<>();
		final Map<String, Integer> devices = new HashMap<>();
		boolean selectedFlightsOnly;
		ArrayNode expenses;
		long lastsync;

		State() {
			changed();
		}

		void changed() {
			String now = LocalDateTime.now().format(STAMP);
			dat = dat != null && now.compareTo(dat) <= 0 ? LocalDateTime.parse(dat, STAMP).plusSeconds(1).format(STAMP) : now;
		}
	}

	/** A trip: what one add request created, or a booking of an agency (aid set). */
	static final class Trip {
		String tid, name, aid, agn, oid, oti = "", ott = "", tcd;
		boolean isNew;
		int seq;
		final List<Comp> comps = new ArrayList<>();
	}

	static final class Comp {
		String tid, cid, ctp, sum = "", nam = "", dlo = "", alo = "", dac = "", aac = "", dib = "", aib = "";
		LocalDateTime ddt, adt;
		final List<String[]> data = new ArrayList<>(); // key, typ, cat, nam, val, aid, lat, lon

		void data(String key, String typ, String cat, String nam, String val, String aid, String lat, String lon) {
			if (val != null && !val.isEmpty()) {
				data.add(new String[] { key, typ, cat, nam, val, aid == null ? "" : aid, lat == null ? "" : lat, lon == null ? "" : lon });
			}
		}

		void data(String key, String cat, String nam, String val) {
			data(key, "DETAIL", cat, nam, val, null, null, null);
		}
	}

	Backend(World world) {
		this.world = world;
	}

	synchronized List<String> getSentMail() {
		return new ArrayList<>(mail);
	}

	synchronized Reply handle(String command, Map<String, String> q, String body, String base) throws Exception {
		switch (command) {
		case "user/virtual":
			return Reply.xml("<xml><user" + attrs("id", account("V-" + ++ids, true).id) + "/></xml>");
		case "user/register":
			return register(q.getOrDefault("email", "").trim());
		case "user/password":
			return Reply.text(passwordLost(q.getOrDefault("email", "").trim()), "text/plain");
		}
		if (command.startsWith("push")) {
			try {
				Account a = auth(q);
				return Reply.text(push(command, state(a, q), q) ? "ok" : "err", "text/plain");
			} catch (Fail f) {
				return Reply.text("err", "text/plain");
			}
		}
		Account a = auth(q);
		State s = state(a, q);
		switch (command) {
		case "itinerary":
			if (q.containsKey("merge")) {
				merge(s, q.get("merge"));
			}
			if (q.containsKey("del")) {
				for (JsonNode d : mapper.readTree(q.get("del"))) {
					delete(s, d.path("tid").asText(), d.path("cid").asText());
				}
			}
			if (q.containsKey("delbooking")) {
				for (String tid : q.get("delbooking").split(",")) {
					s.trips.remove(tid);
				}
				s.changed();
			}
			return Reply.xml(itinerary(a, s, null, null, base));
		case "itinerary/named":
			return Reply.xml(itinerary(a, s, range(s, q.get("tid")), null, base));
		case "itinerary/booking":
			Trip booking = s.trips.get(q.getOrDefault("tid", ""));
			if (booking == null) {
				throw new Fail("1002", "no booking " + q.get("tid"));
			}
			return Reply.xml(itinerary(a, s, null, booking, base));
		case "itinerary/changes":
			return Reply.xml(q.get("lu") == null || q.get("lu").compareTo(s.dat) < 0 ? "<yes/>" : "<no/>");
		case "feedback":
			for (String booking1 : q.getOrDefault("bookings", "").split(";")) {
				for (Trip t : s.trips.values()) {
					if (booking1.equals(t.aid + "," + t.oid)) {
						t.isNew = false;
						s.changed();
					}
				}
			}
			return Reply.xml("<ok/>");
		case "ranges":
			StringBuilder sb = new StringBuilder("<xml>");
			for (String[] r : s.ranges) {
				sb.append(range(r));
			}
			return Reply.xml(sb.append("</xml>").toString());
		case "ranges/save":
			return Reply.xml("<xml><ok" + attrs("id", saveRange(s, q)) + "/></xml>");
		case "ranges/delete":
			for (String tid : q.getOrDefault("tid", "").split(",")) {
				String[] r = range(s, tid);
				if ("true".equals(q.get("events"))) {
					for (Trip t : new ArrayList<>(s.trips.values())) {
						for (Comp c : new ArrayList<>(t.comps)) {
							if (!c.ddt.toLocalDate().isBefore(LocalDate.parse(r[2])) && !c.ddt.toLocalDate().isAfter(LocalDate.parse(r[3]))) {
								delete(s, t.tid, c.cid);
							}
						}
					}
				}
				s.ranges.remove(r);
			}
			s.changed();
			return Reply.xml("<ok/>");
		case "trips/add":
			return Reply.xml(addTrips(s, mapper.readTree(body)));
		case "trips/restaurant":
			Map<String, String> c = new HashMap<>(q);
			c.put("cmd", "add_restaurant");
			addTrip(s, "restaurant", List.of(c));
			return Reply.xml("<ok/>");
		case "trips/dates":
			Comp comp = comp(s, q.getOrDefault("cid", ""));
			comp.ddt = time(q.get("from"));
			comp.adt = time(q.get("to"));
			if (comp.adt.isBefore(comp.ddt)) {
				throw new Fail("4", "the end lies before the start");
			}
			s.changed();
			return Reply.xml("<ok/>");
		case "rail/add":
			Trip t = addTrip(s, "rail", rail(body));
			return Reply.xml("<xml><ok" + attrs("tna", t.name, "tid", t.tid) + "/></xml>");
		case "messages":
			return Reply.xml(messages(s));
		case "assistants":
		case "assistants/invite":
		case "assistants/remove":
			return Reply.xml(assistants(a, s, command, q.getOrDefault("email", "").trim()));
		case "favourites":
		case "favourites/save":
		case "favourites/delete":
			return Reply.xml(favourites(s, command, q));
		case "expenses":
			return Reply.json(expenses(a, s, body));
		case "ticket":
			for (Trip each : s.trips.values()) {
				if (!each.oti.isEmpty() && each.oti.equals(q.get("oti"))) {
					return world.image("ticket/" + each.oid, 600, 300);
				}
			}
			return new Reply(new byte[0], "application/octet-stream");
		case "text/terms":
		case "text/privacy":
			return Reply.text(text(command.substring(5), q.get("lang")), "text/plain");
		case "text/faq":
			return Reply.html("FAQ", "<p>" + esc(text("faq", q.get("lang"))).replace("&#10;", "</p><p>") + "</p>");
		default:
			throw new Fail("1000", "unknown command " + command);
		}
	}

	// users

	private Account account(String id, boolean virtual) {
		Account a = new Account();
		a.id = id;
		a.virtual = virtual;
		a.uid = ++ids;
		a.token = Long.toHexString(random.nextLong());
		accounts.put(id.toLowerCase(), a);
		return a;
	}

	private Reply register(String email) throws Fail {
		if (!email.matches(MAIL)) {
			throw new Fail("1008", "not an e-mail address: " + email);
		}
		if (accounts.containsKey(email.toLowerCase())) {
			throw new Fail("1007", "account exists: " + email);
		}
		newPassword(account(email, false), "Welcome! Your account is ready.");
		return Reply.xml("<ok/>");
	}

	private String passwordLost(String email) {
		Account a = accounts.get(email.toLowerCase());
		if (a == null || a.virtual) {
			return "error:101";
		}
		newPassword(a, "Your new password.");
		return "ok";
	}

	private void newPassword(Account a, String text) {
		String password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36).substring(0, 8);
		a.md5 = md5(password);
		mail.add("To: " + a.id + "\n" + text + "\nPassword: " + password);
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The user named by "usr"; accounts also need "passwd", which is md5(salt + md5(password))
	 * cut to 30 characters followed by the two salt characters.
	 */
	private Account auth(Map<String, String> q) throws Fail {
		Account a = accounts.get(q.getOrDefault("usr", "").toLowerCase());
		String passwd = q.getOrDefault("passwd", "");
		if (a == null || !a.virtual && (passwd.length() != 32 || !md5(passwd.substring(30) + a.md5).startsWith(passwd.substring(0, 30)))) {
			throw new Fail("1001", "access denied");
		}
		return a;
	}

	/** The user's state, or in demo mode the sample trip made for this user. */
	private State state(Account a, Map<String, String> q) throws Exception {
		if (!"1".equals(q.get("demo"))) {
			return a.state;
		}
		if (a.demo == null) {
			a.demo = demo();
		}
		return a.demo;
	}

	/** Moves the trips and places of a virtual user into the account. */
	private void merge(State s, String vuid) {
		Account v = accounts.get(vuid.toLowerCase());
		if (v != null && v.virtual && v.state != s) {
			s.trips.putAll(v.state.trips);
			s.ranges.addAll(v.state.ranges);
			s.messages.addAll(v.state.messages);
			s.favourites.addAll(v.state.favourites);
			accounts.remove(vuid.toLowerCase());
			s.changed();
		}
	}

	// itinerary

	private void delete(State s, String tid, String cid) {
		Trip t = s.trips.get(tid);
		if (t != null) {
			t.comps.removeIf(c -> c.cid.equals(cid));
			if (t.comps.isEmpty()) {
				s.trips.remove(tid);
			}
			s.changed();
		}
	}

	private Comp comp(State s, String tidCid) throws Fail {
		String[] parts = tidCid.split("/", 2);
		Trip t = s.trips.get(parts[0]);
		for (Comp c : t == null ? new ArrayList<Comp>() : t.comps) {
			if (parts.length == 2 && c.cid.equals(parts[1])) {
				return c;
			}
		}
		throw new Fail("1002", "no event " + tidCid);
	}

	private static boolean span(Comp c) {
		return c.ctp.equals("HOTEL") || c.ctp.equals("CAR") || c.ctp.equals("EVENT") && !c.ddt.toLocalDate().equals(c.adt.toLocalDate());
	}

	/**
	 * The itinerary document: the future one (range and booking null), a named range's days or a
	 * booking's events.
	 */
	private String itinerary(Account a, State s, String[] range, Trip booking, String base) {
		LocalDate today = LocalDate.now();
		List<Comp> comps = new ArrayList<>();
		for (Trip t : s.trips.values()) {
			for (Comp c : t.comps) {
				boolean in = booking != null ? t == booking
						: range != null ? !c.ddt.toLocalDate().isAfter(LocalDate.parse(range[3])) && !c.adt.toLocalDate().isBefore(LocalDate.parse(range[2]))
						: !c.adt.toLocalDate().isBefore(today);
				if (in) {
					comps.add(c);
				}
			}
		}
		comps.sort(Comparator.comparing(c -> c.ddt));
		Map<String, World.City> cities = new LinkedHashMap<>();
		TreeMap<String, List<Object[]>> days = new TreeMap<>();
		StringBuilder det = new StringBuilder();
		Set<String> banners = new HashSet<>();
		for (Comp c : comps) {
			det.append(component(c, cities, base));
			Trip t = s.trips.get(c.tid);
			if (span(c)) {
				event(days, c.ddt, evn(c, t, "OPEN"));
				event(days, c.adt, evn(c, t, "CLOS"));
			} else {
				event(days, c.ddt, evn(c, t, "JOIN"));
			}
			World.City arrival = arrivalCity(c);
			if (booking == null && arrival != null && needsHotel(s, c.adt) && banners.add(c.adt.format(YMD) + arrival.id)) {
				event(days, c.adt.plusMinutes(1), "<evn etp=\"BANNER\"><loc" + attrs("nam", "Hotels: " + arrival.name, "lat", "" + arrival.lat,
						"lon", "" + arrival.lon, "adr", arrival.name) + "/></evn>");
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml")
				.append(attrs("dat", s.dat, "uid", "" + a.uid, "cks", a.token, "vuid", a.virtual ? a.id : null, "tmu", "false")).append('>');
		if (!days.isEmpty()) {
			sb.append("<cal").append(attrs("sta", days.firstKey(), "end", days.lastKey())).append('>');
			for (Map.Entry<String, List<Object[]>> day : days.entrySet()) {
				day.getValue().sort(Comparator.comparing(e -> (LocalDateTime) e[0]));
				sb.append("<day").append(attrs("ymd", day.getKey())).append('>');
				for (Object[] e : day.getValue()) {
					sb.append(e[1]);
				}
				sb.append("</day>");
			}
			sb.append("</cal><det>").append(det).append("</det>");
		}
		if (!cities.isEmpty()) {
			sb.append("<cty>");
			Map<String, String> countries = new LinkedHashMap<>();
			for (World.City c : cities.values()) {
				sb.append("<dat").append(attrs("cid", c.id, "nam", c.name, "ctr", c.ctr, "lat", "" + c.lat, "lon", "" + c.lon, "tzn", c.tz,
						"alt", c.alt)).append("/>");
				countries.put(c.ctr, world.countryName(c.ctr));
			}
			sb.append("</cty><cnt>");
			for (Map.Entry<String, String> c : countries.entrySet()) {
				sb.append("<dat").append(attrs("iso", c.getKey(), "nam", c.getValue())).append("/>");
			}
			sb.append("</cnt>");
		}
		agencies(sb, s, booking, base);
		sb.append("<cam").append(attrs("nam", "Hotels", "img", base + "image?src=banner&w=640&h=160", "url", base
				+ "wiki?city=[CITY]&name=[NAME]&in=[CHECKIN]&out=[CHECKOUT]&persons=[PERSONS]&room=[ROOMTYPE]&lang=[LANG]"))
				.append("/>");
		StringBuilder tds = new StringBuilder();
		for (Trip t : s.trips.values()) {
			if (t.aid != null && (booking == null || t == booking)) {
				tds.append("<trp").append(attrs("tid", t.tid, "oid", t.oid, "aid", t.aid, "agn", t.agn, "dat", first(t).ddt.format(YMD),
						"ted", last(t).adt.format(YMD), "tcd", t.tcd, "new", "" + t.isNew, "oti", t.oti, "ott", t.ott)).append("/>");
			}
		}
		if (tds.length() > 0) {
			sb.append("<tds>").append(tds).append("</tds>");
		}
		sb.append("<ens").append(attrs("sel", "" + s.selectedFlightsOnly)).append('>');
		for (String eml : s.pushMail) {
			sb.append("<rec").append(attrs("eml", eml)).append("/>");
		}
		sb.append("</ens>");
		if (!s.ranges.isEmpty()) {
			sb.append("<tns>");
			for (String[] r : s.ranges) {
				sb.append(range(r));
			}
			sb.append("</tns>");
		}
		return sb.append("</xml>").toString();
	}

	private static void event(TreeMap<String, List<Object[]>> days, LocalDateTime at, String xml) {
		days.computeIfAbsent(at.format(YMD), d -> new ArrayList<>()).add(new Object[] { at, xml });
	}

	private static String evn(Comp c, Trip t, String etp) {
		return "<evn" + attrs("etp", etp, "cid", c.tid + "/" + c.cid, "ctp", c.ctp, "dti", c.ddt.format(HM), "ati", c.adt.format(HM),
				"dlo", c.dlo, "alo", c.alo, "dac", c.dac, "aac", c.aac, "dib", c.dib, "aib", c.aib, "sum", c.sum, "nam", c.nam,
				"man", t.aid == null ? "y" : null) + "/>";
	}

	private String component(Comp c, Map<String, World.City> cities, String base) {
		StringBuilder sb = new StringBuilder("<cmp").append(attrs("cid", c.tid + "/" + c.cid, "ddt", c.ddt.format(YMD_HM), "adt", c.adt.format(YMD_HM)))
				.append("><fds>");
		for (String[] d : c.data) {
			String cix = null;
			if (!d[6].isEmpty()) {
				World.City city = World.nearest(world.cities, Double.parseDouble(d[6]), Double.parseDouble(d[7]), 60);
				if (city != null) {
					cities.put(city.id, city);
					cix = city.id;
				}
			}
			sb.append("<dat").append(attrs("key", d[0], "typ", d[1], "cat", d[2], "nam", d[3], "val", d[4], "aid", d[5], "lat", d[6],
					"lon", d[7], "cix", cix)).append("/>");
		}
		sb.append("</fds>");
		if (c.ctp.equals("FLIGHT")) {
			String flight = "?flight=" + World.enc(c.sum) + "&date=" + c.ddt.format(YMD);
			if (c.sum.length() > 2 && world.route(c.sum.substring(0, 2), c.sum.substring(2)) != null) { // only timetable flights have a check-in page
				sb.append("<ciu").append(attrs("url", base + "page/checkin" + flight)).append("/>");
			}
			sb.append("<stu").append(attrs("url", base + "page/status" + flight)).append("/>");
		}
		return sb.append("</cmp>").toString();
	}

	/** The city a flight or train arrives in. */
	private World.City arrivalCity(Comp c) {
		for (String[] d : c.data) {
			if ((d[0].equals("arrival.airport") || d[0].equals("arrival.station")) && !d[6].isEmpty()) {
				return World.nearest(world.cities, Double.parseDouble(d[6]), Double.parseDouble(d[7]), 60);
			}
		}
		return null;
	}

	/**
	 * True when the traveller, arrived at that time, stays the night: no flight or train leaves
	 * later that day, something follows on a later day and no hotel covers the night.
	 */
	private static boolean needsHotel(State s, LocalDateTime arrived) {
		LocalDate day = arrived.toLocalDate();
		boolean later = false;
		for (Trip t : s.trips.values()) {
			for (Comp c : t.comps) {
				LocalDate in = c.ddt.toLocalDate(), out = c.adt.toLocalDate();
				boolean moves = c.ctp.equals("FLIGHT") || c.ctp.startsWith("RAIL");
				if (c.ctp.equals("HOTEL") && !in.isAfter(day) && out.isAfter(day) || moves && in.equals(day) && c.ddt.isAfter(arrived)) {
					return false;
				}
				later |= in.isAfter(day);
			}
		}
		return later;
	}

	private void agencies(StringBuilder sb, State s, Trip booking, String base) {
		Map<String, List<Trip>> byAgency = new LinkedHashMap<>();
		for (Trip t : s.trips.values()) {
			if (t.aid != null && (booking == null || t == booking)) {
				byAgency.computeIfAbsent(t.aid, k -> new ArrayList<>()).add(t);
			}
		}
		if (byAgency.isEmpty()) {
			return;
		}
		sb.append("<tra>");
		for (Map.Entry<String, List<Trip>> e : byAgency.entrySet()) {
			String[] g = world.agencies.get(e.getKey());
			sb.append("<dat").append(attrs("aid", g[1], "nam", g[2], "tel", g[3], "eml", g[4], "web", g[5], "lgo", "agency/" + g[1],
					"lts", e.getValue().get(0).tcd + " 00:00:00", "lic", g[8])).append("><tel2").append(attrs("num", g[6], "txt", g[7])).append("/>");
			for (Trip t : e.getValue()) {
				sb.append("<rem").append(attrs("tid", t.tid, "oid", t.oid, "dat", t.tcd, "dep", first(t).ddt.format(YMD))).append("><txt")
						.append(attrs("val", "Booking " + t.oid + ": " + t.name + ", " + first(t).ddt.format(YMD) + " to " + last(t).adt.format(YMD)
								+ ". Your ticket is ready in the app."))
						.append("/></rem>");
			}
			sb.append("<tmg><![CDATA[").append(world.texts.getOrDefault("agency|en", "")).append("]]></tmg></dat>");
		}
		sb.append("</tra>");
	}

	private static Comp first(Trip t) {
		return t.comps.stream().min(Comparator.comparing(c -> c.ddt)).get();
	}

	private static Comp last(Trip t) {
		return t.comps.stream().max(Comparator.comparing(c -> c.adt)).get();
	}

	// named ranges

	private static String range(String[] r) {
		return "<tnr" + attrs("nam", r[1], "tid", r[0], "sta", r[2], "end", r[3]) + "/>";
	}

	private static String[] range(State s, String tid) throws Fail {
		for (String[] r : s.ranges) {
			if (r[0].equals(tid)) {
				return r;
			}
		}
		throw new Fail("1002", "no trip " + tid);
	}

	private String saveRange(State s, Map<String, String> q) throws Fail {
		String nam = q.getOrDefault("nam", "").trim(), sta = q.get("sta"), end = q.get("end");
		try {
			if (nam.isEmpty() || LocalDate.parse(end).isBefore(LocalDate.parse(sta))) {
				throw new Fail("4", "name missing or end before start");
			}
		} catch (RuntimeException e) {
			throw new Fail("4", "dates must be yyyy-MM-dd");
		}
		String[] r = q.get("tid") == null ? null : range(s, q.get("tid"));
		if (r == null) {
			r = new String[] { "N" + ++ids, nam, sta, end };
			s.ranges.add(r);
		}
		r[1] = nam;
		r[2] = sta;
		r[3] = end;
		s.changed();
		return r[0];
	}

	// adding events

	/** Adds every trip of {"name": [command, …], …}; a trip whose commands fail is reported by name. */
	private String addTrips(State s, JsonNode body) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (Iterator<Map.Entry<String, JsonNode>> it = body.fields(); it.hasNext(); ) {
			Map.Entry<String, JsonNode> trip = it.next();
			List<Map<String, String>> commands = new ArrayList<>();
			for (JsonNode cmd : trip.getValue()) {
				Map<String, String> c = new HashMap<>();
				cmd.fields().forEachRemaining(f -> c.put(f.getKey(), f.getValue().asText()));
				commands.add(c);
			}
			try {
				sb.append("<ok").append(attrs("tna", trip.getKey(), "tid", addTrip(s, trip.getKey(), commands).tid)).append("/>");
			} catch (Exception e) {
				sb.append("<error").append(attrs("tna", trip.getKey(), "message", String.valueOf(e.getMessage()))).append("/>");
			}
		}
		return sb.append("</xml>").toString();
	}

	private Trip addTrip(State s, String name, List<Map<String, String>> commands) throws Fail {
		Trip t = new Trip();
		t.tid = "T" + ++ids;
		t.name = name;
		for (Map<String, String> c : commands) {
			Comp comp = command(t, c);
			if (comp.adt.isBefore(comp.ddt)) {
				throw new Fail("4", comp.cid + " ends before it starts");
			}
		}
		if (t.comps.isEmpty()) {
			throw new Fail("4", "nothing to add");
		}
		s.trips.put(t.tid, t);
		s.changed();
		StringBuilder text = new StringBuilder();
		for (Comp c : t.comps) {
			text.append(text.length() > 0 ? "\\n" : "").append(c.ddt.format(YMD_HM)).append(' ')
					.append(c.sum.isEmpty() ? c.ctp.toLowerCase() : c.sum).append(": ").append(c.dlo).append(c.alo.equals(c.dlo) ? "" : " - " + c.alo);
		}
		Comp first = t.comps.get(0);
		message(s, t.tid, first.ctp.equals("FLIGHT") ? "2" : "1", "New plan: " + name, "", text.toString(), t.tid + "/" + first.cid, last(t).adt);
		return t;
	}

	private void message(State s, String tid, String typ, String sub, String frm, String msg, String compId, LocalDateTime until) {
		s.messages.add(new String[] { tid, typ, LocalDateTime.now(ZoneOffset.UTC).format(STAMP), until.toLocalDate().plusDays(1).format(YMD),
				sub, frm, msg, compId });
	}

	private static LocalDateTime time(String text) throws Fail {
		try {
			String t = text.trim();
			return t.length() == 10 ? LocalDate.parse(t).atStartOfDay() : LocalDateTime.parse(t, YMD_HM);
		} catch (RuntimeException e) {
			throw new Fail("4", "not a time: " + text);
		}
	}

	private static String get(Map<String, String> c, String key) {
		String v = c.get(key);
		return v == null || v.equals("null") ? "" : v;
	}

	/** One add_* command: a new component of the trip. */
	private Comp command(Trip t, Map<String, String> c) throws Fail {
		String cmd = get(c, "cmd");
		Comp comp = new Comp();
		comp.tid = t.tid;
		comp.cid = cmd.replace("add_", "") + ":" + t.seq++;
		switch (cmd) {
		case "add_flight": {
			World.Airport from = world.airports.get(get(c, "from").toUpperCase()), to = world.airports.get(get(c, "to").toUpperCase());
			comp.ctp = "FLIGHT";
			times(comp, c, "dep", "arr");
			comp.sum = get(c, "airline_code") + get(c, "flightnumber");
			comp.nam = get(c, "airline_name");
			comp.dac = get(c, "from");
			comp.aac = get(c, "to");
			comp.dlo = from == null ? comp.dac : from.city.name;
			comp.alo = to == null ? comp.aac : to.city.name;
			comp.dib = get(c, "dep_term");
			comp.aib = get(c, "arr_term");
			comp.data("flight", "0", "Flight", comp.sum);
			comp.data("airline", "0", "Airline", comp.nam);
			airport(comp, "departure.airport", "From", from, comp.dac);
			airport(comp, "arrival.airport", "To", to, comp.aac);
			comp.data("departure.airport.terminal", "1", "Terminal", comp.dib);
			comp.data("arrival.airport.terminal", "1", "Arrival terminal", comp.aib);
			comp.data("duration", "3", "Duration", get(c, "dur"));
			comp.data("aircraft", "3", "Aircraft", get(c, "aircraft"));
			comp.data("miles", "3", "Miles", get(c, "miles"));
			break;
		}
		case "add_hotel":
			comp.ctp = "HOTEL";
			times(comp, c, "checkin", "checkout");
			comp.sum = comp.nam = get(c, "name");
			comp.dlo = comp.alo = get(c, "loc");
			comp.data("address", "DETAIL", "1", "Address", comp.dlo, null, get(c, "lat"), get(c, "lon"));
			comp.data("hotel.phone", "PHONE", "2", "Phone", get(c, "phone"), null, null, null);
			comp.data("web", "2", "Web", get(c, "web"));
			comp.data("open", "3", "Opening hours", get(c, "open"));
			comp.data("rating", "3", "Rating", get(c, "rating"));
			comp.data("provider", "3", "Provider", get(c, "provider"));
			break;
		case "add_restaurant":
			comp.ctp = "RESTAURANT";
			times(comp, c, "from", "to");
			comp.sum = comp.nam = get(c, "name");
			comp.dlo = comp.alo = get(c, "address");
			comp.data("address", "DETAIL", "1", "Address", comp.dlo, null, get(c, "lat"), get(c, "lon"));
			comp.data("phone", "PHONE", "2", "Phone", get(c, "phone"), null, null, null);
			comp.data("web", "2", "Web", get(c, "web"));
			comp.data("open", "3", "Opening hours", get(c, "open"));
			comp.data("rating", "3", "Rating", get(c, "rating"));
			break;
		case "add_car": {
			comp.ctp = "CAR";
			times(comp, c, "pickup", "return");
			comp.sum = comp.nam = get(c, "from_name");
			comp.dlo = get(c, "from");
			comp.alo = get(c, "to");
			boolean other = !get(c, "to_name").isEmpty();
			comp.dib = comp.sum;
			comp.aib = other ? get(c, "to_name") : comp.sum;
			comp.data("pickup.address", "DETAIL", "1", "Pick-up", comp.dlo, null, get(c, "from_lat"), get(c, "from_lon"));
			comp.data("pickup.station.name", "1", "Pick-up station", comp.sum);
			comp.data("pickup.phone", "PHONE", "2", "Pick-up phone", get(c, "from_phone"), null, null, null);
			comp.data("pickup.open", "3", "Pick-up opening hours", get(c, "from_open"));
			comp.data("dropoff.address", "DETAIL", "1", "Return", comp.alo, null, get(c, other ? "to_lat" : "from_lat"), get(c, other ? "to_lon" : "from_lon"));
			if (other) {
				comp.data("dropoff.station.name", "1", "Return station", comp.aib);
				comp.data("dropoff.phone", "PHONE", "2", "Return phone", get(c, "to_phone"), null, null, null);
				comp.data("dropoff.open", "3", "Return opening hours", get(c, "to_open"));
			}
			break;
		}
		case "add_event":
			comp.ctp = "EVENT";
			times(comp, c, "start", "end");
			comp.sum = comp.nam = get(c, "name");
			comp.dlo = get(c, "location");
			comp.alo = get(c, "location2").isEmpty() ? comp.dlo : get(c, "location2");
			if (get(c, "location2").isEmpty()) {
				comp.data("address", "DETAIL", "1", "Place", comp.dlo, null, get(c, "lat"), get(c, "lon"));
			} else {
				comp.data("from.address", "DETAIL", "1", "From", comp.dlo, null, get(c, "lat"), get(c, "lon"));
				comp.data("to.address", "DETAIL", "1", "To", comp.alo, null, get(c, "lat2"), get(c, "lon2"));
			}
			comp.data("url", "2", "Web", get(c, "url"));
			comp.data("notes", "3", "Notes", get(c, "notes"));
			break;
		case "add_drive":
		case "add_walk":
		case "add_bike": {
			comp.ctp = cmd.equals("add_drive") ? "DRIVE" : "WALK";
			times(comp, c, "dep", "arr");
			// without end points (bike) they are the ends of the polyline
			List<double[]> line = World.decode(get(c, "polyline").replace("\\\\", "\\"));
			double[] from = line.isEmpty() ? null : line.get(0), to = line.isEmpty() ? null : line.get(line.size() - 1);
			if (get(c, "from_lat").isEmpty() && from != null) {
				c.put("from_lat", "" + from[0]);
				c.put("from_lon", "" + from[1]);
				c.put("from", world.nameOf(from[0], from[1]));
				c.put("to_lat", "" + to[0]);
				c.put("to_lon", "" + to[1]);
				c.put("to", world.nameOf(to[0], to[1]));
			}
			comp.dlo = get(c, "from");
			comp.alo = get(c, "to");
			comp.dib = get(c, "dist");
			comp.aib = get(c, "metric");
			comp.data("from.address", "DETAIL", "1", "From", comp.dlo, null, get(c, "from_lat"), get(c, "from_lon"));
			comp.data("to.address", "DETAIL", "1", "To", comp.alo, null, get(c, "to_lat"), get(c, "to_lon"));
			comp.data("distance", "0", "Distance", comp.dib.isEmpty() ? "" : comp.dib + " " + comp.aib);
			break;
		}
		case "add_rail":
			comp.ctp = get(c, "type").isEmpty() ? "RAIL" : get(c, "type");
			times(comp, c, "dep", "arr");
			comp.sum = get(c, "railnumber");
			comp.dlo = get(c, "dep_station");
			comp.alo = get(c, "arr_station");
			comp.dib = get(c, "dep_platform");
			comp.aib = get(c, "arr_platform");
			comp.data("train", "0", "Train", comp.sum);
			comp.data("departure.station", "DETAIL", "1", "From", comp.dlo, null, get(c, "from_lat"), get(c, "from_lon"));
			comp.data("arrival.station", "DETAIL", "1", "To", comp.alo, null, get(c, "to_lat"), get(c, "to_lon"));
			comp.data("provider", "3", "Provider", get(c, "provider"));
			comp.data("fare", "3", "Fare", get(c, "fare"));
			break;
		default:
			throw new Fail("4", "unknown command " + cmd);
		}
		t.comps.add(comp);
		return comp;
	}

	private static void times(Comp comp, Map<String, String> c, String from, String to) throws Fail {
		comp.ddt = time(get(c, from));
		comp.adt = time(get(c, to));
	}

	private static void airport(Comp comp, String key, String nam, World.Airport a, String code) {
		comp.data(key, "DETAIL", "1", nam, a == null ? code : a.name + " (" + a.code + ")", code, a == null ? null : "" + a.lat,
				a == null ? null : "" + a.lon);
	}

	/** The segments of a posted {@code <connections><outward|return price><segment …/>} as add_rail commands. */
	private List<Map<String, String>> rail(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		List<Map<String, String>> commands = new ArrayList<>();
		NodeList segments = root.getElementsByTagName("segment");
		for (int i = 0; i < segments.getLength(); i++) {
			Element seg = (Element) segments.item(i);
			Element direction = (Element) seg.getParentNode();
			Map<String, String> c = new HashMap<>();
			c.put("cmd", "add_rail");
			c.put("dep", seg.getAttribute("dep_date") + " " + seg.getAttribute("dep_time"));
			c.put("arr", seg.getAttribute("arr_date") + " " + seg.getAttribute("arr_time"));
			c.put("dep_station", seg.getAttribute("dep_location"));
			c.put("arr_station", seg.getAttribute("arr_location"));
			c.put("dep_platform", seg.getAttribute("dep_platform"));
			c.put("arr_platform", seg.getAttribute("arr_platform"));
			c.put("railnumber", seg.getAttribute("using"));
			c.put("provider", "Stand-in Rail");
			if (seg.getPreviousSibling() == null && !direction.getAttribute("price").isEmpty()) {
				c.put("fare", direction.getAttribute("price") + " EUR, class " + root.getAttribute("class") + " " + root.getAttribute("deduction"));
			}
			for (String[] end : new String[][] { { "dep_location", "from" }, { "arr_location", "to" } }) {
				World.Station s = world.station(seg.getAttribute(end[0]));
				if (s != null) {
					c.put(end[1] + "_lat", "" + s.lat);
					c.put(end[1] + "_lon", "" + s.lon);
				}
			}
			commands.add(c);
		}
		return commands;
	}

	// messages, push, assistants, favourites

	private static String messages(State s) {
		StringBuilder sb = new StringBuilder("<xml").append(attrs("dat", s.dat)).append('>');
		for (String[] m : s.messages) {
			sb.append("<msg").append(attrs("tid", m[0], "typ", m[1], "dat", m[2], "exp", m[3], "sub", m[4], "frm", m[5], "msg", m[6]))
					.append("><prp").append(attrs("key", "compId", "val", m[7])).append("/></msg>");
		}
		return sb.append("</xml>").toString();
	}

	private static boolean push(String command, State s, Map<String, String> q) throws Fail {
		String email = q.getOrDefault("email", "").trim();
		switch (command) {
		case "push/register":
			s.devices.put(q.getOrDefault("reg", ""), StandInServer.num(q, "flags", 0));
			return true;
		case "push/unregister":
			s.devices.remove(q.getOrDefault("reg", ""));
			return true;
		case "pushmail/add":
			if (!email.matches(MAIL) || s.pushMail.contains(email)) {
				return false;
			}
			s.pushMail.add(email);
			break;
		case "pushmail/remove":
			if (!s.pushMail.remove(email)) {
				return false;
			}
			break;
		case "pushmail/selected":
			s.selectedFlightsOnly = "true".equals(q.get("value"));
			break;
		case "pushmail/flight":
			String cid = q.getOrDefault("cid", "");
			Trip t = s.trips.get(cid.split("/")[0]);
			if (t == null || t.comps.stream().noneMatch(c -> cid.equals(t.tid + "/" + c.cid) && c.ctp.equals("FLIGHT"))) {
				return false;
			}
			s.watchedFlights.add(cid);
			break;
		default:
			throw new Fail("1000", "unknown command " + command);
		}
		s.changed();
		return true;
	}

	/** Assistants of an account; one has accepted once an account with that address exists. */
	private String assistants(Account a, State s, String command, String email) throws Fail {
		if (a.virtual) {
			throw new Fail("1006", "login only");
		}
		if (command.endsWith("invite")) {
			if (!email.matches(MAIL)) {
				throw new Fail("1008", "not an e-mail address: " + email);
			}
			if (s.assistants.contains(email)) {
				throw new Fail("1007", "already invited");
			}
			s.assistants.add(email);
			mail.add("To: " + email + "\n" + a.id + " invites you as assistant.");
			return "<ok/>";
		}
		if (command.endsWith("remove")) {
			s.assistants.remove(email);
			return "<ok/>";
		}
		StringBuilder sb = new StringBuilder("<xml>");
		for (String eml : s.assistants) {
			Account assistant = accounts.get(eml.toLowerCase());
			sb.append("<tas").append(attrs("eml", eml, "ack", assistant != null && !assistant.virtual ? "y" : null)).append("/>");
		}
		return sb.append("</xml>").toString();
	}

	private String favourites(State s, String command, Map<String, String> q) throws Fail {
		String fid = q.get("fid");
		if (command.endsWith("delete")) {
			s.favourites.removeIf(f -> f[0].equals(fid));
			return "<ok/>";
		}
		if (command.endsWith("save")) {
			String nam = q.getOrDefault("nam", "").trim(), adr = q.getOrDefault("adr", "").trim();
			String[] fav = null;
			for (String[] f : s.favourites) {
				if (f[0].equals(fid)) {
					fav = f;
				} else if (f[1].equalsIgnoreCase(nam) || f[2].equalsIgnoreCase(adr)) {
					throw new Fail("1014", "favourite exists");
				}
			}
			if (fav == null) {
				if ("UPDATE".equals(q.get("action"))) {
					throw new Fail("1002", "no favourite " + fid);
				}
				fav = new String[6];
				fav[0] = "F" + ++ids;
				s.favourites.add(fav);
			}
			boolean home = "y".equals(q.get("hom"));
			if (home) {
				for (String[] f : s.favourites) {
					f[3] = "n";
				}
			}
			fav[1] = nam;
			fav[2] = adr;
			fav[3] = home ? "y" : "n";
			fav[4] = q.getOrDefault("lat", "0");
			fav[5] = q.getOrDefault("lon", "0");
			return "<ok/>";
		}
		StringBuilder sb = new StringBuilder("<fls>");
		for (String[] f : s.favourites) {
			sb.append("<flo").append(attrs("fid", f[0], "nam", f[1], "adr", f[2], "hom", f[3], "lat", f[4], "lon", f[5])).append("/>");
		}
		return sb.append("</fls>").toString();
	}

	// expenses

	/**
	 * Applies the trips and records marked create/change/remove. Status 200 with the whole store
	 * after changes, 201 when changes met a newer store or a missing item, 202 when nothing is new,
	 * 301 when a created id is another user's (a create of an id the user holds updates it).
	 */
	private String expenses(Account a, State s, String body) throws Exception {
		ObjectNode reply = mapper.createObjectNode();
		if (a.virtual) {
			reply.putObject("status").put("code", 1006).put("message", "login only");
			return mapper.writeValueAsString(reply);
		}
		if (s.expenses == null) {
			s.expenses = mapper.createArrayNode();
		}
		JsonNode request = mapper.readTree(body);
		for (JsonNode t : request.path("trips")) {
			boolean taken = false;
			for (Account other : accounts.values()) {
				ObjectNode theirs = other == a || other.state.expenses == null ? null : find(other.state.expenses, t.path("id").asText());
				taken |= "create".equals(t.path("action").asText()) && theirs != null;
				for (JsonNode r : t.path("records")) {
					taken |= "create".equals(r.path("action").asText()) && theirs != null && find(records(theirs), r.path("id").asText()) != null;
				}
			}
			if (taken) {
				reply.putObject("status").put("code", 301).put("message", "duplicate uuid");
				return mapper.writeValueAsString(reply);
			}
		}
		boolean changed = false, conflict = request.path("lastsync").asLong() < s.lastsync;
		for (JsonNode t : request.path("trips")) {
			String id = t.path("id").asText(), action = t.path("action").asText();
			ObjectNode mine = find(s.expenses, id);
			changed = true;
			if ("remove".equals(action)) {
				remove(s.expenses, id);
				continue;
			}
			if (mine == null) {
				conflict |= !"create".equals(action);
				mine = s.expenses.addObject();
			}
			ArrayNode records = records(mine);
			mine.setAll((ObjectNode) ((ObjectNode) t).deepCopy().without(List.of("action", "records")));
			mine.set("records", records);
			for (JsonNode r : t.path("records")) {
				String rid = r.path("id").asText();
				ObjectNode record = find(records, rid);
				if ("remove".equals(r.path("action").asText())) {
					remove(records, rid);
					continue;
				}
				if (record == null) {
					conflict |= !"create".equals(r.path("action").asText());
					record = records.addObject();
				}
				record.setAll((ObjectNode) ((ObjectNode) r).deepCopy().without("action"));
			}
		}
		if (!changed && request.path("lastsync").asLong() == s.lastsync) {
			reply.putObject("status").put("code", 202).put("message", "up to date");
			reply.put("lastsync", s.lastsync);
			return mapper.writeValueAsString(reply);
		}
		if (changed) {
			s.lastsync = System.currentTimeMillis();
		}
		reply.putObject("status").put("code", conflict ? 201 : 200).put("message", conflict ? "conflicts solved" : "ok");
		reply.put("lastsync", s.lastsync);
		reply.set("trips", s.expenses.deepCopy());
		return mapper.writeValueAsString(reply);
	}

	private ArrayNode records(ObjectNode trip) {
		return trip.has("records") ? (ArrayNode) trip.get("records") : mapper.createArrayNode();
	}

	private static ObjectNode find(ArrayNode items, String id) {
		for (JsonNode n : items) {
			if (n.path("id").asText().equals(id)) {
				return (ObjectNode) n;
			}
		}
		return null;
	}

	private static void remove(ArrayNode items, String id) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).path("id").asText().equals(id)) {
				items.remove(i);
			}
		}
	}

	// texts and the demo

	private String text(String kind, String lang) {
		return world.texts.getOrDefault(kind + "|" + lang, world.texts.getOrDefault(kind + "|en", ""));
	}

	/**
	 * The sample trip of demo mode, a booking of the first agency starting tomorrow: the first
	 * route of the data out and back two days later, with a hotel, a restaurant and a car at the
	 * destination.
	 */
	private State demo() throws Fail {
		State d = new State();
		World.Route out = world.routes.get(0), back = out;
		for (World.Route r : world.routes) {
			if (back == out && r.from.equals(out.to) && r.to.equals(out.from)) {
				back = r;
			}
		}
		World.City city = world.airports.get(out.to).city;
		LocalDate day = LocalDate.now().plusDays(1);
		List<Map<String, String>> commands = new ArrayList<>();
		commands.add(flight(out, day));
		String arrived = world.arrival(out, day).toLocalDateTime().plusHours(1).format(YMD_HM);
		commands.add(place("add_hotel", city, "lodging", "checkin", arrived, "checkout", day.plusDays(2).atTime(7, 0).format(YMD_HM)));
		commands.add(place("add_restaurant", city, "restaurant", "from", day.atTime(20, 0).format(YMD_HM), "to", day.atTime(22, 0).format(YMD_HM)));
		commands.add(place("add_car", city, "car_rental", "pickup", day.plusDays(1).atTime(9, 0).format(YMD_HM), "return",
				day.plusDays(1).atTime(18, 0).format(YMD_HM)));
		commands.add(flight(back, day.plusDays(2)));
		commands.removeIf(c -> c == null);
		String[] agency = world.agencies.values().iterator().next();
		Trip t = booking(addTrip(d, "Trip to " + city.name, commands));
		d.messages.clear();
		message(d, t.tid, "3", "Your booking " + t.oid, agency[2], "Have a nice trip to " + city.name + "!", t.tid + "/" + t.comps.get(0).cid, last(t).adt);
		return d;
	}

	/** Makes the trip a booking of the first agency of the data, with an online ticket. */
	private Trip booking(Trip t) {
		String[] agency = world.agencies.values().iterator().next();
		t.aid = agency[1];
		t.agn = agency[2];
		t.oid = Integer.toString(World.hash(t.tid + first(t).ddt), 36).toUpperCase();
		t.oti = "K" + t.tid;
		t.ott = "png";
		t.tcd = LocalDate.now().minusDays(7).format(YMD);
		t.isNew = true; // until the app's feedback acknowledges it
		return t;
	}

	/** For tests: the agency of the data booked this trip of the user (the server has no request for it). */
	synchronized void book(String user, String tid) {
		Account a = accounts.get(user.toLowerCase());
		booking(a.state.trips.get(tid));
		a.state.changed();
	}

	private Map<String, String> flight(World.Route r, LocalDate day) {
		Map<String, String> c = new HashMap<>();
		c.put("cmd", "add_flight");
		c.put("from", r.from);
		c.put("to", r.to);
		c.put("airline_code", r.airline);
		c.put("airline_name", world.airlines.get(r.airline));
		c.put("flightnumber", r.number);
		c.put("dep", world.departure(r, day).format(YMD_HM));
		c.put("arr", world.arrival(r, day).format(YMD_HM));
		c.put("dep_term", r.depTerminal);
		c.put("arr_term", r.arrTerminal);
		c.put("aircraft", r.aircraft);
		return c;
	}

	/** An add command for the place of that type nearest to the city, or null. */
	private Map<String, String> place(String cmd, World.City city, String type, String fromKey, String from, String toKey, String to) {
		World.Place p = null;
		for (World.Place each : world.places) {
			if (each.type.equals(type) && (p == null || World.km(each, city.lat, city.lon) < World.km(p, city.lat, city.lon))) {
				p = each;
			}
		}
		if (p == null) {
			return null;
		}
		Map<String, String> c = new HashMap<>();
		c.put("cmd", cmd);
		for (String key : new String[] { "name", "from_name" }) {
			c.put(key, p.name);
		}
		for (String key : new String[] { "loc", "address", "from", "to" }) {
			c.put(key, p.address);
		}
		for (String end : new String[] { "", "from_" }) {
			c.put(end + "lat", "" + p.lat);
			c.put(end + "lon", "" + p.lon);
			c.put(end + "phone", p.phone);
		}
		c.put("web", p.web);
		c.put("rating", p.rating);
		c.put(fromKey, from);
		c.put(toKey, to);
		return c;
	}
}
