package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Part of the backend stand-in: its data: what data.json holds, what the app saved since start-up, and the
 * position records of the cars with the measures computed from them.
 */
class Store {
	static final ZoneId ZONE = ZoneId.systemDefault();
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** One position record of a car box: epoch seconds, Baidu degrees, km/h, degrees, event. */
	static class Rec {
		long t;
		double lng, lat;
		int speed, azimuth, trip;
		String ev;
	}

	final JsonObject data;
	final Map<String, JsonObject> accounts = new LinkedHashMap<>();
	final Map<String, JsonObject> shops = new LinkedHashMap<>();
	final Map<String, JsonObject> carSettings = new HashMap<>();
	final Map<String, JsonObject> car4s = new HashMap<>();
	final Map<String, JsonObject> maintain = new HashMap<>();
	final Map<String, JsonObject> contacts = new HashMap<>();
	final List<JsonObject> friends = new ArrayList<>();
	final Map<String, List<Rec>> recs = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, Boolean> hidden = new HashMap<>();
	final Map<String, Long> obdStarted = new HashMap<>();
	final Map<String, Integer> carCode = new HashMap<>();
	final Map<String, JsonObject> policies = new HashMap<>();
	final List<JsonObject> messages = new ArrayList<>();
	final long started = System.currentTimeMillis() / 1000;

