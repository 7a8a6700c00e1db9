package backend;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Part of the backend stand-in: the SOAP 1.1 services (UserRecorderService, HistoryWebService, LockCarWebServiceToAnd): the
 * method is the first element of the Body, its parameters the texts of in0..inN; the answer is
 * one return element holding the string the client parses.
 */
class Soap {
	private final Store st;

	Soap(Store st) {
		this.st = st;
	}

	/** Parses the envelope, answers it and records the call; null when the body is no envelope. */
	String handle(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		Element bodyEl = child(env, "Body");
		Element call = bodyEl == null ? null : child(bodyEl, null);
		if (call == null)
			return null;
		String method = call.getLocalName() != null ? call.getLocalName() : call.getNodeName();
		Map<String, String> in = new LinkedHashMap<>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				in.put(n.getLocalName() != null ? n.getLocalName() : n.getNodeName(), n.getTextContent().trim());
		Backend.record(method, in);
		String out;
		synchronized (st) {
			out = answer(method, in);
		}
		String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<soap:Body><ns1:" + method + "Response xmlns:ns1=\"" + esc(ns) + "\"><ns1:out>" + esc(out) + "</ns1:out></ns1:"
				+ method + "Response></soap:Body></soap:Envelope>";
	}

	private static Element child(Element e, String local) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (local == null || local.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String answer(String method, Map<String, String> in) {
		JsonObject a = st.account(in.get("in0"));
		switch (method) {
		case "getRecorder": {
			// total over the days in1..in2
			if (a == null)
				return Backend.obj("code", 1, "reason", "用户不存在").toString();
			LocalDate from = Store.parseDay(in.get("in1")), to = Store.parseDay(in.getOrDefault("in2", in.get("in1")));
			Store.Stats s = new Store.Stats();
			for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1))
				s.add(st.dayStats(a, d));
			return Backend.obj("isok", true, "total", s.json(from.format(Store.DAY))).toString();
		}
		case "getDataByMonth_and2": {
			// code 1: the month's days under the month key and their total; code 2: no driving
			if (a == null)
				return Backend.obj("code", 0, "reason", "用户不存在").toString();
			LocalDate m = Store.parseDay(in.get("in1")).withDayOfMonth(1);
			JsonArray days = new JsonArray();
			Store.Stats total = new Store.Stats();
			for (LocalDate d = m; d.getMonth() == m.getMonth(); d = d.plusDays(1)) {
				Store.Stats s = st.dayStats(a, d);
				if (s.last > 0) {
					days.add(s.json(d.format(Store.DAY)));
					total.add(s);
				}
			}
			if (days.size() == 0)
				return Backend.obj("code", 2).toString();
			JsonObject o = Backend.obj("code", 1);
			o.add(in.get("in1"), days);
			o.add("total", total.json(null));
			return o.toString();
		}
		case "trackWebservice_x": {
			// reason 1 with the last position (1/86400 degree units), -1 no position, 0 error
			if (a == null)
				return result(Backend.obj("reason", 0).toString());
			Store.Rec r = st.last(a);
			if (r == null)
				return result(Backend.obj("reason", -1).toString());
			boolean moving = System.currentTimeMillis() / 1000 - r.t < 120;
			JsonObject d = Backend.obj("datatype", 1, "onlineStatus", a.get("online").getAsInt(), "pointX", (int) (r.lng * 86400),
					"pointY", (int) (r.lat * 86400), "time", r.t, "speed", moving ? r.speed : 0, "azimuth", r.azimuth);
			return result(Backend.obj("reason", 1, "data", d).toString());
		}
		case "lockCarOrder": {
			// in0 car, in1 phone, in2 0, in3 1 = lock / 0 = unlock: bit 14 of the car's state
			if (a == null)
				return result("-1");
			int code = st.carCode.get(Store.id(a));
			code = "1".equals(in.get("in3")) ? code | (1 << 13) : code & ~(1 << 13);
			st.carCode.put(Store.id(a), code);
			return result("0");
		}
		case "getCarType":
			return result(a == null ? "-1" : String.valueOf((st.carCode.get(Store.id(a)) >> 13) & 1));
		case "putFile":
			return Backend.obj("isok", true).toString();
		default:
			return Backend.obj("code", 404, "reason", "unknown method " + method).toString();
		}
	}

	/** The XML document the PersonalMonitoring services return: its result element. */
	private static String result(String text) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><result>" + esc(text) + "</result></root>";
	}
}
