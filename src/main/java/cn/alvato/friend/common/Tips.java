/*
 * Shows short messages: show(View, String) wraps the text in a white TextView with 4 dp padding on
 * a black popup background and hands it to the inherited Tip.show, while show(int) toasts a string
 * resource at long duration through App.mDemoApp's application context.
 */
package cn.alvato.friend.common;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;

import org.gl.android.utils.AndroidUtil;
import org.gl.android.utils.Tip;

public class Tips extends Tip{
	
	public static void show(View hostView, String str) {
		TextView textView = new TextView(hostView.getContext());
		textView.setText(str);
		textView.setTextColor(Color.WHITE);
		int padding = AndroidUtil.dipToPx(4.0F);
		textView.setPadding(padding, padding, padding, padding);
		textView.setBackgroundResource(R.drawable.bg_popu_black);
		show(hostView, textView);
	}
		
		public static void show(int strid) {
			Toast.makeText(App.mDemoApp.getApplicationContext(),
					App.mDemoApp.getApplicationContext().getString(strid), Toast.LENGTH_LONG).show();
	}
	
}
