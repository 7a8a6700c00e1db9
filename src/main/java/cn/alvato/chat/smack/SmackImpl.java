/*
 * Implements Smack on one XMPP connection at a time. login closes any earlier session, builds a
 * WatchedConnection from the preference host and port, attaches the listeners, and only then
 * publishes it in mConnection. sendMessage posts a per-packet timeout before sending; whichever of
 * onReceipt or that timeout removes the entry first broadcasts the single result. StateListener
 * turns connection callbacks into broadcasts and reads WatchedConnection's text tail to tell a
 * conflict from other stream errors. Every broadcast is limited to this app's package.
 */
package cn.alvato.chat.smack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.alvato.chat.db.MessageDBDao;
import cn.alvato.chat.service.ChatReceiver;
import cn.alvato.chat.service.Constants;
import cn.alvato.chat.service.XMPPService;

import java.io.FilterReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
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
 * @desc XMPP connection of XMPPService (Smack 3.2.1). Incoming chat messages are stored in xmpp.db
 *       (flag 1, messageid = packet id) and announced with cn.alvato.chat.newMessage; receipts of
 *       sent messages give cn.alvato.chat.SEND_SUCCESS, no receipt within the timeout gives
 *       cn.alvato.chat.SendFailure; connection changes are broadcast as the org.androidpn.client
 *       and cn.alvato.chat actions the receivers listen for.
 */
public class SmackImpl implements Smack {
	private static final String TAG = "SmackImpl";

	// 默认服务器, overridden by XMPP_HOST / XMPP_PORT in client_preferences
	public static final String DEFAULT_HOST = "xmpp.carbox.example";
	public static final int DEFAULT_PORT = 5222;
	private static final String RESOURCE = "carbox";
	// 回执超时, the same 10 s as OutTimerThread.TIMEOUT
	private static final long RECEIPT_TIMEOUT = 10000;

