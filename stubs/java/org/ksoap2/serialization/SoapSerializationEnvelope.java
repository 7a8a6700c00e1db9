// Stand-in for ksoap2's SoapSerializationEnvelope (org.ksoap2.serialization), a library no registry serves: writes a SoapObject call as SOAP encoding and reads the reply's return value.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/**
	 * With dotNet the properties are written in the call's namespace, otherwise unqualified.
	 */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The first value of the reply, or null when it has none; a fault reply is thrown.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		if (bodyIn instanceof SoapObject) {
			SoapObject ks = (SoapObject) bodyIn;
			return ks.getPropertyCount() == 0 ? null : ks.getProperty(0);
		}
		return bodyIn;
	}

	@Override
	protected void writeBody(StringBuilder sb) throws IOException {
		if (!(bodyOut instanceof SoapObject)) {
			return;
		}
		SoapObject obj = (SoapObject) bodyOut;
		sb.append("<n0:").append(obj.getName()).append(" id=\"o0\" c:root=\"1\" xmlns:n0=\"")
				.append(escape(obj.getNamespace())).append("\">");
		for (int i = 0; i < obj.getPropertyCount(); i++) {
			String name = obj.getPropertyName(i);
			Object value = obj.getProperty(i);
			String tag = dotNet ? "n0:" + name : name;
			if (value == null) {
				sb.append('<').append(tag).append(" i:null=\"true\" />");
				continue;
			}
			sb.append('<').append(tag).append(" i:type=\"d:").append(xsdType(value)).append("\">");
			sb.append(escape(value.toString()));
			sb.append("</").append(tag).append('>');
		}
		sb.append("</n0:").append(obj.getName()).append('>');
	}

	private static String xsdType(Object value) {
		if (value instanceof Integer) {
			return "int";
		} else if (value instanceof Long) {
			return "long";
		} else if (value instanceof Boolean) {
			return "boolean";
		} else if (value instanceof Float) {
			return "float";
		} else if (value instanceof Double) {
			return "double";
		}
		return "string";
	}

	/**
	 * The reply element (first child of Body) becomes a SoapObject whose properties are its child
	 * elements, each as a SoapPrimitive of its text.
	 */
	@Override
	public void parseBody(Element body) throws IOException, XmlPullParserException {
		Element response = firstElement(body);
		if (response == null) {
			throw new XmlPullParserException("empty SOAP Body");
		}
		if ("Fault".equals(localName(response))) {
			bodyIn = new SoapFault(childText(response, "faultcode"), childText(response, "faultstring"));
			return;
		}
		SoapObject result = new SoapObject(response.getNamespaceURI(), localName(response));
		for (Node n = response.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				String nil = e.getAttributeNS(XSI, "nil");
				String isNull = e.getAttributeNS(XSI, "null");
				String text = ("true".equals(nil) || "true".equals(isNull)) ? null : e.getTextContent();
				result.addProperty(localName(e), text == null ? null
						: new SoapPrimitive(e.getNamespaceURI(), localName(e), text));
			}
		}
		bodyIn = result;
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String childText(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName((Element) n))) {
				return n.getTextContent();
			}
		}
		return null;
	}

	private static String localName(Element e) {
		return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
	}
}
