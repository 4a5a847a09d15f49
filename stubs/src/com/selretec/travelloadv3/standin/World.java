/*
 * Part of the stand-in server (see StandInServer): the outside services, answered from the request
 * and the small world of data.txt. Shapes follow what the app's parsers read.
 */
package com.selretec.travelloadv3.standin;

import static com.selretec.travelloadv3.standin.StandInServer.attrs;
import static com.selretec.travelloadv3.standin.StandInServer.esc;
import static com.selretec.travelloadv3.standin.StandInServer.js;

import com.selretec.travelloadv3.standin.StandInServer.Fail;
import com.selretec.travelloadv3.standin.StandInServer.Reply;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class World {

	static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
	static final DateTimeFormatter YMD_HM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	/** Places per page: small, so that the few places of the data already fill more than one page. */
	private static final int PAGE = 2;

	/** Anything with a name and a position. */
	static class Spot {
		String name;
		double lat, lon;
	}

	static final class City extends Spot {
		String id, alt, ctr, tz;
	}

	static final class Airport extends Spot {
		String code;
		City city;
	}

	static final class Station extends Spot {
		String id;
		City city;
	}

	static final class Place extends Spot {
		String ref, type, address, rating, phone, web, hours;
	}

	static final class Route {
		String airline, number, from, to, dep, arr, aircraft, depTerminal, arrTerminal;
		int days;
	}

	final List<City> cities = new ArrayList<>();
	final Map<String, String[]> countries = new LinkedHashMap<>();
	final Map<String, Airport> airports = new LinkedHashMap<>();
	final Map<String, String> airlines = new LinkedHashMap<>();
	final List<Route> routes = new ArrayList<>();
	/** Codeshares: {"codeshare", airline, number, partner airline, partner number}. */
	final List<String[]> codeshares = new ArrayList<>();
	final List<Station> stations = new ArrayList<>();
	final List<Place> places = new ArrayList<>();
	final Map<String, String[]> agencies = new LinkedHashMap<>();
	final Map<String, String> texts = new LinkedHashMap<>();
	/** Trains listed by rail search and transit directions: "name|yyyy-MM-dd" to {station, arrival, departure} stops. */
	final Map<String, List<String[]>> trains = new ConcurrentHashMap<>();

	/** Reads data.txt from the class path, else from the source directory (or -Dcmt.standin.data). */
	static World load() throws IOException {
		InputStream in = World.class.getResourceAsStream("data.txt");
		if (in == null) {
			in = new FileInputStream(System.getProperty("cmt.standin.data", "stubs/src/com/selretec/travelloadv3/standin/data.txt"));
		}
		World w = new World();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; ) {
				if (!line.isEmpty() && !line.startsWith("#")) {
					w.add(line.split("\\|", -1));
				}
			}
		}
		return w;
	}

	private void add(String[] f) {
		switch (f[0]) {
		case "city":
			City c = spot(new City(), f[2], f[5], f[6]);
			c.id = f[1]; c.alt = f[3]; c.ctr = f[4]; c.tz = f[7];
			cities.add(c);
			break;
		case "country": countries.put(f[1], f); break;
		case "airport":
			Airport a = spot(new Airport(), f[2], f[4], f[5]);
			a.code = f[1]; a.city = city(f[3]);
			airports.put(a.code, a);
			break;
		case "airline": airlines.put(f[1], f[2]); break;
		case "route":
			Route rt = new Route();
			rt.airline = f[1]; rt.number = f[2]; rt.from = f[3]; rt.to = f[4]; rt.dep = f[5]; rt.arr = f[6];
			rt.days = Integer.parseInt(f[7]); rt.aircraft = f[8]; rt.depTerminal = f[9]; rt.arrTerminal = f[10];
			routes.add(rt);
			break;
		case "codeshare": codeshares.add(f); break;
		case "station":
			Station s = spot(new Station(), f[2], f[4], f[5]);
			s.id = f[1]; s.city = city(f[3]);
			stations.add(s);
			break;
		case "place":
			Place p = spot(new Place(), f[2], f[4], f[5]);
			p.ref = "P" + places.size(); p.type = f[1]; p.address = f[3]; p.rating = f[6]; p.phone = f[7]; p.web = f[8]; p.hours = f[9];
			places.add(p);
			break;
		case "agency": agencies.put(f[1], f); break;
		case "text": texts.put(f[1] + "|" + f[2], f[3].replace("\\n", "\n")); break;
		default: throw new IllegalArgumentException("data.txt: " + f[0]);
		}
	}

	private static <T extends Spot> T spot(T s, String name, String lat, String lon) {
		s.name = name;
		s.lat = Double.parseDouble(lat);
		s.lon = Double.parseDouble(lon);
		return s;
	}

	// look-ups

	City city(String id) {
		for (City c : cities) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	String countryName(String iso) {
		String[] c = countries.get(iso);
		return c == null ? iso : c[2];
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double km(Spot a, double lat, double lon) {
		return km(a.lat, a.lon, lat, lon);
	}

	/** The nearest of the spots within maxKm, or null. */
	static <T extends Spot> T nearest(List<T> spots, double lat, double lon, double maxKm) {
		T best = null;
		for (T s : spots) {
			if (km(s, lat, lon) <= maxKm && (best == null || km(s, lat, lon) < km(best, lat, lon))) {
				best = s;
			}
		}
		return best;
	}

	/** A station by id, else by name (case ignored). */
	Station station(String idOrName) {
		for (Station s : stations) {
			if (s.id.equals(idOrName) || s.name.equalsIgnoreCase(idOrName)) {
				return s;
			}
		}
		return null;
	}

	/** Stations whose name, city or other city name contains the text. */
	List<Station> findStations(String text) {
		String t = text.trim().toLowerCase(Locale.ROOT);
		List<Station> result = new ArrayList<>();
		for (Station s : stations) {
			if (!t.isEmpty() && (s.name.toLowerCase(Locale.ROOT).contains(t) || s.city.name.toLowerCase(Locale.ROOT).contains(t)
					|| s.city.alt.toLowerCase(Locale.ROOT).contains(t))) {
				result.add(s);
			}
		}
		return result;
	}

	/** A readable name of a position: a place, station, airport or city near it, else the coordinates. */
	String nameOf(double lat, double lon) {
		Place p = nearest(places, lat, lon, 0.3);
		if (p != null) {
			return p.name + ", " + p.address;
		}
		Station s = nearest(stations, lat, lon, 0.3);
		if (s != null) {
			return s.name + ", " + s.city.name;
		}
		Airport a = nearest(new ArrayList<>(airports.values()), lat, lon, 3);
		if (a != null) {
			return a.name + " (" + a.code + "), " + a.city.name;
		}
		City c = nearest(cities, lat, lon, 40);
		return c != null ? c.name + ", " + countryName(c.ctr) : String.format(Locale.US, "%.5f,%.5f", lat, lon);
	}

	static int hash(String s) {
		return s.hashCode() & 0x7fffffff;
	}

	static double[] latLon(String text) {
		String[] ll = text.split(",");
		return new double[] { Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()) };
	}

	static String hm(long minutes) {
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	// places

	Reply placesSearch(Map<String, String> q) {
		String token = q.get("pagetoken");
		String[] t = token != null && !token.isEmpty()
				? new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split("\\|", -1)
				: (q.get("location") + "|" + q.get("type") + "|" + q.getOrDefault("keyword", "") + "|0").split("\\|", -1);
		double[] at = latLon(t[0]);
		List<Place> found = new ArrayList<>();
		for (Place p : places) {
			if (p.type.equals(t[1]) && km(p, at[0], at[1]) <= 40 && matches(p, t[2])) {
				found.add(p);
			}
		}
		found.sort(Comparator.comparingDouble(p -> km(p, at[0], at[1])));
		int offset = Integer.parseInt(t[3]);
		StringBuilder sb = new StringBuilder("{\"status\":").append(js(found.size() > offset ? "OK" : "ZERO_RESULTS"));
		if (offset + PAGE < found.size()) {
			String next = t[0] + "|" + t[1] + "|" + t[2] + "|" + (offset + PAGE);
			sb.append(",\"next_page_token\":").append(js(Base64.getUrlEncoder().encodeToString(next.getBytes(StandardCharsets.UTF_8))));
		}
		sb.append(",\"results\":[");
		for (int i = offset; i < Math.min(found.size(), offset + PAGE); i++) {
			Place p = found.get(i);
			sb.append(i > offset ? "," : "").append("{\"name\":").append(js(p.name)).append(",\"reference\":").append(js(p.ref))
					.append(",\"vicinity\":").append(js(p.address)).append(",\"rating\":").append(p.rating)
					.append(",\"types\":[").append(js(p.type)).append(",\"establishment\"],\"geometry\":{\"location\":")
					.append(location(p.lat, p.lon)).append("},\"photos\":[{\"photo_reference\":").append(js(p.ref)).append("}]}");
		}
		return Reply.json(sb.append("]}").toString());
	}

	/** An empty keyword matches all; otherwise any of its words of three letters or more must occur in name or address. */
	private static boolean matches(Place p, String keyword) {
		boolean any = false;
		for (String word : keyword.toLowerCase(Locale.ROOT).split("[\\s,.;-]+")) {
			if (word.length() >= 3) {
				if ((p.name + " " + p.address).toLowerCase(Locale.ROOT).contains(word)) {
					return true;
				}
				any = true;
			}
		}
		return !any;
	}

	Reply placeDetails(Map<String, String> q) {
		Place p = null;
		for (Place each : places) {
			if (each.ref.equals(q.get("reference"))) {
				p = each;
			}
		}
		if (p == null) {
			return Reply.json("{\"status\":\"NOT_FOUND\"}");
		}
		StringBuilder sb = new StringBuilder("{\"status\":\"OK\",\"result\":{\"name\":").append(js(p.name))
				.append(",\"formatted_address\":").append(js(p.address)).append(",\"international_phone_number\":").append(js(p.phone));
		if (!p.web.isEmpty()) {
			sb.append(",\"website\":").append(js(p.web));
		}
		if (!p.hours.isEmpty()) {
			sb.append(",\"opening_hours\":{\"periods\":[");
			String sep = "";
			// "1-5 0900-1800" is Monday to Friday; a closing time before the opening time is on the next day
			for (String range : p.hours.split(",")) {
				String[] dt = range.trim().split(" ");
				int from = Integer.parseInt(dt[0].split("-")[0]), to = Integer.parseInt(dt[0].split("-")[1]);
				String open = dt[1].split("-")[0], close = dt[1].split("-")[1];
				for (int d = from, n = 0; n < 7; d = (d + 1) % 7, n++) {
					int closeDay = close.compareTo(open) <= 0 || close.equals("2400") ? (d + 1) % 7 : d;
					sb.append(sep).append("{\"open\":{\"day\":").append(d).append(",\"time\":").append(js(open))
							.append("},\"close\":{\"day\":").append(closeDay).append(",\"time\":")
							.append(js(close.equals("2400") ? "0000" : close)).append("}}");
					sep = ",";
					if (d == to) {
						break;
					}
				}
			}
			sb.append("]}");
		}
		return Reply.json(sb.append("}}").toString());
	}

	private static String location(double lat, double lon) {
		return String.format(Locale.US, "{\"lat\":%.6f,\"lng\":%.6f}", lat, lon);
	}

	// directions (Google Directions shape)

	Reply directions(Map<String, String> q, String base) {
		double[] o = latLon(q.get("origin")), d = latLon(q.get("destination"));
		String mode = q.getOrDefault("mode", "driving");
		if ("transit".equals(mode)) {
			return transit(q, o, d, base);
		}
		boolean driving = "driving".equals(mode);
		double way = km(o[0], o[1], d[0], d[1]) * (driving ? 1.3 : 1.2);
		double speed = driving ? (way < 30 ? 40 : 85) : "walking".equals(mode) ? 5 : 16;
		long meters = Math.round(way * 1000), seconds = Math.round(way / speed * 3600);
		double[] m = { (o[0] + d[0]) / 2, (o[1] + d[1]) / 2 };
		String travel = driving ? "DRIVING" : "WALKING";
		String steps = step(travel, o, m, meters / 2, seconds / 2, "Head towards " + nameOf(d[0], d[1])) + ","
				+ step(travel, m, d, meters - meters / 2, seconds - seconds / 2, "Arrive at " + nameOf(d[0], d[1]));
		String leg = "{\"distance\":" + distance(meters) + ",\"duration\":" + duration(seconds) + ",\"start_address\":"
				+ js(nameOf(o[0], o[1])) + ",\"end_address\":" + js(nameOf(d[0], d[1])) + ",\"start_location\":" + location(o[0], o[1])
				+ ",\"end_location\":" + location(d[0], d[1]) + ",\"steps\":[" + steps + "]}";
		return Reply.json("{\"status\":\"OK\",\"routes\":[{\"summary\":" + js(driving ? "fastest road" : "shortest way")
				+ ",\"copyrights\":\"Map data: stand-in\",\"legs\":[" + leg + "]}]}");
	}

	/** Walk to the nearest station, a train, walk from the station; three trains an hour apart. */
	private Reply transit(Map<String, String> q, double[] o, double[] d, String base) {
		Station a = nearest(stations, o[0], o[1], 30), b = nearest(stations, d[0], d[1], 30);
		if (a == null || b == null || a == b) {
			return Reply.json("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}");
		}
		long walk1 = Math.round(km(a, o[0], o[1]) * 1.2 / 5 * 60), walk2 = Math.round(km(b, d[0], d[1]) * 1.2 / 5 * 60);
		long ride = rideMinutes(a, b);
		ZoneId zone = ZoneId.systemDefault();
		boolean byArrival = q.containsKey("arrival_time");
		long given = Long.parseLong(q.getOrDefault(byArrival ? "arrival_time" : "departure_time", String.valueOf(System.currentTimeMillis() / 1000)));
		LocalDateTime t = LocalDateTime.ofEpochSecond(given, 0, zone.getRules().getOffset(java.time.Instant.ofEpochSecond(given)));
		StringBuilder routes = new StringBuilder();
		for (int k = 0; k < 3; k++) {
			LocalDateTime train = byArrival ? slotBefore(a, b, t.minusMinutes(walk2 + ride), k) : slotAfter(a, b, t.plusMinutes(walk1), k);
			LocalDateTime start = train.minusMinutes(walk1), arrive = train.plusMinutes(ride), end = arrive.plusMinutes(walk2);
			String name = trainName(a, b, train);
			register(name, a, train, b, arrive);
			String transitStep = "{\"travel_mode\":\"TRANSIT\",\"distance\":" + distance(Math.round(km(a, b.lat, b.lon) * 1150))
					+ ",\"duration\":" + duration(ride * 60) + ",\"start_location\":" + location(a.lat, a.lon) + ",\"end_location\":"
					+ location(b.lat, b.lon) + ",\"html_instructions\":" + js("Train towards " + b.name) + ",\"polyline\":{\"points\":"
					+ js(polyline(a.lat, a.lon, b.lat, b.lon)) + "},\"transit_details\":{\"departure_stop\":{\"name\":" + js(a.name)
					+ "},\"arrival_stop\":{\"name\":" + js(b.name) + "},\"departure_time\":" + time(train) + ",\"arrival_time\":"
					+ time(arrive) + ",\"line\":{\"short_name\":" + js(name) + ",\"vehicle\":{\"name\":\"Train\",\"type\":"
					+ js(name.startsWith("ICE") ? "HIGH_SPEED_TRAIN" : "HEAVY_RAIL") + "},\"agencies\":[{\"name\":\"Stand-in Rail\",\"url\":"
					+ js(base + "wiki?city=" + enc(b.city.name)) + "}]}}}";
			String steps = step("WALKING", o, new double[] { a.lat, a.lon }, Math.round(km(a, o[0], o[1]) * 1200), walk1 * 60, "Walk to " + a.name)
					+ "," + transitStep + "," + step("WALKING", new double[] { b.lat, b.lon }, d, Math.round(km(b, d[0], d[1]) * 1200), walk2 * 60,
							"Walk to " + nameOf(d[0], d[1]));
			long meters = Math.round((km(a, o[0], o[1]) + km(a, b.lat, b.lon) + km(b, d[0], d[1])) * 1150);
			routes.append(k > 0 ? "," : "").append("{\"summary\":").append(js(name)).append(",\"copyrights\":\"Map data: stand-in\",\"legs\":[{\"distance\":")
					.append(distance(meters)).append(",\"duration\":").append(duration(Duration.between(start, end).getSeconds()))
					.append(",\"departure_time\":").append(time(start)).append(",\"arrival_time\":").append(time(end))
					.append(",\"start_address\":").append(js(nameOf(o[0], o[1]))).append(",\"end_address\":").append(js(nameOf(d[0], d[1])))
					.append(",\"start_location\":").append(location(o[0], o[1])).append(",\"end_location\":").append(location(d[0], d[1]))
					.append(",\"steps\":[").append(steps).append("]}]}");
		}
		return Reply.json("{\"status\":\"OK\",\"routes\":[" + routes + "]}");
	}

	private String step(String mode, double[] from, double[] to, long meters, long seconds, String text) {
		return "{\"travel_mode\":" + js(mode) + ",\"distance\":" + distance(meters) + ",\"duration\":" + duration(seconds)
				+ ",\"start_location\":" + location(from[0], from[1]) + ",\"end_location\":" + location(to[0], to[1])
				+ ",\"html_instructions\":" + js(text) + ",\"polyline\":{\"points\":" + js(polyline(from[0], from[1], to[0], to[1])) + "}}";
	}

	private static String distance(long meters) {
		String text = meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0);
		return "{\"text\":" + js(text) + ",\"value\":" + meters + "}";
	}

	private static String duration(long seconds) {
		long min = Math.max(1, Math.round(seconds / 60.0));
		return "{\"text\":" + js(min < 60 ? min + " min" : min / 60 + " h " + min % 60 + " min") + ",\"value\":" + seconds + "}";
	}

	private static String time(LocalDateTime t) {
		ZonedDateTime z = t.atZone(ZoneId.systemDefault());
		return "{\"text\":" + js(z.format(HM)) + ",\"time_zone\":" + js(z.getZone().getId()) + ",\"value\":" + z.toEpochSecond() + "}";
	}

	/** Google's encoded polyline of a straight line in ten pieces. */
	static String polyline(double lat1, double lon1, double lat2, double lon2) {
		StringBuilder sb = new StringBuilder();
		long pLat = 0, pLon = 0;
		for (int i = 0; i <= 10; i++) {
			long lat = Math.round((lat1 + (lat2 - lat1) * i / 10) * 1e5), lon = Math.round((lon1 + (lon2 - lon1) * i / 10) * 1e5);
			encode(sb, lat - pLat);
			encode(sb, lon - pLon);
			pLat = lat;
			pLon = lon;
		}
		return sb.toString();
	}

	private static void encode(StringBuilder sb, long v) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	/** The points {lat, lon} of an encoded polyline. */
	static List<double[]> decode(String line) {
		List<double[]> points = new ArrayList<>();
		long[] v = new long[2];
		for (int i = 0, k = 0; i < line.length(); k++) {
			int shift = 0, b;
			long r = 0;
			do {
				b = line.charAt(i++) - 63;
				r |= (long) (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20 && i < line.length());
			v[k % 2] += (r & 1) != 0 ? ~(r >> 1) : r >> 1;
			if (k % 2 == 1) {
				points.add(new double[] { v[0] / 1e5, v[1] / 1e5 });
			}
		}
		return points;
	}

	// rail timetable: hourly trains between two stations at a fixed minute

	private long rideMinutes(Station a, Station b) {
		double way = km(a, b.lat, b.lon) * 1.15;
		return Math.round((way / (way > 150 ? 160 : 90) * 60 + 5) / 5) * 5;
	}

	private LocalDateTime slotAfter(Station a, Station b, LocalDateTime t, int k) {
		LocalDateTime s = t.withMinute(hash(a.id + b.id) % 60).withSecond(0).withNano(0);
		return (s.isBefore(t) ? s.plusHours(1) : s).plusHours(k);
	}

	private LocalDateTime slotBefore(Station a, Station b, LocalDateTime t, int k) {
		LocalDateTime s = t.withMinute(hash(a.id + b.id) % 60).withSecond(0).withNano(0);
		return (s.isAfter(t) ? s.minusHours(1) : s).minusHours(k);
	}

	private String trainName(Station a, Station b, LocalDateTime dep) {
		return (km(a, b.lat, b.lon) > 150 ? "ICE " : "RE ") + (100 + hash(a.id + b.id) % 300 * 24 + dep.getHour());
	}

	private void register(String name, Station a, LocalDateTime dep, Station b, LocalDateTime arr) {
		List<String[]> stops = new ArrayList<>();
		stops.add(new String[] { a.name, null, dep.format(HM) });
		stops.add(new String[] { b.name, arr.format(HM), null });
		trains.put(name + "|" + dep.format(YMD), stops);
	}

	private static String platform(String s) {
		return String.valueOf(1 + hash(s) % 20);
	}

	Reply railSearch(Map<String, String> q) throws Fail {
		String from = q.getOrDefault("from", ""), to = q.getOrDefault("to", "");
		Station a = station(from), b = station(to);
		if (a == null || b == null) {
			List<Station> as = a != null ? List.of(a) : findStations(from), bs = b != null ? List.of(b) : findStations(to);
			if (as.isEmpty() || bs.isEmpty()) {
				throw new Fail("1", "station not found: " + (as.isEmpty() ? from : to));
			}
			StringBuilder sb = new StringBuilder("<stations><departure>");
			for (Station s : as) {
				sb.append("<station").append(attrs("id", s.id, "name", s.name)).append("/>");
			}
			sb.append("</departure><arrival>");
			for (Station s : bs) {
				sb.append("<station").append(attrs("id", s.id, "name", s.name)).append("/>");
			}
			return Reply.xml(sb.append("</arrival></stations>").toString());
		}
		if (a == b) {
			throw new Fail("2", "departure and arrival are the same station");
		}
		double factor = ("1".equals(q.get("class")) ? 1.6 : 1) * (q.getOrDefault("deduction", "").endsWith("50") ? 0.5
				: q.getOrDefault("deduction", "").endsWith("25") ? 0.75 : 1);
		StringBuilder sb = new StringBuilder("<connections").append(attrs("from_id", a.id, "from_station", a.name, "to_id", b.id, "to_station", b.name)).append(">");
		connections(sb, "outward", a, b, LocalDateTime.parse(q.get("date"), YMD_HM), "true".equals(q.get("arrival")), factor);
		if (q.containsKey("rdate")) {
			connections(sb, "return", b, a, LocalDateTime.parse(q.get("rdate"), YMD_HM), "true".equals(q.get("rarrival")), factor);
		}
		return Reply.xml(sb.append("</connections>").toString());
	}

	private void connections(StringBuilder sb, String tag, Station a, Station b, LocalDateTime t, boolean byArrival, double factor) {
		long ride = rideMinutes(a, b);
		sb.append('<').append(tag).append(attrs("from", a.name, "to", b.name, "date", t.format(YMD), "time", t.format(HM))).append('>');
		for (int k = 0; k < 4; k++) {
			LocalDateTime dep = byArrival ? slotBefore(a, b, t.minusMinutes(ride), 3 - k) : slotAfter(a, b, t, k), arr = dep.plusMinutes(ride);
			String name = trainName(a, b, dep);
			register(name, a, dep, b, arr);
			String price = String.format(Locale.US, "%.2f", (12 + 0.19 * km(a, b.lat, b.lon) * 1.15) * factor);
			sb.append("<connection").append(attrs("dep", dep.format(HM), "arr", arr.format(HM), "dur", ride / 60 + ":" + String.format("%02d", ride % 60),
					"changes", "0", "using", name.split(" ")[0], "price", price)).append("><details><seg")
					.append(attrs("dep_location", a.name, "arr_location", b.name, "dep_date", dep.format(YMD), "dep_time", dep.format(HM),
							"arr_date", arr.format(YMD), "arr_time", arr.format(HM), "dep_platform", platform(name + a.id),
							"arr_platform", platform(name + b.id), "using", name))
					.append("/></details></connection>");
		}
		sb.append("</").append(tag).append('>');
	}

	/** Delays of a train on a day: 0, 5 or 10 minutes. */
	Reply railStatus(Map<String, String> q) throws Fail {
		String date = q.getOrDefault("date", LocalDate.now().format(YMD)), train = q.get("train");
		List<String[]> stops;
		if (train != null) {
			stops = trains.get(train + "|" + date);
		} else {
			Station a = station(q.getOrDefault("from", "")), b = station(q.getOrDefault("to", ""));
			stops = a == null || b == null ? null : List.of(new String[] { a.name, null, q.get("dep") }, new String[] { b.name, q.get("arr"), null });
			train = "";
		}
		if (stops == null) {
			throw new Fail("1002", "no train");
		}
		int delay = hash(train + date + stops.get(0)[0]) % 3 * 5;
		StringBuilder sb = new StringBuilder("<railway").append(attrs("t", train, "d", date)).append('>');
		for (String[] s : stops) {
			sb.append("<station").append(attrs("n", s[0], "at", s[1], "ad", s[1] == null ? null : "+" + delay, "adt", later(s[1], delay),
					"dt", s[2], "dd", s[2] == null ? null : "+" + delay, "ddt", later(s[2], delay))).append("/>");
		}
		return Reply.xml(sb.append("</railway>").toString());
	}

	private static String later(String hhmm, int minutes) {
		return hhmm == null ? null : LocalTime.parse(hhmm, HM).plusMinutes(minutes).format(HM);
	}

	// geocoding (Google Geocoding shape)

	Reply geocode(Map<String, String> q) {
		List<String[]> found = new ArrayList<>();
		if (q.containsKey("latlng")) {
			double[] p = latLon(q.get("latlng"));
			for (Place each : places) {
				if (km(each, p[0], p[1]) <= 0.3) {
					found.add(new String[] { each.name + ", " + each.address, "" + each.lat, "" + each.lon });
				}
			}
			City c = nearest(cities, p[0], p[1], 50);
			if (c != null) {
				found.add(new String[] { c.name + ", " + countryName(c.ctr), "" + c.lat, "" + c.lon });
			}
		} else {
			String text = q.getOrDefault("address", "").trim().toLowerCase(Locale.ROOT);
			List<Object[]> scored = new ArrayList<>();
			for (Place p : places) {
				score(scored, text, p.name + ", " + p.address, p, p.name, p.address);
			}
			for (Station s : stations) {
				score(scored, text, s.name + ", " + s.city.name, s, s.name);
			}
			for (Airport a : airports.values()) {
				score(scored, text, a.name + " (" + a.code + "), " + a.city.name, a, a.name, a.code);
			}
			for (City c : cities) {
				score(scored, text, c.name + ", " + countryName(c.ctr), c, c.name, c.alt);
			}
			scored.sort(Comparator.comparingInt(o -> (Integer) o[0]));
			for (Object[] s : scored) {
				Spot spot = (Spot) s[2];
				if (found.size() < 5) {
					found.add(new String[] { (String) s[1], "" + spot.lat, "" + spot.lon });
				}
			}
		}
		StringBuilder sb = new StringBuilder("{\"status\":").append(js(found.isEmpty() ? "ZERO_RESULTS" : "OK")).append(",\"results\":[");
		for (int i = 0; i < found.size(); i++) {
			String[] f = found.get(i);
			City c = nearest(cities, Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.MAX_VALUE); // the result's city and country
			sb.append(i > 0 ? "," : "").append("{\"formatted_address\":").append(js(f[0])).append(",\"address_components\":[{\"long_name\":")
					.append(js(c.name)).append(",\"short_name\":").append(js(c.name)).append(",\"types\":[\"locality\",\"political\"]},{\"long_name\":")
					.append(js(countryName(c.ctr))).append(",\"short_name\":").append(js(c.ctr)).append(",\"types\":[\"country\",\"political\"]}]")
					.append(",\"geometry\":{\"location\":").append(location(Double.parseDouble(f[1]), Double.parseDouble(f[2]))).append("}}");
		}
		return Reply.json(sb.append("]}").toString());
	}

	/**
	 * Scores a spot against the searched text: the exact name first, then names the text mentions
	 * (longer ones first), then names that contain the text.
	 */
	private static void score(List<Object[]> scored, String text, String formatted, Spot spot, String... names) {
		int best = Integer.MAX_VALUE;
		for (String name : names) {
			String n = name.toLowerCase(Locale.ROOT);
			if (n.isEmpty() || text.isEmpty()) {
				continue;
			}
			if (n.equals(text)) {
				best = 0;
			} else if (text.contains(n) && (n.length() > 3 || text.matches(".*\\b" + java.util.regex.Pattern.quote(n) + "\\b.*"))) {
				best = Math.min(best, 1000 - n.length());
			} else if (text.length() >= 3 && n.contains(text)) {
				best = Math.min(best, 2000 + n.length());
			}
		}
		if (best < Integer.MAX_VALUE) {
			scored.add(new Object[] { best, formatted, spot });
		}
	}

	// weather

	Reply weatherCities(Map<String, String> q) {
		String name = q.getOrDefault("city", "").trim().toLowerCase(Locale.ROOT), country = q.get("country");
		StringBuilder sb = new StringBuilder("<result>");
		for (City c : cities) {
			boolean named = !name.isEmpty() && (c.name.toLowerCase(Locale.ROOT).startsWith(name) || c.alt.toLowerCase(Locale.ROOT).startsWith(name));
			if (named && (country == null || country.isEmpty() || country.equalsIgnoreCase(c.ctr))) {
				sb.append("<loc").append(attrs("key", c.name + ", " + countryName(c.ctr), "value", "W" + c.id + c.ctr)).append("/>"); // ends with the country, as the app reads it
			}
		}
		return Reply.xml(sb.append("</result>").toString());
	}

	/** Temperatures from latitude and season; the state of the sky (0..10) from city and day. */
	Reply forecast(Map<String, String> q) throws Fail {
		City c = city(q.getOrDefault("id", "").replaceAll("\\D", ""));
		if (c == null) {
			throw new Fail("1000", "no weather for " + q.get("id"));
		}
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of(c.tz));
		double daily = 4 * Math.sin((now.getHour() - 9) * Math.PI / 12);
		StringBuilder sb = new StringBuilder("<result><current").append(attrs("temp", "" + Math.round(mean(c, now.toLocalDate()) + daily),
				"lminutes", "" + now.getMinute() % 20)).append("/><forecast>");
		for (int i = 0; i < 7; i++) {
			LocalDate day = now.toLocalDate().plusDays(i);
			int state = hash(c.id + day) % 11;
			long max = Math.round(mean(c, day) + 5 - state / 3.0);
			sb.append("<day").append(attrs("when", day.format(YMD), "state", "" + state, "risk", state >= 6 ? state * 9 + "%" : "",
					"tmax", "" + max, "tmin", "" + (max - 8))).append("/>");
		}
		return Reply.xml(sb.append("</forecast></result>").toString());
	}

	private static double mean(City c, LocalDate day) {
		double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 200) / 365.0);
		return 32 - 0.5 * Math.abs(c.lat) + 10 * (c.lat >= 0 ? season : -season);
	}

	// currency

	Reply currency(Map<String, String> q) throws Fail {
		String code = q.getOrDefault("code", "");
		Double base = null;
		for (String[] c : countries.values()) {
			if (c[3].equalsIgnoreCase(code)) {
				base = Double.parseDouble(c[4]);
			}
		}
		StringBuilder sb = new StringBuilder("<result>");
		for (String[] c : base == null ? new ArrayList<String[]>() : countries.values()) { // no rates for an unknown currency
			double rate = Double.parseDouble(c[4]) / base;
			sb.append("<rate").append(attrs("country", c[1], "code1", code.toUpperCase(Locale.ROOT), "code2", c[3],
					"rate1", String.format(Locale.US, "%.4f", rate), "rate2", String.format(Locale.US, "%.4f", 1 / rate))).append("/>");
		}
		return Reply.xml(sb.append("</result>").toString());
	}

	// flights: the routes fly daily

	Route route(String airline, String number) {
		for (Route r : routes) {
			if (r.airline.equalsIgnoreCase(airline) && r.number.equals(number.replaceFirst("^0+", ""))) {
				return r;
			}
		}
		return null;
	}

	ZonedDateTime departure(Route r, LocalDate day) {
		return LocalDateTime.of(day, LocalTime.parse(r.dep, HM)).atZone(ZoneId.of(airports.get(r.from).city.tz));
	}

	ZonedDateTime arrival(Route r, LocalDate day) {
		return LocalDateTime.of(day.plusDays(r.days), LocalTime.parse(r.arr, HM)).atZone(ZoneId.of(airports.get(r.to).city.tz));
	}

	long miles(Route r) {
		Airport a = airports.get(r.from), b = airports.get(r.to);
		return Math.round(km(a, b.lat, b.lon) * 0.621371);
	}

	Reply flightSearch(Map<String, String> q) {
		Route r = route(q.getOrDefault("airline", ""), q.getOrDefault("number", ""));
		if (r == null) {
			return Reply.xml("<fly/>");
		}
		LocalDate day = LocalDate.parse(q.get("date"), YMD);
		Airport a = airports.get(r.from), b = airports.get(r.to);
		ZonedDateTime dep = departure(r, day), arr = arrival(r, day);
		return Reply.xml("<fly><leg" + attrs("fln", r.airline + " " + r.number, "aln", airlines.get(r.airline), "dac", a.code, "dan", a.name,
				"dci", a.city.name, "dcc", a.city.ctr, "dla", "" + a.lat, "dlo", "" + a.lon, "ddt", dep.format(YMD_HM), "aac", b.code,
				"aan", b.name, "aci", b.city.name, "acc", b.city.ctr, "ala", "" + b.lat, "alo", "" + b.lon, "adt", arr.format(YMD_HM),
				"dur", hm(Duration.between(dep, arr).toMinutes()), "mil", "" + miles(r), "sts", "", "lay", "") + "/></fly>");
	}

	/**
	 * Direct flights and one-stop connections (45 minutes to 8 hours at the changing airport)
	 * leaving on the day, or with arrival=true arriving on it.
	 */
	Reply flightConnections(Map<String, String> q) {
		String from = q.getOrDefault("from", "").toUpperCase(Locale.ROOT), to = q.getOrDefault("to", "").toUpperCase(Locale.ROOT);
		LocalDate day = LocalDate.parse(q.get("date"), YMD);
		boolean byArrival = "true".equals(q.get("arrival"));
		List<Object[]> found = new ArrayList<>(); // legs, departure day
		for (LocalDate d : byArrival ? List.of(day.minusDays(1), day) : List.of(day)) {
			for (Route r : routes) {
				List<Route[]> legs = new ArrayList<>();
				if (r.from.equals(from) && r.to.equals(to)) {
					legs.add(new Route[] { r });
				}
				for (Route r2 : routes) {
					if (r.from.equals(from) && r.to.equals(r2.from) && r2.to.equals(to)
							&& layover(r, r2, d) >= 45 && layover(r, r2, d) <= 480) {
						legs.add(new Route[] { r, r2 });
					}
				}
				for (Route[] c : legs) {
					if (!byArrival || end(c, d).toLocalDate().equals(day)) {
						found.add(new Object[] { c, d });
					}
				}
			}
		}
		found.sort(Comparator.comparing(f -> departure(((Route[]) f[0])[0], (LocalDate) f[1])));
		StringBuilder sb = new StringBuilder("<xml>");
		for (Object[] f : found) {
			Route[] c = (Route[]) f[0];
			LocalDate legDay = (LocalDate) f[1];
			long miles = 0;
			for (Route r : c) {
				miles += miles(r);
			}
			sb.append("<fly").append(attrs("dur", hm(Duration.between(departure(c[0], legDay), end(c, legDay)).toMinutes()), "mil", "" + miles,
					"typ", "" + (c.length - 1), "lay", c.length > 1 ? hm(layover(c[0], c[1], legDay)) : "")).append('>');
			for (Route r : c) {
				ZonedDateTime dep = departure(r, legDay), arr = arrival(r, legDay);
				sb.append("<leg").append(attrs("fln", r.airline + " " + r.number, "aln", airlines.get(r.airline), "dac", r.from, "aac", r.to,
						"ddt", dep.format(YMD_HM), "adt", arr.format(YMD_HM), "dur", hm(Duration.between(dep, arr).toMinutes()),
						"dtm", r.depTerminal, "atm", r.arrTerminal, "acc", r.aircraft, "mil", "" + miles(r), "sts", "", "lay", "")).append("/>");
				legDay = legDay.plusDays(r.days);
			}
			sb.append("</fly>");
		}
		return Reply.xml(sb.append("</xml>").toString());
	}

	private long layover(Route r, Route next, LocalDate day) {
		return Duration.between(arrival(r, day), departure(next, day.plusDays(r.days))).toMinutes();
	}

	private ZonedDateTime end(Route[] c, LocalDate day) {
		return arrival(c[c.length - 1], day.plusDays(c.length > 1 ? c[0].days : 0));
	}

	/** The delay of a flight on a day (0 to 30 minutes) and its gates, from flight and day. */
	Reply flightStatus(Map<String, String> q) throws Fail {
		String flight = q.getOrDefault("flight", "").replace(" ", "");
		Route r = flight.length() > 2 ? route(flight.substring(0, 2), flight.substring(2)) : null;
		if (r == null) {
			throw new Fail("1002", "no flight " + flight);
		}
		LocalDate day = q.containsKey("date") ? LocalDate.parse(q.get("date").substring(0, 10), YMD) : LocalDate.now();
		int delay = hash(flight + day) % 4 * 10;
		StringBuilder sb = new StringBuilder("<stats><stat><flights").append(attrs("count", "1", "date", day.format(YMD)))
				.append("><flight><flightstate><flightdata").append(attrs("airline", r.airline, "number", r.number)).append("/>");
		part(sb, "departure", airports.get(r.from), departure(r, day), delay, "departed", r.depTerminal, flight + "d");
		part(sb, "arrival", airports.get(r.to), arrival(r, day), delay, "arrived", r.arrTerminal, flight + "a");
		sb.append("</flightstate>");
		for (String[] cs : codeshares) {
			if (cs[1].equals(r.airline) && cs[2].equals(r.number)) {
				sb.append("<codeshare").append(attrs("airlineCode", cs[3], "airlineName", airlines.get(cs[3]), "flightNumber", cs[4])).append("/>");
			}
		}
		return Reply.xml(sb.append("</flight></flights></stat></stats>").toString());
	}

	private static void part(StringBuilder sb, String tag, Airport a, ZonedDateTime planned, int delay, String done, String terminal, String key) {
		ZonedDateTime actual = planned.plusMinutes(delay);
		String heading = ZonedDateTime.now().isAfter(actual) ? done : delay == 0 ? "expontime" : "expdelay";
		String style = delay == 0 ? "green" : "red";
		sb.append('<').append(tag).append("><airport").append(attrs("code", a.code, "name", a.name)).append("/><scheduledTime")
				.append(attrs("heading", "scheduled", "headingstyle", "black", "time", planned.format(HM), "timestyle", "black", "delay", "", "delaystyle", "none"))
				.append("/><actualTime").append(attrs("heading", heading, "headingstyle", style, "time", actual.format(HM), "timestyle", style,
						"delay", delay == 0 ? "" : "+" + delay, "delaystyle", delay == 0 ? "none" : "red"))
				.append("/><terminal").append(attrs("heading", "terminal", "headingstyle", "black", "value", terminal, "valuestyle", "black"))
				.append("/><gate").append(attrs("heading", "gate", "headingstyle", "black", "value", (char) ('A' + hash(key) % 6) + "" + (1 + hash(key) % 40),
						"valuestyle", "black")).append("/></").append(tag).append('>');
	}

	/** Check-in or status page of a flight on a day. */
	Reply flightPage(Map<String, String> q, boolean checkin) {
		String flight = q.getOrDefault("flight", "").replace(" ", "");
		Route r = flight.length() > 2 ? route(flight.substring(0, 2), flight.substring(2)) : null;
		if (r == null) {
			return Reply.html(flight, "<p>Unknown flight.</p>");
		}
		LocalDate day = q.containsKey("date") ? LocalDate.parse(q.get("date").substring(0, 10), YMD) : LocalDate.now();
		ZonedDateTime dep = departure(r, day);
		String route = "<p>" + esc(airports.get(r.from).name + " " + dep.format(YMD_HM) + " to " + airports.get(r.to).name + " "
				+ arrival(r, day).format(YMD_HM)) + "</p>";
		if (checkin) {
			return Reply.html("Check-in " + r.airline + " " + r.number, route + "<p>Online check-in opens " + esc(dep.minusHours(23).format(YMD_HM))
					+ " and closes " + esc(dep.minusMinutes(45).format(YMD_HM)) + ".</p><form><p>Booking code <input name=\"code\"/></p>"
					+ "<p>Last name <input name=\"name\"/></p><input type=\"submit\" value=\"Check in\"/></form>");
		}
		int delay = hash(flight + day) % 4 * 10;
		return Reply.html(airlines.get(r.airline) + " " + r.number, route + "<p>" + (delay == 0 ? "On time" : "Delayed by " + delay + " minutes") + "</p>");
	}

	// traffic: congestion by time of day along the posted polylines

	Reply traffic(String body) {
		int total = 0;
		for (String line : body.trim().split(" ")) {
			total += decode(line.replace("\\\\", "\\")).size();
		}
		int hour = LocalTime.now().getHour(), rush = hour >= 7 && hour <= 9 || hour >= 16 && hour <= 19 ? 2 : 0;
		int chunk = Math.max(5, total / 4);
		StringBuilder sb = new StringBuilder("<tfs>");
		for (int s = 0, i = 0; s < total - 1; s += chunk, i++) {
			int level = Math.min(4, rush + i % 2);
			sb.append("<tf").append(attrs("si", "" + s, "ei", "" + Math.min(total - 1, s + chunk), "fl", "" + level, "sp", "" + (90 - 20 * level))).append("/>");
		}
		return Reply.xml(sb.append("</tfs>").toString());
	}

	// city guide, also the hotel page of the itinerary's campaign

	/** The guide of the city the text names (e.g. "Berlin" or "Berlin, Germany"). */
	Reply wiki(Map<String, String> q) {
		String name = q.getOrDefault("city", ""), text = name.toLowerCase(Locale.ROOT);
		City c = null;
		for (City each : cities) {
			if (text.contains(each.name.toLowerCase(Locale.ROOT)) || !each.alt.isEmpty() && text.contains(each.alt.toLowerCase(Locale.ROOT))) {
				c = each;
			}
		}
		if (c == null) {
			return Reply.html(name, "<p>There is no travel guide for this city yet.</p>");
		}
		StringBuilder sb = new StringBuilder("<p>").append(esc(c.name + (c.alt.isEmpty() ? "" : " (" + c.alt + ")") + " is a city in "
				+ countryName(c.ctr) + String.format(Locale.US, " at %.3f, %.3f (%s).", c.lat, c.lon, c.tz))).append("</p>");
		list(sb, "Get in by plane", airports.values(), c);
		list(sb, "Get in by train", stations, c);
		for (String[] type : new String[][] { { "lodging", "Sleep" }, { "restaurant", "Eat" }, { "car_rental", "Get around" } }) {
			List<Place> of = new ArrayList<>();
			for (Place p : places) {
				if (p.type.equals(type[0]) && km(p, c.lat, c.lon) <= 40) {
					of.add(p);
				}
			}
			list(sb, type[1], of, c);
		}
		return Reply.html(c.name, sb.toString());
	}

	private void list(StringBuilder sb, String title, Iterable<? extends Spot> spots, City c) {
		StringBuilder items = new StringBuilder();
		for (Spot s : spots) {
			if (km(s, c.lat, c.lon) <= 40) {
				items.append("<li>").append(esc(s.name + (s instanceof Place ? ", " + ((Place) s).address : ""))).append("</li>");
			}
		}
		if (items.length() > 0) {
			sb.append("<h2>").append(esc(title)).append("</h2><ul>").append(items).append("</ul>");
		}
	}

	// images: a PNG drawn from the name (a symmetric 5x5 pattern on a colour of the name)

	Reply image(String name, int w, int h) throws IOException {
		w = Math.max(16, Math.min(w > 0 ? w : 400, 1200));
		h = Math.max(16, Math.min(h > 0 ? h : w * 3 / 4, 1200));
		int seed = hash(String.valueOf(name));
		int color = 0x404040 | (seed & 0xbfbfbf), light = 0xf0f0f0;
		int[] rgb = new int[w * h];
		int cell = Math.min(w, h) / 6, x0 = (w - 5 * cell) / 2, y0 = (h - 5 * cell) / 2;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int cx = (x - x0) / cell, cy = (y - y0) / cell;
				boolean inside = x >= x0 && y >= y0 && cx < 5 && cy < 5;
				rgb[y * w + x] = inside && (seed >> (Math.min(cx, 4 - cx) * 5 + cy) & 1) == 1 ? color : light;
			}
		}
		return new Reply(png(w, h, rgb), "image/png");
	}

	static byte[] png(int w, int h, int[] rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					int c = rgb[y * w + x];
					z.write(c >> 16);
					z.write(c >> 8);
					z.write(c);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(header);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
