// Stand-in for ksoap2's HttpTransportSE (org.ksoap2.transport), a library no registry serves: posts a SOAP envelope over HttpURLConnection and parses the reply envelope.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	private static final int DEFAULT_TIMEOUT = 20000;

	protected String url;
	protected int timeout = DEFAULT_TIMEOUT;
	public boolean debug;
	public String requestDump;
	public String responseDump;
	private HttpURLConnection connection;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * Sends the envelope (SOAP 1.1: text/xml and a SOAPAction header) and sets the reply into the
	 * envelope's bodyIn.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		if (soapAction == null) {
			soapAction = "\"\"";
		}
		// The request body comes from a write() call on the envelope, whereas ksoap2 serializes
		// the envelope itself through an XmlSerializer before sending it.
		byte[] request = envelope.write().getBytes("UTF-8");
		if (debug) {
			requestDump = new String(request, "UTF-8");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		connection = conn;
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
		if (envelope.version != SoapEnvelope.VER12) {
			conn.setRequestProperty("SOAPAction", soapAction);
			conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		} else {
			conn.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
		}
		conn.setRequestProperty("Connection", "close");
		conn.setFixedLengthStreamingMode(request.length);
		OutputStream os = conn.getOutputStream();
		os.write(request);
		os.close();

		int status = conn.getResponseCode();
		InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (is == null) {
			throw new IOException("HTTP request failed, HTTP status: " + status);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		is.close();
		byte[] reply = bos.toByteArray();
		if (debug) {
			responseDump = new String(reply, "UTF-8");
		}
		Element body;
		try {
			// The reply is parsed with a DOM parser, and only its Body element goes to the
			// envelope, unlike ksoap2, which hands the whole response stream to the envelope
			// through an XmlPullParser.
			body = findBody(reply);
		} catch (Exception e) {
			if (status >= 400) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			throw new XmlPullParserException("unreadable SOAP reply: " + e.getMessage());
		}
		envelope.parseBody(body);
	}

	private static Element findBody(byte[] reply) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new ByteArrayInputStream(reply));
		Element root = doc.getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && "Body".equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		throw new IOException("no SOAP Body");
	}

	/**
	 * The connection of the last call.
	 */
	public ServiceConnection getConnection() {
		final HttpURLConnection conn = connection;
		return new ServiceConnection() {
			@Override
			public void disconnect() throws IOException {
				if (conn != null) {
					conn.disconnect();
				}
			}
		};
	}
}
