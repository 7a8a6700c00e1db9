/*
 * Serves every request from one in-memory Store. start() creates the Store and the Soap handler,
 * opens the JDK HttpServer on a free loopback port and tries to bind each port in PORTS; each
 * socket accepted on those ports is relayed to the inner port after its request line is rewritten
 * and a Connection: close header is added. serve() turns the exchange into a Req from three
 * sources: path segments of the form name:value, the query, and a form or multipart body. It runs
 * route() while holding the Store's lock, so handlers read and change its maps one request at a
 * time, and then logs the cmd left by the route, with the parameters, in the list shared through
 * the system properties. The kind of value route() returns chooses the reply: null gives 404, a
 * byte array an APK or PNG, a string XML or HTML, and any other value is written as JSON; an
 * exception gives 500 with its text.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's vendor servers (JSON over HTTP, SOAP 1.1 and the web pages and images
 * it loads) and for the two Baidu web calls (static map image, reverse geocoder): one in-process
 * com.sun.net.httpserver server reached on 127.0.0.1 at every port the code's URLs name (80 for
 * api.map.baidu.com), with the host names pointed here by stubs/hosts. It routes by path, by cmd
 * for api.action, and by the SOAP method. Data: stubs/server/data.json, read relative to the
 * working directory (the project's base directory). Tests: Backend.start(), Backend.recorded(cmd).
 */
