package backend;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * Stand-in for the 4S shop's side of the chat: a Smack 3.2.1 client logged in to the XMPP server
 * (prosody, stubs/xmpp) as the shop's sparkAccount. It answers every message with a body with an
 * XEP-0184 receipt, records it (Backend.recorded("xmpp"): "from", "body") and sends the app a
 * message of any type with send(); the backend delivers friends' messages (citapi/sendmsg) with it too.
 * Tests: Shop.start().
 */
public final class Shop {
	static final String DOMAIN = "xmpp.carbox.example";
	private static Shop instance;

	private final XMPPConnection connection;

	private Shop(XMPPConnection connection) {
		this.connection = connection;
	}

	/** Logs the shop (shop12 / 123456) in once per class loader and returns it. */
	public static synchronized Shop start() {
		if (instance != null && instance.connection.isAuthenticated())
			return instance;
		ProviderManager.getInstance().addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE,
				new DeliveryReceipt.Provider());
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		XMPPConnection c = new XMPPConnection(config);
		try {
			c.connect();
			c.addPacketListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					receive(c, (Message) packet);
				}
			}, new PacketTypeFilter(Message.class));
			c.login("shop12", "123456", "shop" + System.nanoTime());
		} catch (XMPPException e) {
			throw new IllegalStateException("shop: cannot log in to the XMPP server (bash stubs/xmpp/start.sh)", e);
		}
		instance = new Shop(c);
		return instance;
	}

	private static void receive(XMPPConnection c, Message msg) {
		if (msg.getBody() == null || msg.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE) != null)
			return;
		Map<String, String> m = new LinkedHashMap<>();
		m.put("from", msg.getFrom());
		m.put("body", msg.getBody());
		m.put("id", msg.getPacketID());
		Backend.record("xmpp", m);
		Message ack = new Message(msg.getFrom(), Message.Type.chat);
		ack.addExtension(new DeliveryReceipt(msg.getPacketID()));
		c.sendPacket(ack);
	}

	/** Sends the user (userName4Push) a chat message with this body, asking for a receipt; returns its packet id. */
	public String send(String user, String body) {
		Message msg = new Message(user + "@" + DOMAIN, Message.Type.chat);
		msg.setBody(body);
		msg.addExtension(new DeliveryReceiptRequest());
		connection.sendPacket(msg);
		return msg.getPacketID();
	}
}
