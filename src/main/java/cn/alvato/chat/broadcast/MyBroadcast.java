/*
 * Receives a broadcast and starts XMPPService with the action cn.alvato.chat.service and a "from"
 * extra set to MyBroadcast, so the service starts whenever this receiver is triggered.
 */
package cn.alvato.chat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.alvato.chat.service.XMPPService;

public class MyBroadcast extends BroadcastReceiver {
	public MyBroadcast() {
		
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("xiaohua","开机广播");
		Intent srvi = new Intent(context, XMPPService.class);
		srvi.putExtra("from", "MyBroadcast");
		srvi.setAction("cn.alvato.chat.service");
		context.startService(srvi);
	}
}