public final class Backend {
	static final int[] PORTS = { 80, 82, 8080, 8081 };
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/** Kept in the system properties so that every class loader (each Robolectric sandbox) shares one log and one server. */
	@SuppressWarnings("unchecked")
	private static final List<Map<String, String>> LOG = (List<Map<String, String>>) System.getProperties()
			.computeIfAbsent("backend.recorded", k -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
	private static Backend instance;

	final Store st;
	private final Soap soap;
	private final List<Integer> ports = new ArrayList<>();

	private Backend(Store st) {
		this.st = st;
		this.soap = new Soap(st);
	}

	/** Starts the server once per JVM (later calls return the running one). */
	public static synchronized Backend start() {
		if (instance != null)
			return instance;
		try {
			Backend b = new Backend(new Store(Paths.get("stubs/server/data.json")));
			if (System.getProperties().putIfAbsent("backend.started", "true") != null) {
				// another class loader started it
				instance = b;
				return b;
			}
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
			s.createContext("/", b::serve);
			s.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, false)));
			// started from a daemon thread so that its dispatcher is one too and the JVM can end
			Thread starter = daemon(s::start, true);
			starter.join();
			int inner = s.getAddress().getPort();
			for (int port : PORTS) {
				try {
					ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
					b.ports.add(port);
					daemon(() -> {
						while (true) {
							try {
								Socket c = ss.accept();
								daemon(() -> relay(c, inner), true);
							} catch (IOException e) {
								return;
							}
						}
					}, true);
				} catch (IOException e) {
					System.err.println("backend: port " + port + " not bound: " + e);
				}
			}
			if (b.ports.isEmpty())
				throw new IllegalStateException("backend: no port could be bound");
			instance = b;
			return b;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("backend: cannot start (stubs/server/data.json read from " + Paths.get("").toAbsolutePath() + ")", e);
		}
	}

	private static Thread daemon(Runnable r, boolean start) {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		if (start)
			t.start();
		return t;
	}

	/**
	 * Hands one connection to the HttpServer. The app sends some values unencoded (raw UTF-8 in
	 * the request line), which the JDK server refuses, so bytes from 0x80 up in the request line
	 * are percent-encoded here; each connection carries one request.
	 */
	private static void relay(Socket c, int inner) {
		try (Socket s = new Socket("127.0.0.1", inner); Socket cc = c) {
			InputStream in = c.getInputStream();
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
				if (b >= 0x80)
					line.write(String.format("%%%02X", b).getBytes(StandardCharsets.US_ASCII));
				else if (b != '\r')
					line.write(b);
			}
			line.write("\r\nConnection: close\r\n".getBytes(StandardCharsets.US_ASCII));
			out.write(line.toByteArray());
			daemon(() -> {
				try {
					in.transferTo(out);
				} catch (IOException e) {
					// the other side closed
				}
			}, true);
			s.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException e) {
			// the client went away
		}
	}

	/** The calls received for one command (citapi name, api.action cmd, SOAP method, page), oldest first. */
	public static List<Map<String, String>> recorded(String cmd) {
		List<Map<String, String>> ls = new ArrayList<>();
		synchronized (LOG) {
			for (Map<String, String> m : LOG)
				if (cmd.equals(m.get("cmd")))
					ls.add(new LinkedHashMap<>(m));
		}
		return ls;
	}

	/** Every call received, oldest first; each map holds "cmd" and the call's parameters. */
	public static List<Map<String, String>> recorded() {
		synchronized (LOG) {
			return new ArrayList<>(LOG);
		}
	}

	public static void clearRecorded() {
		LOG.clear();
	}

	static void record(String cmd, Map<String, String> params) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("cmd", cmd);
		m.putAll(params);
		LOG.add(m);
	}

	public static void main(String[] args) throws Exception {
		Backend b = start();
		System.out.println("backend listening on 127.0.0.1 ports " + b.ports + "; Ctrl-C stops it");
		Thread.sleep(Long.MAX_VALUE);
	}

	// ---- HTTP plumbing ------------------------------------------------------------------------

	static class Req {
		String method, path, host, hostPort, cmd;
		final Map<String, String> p = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		byte[] body;

		String get(String k) {
			return p.get(k);
		}

		int num(String k, int def) {
			try {
				return Integer.parseInt(p.get(k).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		double dbl(String k) {
			return Double.parseDouble(p.get(k).trim());
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json;charset=UTF-8";
		byte[] out;
		try {
			Req r = parse(ex);
			Object res;
			synchronized (st) {
				res = route(r);
			}
			if (r.cmd != null)
				record(r.cmd, r.p);
			if (res == null) {
				status = 404;
				type = "text/plain;charset=UTF-8";
				out = ("not found: " + r.path).getBytes(StandardCharsets.UTF_8);
			} else if (res instanceof byte[]) {
				type = r.path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png";
				out = (byte[]) res;
			} else if (res instanceof String) {
				String s = (String) res;
				type = (s.startsWith("<?xml") ? "text/xml" : "text/html") + ";charset=UTF-8";
				out = s.getBytes(StandardCharsets.UTF_8);
			} else {
				out = GSON.toJson((JsonElement) res).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			type = "text/plain;charset=UTF-8";
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		URI u = ex.getRequestURI();
		// a path that starts with "//" arrives as an authority
		String raw = (u.getRawAuthority() != null ? "/" + u.getRawAuthority() : "") + (u.getRawPath() == null ? "" : u.getRawPath());
		r.path = raw.replaceAll("/{2,}", "/");
		String host = ex.getRequestHeaders().getFirst("Host");
		r.hostPort = host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host;
		r.host = r.hostPort.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
		for (String seg : r.path.split("/")) {
			int i = seg.indexOf(':');
			if (i > 0)
				r.p.put(seg.substring(0, i), decode(seg.substring(i + 1), seg.startsWith("nickname:") || seg.startsWith("name:")
						? Charset.forName("GBK") : StandardCharsets.UTF_8));
		}
		form(u.getRawQuery(), r.p);
		try (InputStream in = ex.getRequestBody()) {
			r.body = in.readAllBytes();
		}
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/"))
			multipart(r, ct);
		else if (r.body.length > 0 && r.body[0] != '<')
			form(new String(r.body, StandardCharsets.ISO_8859_1), r.p);
		return r;
	}

	/** Form or query text; repeated names are joined with ",". */
	private static void form(String raw, Map<String, String> p) {
		if (raw == null || raw.isEmpty())
			return;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			String k = decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			String v = i < 0 ? "" : decode(kv.substring(i + 1), StandardCharsets.UTF_8);
			p.merge(k, v, (a, b) -> a + "," + b);
		}
	}

	/** URL-decodes; characters that came unencoded are taken as the bytes of the charset. */
	static String decode(String s, Charset cs) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 3 <= s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+') {
				b.write(' ');
			} else if (c > 0xff) {
				b.writeBytes(String.valueOf(c).getBytes(cs));
			} else {
				b.write(c);
			}
		}
		return new String(b.toByteArray(), cs);
	}

	private static void multipart(Req r, String ct) {
		String boundary = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String all = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			String head = part.substring(0, h);
			String content = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
			String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (head.contains("filename="))
				r.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
			else
				r.p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	/** A JSON object of the given key/value pairs. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v)
					: v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v == null ? null : new JsonPrimitive(String.valueOf(v)));
		}
		return o;
	}

	private static JsonObject ok(Object... kv) {
		JsonObject o = obj(kv);
		o.addProperty("isok", true);
		return o;
	}

	private static JsonObject fail(String err) {
		return obj("isok", false, "err", err);
	}

	private static JsonObject code(int code, String reason) {
		return obj("code", code, "reason", reason);
	}

	// ---- routing ------------------------------------------------------------------------------

	private Object route(Req r) throws Exception {
		String path = r.path;
		String[] seg = path.split("/");
		String last = seg.length == 0 ? "" : seg[seg.length - 1];
		r.cmd = last;
		if (r.host.equals("api.map.baidu.com"))
			return baiduWeb(r, path);
		if (path.endsWith("api.action")) {
			r.cmd = r.p.getOrDefault("cmd", "");
			return action(r);
		}
		if (path.startsWith("/wap!"))
			return page(last, r.get("id"));
		if (path.endsWith("/Uploadify") || path.endsWith("/uploadimage"))
			return upload(r, path.endsWith("/Uploadify"));
		if (path.startsWith("/fileload/"))
			return file(path.substring("/fileload/".length()));
		if (path.endsWith(".apk"))
			return "carbox.apk stand-in".getBytes(StandardCharsets.UTF_8);
		if (path.endsWith("nearFriend.php"))
			return nearFriend(r);
		if ("POST".equals(r.method) && r.body.length > 0 && r.body[0] == '<') {
			r.cmd = null;
			return soap.handle(r.body);
		}
		if (seg.length > 2 && seg[1].equals("baidu")) {
			r.cmd = seg[2];
			return baidu(seg[2], r);
		}
		if (seg.length > 2 && (seg[1].equals("citapi") || seg[1].equals("api"))) {
			r.cmd = seg[2];
			return citapi(seg[2].toLowerCase(Locale.ROOT), r);
		}
		return null;
	}

	/**
	 * Delivers a friend's message (sendmsg) over XMPP, from the shop's connection (Shop), to each
	 * recipient's account as the app's type-6 message: msgBody holds what Notifier and
	 * MultMessageListActivity read, the place ("coor", Baidu degrees "lng,lat") as "coordinate"
	 * "x,y" in 1/86400 degree WGS-84, the units BaiduMapUtil.toBaiduXY turns back into Baidu degrees.
	 */
	private void deliver(Req r) {
		String coordinate = "";
		String[] ll = r.p.getOrDefault("coor", "").split(",");
		if (ll.length == 2) {
			double lng = Double.parseDouble(ll[0].trim()), lat = Double.parseDouble(ll[1].trim()), wLng = lng, wLat = lat;
			// wgs2bd inverted by fixed-point steps: its offset (a few hundred metres) varies slowly with the place
			for (int i = 0; i < 10; i++) {
				double[] bd = wgs2bd(wLat, wLng);
				wLat += lat - bd[0];
				wLng += lng - bd[1];
			}
			coordinate = Math.round(wLng * 86400) + "," + Math.round(wLat * 86400);
		}
		JsonObject body = obj("uid", r.get("uid"), "name", r.get("name"), "msgFlag", "0",
				"time", java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
				"content", r.get("msg"), "image", r.get("image"), "coordinate", coordinate);
		String msg = GSON.toJson(obj("msgType", "6", "title", r.get("name"), "msgBody", GSON.toJson(body)));
		for (String uid : r.p.getOrDefault("uids", "").split(",")) {
			JsonObject to = st.account(uid.trim());
			if (to != null)
				Shop.start().send(Store.push(to), msg);
		}
	}

	private Object citapi(String cmd, Req r) {
		JsonObject a = st.account(r.get("uid"));
		switch (cmd) {
		case "carboxlogin": {
			JsonObject u = st.accounts.get(r.get("uid"));
			if (u == null)
				return fail("用户不存在");
			if (!u.get("pwd").getAsString().equals(r.get("pwd")))
				return fail("密码错误");
			return ok("flag", u.get("flag"), "specialUser", u.get("specialUser"), "nickname", u.get("nickname"),
					"userName4Push", u.get("push"), "osver", u.get("osver"), "code", st.carCode.get(Store.id(u)), "codetime", u.get("codetime"));
		}
		case "getversion":
			return ok("version", st.data.getAsJsonObject("version").get("version"), "packagename", r.get("packagename"));
		case "getcallcenter":
			return ok("uuid", UUID.randomUUID().toString(), "phone", st.shops.values().iterator().next().get("callcenter"));
		case "getavatar":
		case "getcaravatar":
			return file((cmd.equals("getavatar") ? "face_" : "car_") + r.get("uid") + ".png");
		case "sendmsg": {
			JsonObject from = st.account(r.get("uid"));
			if (from == null)
				return fail("用户不存在");
			JsonObject m = obj("id", st.messages.size() + 1, "time", System.currentTimeMillis() / 1000);
			for (String k : new String[] { "uid", "pushid", "name", "msg", "uids", "image", "coor" })
				m.addProperty(k, r.get(k));
			st.messages.add(m);
			deliver(r);
			return ok("id", st.messages.size());
		}
		case "getlocbatch": {
			JsonArray ls = new JsonArray();
			for (String uid : r.p.getOrDefault("uids", "").split(",")) {
				JsonObject f = st.account(uid.trim());
				if (f == null)
					continue;
				JsonObject d = location(f);
				boolean hide = st.hidden.getOrDefault(Store.id(f), false);
				ls.add(obj("uid", Store.id(f), "x", hide ? 0 : d.get("pointX"), "y", hide ? 0 : d.get("pointY"), "time", d.get("time"),
						"datatype", d.get("datatype"), "online", d.get("online"), "speed", d.get("speed"), "angle", d.get("azimuth")));
			}
			return ok("data", ls);
		}
		case "getweatherjson": {
			double lng = r.num("x", 0) / 86400.0, lat = r.num("y", 0) / 86400.0;
			JsonObject best = null;
			for (JsonObject w : st.list("weather"))
				if (best == null || dist(w, lng, lat) < dist(best, lng, lat))
					best = w;
			return obj("city", best.get("city"), "day", best.get("day"), "Temperature", best.get("Temperature"), "xc", best.get("xc"));
		}
		default:
			break;
		}
		if (a == null)
			return fail("用户不存在");
		String id = Store.id(a);
		switch (cmd) {
		case "offline": {
			int op = r.num("op", 3);
			if (op == 1 || op == 2)
				st.hidden.put(id, op == 1);
			return ok("ret", st.hidden.getOrDefault(id, false) ? 1 : 2);
		}
		case "carstatus":
			return ok("code", st.carCode.get(id));
		case "carmanage":
			return ok("uuid", UUID.randomUUID().toString());
		case "uploadavatar":
		case "uploadcaravatar":
			if (r.files.isEmpty())
				return fail("没有文件");
			st.files.put((cmd.equals("uploadavatar") ? "face_" : "car_") + id + ".png", r.files.values().iterator().next());
			return ok();
		case "checkavatar":
			return ok("face", st.files.containsKey("face_" + id + ".png"));
		case "setnickname":
			a.addProperty("nickname", r.get("nickname"));
			return ok();
		case "setpwd":
			if (!a.get("pwd").getAsString().equals(r.get("opass")))
				return fail("原密码错误");
			a.addProperty("pwd", r.get("npass"));
			return ok();
		case "getuser":
			return ok("nickname", a.get("nickname"));
		case "getfriends": {
			int utime = r.num("utime", 0), n = 0;
			JsonObject o = ok();
			for (JsonObject f : st.friends)
				if (f.get("uid").getAsString().equals(id) && f.get("utime").getAsInt() > utime)
					o.add(String.valueOf(n++), obj("frienduid", f.get("fid").getAsInt(), "id", f.get("id"), "status", f.get("status"),
							"friendname", f.get("name"), "utime", f.get("utime")));
			o.addProperty("count", n);
			return o;
		}
		case "addfriend": {
			JsonObject f = st.account(r.get("fid"));
			if (f == null)
				return fail("用户不存在");
			JsonObject row = null;
			for (JsonObject x : st.friends)
				if (x.get("uid").getAsString().equals(id) && x.get("fid").getAsString().equals(Store.id(f)))
					row = x;
			if (row == null) {
				row = obj("id", st.friends.size() + 1, "uid", id, "fid", Store.id(f));
				st.friends.add(row);
			}
			row.addProperty("name", r.get("name"));
			row.addProperty("status", 1);
			row.addProperty("utime", nextUtime());
			return ok("id", row.get("id"));
		}
		case "delfriend": {
			String del = "," + r.p.getOrDefault("delete[]", "") + ",";
			for (JsonObject x : st.friends)
				if (x.get("uid").getAsString().equals(id) && del.contains("," + x.get("fid").getAsString() + ",")) {
					x.addProperty("status", 0);
					x.addProperty("utime", nextUtime());
				}
			return ok();
		}
		case "getlocation":
			return ok("data", location(a));
		case "startobd":
			if (r.num("op", 0) == 1)
				st.obdStarted.put(id, System.currentTimeMillis());
			else
				st.obdStarted.remove(id);
			return ok("uuid", UUID.randomUUID().toString());
		case "getobdinfo":
			if (a.get("online").getAsInt() == 0)
				return ok("result", 2);
			if (!st.obdStarted.containsKey(id))
				return ok("result", 1);
			return ok("result", 0, "body", obd(a));
		case "get":
			return track(a, r.get("time"));
		default:
			return null;
		}
	}

	/** A utime later than every other, so that an incremental read after the last one sees it. */
	private int nextUtime() {
		int max = (int) (System.currentTimeMillis() / 1000);
		for (JsonObject x : st.friends)
			if (x.has("utime"))
				max = Math.max(max, x.get("utime").getAsInt() + 1);
		return max;
	}

	private static double dist(JsonObject o, double lng, double lat) {
		return Store.distance(lng, lat, o.get("lng").getAsDouble(), o.get("lat").getAsDouble());
	}

	/** CarAddrInfo of the car's last record (or its parking place when it has none). */
	private JsonObject location(JsonObject a) {
		Store.Rec r = st.last(a);
		long now = System.currentTimeMillis() / 1000;
		if (r == null)
			return obj("datatype", 1, "online", a.get("online"), "uid", a.get("id").getAsLong(), "time", st.started - 86400,
					"pointX", a.get("lng"), "pointY", a.get("lat"), "azimuth", 0, "speed", 0);
		return obj("datatype", 1, "online", a.get("online"), "uid", a.get("id").getAsLong(), "time", r.t, "pointX", r.lng,
				"pointY", r.lat, "azimuth", r.azimuth, "speed", now - r.t < 120 ? r.speed : 0);
	}

	/** The OBD readings, flagged when outside their range; the mileage one is the odometer. */
	private JsonArray obd(JsonObject a) {
		JsonArray out = new JsonArray();
		for (JsonObject o : st.list("obd")) {
			JsonObject x = o.deepCopy();
			String[] range = x.get("range").getAsString().split("(?<=\\d)-");
			double v = x.get("value").getAsDouble();
			x.addProperty("error", v < Double.parseDouble(range[0]) || v > Double.parseDouble(range[1]));
			x.addProperty("userName", Store.push(a));
			out.add(x);
		}
		out.add(obj("title", "总里程", "value", String.valueOf((int) st.odometer(a)), "unit", "km", "range", "", "error", false,
				"userName", Store.push(a)));
		return out;
	}

	/** One day's track: isbaidu points keyed "0".."count-1". */
	private JsonObject track(JsonObject a, String day) {
		LocalDate d = Store.parseDay(day);
		List<Store.Rec> ls = st.records(a, Store.epoch(d), Store.epoch(d.plusDays(1)));
		if (ls.isEmpty())
			return obj("isok", false, "count", 0, "isbaidu", true, "err", "当天没有行车轨迹");
		JsonObject o = ok("count", ls.size(), "isbaidu", true);
		Base64.Encoder b64 = Base64.getEncoder();
		for (int i = 0; i < ls.size(); i++) {
			Store.Rec r = ls.get(i);
			o.add(String.valueOf(i), obj("type", 0, "x", b64.encodeToString(String.valueOf(r.lng).getBytes(StandardCharsets.UTF_8)),
					"y", b64.encodeToString(String.valueOf(r.lat).getBytes(StandardCharsets.UTF_8)), "t", r.t, "a", r.azimuth, "s", r.speed));
		}
		return o;
	}

	private Object nearFriend(Req r) {
		double lng = r.dbl("x"), lat = r.dbl("y");
		List<JsonObject> near = new ArrayList<>();
		for (JsonObject a : st.accounts.values()) {
			if (st.hidden.getOrDefault(Store.id(a), false))
				continue;
			JsonObject d = location(a);
			int dis = (int) Store.distance(lng, lat, d.get("pointX").getAsDouble(), d.get("pointY").getAsDouble());
			if (dis <= 5000)
				near.add(obj("uid", a.get("id").getAsInt(), "dis", dis));
		}
		near.sort((x, y) -> x.get("dis").getAsInt() - y.get("dis").getAsInt());
		JsonArray arr = new JsonArray();
		near.forEach(arr::add);
		return obj("isok", !near.isEmpty(), "result", arr);
	}

	// ---- api.action ---------------------------------------------------------------------------

	private Object action(Req r) {
		JsonObject a = st.account(r.p.containsKey("identifier") ? r.get("identifier") : r.get("userid"));
		int cmd = r.num("cmd", 0);
		switch (cmd) {
		case 1000:
			return a == null ? code(1, "用户不存在") : Store.shopInfo(st.shopOf(a));
		case 1001: {
			JsonObject s = a != null ? st.shopOf(a) : st.shops.get(r.get("shopId"));
			return s == null ? code(1, "没有该4S店") : obj("totalCount", s.getAsJsonArray("phones").size(), "result", s.get("phones"));
		}
		case 2000:
			return items("news", st.shops.get(r.get("shopId")), r);
		case 4000:
			return a == null ? code(1, "用户不存在") : items("goods", st.shopOf(a), r);
		case 4001:
			return a == null ? code(1, "用户不存在") : items("usedCars", st.shopOf(a), r);
		case 6000:
		case 6001:
		case 6002:
			return brands(cmd, r);
		case 3010:
			if ("POST".equals(r.method) && r.p.containsKey("json")) {
				JsonObject car = com.google.gson.JsonParser.parseString(r.get("json")).getAsJsonObject();
				if (r.p.containsKey("displacement"))
					car.addProperty("displacement", r.get("displacement"));
				JsonObject owner = st.account(car.has("userid") ? car.get("userid").getAsString() : null);
				if (owner == null)
					return code(1, "用户不存在");
				car.addProperty("userid", Store.push(owner));
				st.carSettings.put(Store.push(owner), car);
				return obj("result", "ok", "userid", Store.push(owner));
			}
			if (a == null)
				return code(1, "用户不存在");
			return st.carSettings.containsKey(Store.push(a)) ? st.carSettings.get(Store.push(a)) : code(2, "没有设置车辆信息");
		case 3001: {
			// 保养设置: the CarMaintainDataInfo the app posts, read back by cmd 3003
			JsonObject m = com.google.gson.JsonParser.parseString(r.p.getOrDefault("json", "{}")).getAsJsonObject();
			JsonObject owner = st.account(m.has("userid") ? m.get("userid").getAsString() : null);
			if (owner == null)
				return code(1, "用户不存在");
			m.addProperty("userid", Store.push(owner));
			st.maintain.put(Store.push(owner), m);
			return obj("result", "ok", "userid", Store.push(owner));
		}
		default:
			break;
		}
		if (a == null)
			return code(1, "用户不存在");
		String push = Store.push(a);
		switch (cmd) {
		case 3000: {
			// the fault codes the car box reports (the car's dtc list), described from the code table
			JsonObject c = st.car4s.get(push);
			JsonArray out = new JsonArray();
			for (String dtc : (c == null ? "" : c.get("dtc").getAsString()).split(","))
				for (JsonObject p : st.list("pcodes"))
					if (p.get("pcode").getAsString().equals(dtc.trim())) {
						JsonObject x = p.deepCopy();
						x.add("brand", c.get("brand"));
						out.add(x);
					}
			return obj("totalCount", out.size(), "result", out);
		}
		case 3007: {
			JsonObject c = st.car4s.get(push);
			if (c == null)
				return code(2, "4S店没有该车的资料");
			JsonObject o = c.deepCopy();
			o.addProperty("mileage", (int) st.odometer(a));
			return o;
		}
		case 3003: {
			JsonObject m = st.maintain.get(push);
			if (m == null)
				return code(2, "没有保养信息");
			JsonObject o = m.deepCopy();
			// the odometer stands for the current mileage until the user sets one (cmd 3001)
			if (!o.has("currentMile"))
				o.addProperty("currentMile", (int) st.odometer(a));
			return o;
		}
		case 3008: {
			JsonObject c = st.contacts.get(push);
			return c != null ? c : obj("userid", push, "nextTel", "", "nextUserName", "");
		}
		case 3009:
			st.contacts.put(push, obj("userid", push, "nextTel", r.p.getOrDefault("nextTel", ""), "nextUserName", r.p.getOrDefault("nextUserName", "")));
			return obj("result", "ok");
		case 4004: {
			// the policy form: fills in the insurer's policy of the user and answers it; no policy -> code
			JsonObject pol = st.policies.get(push);
			if (pol == null)
				return code(2, "暂无用户的保单信息");
			for (String k : new String[] { "name", "vin", "engine", "tel" })
				if (!r.p.getOrDefault(k, "").isEmpty())
					pol.addProperty(k, r.get(k));
			return pol;
		}
		default:
			return code(404, "未知命令");
		}
	}

	/** News / goods / used cars of a shop, only those newer than uTime when it is given. */
	private Object items(String key, JsonObject shop, Req r) {
		if (shop == null)
			return code(1, "没有该4S店");
		String since = r.p.getOrDefault("uTime", "");
		JsonArray out = new JsonArray();
		for (JsonObject o : st.list(key)) {
			if (!o.get("shopId").getAsString().equals(shop.get("shopId").getAsString())
					|| o.get("createTime").getAsString().compareTo(since) <= 0)
				continue;
			JsonObject x = o.deepCopy();
			for (String img : new String[] { "image", "productImage", "carImage" })
				if (x.has(img))
					x.addProperty(img, "http://www.app-server.example:8081/fileload/" + x.get(img).getAsString());
			if (!key.equals("news"))
				x.add("shopInfo", Store.shopInfo(shop));
			out.add(x);
		}
		return obj("totalCount", out.size(), "result", out);
	}

	private Object brands(int cmd, Req r) {
		JsonObject shop = st.shops.get(r.get("shopId"));
		if (shop == null)
			return code(1, "没有该4S店");
		JsonArray out = new JsonArray();
		for (JsonElement be : shop.getAsJsonArray("brands")) {
			JsonObject b = be.getAsJsonObject();
			if (cmd == 6002) {
				out.add(obj("brand", b.get("brand")));
				continue;
			}
			if (cmd == 6001 && !b.get("brand").getAsString().equals(r.get("brand")))
				continue;
			for (JsonElement se : b.getAsJsonArray("series")) {
				JsonObject s = se.getAsJsonObject();
				if (cmd == 6001) {
					out.add(obj("brand", b.get("brand"), "seriesId", s.get("seriesId"), "seriesName", s.get("seriesName")));
				} else if (s.get("seriesId").getAsString().equals(r.get("seriesId")) || s.get("seriesName").getAsString().equals(r.get("seriesName"))) {
					for (JsonElement m : s.getAsJsonArray("models"))
						out.add(obj("seriesId", s.get("seriesId"), "carName", m.getAsJsonArray().get(0), "seriesYear", m.getAsJsonArray().get(1)));
				}
			}
		}
		return cmd == 6002 ? out : obj("totalCount", out.size(), "result", out);
	}

	// ---- places, pages, files -----------------------------------------------------------------

	/** POI search (keyword in name, address or tags, within 50 km, nearest first) and coordinate conversion. */
	private Object baidu(String what, Req r) {
		if (what.equals("convert")) {
			// x = longitude, y = latitude in millionths of a degree (WGS-84) -> Baidu degrees in Base64
			double[] bd = wgs2bd(Double.parseDouble(r.get("y")) / 1e6, Double.parseDouble(r.get("x")) / 1e6);
			Base64.Encoder e = Base64.getEncoder();
			return obj("error", 0, "x", e.encodeToString(String.valueOf(bd[1]).getBytes()), "y", e.encodeToString(String.valueOf(bd[0]).getBytes()));
		}
		double lng = r.dbl("lng"), lat = r.dbl("lat");
		String key = r.p.getOrDefault("key", "").toLowerCase(Locale.ROOT).trim();
		List<JsonObject> hits = new ArrayList<>();
		for (JsonObject p : st.list("places")) {
			String text = (p.get("name").getAsString() + " " + p.get("addr").getAsString() + " " + p.get("tags").getAsString()).toLowerCase(Locale.ROOT);
			if (!key.isEmpty() && text.contains(key) && dist(p, lng, lat) <= 50000)
				hits.add(p);
		}
		hits.sort((x, y) -> Double.compare(dist(x, lng, lat), dist(y, lng, lat)));
		if (what.equals("search2")) {
			JsonArray arr = new JsonArray();
			for (JsonObject p : hits)
				arr.add(obj("name", p.get("name"), "addr", p.get("addr"), "lat", p.get("lat"), "lng", p.get("lng")));
			return ok("result", arr);
		}
		if (what.equals("search")) {
			JsonObject o = obj("result", true);
			for (int i = 0; i < hits.size(); i++) {
				JsonObject p = hits.get(i);
				o.add(String.valueOf(i), obj("name", p.get("name"), "addr", p.get("addr"), "geo", obj("lat", p.get("lat"), "lng", p.get("lng"))));
			}
			return o;
		}
		return null;
	}

	/** api.map.baidu.com: the static map image and the reverse geocoder. */
	private Object baiduWeb(Req r, String path) {
		// Answers with a solid PNG in one fixed colour, sized by the width and height parameters
		// (300 by 200 when a parameter is absent or not a number). Baidu's static map service
		// instead draws the map around the requested place.
		if (path.startsWith("/staticimage"))
			return png(r.num("width", 300), r.num("height", 200), 0xdde8d0);
		// Unlike Baidu's geocoder, which looks the point up in its own map data, this one takes
		// the address of the nearest entry in the local places list when that entry is within 1000
		// m. Otherwise it gives the nearest weather city's name with 市 appended, and business is
		// always empty.
		if (path.startsWith("/geocoder")) {
			String[] ll = r.p.getOrDefault("location", "0,0").split(",");
			double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
			JsonObject best = null;
			for (JsonObject p : st.list("places"))
				if (best == null || dist(p, lng, lat) < dist(best, lng, lat))
					best = p;
			JsonObject city = null;
			for (JsonObject w : st.list("weather"))
				if (city == null || dist(w, lng, lat) < dist(city, lng, lat))
					city = w;
			String addr = dist(best, lng, lat) <= 1000 ? best.get("addr").getAsString() : city.get("city").getAsString() + "市";
			return obj("status", 0, "result", obj("location", obj("lng", lng, "lat", lat), "formatted_address", addr, "business", ""));
		}
		return null;
	}

	private Object upload(Req r, boolean shopServer) {
		if (r.files.isEmpty())
			return shopServer ? new JsonArray() : obj("success", false);
		String name = "up" + (st.files.size() + 1) + ".png";
		st.files.put(name, r.files.values().iterator().next());
		String url = "http://" + r.hostPort + "/fileload/" + name;
		if (shopServer) {
			JsonArray arr = new JsonArray();
			arr.add(obj("productImage", url));
			return arr;
		}
		JsonArray arr = new JsonArray();
		arr.add(obj("photopath", url));
		return obj("success", true, "getFileInfos", arr);
	}

	private Object file(String name) {
		byte[] b = st.files.get(name);
		return b != null ? b : png(64, 64, 0x808080 | (name.hashCode() & 0x7f7f7f));
	}

	private Object page(String page, String id) {
		String[] keys = page.contains("News") ? new String[] { "news", "newsId", "title", "content" }
				: page.contains("Product") ? new String[] { "goods", "productId", "productName", "description" }
				: new String[] { "usedCars", "carId", "carName", "mileage" };
		for (JsonObject o : st.list(keys[0]))
			if (o.get(keys[1]).getAsString().equals(id))
				return "<html><head><meta charset=\"utf-8\"><title>" + Soap.esc(o.get(keys[2]).getAsString()) + "</title></head><body><h1>"
						+ Soap.esc(o.get(keys[2]).getAsString()) + "</h1><p>" + Soap.esc(o.get("createTime").getAsString()) + "</p><p>"
						+ Soap.esc(o.get(keys[3]).getAsString()) + "</p></body></html>";
		return null;
	}

	/** A solid-colour RGB PNG. */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				byte[] row = new byte[1 + 3 * w];
				for (int x = 0; x < w; x++) {
					row[1 + 3 * x] = (byte) (rgb >> 16);
					row[2 + 3 * x] = (byte) (rgb >> 8);
					row[3 + 3 * x] = (byte) rgb;
				}
				for (int y = 0; y < h; y++)
					z.write(row);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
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

	/** WGS-84 to Baidu BD-09 (through GCJ-02); returns {lat, lng}. */
	static double[] wgs2bd(double lat, double lng) {
		double a = 6378245.0, ee = 0.00669342162296594323, x = lng - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double rad = lat / 180.0 * Math.PI, magic = 1 - ee * Math.sin(rad) * Math.sin(rad), sq = Math.sqrt(magic);
		double gLat = lat + dLat * 180.0 / ((a * (1 - ee)) / (magic * sq) * Math.PI);
		double gLng = lng + dLng * 180.0 / (a / sq * Math.cos(rad) * Math.PI);
		double xp = Math.PI * 3000.0 / 180.0, z = Math.sqrt(gLng * gLng + gLat * gLat) + 0.00002 * Math.sin(gLat * xp);
		double th = Math.atan2(gLat, gLng) + 0.000003 * Math.cos(gLng * xp);
		return new double[] { z * Math.sin(th) + 0.006, z * Math.cos(th) + 0.0065 };
	}
}
