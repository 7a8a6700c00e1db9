/*
 * Abstract broadcast receiver that passes an intent on to a wrapped Receiver callback only when
 * the intent's action equals the action that callback reports. Subclasses decide how registration
 * and unregistration happen, using the stored context.
 */
package cn.alvato.carbox.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.gl.android.utils.Lg;

public abstract class BaseReceive extends BroadcastReceiver{
	
	
	public Receiver mReceiver;
	public Context context;
	public BaseReceive(Context context,Receiver mBeiReceiver) {
		this.mReceiver = mBeiReceiver;
		this.context = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Lg.i(this, "onReceive:action==" + intent.getAction());
		// With no callback, or a callback reporting no action, each broadcast is only logged and
		// then dropped.
		if (mReceiver != null && mReceiver.getAction() != null) {
			if(intent.getAction().equals(mReceiver.getAction())){
				mReceiver.onReceive(context, intent);
			}
		}
	}

	public abstract void onRegister(Context context);
	public abstract void onunregisterReceiver();
	
	public interface Receiver {
		public String getAction();
		public void onReceive(Context context, Intent intent);

	}

}
