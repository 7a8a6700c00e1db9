/*
 * Receives a broadcast and starts XMPPService with the action cn.alvato.chat.service, tagged with
 * "from" = onReceive2. It forwards the incoming noConnectivity boolean extra, or false when that
 * extra is absent.
 */
package cn.alvato.chat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.alvato.chat.service.XMPPService;

public class NetReciever extends BroadcastReceiver {
	public NetReciever() {
	
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("xiaohua1","网络广播");
		Intent sintent = new Intent(context, XMPPService.class);
		sintent.putExtra("from", "onReceive2");
		sintent.putExtra("noConnectivity", intent.getBooleanExtra("noConnectivity", false));
		sintent.setAction("cn.alvato.chat.service");
		context.startService(sintent);
	}
}
