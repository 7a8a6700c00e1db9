/*
 * Concrete receiver that registers itself with a filter holding only the callback's action. It
 * unregisters through the context given to its constructor, so onRegister has to run before
 * onunregisterReceiver.
 */
package cn.alvato.carbox.message;

import android.content.Context;
import android.content.IntentFilter;

public class SimpleReceive extends BaseReceive{

	public SimpleReceive(Context context,Receiver mBeiReceiver) {
		super(context,mBeiReceiver);
	}

	@Override
	public void onRegister(Context context) {
		IntentFilter filter = new IntentFilter();
		// The constructor's callback must not be null by this point, because its action is what
		// the filter listens for.
		filter.addAction(mReceiver.getAction());
		context.registerReceiver(this, filter);	
	}

	@Override
	public void onunregisterReceiver() {
		context.unregisterReceiver(this);
	}


}
