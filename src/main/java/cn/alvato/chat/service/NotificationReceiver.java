/*
 * Handles only the show-notification action: it reads the message id, title, text and shop extras
 * and hands them, together with the original intent, to the shared Notifier; any other action is
 * ignored.
 */
package cn.alvato.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.gl.android.utils.Lg;

public final class NotificationReceiver extends BroadcastReceiver {

	String LOGTAG = "NotificationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Lg.i(LOGTAG, "NotificationReceiver.onReceive()...");
		String action = intent.getAction();

		if ("org.androidpn.client.SHOW_NOTIFICATION".equals(action)) {

			String msgid = intent.getStringExtra("NOTIFICATION_MSG_ID");
			String title = intent.getStringExtra("NOTIFICATION_MSG_TITLE");
			String message = intent.getStringExtra("NOTIFICATION_MESSAGE");
			String shop4s = intent.getStringExtra("NOTIFICATION_MSG_SHOP4S");
			// The extra defaults to true and true means show, so a notification is suppressed only
			// when the sender explicitly puts false.
			boolean showNotification = intent.getBooleanExtra("NOTIFICATION_DISABLE", true);
			if (showNotification) {
				Notifier notifier = Notifier.getInstanse(context);
				notifier.notify(msgid, title, message, shop4s, intent);
			}
		}
	}

}