	Store(Path file) throws IOException {
		data = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonObject a : list("accounts")) {
			accounts.put(a.get("id").getAsString(), a);
			carCode.put(a.get("id").getAsString(), a.get("code").getAsInt());
		}
		for (JsonObject s : list("shops"))
			shops.put(s.get("shopId").getAsString(), s);
		index("carSettings", carSettings);
		index("car4s", car4s);
		index("maintain", maintain);
		index("contacts", contacts);
		index("policies", policies);
		friends.addAll(list("friends"));
		buildRecords();
	}

	List<JsonObject> list(String key) {
		List<JsonObject> ls = new ArrayList<>();
		if (data.has(key))
			for (JsonElement e : data.getAsJsonArray(key))
				ls.add(e.getAsJsonObject());
		return ls;
	}

	/** Indexes by userid; values like "+20d" become dates counted from today. */
	private void index(String key, Map<String, JsonObject> map) {
		for (JsonObject o : list(key)) {
			for (Map.Entry<String, JsonElement> e : o.entrySet()) {
				String v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "";
				if (v.matches("[+-]\\d+d"))
					o.addProperty(e.getKey(), LocalDate.now().plusDays(Integer.parseInt(v.substring(0, v.length() - 1).replace("+", ""))).format(DAY));
			}
			map.put(o.get("userid").getAsString(), o);
		}
	}

	/** The account whose login id or push name is given, or null. */
	synchronized JsonObject account(String idOrPush) {
		if (idOrPush == null)
			return null;
		JsonObject a = accounts.get(idOrPush);
		if (a != null)
			return a;
		for (JsonObject x : accounts.values())
			if (x.get("push").getAsString().equals(idOrPush))
				return x;
		return null;
	}

	static String id(JsonObject a) {
		return a.get("id").getAsString();
	}

	static String push(JsonObject a) {
		return a.get("push").getAsString();
	}

	JsonObject shopOf(JsonObject a) {
		return a == null ? null : shops.get(a.get("shopId").getAsString());
	}

	/** The Shop4sInfo keys of a shop. */
	static JsonObject shopInfo(JsonObject s) {
		JsonObject o = new JsonObject();
		for (String k : new String[] { "address", "sparkAccount", "shopName", "shopId", "shopNickName", "face", "shopDesc", "shopCoordinate", "commonTel" })
			o.add(k, s.get(k));
		return o;
	}

	// ---- position records -------------------------------------------------------------------

	private void buildRecords() {
		JsonObject trips = data.getAsJsonObject("trips");
		int tripNo = 0;
		for (JsonObject d : list("drives")) {
			JsonArray pts = trips.getAsJsonArray(d.get("trip").getAsString());
			int dur = pts.get(pts.size() - 1).getAsJsonArray().get(0).getAsInt();
			LocalDate day = LocalDate.now().plusDays(d.get("day").getAsInt());
			String s = d.get("start").getAsString();
			LocalDateTime start;
			if ("now".equals(s)) {
				start = LocalDateTime.now().minusMinutes(dur + 5L).withSecond(0).withNano(0);
				if (start.toLocalDate().isBefore(day))
					start = day.atStartOfDay();
			} else {
				start = day.atTime(LocalTime.parse(s));
			}
			long t0 = start.atZone(ZONE).toEpochSecond();
			List<Rec> ls = recs.computeIfAbsent(d.get("user").getAsString(), k -> new ArrayList<>());
			tripNo++;
			for (int i = 0; i < pts.size(); i++) {
				JsonArray p = pts.get(i).getAsJsonArray();
				JsonArray q = i + 1 < pts.size() ? pts.get(i + 1).getAsJsonArray() : p;
				int m0 = p.get(0).getAsInt(), steps = Math.max(1, (q.get(0).getAsInt() - m0) * 2);
				for (int k = 0; k < (q == p ? 1 : steps); k++) {
					double f = (double) k / steps;
					Rec r = new Rec();
					r.t = t0 + m0 * 60L + k * 30L;
					r.lng = Math.round(lerp(p, q, 1, f) * 1e6) / 1e6;
					r.lat = Math.round(lerp(p, q, 2, f) * 1e6) / 1e6;
					r.speed = (int) Math.round(lerp(p, q, 3, f));
					r.trip = tripNo;
					r.ev = k == 0 && p.size() > 4 ? p.get(4).getAsString() : null;
					if (!ls.isEmpty() && ls.get(ls.size() - 1).trip == tripNo)
						r.azimuth = bearing(ls.get(ls.size() - 1), r);
					ls.add(r);
				}
			}
		}
		for (List<Rec> ls : recs.values())
			ls.sort((a, b) -> Long.compare(a.t, b.t));
	}

	private static double lerp(JsonArray p, JsonArray q, int i, double f) {
		return p.get(i).getAsDouble() + (q.get(i).getAsDouble() - p.get(i).getAsDouble()) * f;
	}

	static int bearing(Rec a, Rec b) {
		double y = Math.sin(Math.toRadians(b.lng - a.lng)) * Math.cos(Math.toRadians(b.lat));
		double x = Math.cos(Math.toRadians(a.lat)) * Math.sin(Math.toRadians(b.lat))
				- Math.sin(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.cos(Math.toRadians(b.lng - a.lng));
		return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
	}

	/** Great-circle distance in metres. */
	static double distance(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(h));
	}

	/** The records of a car from..to (epoch seconds, end excluded), never later than now. */
	List<Rec> records(JsonObject a, long from, long to) {
		List<Rec> out = new ArrayList<>();
		long now = System.currentTimeMillis() / 1000;
		for (Rec r : recs.getOrDefault(id(a), new ArrayList<>()))
			if (r.t >= from && r.t < to && r.t <= now)
				out.add(r);
		return out;
	}

	static long epoch(LocalDate d) {
		return d.atStartOfDay(ZONE).toEpochSecond();
	}

	/** The latest record up to now, or null. */
	Rec last(JsonObject a) {
		List<Rec> ls = records(a, 0, Long.MAX_VALUE);
		return ls.isEmpty() ? null : ls.get(ls.size() - 1);
	}

	/** Odometer (km) now: the base of data.json plus the distance of every record so far. */
	double odometer(JsonObject a) {
		return a.get("odometer").getAsDouble() + stats(records(a, 0, Long.MAX_VALUE), a).mile;
	}

	/** Measures of a run of records, as a DiaryInfo / DiaryMonth has them. */
	static class Stats {
		double mile, mileNight, hours, hoursNight, fuel, u120;
		int highest, acc, brakes, fatigue;
		long last;

		void add(Stats o) {
			mile += o.mile;
			mileNight += o.mileNight;
			hours += o.hours;
			hoursNight += o.hoursNight;
			fuel += o.fuel;
			highest = Math.max(highest, o.highest);
			u120 += o.u120;
			acc += o.acc;
			brakes += o.brakes;
			fatigue += o.fatigue;
			last = Math.max(last, o.last);
		}

		JsonObject json(String dateTime) {
			JsonObject o = new JsonObject();
			if (dateTime != null)
				o.addProperty("dateTime", dateTime);
			o.addProperty("mile", f1(mile));
			o.addProperty("mileNight", f1(mileNight));
			o.addProperty("driveTime", String.format(Locale.ROOT, "%.2f", hours));
			o.addProperty("driveTimeNight", String.format(Locale.ROOT, "%.2f", hoursNight));
			// fule is read as litres per 100 km, speedU120 as hours above 120 km/h
			o.addProperty("fule", f1(mile > 0 ? fuel * 100 / mile : 0));
			o.addProperty("tvspeed", f1(hours > 0 ? mile / hours : 0));
			o.addProperty("highestSpeed", String.valueOf(highest));
			o.addProperty("speedU120", String.format(Locale.ROOT, "%.2f", u120));
			o.addProperty("acceleration", String.valueOf(acc));
			o.addProperty("brakes", String.valueOf(brakes));
			o.addProperty("fatigueDriving", String.valueOf(fatigue));
			if (dateTime != null && last > 0)
				o.addProperty("lastDate", LocalDateTime.ofInstant(Instant.ofEpochSecond(last), ZONE).format(TIME));
			return o;
		}

		static String f1(double v) {
			return String.format(Locale.ROOT, "%.1f", v);
		}
	}

	/** Distance, driving time (with the part between 20:00 and 6:00), fuel, speeds and events. */
	static Stats stats(List<Rec> ls, JsonObject a) {
		Stats s = new Stats();
		long tripStart = 0;
		for (int i = 0; i < ls.size(); i++) {
			Rec r = ls.get(i);
			s.highest = Math.max(s.highest, r.speed);
			s.last = Math.max(s.last, r.t);
			if ("A".equals(r.ev))
				s.acc++;
			if ("B".equals(r.ev))
				s.brakes++;
			Rec p = i > 0 ? ls.get(i - 1) : null;
			if (p == null || p.trip != r.trip) {
				tripStart = r.t;
				continue;
			}
			double km = distance(p.lng, p.lat, r.lng, r.lat) / 1000;
			double h = (r.t - p.t) / 3600.0;
			int hour = LocalDateTime.ofInstant(Instant.ofEpochSecond(p.t), ZONE).getHour();
			boolean night = hour < 6 || hour >= 20;
			s.mile += km;
			if (night)
				s.mileNight += km;
			if (p.speed > 0 || r.speed > 0) {
				s.hours += h;
				if (night)
					s.hoursNight += h;
			}
			if (p.speed > 120 || r.speed > 120)
				s.u120 += h;
			boolean tripEnds = i + 1 == ls.size() || ls.get(i + 1).trip != r.trip;
			if (tripEnds && r.t - tripStart > 4 * 3600)
				s.fatigue++;
		}
		s.fuel = s.mile * a.get("fuelPer100").getAsDouble() / 100;
		return s;
	}

	Stats dayStats(JsonObject a, LocalDate d) {
		return stats(records(a, epoch(d), epoch(d.plusDays(1))), a);
	}

	/** "yyyy-M-d" or "yyyy-MM-dd" (also with a time after it). */
	static LocalDate parseDay(String s) {
		String[] p = s.trim().split("[ T]")[0].split("-");
		return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
	}
}
