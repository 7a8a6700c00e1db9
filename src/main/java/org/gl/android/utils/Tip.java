package org.gl.android.utils;

import org.gl.android.GlobalVariable;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

/**
 * Short messages: a toast, or a popup view shown under a host view.
 */
public class Tip {
	private static final int POPUP_TIME = 2000;

	public static void show(String str) {
		Toast.makeText(GlobalVariable.applicationContext, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows content in a popup below hostView and dismisses it after two seconds.
	 */
	public static void show(View hostView, View content) {
		final PopupWindow pop = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pop.setOutsideTouchable(true);
		pop.showAsDropDown(hostView);
		hostView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pop.isShowing()) {
					pop.dismiss();
				}
			}
		}, POPUP_TIME);
	}
}
