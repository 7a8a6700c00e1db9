/*
 * Sends a chat message to the shop's account through ChatServerUtil and learns the outcome from a
 * broadcast receiver registered on the caller's Activity. SendMessage first drops any receiver
 * left from an earlier send. It then stores the listener and activity in fields that the inner
 * receiver reads, registers for SEND_SUCCESS and SEND_FAILURE, and sends while a progress dialog
 * is shown. The first matching broadcast reports to the listener, closes the dialog and
 * unregisters the receiver. An exception during the send reports a timeout at once instead.
 */
package cn.alvato.chat.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.user.UserManager;

import java.util.UUID;

import org.gl.android.GlobalVariable;
import org.gl.android.utils.Lg;
import org.gl.android.utils.Tip;
import org.jivesoftware.smack.packet.Message;

public class MessageSender {

	OutTimerThread.ReceiptReceiveListener receiptListener;

	public boolean SendMessage(final Activity activity, String contents,
			OutTimerThread.ReceiptReceiveListener listener) {

		ChatServerUtil manager = ChatServerUtil.getInstance(activity
				.getApplication());
		// The recipient is the account stored with the saved shop info, so a shop must already be
		// stored before sending.
		String toJid = SharedAdapter.getInstance(GlobalVariable.applicationContext)
				.getShopInfo(GlobalVariable.applicationContext).getSparkAccount();
		String packetId = UUID.randomUUID().toString();

		String fromJid = UserManager.getInstance().GetUserName4Push();// 当前登录用户

		// Unregisters on the previously stored activity, because that is where the old receiver
		// was registered; this keeps at most one receiver per sender.
		if (mMessageSentStateReceiver != null && this.activity != null) {
			this.activity.unregisterReceiver(mMessageSentStateReceiver);
		}
		mMessageSentStateReceiver = new MessageSentStateReceiver();
		// The listener and activity are set before registering, since the receiver reads both
		// fields when a broadcast arrives.
		receiptListener = listener;
		this.activity = activity;
		IntentFilter mIntentFilter = new IntentFilter(SEND_FAILURE);
		mIntentFilter.addAction(SEND_SUCCESS);

		activity.registerReceiver(mMessageSentStateReceiver, mIntentFilter);

		try {

			Message msg = new Message();
			msg.setBody(contents);
			msg.setPacketID(packetId);
			manager.sendMessage(toJid, contents, packetId);
			CommonHelper.showProgress(activity, "正在发送", true, null);

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(GlobalVariable.applicationContext, "发送消息失败", 0).show();

			if (receiptListener != null) {
				receiptListener.onReceiptTimeOut(fromJid, toJid, packetId);
			}
			// On failure the receiver is removed right away, so no later broadcast can report a
			// second result for this send.
			activity.unregisterReceiver(mMessageSentStateReceiver);
			mMessageSentStateReceiver = null;
		}

		return true;
	}

	final static String SEND_SUCCESS = "cn.alvato.chat.SEND_SUCCESS";
	final static String SEND_FAILURE = "cn.alvato.chat.SendFailure";

	MessageSentStateReceiver mMessageSentStateReceiver;

	class MessageSentStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Lg.i(this, intent.getAction() + intent.getStringExtra("messageId"));

			if (SEND_SUCCESS.equals(intent.getAction())) {
				if (receiptListener != null) {
					receiptListener.onReceiptReceived("", "",
							intent.getStringExtra("messageId"));
				}
			} else if (SEND_FAILURE.equals(intent.getAction())) {
				if (receiptListener != null) {
					receiptListener.onReceiptTimeOut("", "",
							intent.getStringExtra("messageId"));
				}
				Tip.show("发送消息失败");
			}
			CommonHelper.closeProgress();
			activity.unregisterReceiver(this);
			// The identity check keeps a newer receiver, installed by a later SendMessage, from
			// being cleared.
			if (mMessageSentStateReceiver == this) {
				mMessageSentStateReceiver = null;
			}
		}

	}

	Activity activity;
}
