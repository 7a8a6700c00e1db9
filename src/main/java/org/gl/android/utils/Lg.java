package org.gl.android.utils;

import android.util.Log;

/**
 * Log wrapper: the tag is the given string or the simple name of the given object's class.
 */
public class Lg {

	public static void i(Object tag, String msg) {
		Log.i(getTag(tag), String.valueOf(msg));
	}

	public static void e(Object tag, String msg) {
		Log.e(getTag(tag), String.valueOf(msg));
	}

	private static String getTag(Object tag) {
		if (tag instanceof String) {
			return (String) tag;
		}
		if (tag == null) {
			return "Lg";
		}
		String name = tag.getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