	static {
		// Registers parsers for the receipt and receipt-request extensions, so packets carry them
		// as DeliveryReceipt and DeliveryReceiptRequest objects. MessageListener's cast and its
		// request lookup depend on this.
		ProviderManager.getInstance().addExtensionProvider(DeliveryReceipt.ELEMENT,
				DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
		ProviderManager.getInstance().addExtensionProvider(DeliveryReceiptRequest.ELEMENT,
				DeliveryReceipt.NAMESPACE, new DeliveryReceiptRequest.Provider());
	}

	private final Context mContext;
	/**
	 * Receipt timeouts are posted here, so they run on the main thread whichever thread sent the
	 * message.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Written by login, disconnect and StateListener from different threads. Each reader copies it
	 * to a local first, so a concurrent disconnect cannot null it between the check and the use.
	 */
	private volatile XMPPConnection mConnection;
	// packet id -> its timeout, for messages still waiting for their receipt
	private final Map<String, Runnable> mWaitingReceipts = new ConcurrentHashMap<String, Runnable>();

	public SmackImpl(XMPPService service) {
		mContext = service;
	}

	@Override
	public boolean login(String account, String password) throws Exception {
		SharedPreferences prefs = mContext.getSharedPreferences(
				Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		String host = prefs.getString(Constants.XMPP_HOST, DEFAULT_HOST);
		int port = prefs.getInt(Constants.XMPP_PORT, DEFAULT_PORT);

		disconnect();
		sendBroadcast(new Intent(Constants.ACTION_CONNECTING));

		ConnectionConfiguration config = new ConnectionConfiguration(host, port);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// no automatic reconnection: XMPPService's alarm logs in again, so only one session runs
		config.setReconnectionAllowed(false);
		config.setSendPresence(true);
		WatchedConnection connection = new WatchedConnection(config);
		try {
			connection.connect();
			connection.addConnectionListener(new StateListener(connection));
			connection.addPacketListener(new MessageListener(connection),
					new PacketTypeFilter(Message.class));
			connection.login(account, password, RESOURCE);
		} catch (XMPPException e) {
			connection.disconnect();
			Intent intent = new Intent(Constants.ACTION_CONNECTERR);
			intent.putExtra("message", e.getMessage());
			sendBroadcast(intent);
			throw e;
		}
		mConnection = connection;
		Log.d(TAG, "login " + connection.getUser());
		sendBroadcast(new Intent(Constants.ACTION_AUTHENTICATED));
		return connection.isAuthenticated();
	}

	@Override
	public boolean isAuthenticated() {
		XMPPConnection connection = mConnection;
		return connection != null && connection.isAuthenticated();
	}

	@Override
	public void disconnect() {
		XMPPConnection connection = mConnection;
		mConnection = null;
		if (connection != null) {
			connection.disconnect();
		}
	}

	@Override
	public void sendMessage(String user, String message, final String packetId) {
		XMPPConnection connection = mConnection;
		Message msg = new Message(toJid(user, connection), Message.Type.chat);
		msg.setBody(message);
		msg.setPacketID(packetId);
		msg.addExtension(new DeliveryReceiptRequest());
		if (connection == null || !connection.isAuthenticated()) {
			sendResult(ChatReceiver.SEND_FAILURE, packetId);
			return;
		}
		Runnable timeout = new Runnable() {
			@Override
			public void run() {
				if (mWaitingReceipts.remove(packetId) != null) {
					sendResult(ChatReceiver.SEND_FAILURE, packetId);
				}
			}
		};
		mWaitingReceipts.put(packetId, timeout);
		mHandler.postDelayed(timeout, RECEIPT_TIMEOUT);
		try {
			connection.sendPacket(msg);
		} catch (RuntimeException e) {
			e.printStackTrace();
			mHandler.removeCallbacks(timeout);
			mWaitingReceipts.remove(packetId);
			sendResult(ChatReceiver.SEND_FAILURE, packetId);
		}
	}

	/**
	 * A bare account gets the server's domain.
	 */
	private String toJid(String user, XMPPConnection connection) {
		// Example: "bob@host" is returned as is. "bob" becomes "bob@" plus the connection's
		// service name, or plus the XMPP_HOST preference when there is no connection.
		if (user == null || user.indexOf('@') >= 0) {
			return user;
		}
		String domain = connection != null ? connection.getServiceName()
				: mContext.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
						.getString(Constants.XMPP_HOST, DEFAULT_HOST);
		return user + "@" + domain;
	}

	/**
	 * Runs on Smack's packet thread; ids no longer waiting, such as timed-out ones, give nothing.
	 */
	private void onReceipt(String packetId) {
		if (packetId == null) {
			return;
		}
		Runnable timeout = mWaitingReceipts.remove(packetId);
		if (timeout != null) {
			mHandler.removeCallbacks(timeout);
			sendResult(ChatReceiver.SEND_SUCCESS, packetId);
		}
	}

	private void sendResult(String action, String packetId) {
		Intent intent = new Intent(action);
		intent.putExtra("messageId", packetId);
		sendBroadcast(intent);
	}

	private void sendBroadcast(Intent intent) {
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	/**
	 * Smack 3.2.1 keeps only the last child of a stream error (prosody's <text/> after <conflict/>),
	 * so the connection keeps the tail of what it read for StateListener to find the condition in.
	 */
	private static class WatchedConnection extends XMPPConnection {
		private final StringBuilder mTail = new StringBuilder();

		WatchedConnection(ConnectionConfiguration config) {
			super(config);
		}

		@Override
		protected void initDebugger() {
			super.initDebugger();
			reader = new FilterReader(reader) {
				@Override
				public int read(char[] buf, int off, int len) throws IOException {
					int n = super.read(buf, off, len);
					synchronized (mTail) {
						// At end of stream n is -1 and nothing is appended. The delete keeps only
						// the last 1024 characters: at 1500, the first 476 go.
						mTail.append(buf, off, Math.max(n, 0));
						mTail.delete(0, Math.max(mTail.length() - 1024, 0));
					}
					return n;
				}
			};
		}

		/**
		 * Only a conflict element after the last stream error start counts, not older text in the
		 * tail.
		 */
		boolean closedOnConflict() {
			synchronized (mTail) {
				int error = mTail.lastIndexOf("<stream:error");
				return error >= 0 && mTail.indexOf("<conflict", error) >= 0;
			}
		}
	}

	/**
	 * Incoming messages: receipts settle the waiting sends, requested receipts are answered, and a
	 * chat message with a body is stored and announced.
	 */
	private class MessageListener implements PacketListener {
		private final XMPPConnection connection;

		MessageListener(XMPPConnection connection) {
			this.connection = connection;
		}

		@Override
		public void processPacket(Packet packet) {
			Message msg = (Message) packet;
			DeliveryReceipt receipt = (DeliveryReceipt) msg.getExtension(
					DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
			if (receipt != null) {
				onReceipt(receipt.getId());
				return;
			}
			if (msg.getType() != Message.Type.chat && msg.getType() != Message.Type.normal) {
				return;
			}
			String packetId = msg.getPacketID();
			if (msg.getExtension(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE) != null
					&& packetId != null && connection.isConnected()) {
				Message ack = new Message(msg.getFrom(), msg.getType());
				ack.addExtension(new DeliveryReceipt(packetId));
				connection.sendPacket(ack);
			}
			if (TextUtils.isEmpty(msg.getBody())) {
				return;
			}
			new MessageDBDao(mContext).add(packetId, msg.getBody(), msg.getTo(),
					msg.getFrom(), msg.getType().toString(), 0, 1);
			Intent intent = new Intent(ChatReceiver.NEW_MESSAGE);
			intent.putExtra("messageId", packetId);
			sendBroadcast(intent);
		}
	}

	/**
	 * Connection changes: a stream conflict (logged in elsewhere) gives
	 * cn.alvato.chat.reLoginBroadcastReceiver, another stream error
	 * cn.alvato.chat.connectionClosedOnServerError, a lost socket
	 * cn.alvato.chat.connectionClosedOnError; the androidpn actions drive the status banner.
	 */
	private class StateListener implements ConnectionListener {
		private final WatchedConnection connection;

		StateListener(WatchedConnection connection) {
			this.connection = connection;
		}

		@Override
		public void connectionClosed() {
			sendBroadcast(new Intent(Constants.ACTION_DISCONNECT));
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			if (mConnection == connection) {
				mConnection = null;
			}
			sendBroadcast(new Intent(Constants.ACTION_DISCONNECT));
			if (e instanceof XMPPException && ((XMPPException) e).getStreamError() != null) {
				if (connection.closedOnConflict()) {
					sendBroadcast(new Intent(ChatReceiver.CONNECTION_CLOSEDON_CONFICT));
				} else {
					sendBroadcast(new Intent(ChatReceiver.CONNECTIONCLOSEDONSERVERERROR));
				}
			} else {
				sendBroadcast(new Intent(ChatReceiver.CONNECTION_CLOSEDON_ERROR));
			}
		}

		@Override
		public void reconnectingIn(int seconds) {
			sendBroadcast(new Intent(Constants.ACTION_CONNECTING));
		}

		@Override
		public void reconnectionSuccessful() {
			mConnection = connection;
			sendBroadcast(new Intent(ChatReceiver.RECONNECTION_SUCCESSFUL));
			sendBroadcast(new Intent(Constants.ACTION_AUTHENTICATED));
		}

		@Override
		public void reconnectionFailed(Exception e) {
			Intent intent = new Intent(Constants.ACTION_CONNECTERR);
			intent.putExtra("message", e.getMessage());
			sendBroadcast(intent);
		}
	}
}
