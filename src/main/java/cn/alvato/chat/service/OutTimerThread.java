/*
 * Waits, with a timeout, for a delivery receipt for one sent message. start launches the thread
 * and shows a progress dialog. run sleeps TIMEOUT ms (10 s) and, if it is not interrupted, sends
 * code 500 to the handler, which closes the dialog and reports a timeout. processMessage, when
 * called as a MessageListener, interrupts the thread once an incoming receipt's id equals the sent
 * packet id. That makes run send code 200, and the handler reports the receipt.
 */
package cn.alvato.chat.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.alvato.carbox.util.CommonHelper;

import org.gl.android.utils.Lg;
import org.gl.android.utils.Tip;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public class OutTimerThread extends Thread implements MessageListener {

	public OutTimerThread(Context context, org.jivesoftware.smack.packet.Message msg,
			ReceiptReceiveListener listener) {
		this.msg = msg;
		this.context = context;
		this.listener = listener;
	}

	private ReceiptReceiveListener listener;
	private Context context;
	private org.jivesoftware.smack.packet.Message msg;
	protected static long TIMEOUT = 10000;// 回执超时

	/**
	 * Created with the no-arg constructor, so it binds to the Looper of the thread that builds
	 * this object; construction therefore has to happen on a Looper thread, and the callbacks run
	 * there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 500:// 超时

				CommonHelper.closeProgress();

				// The listener is called without a null check, so a non-null listener is required.
				listener.onReceiptTimeOut("", "", "");
				Tip.show("发送失败,请重发");
				break;
			case 200:// 回执

				CommonHelper.closeProgress();

				listener.onReceiptReceived("", "", "");
				break;
			default:
				break;

			}
		};
	};

	@Override
	public synchronized void start() {
		super.start();
		CommonHelper.showProgress(this.context, "正在发送");
	}

	@Override
	public void run() {
		try {
			sleep(TIMEOUT);
			android.os.Message message = new android.os.Message();
			message.what = 500;
			message.obj = msg;
			handler.sendMessage(message);
		} catch (InterruptedException e) {

			android.os.Message message = new android.os.Message();
			message.what = 200;
			message.obj = msg;
			handler.sendMessage(message);
			e.printStackTrace();
		}
	}

	@Override
	public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message packet) {
		Lg.i(this, "processMessage:" + packet.toXML());
		Lg.i(this, "processMessage:" + msg.toXML());
		DeliveryReceipt dr = (DeliveryReceipt) packet.getExtension("received",
				DeliveryReceipt.NAMESPACE);
		// Only a "received" receipt whose id equals this message's packet id counts; receipts for
		// other packets and ordinary messages are ignored.
		if (dr != null && msg.getPacketID().equals(dr.getId())) {

			interrupt();
		}

	}

	public interface ReceiptReceiveListener {
		void onReceiptReceived(String fromJid, String toJid, String packetID);

		void onReceiptTimeOut(String fromJid, String toJid, String packetID);

	}

}
