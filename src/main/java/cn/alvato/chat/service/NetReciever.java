/*
 * Forwards each network broadcast to XMPPService as a start command tagged "from"=NetReciever,
 * copying the noConnectivity extra (false when it is absent).
 */
package cn.alvato.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("xiaohua2", "网络广播");
		Intent intent2 = new Intent(context, XMPPService.class);
		intent2.putExtra("from", "NetReciever");
		intent2.putExtra("noConnectivity", intent.getBooleanExtra("noConnectivity", false));
		intent2.setAction("cn.alvato.chat.service");
		context.startService(intent2);

	}

}
