// Stand-in for ksoap2's SoapEnvelope (org.ksoap2), a library no registry serves: a SOAP envelope with its body out and body in, written and read as XML.
package org.ksoap2;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;

public class SoapEnvelope {
	public static final int VER10 = 100;
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
	public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public Object bodyIn;
	public Object bodyOut;
	public int version;
	public String env;
	public String enc;

	public SoapEnvelope(int version) {
		this.version = version;
		if (version == VER12) {
			env = ENV2003;
			enc = ENC2003;
		} else {
			env = ENV;
			enc = ENC;
		}
	}

	/**
	 * Writes the whole envelope as an XML document.
	 */
	public String write() throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
				.append("\" xmlns:c=\"").append(enc).append("\" xmlns:v=\"").append(env).append("\">");
		sb.append("<v:Header />");
		sb.append("<v:Body>");
		writeBody(sb);
		sb.append("</v:Body>");
		sb.append("</v:Envelope>");
		return sb.toString();
	}

	protected void writeBody(StringBuilder sb) throws IOException {
	}

	/**
	 * Reads the Body element of a reply envelope into bodyIn.
	 */
	public void parseBody(Element body) throws IOException, XmlPullParserException {
	}

	public static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
