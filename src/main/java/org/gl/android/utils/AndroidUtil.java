package org.gl.android.utils;

import org.gl.android.GlobalVariable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * Small Android helpers: units, shared preferences, guest flag and dialogs.
 */
public class AndroidUtil {
	private static final String PREFS_APP = "org.gl.android.app";
	private static final String KEY_FIRST_USE = "isFirstUseApp";

	private static boolean isYOUKE = false;

	public static int dipToPx(float dip) {
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The value of key in the preferences file name, "" when none is stored.
	 */
	public static String getValueFromSharePreferences(String name, String key) {
		return getPreferences(name).getString(key, "");
	}

	public static void saveToSharePreferences(String name, String key, String value) {
		getPreferences(name).edit().putString(key, value).commit();
	}

	/**
	 * True only on the first call ever; the call records that the app has been used.
	 */
	public static boolean isFirstUseApp() {
		SharedPreferences sp = getPreferences(PREFS_APP);
		boolean first = sp.getBoolean(KEY_FIRST_USE, true);
		if (first) {
			sp.edit().putBoolean(KEY_FIRST_USE, false).commit();
		}
		return first;
	}

	/**
	 * Whether the current login is the guest account.
	 */
	public static boolean isYOUKE() {
		return isYOUKE;
	}

	public static void setIsYOUKE(boolean youke) {
		isYOUKE = youke;
	}

	/**
	 * Shows a dialog with msg that can only be closed by its button.
	 */
	public static AlertDialog genForceDialog(Activity activity, String msg,
			DialogInterface.OnClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("提示").setMessage(msg)
				.setCancelable(false).setPositiveButton("确定", listener).create();
		dialog.show();
		return dialog;
	}

	private static SharedPreferences getPreferences(String name) {
		return GlobalVariable.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
