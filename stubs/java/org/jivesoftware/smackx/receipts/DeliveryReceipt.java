// Stand-in for Smack's XEP-0184 DeliveryReceipt (org.jivesoftware.smackx.receipts), which Smack 3.2.1 lacks: the <received xmlns='urn:xmpp:receipts' id='...'/> extension and its provider.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceipt implements PacketExtension {
	public static final String NAMESPACE = "urn:xmpp:receipts";
	public static final String ELEMENT = "received";

	private final String id;

	public DeliveryReceipt(String id) {
		this.id = id;
	}

	/**
	 * The packet id of the message this receipt confirms.
	 */
	public String getId() {
		return id;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'");
		if (id != null) {
			sb.append(" id='").append(escape(id)).append("'");
		}
		return sb.append("/>").toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	/**
	 * Parses <received id=.../>; register it with
	 * ProviderManager.getInstance().addExtensionProvider(ELEMENT, NAMESPACE, new Provider()).
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			String id = parser.getAttributeValue(null, "id");
			int depth = parser.getDepth();
			while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				parser.next();
			}
			return new DeliveryReceipt(id);
		}
	}
}
