package org.gl.android.utils;

import org.gl.android.GlobalVariable;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;

/**
 * Coloured text helpers.
 */
public class TextUtil {
	private static final int BLUE = 0xff2a8ee8;

	/**
	 * The whole text in blue; toString() gives the plain text.
	 */
	public static CharSequence getHighLightBlueString(String str) {
		if (str == null) {
			str = "";
		}
		SpannableString sp = new SpannableString(str);
		sp.setSpan(new ForegroundColorSpan(BLUE), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sp;
	}

	/**
	 * Puts highLight in place of the first "%s" of format and gives it the text appearance styleRes
	 * and the colour color (RGB, alpha taken as opaque).
	 */
	public static CharSequence getHighLightSp(String format, String highLight, int styleRes, int color) {
		int start = format.indexOf("%s");
		if (start < 0) {
			return format;
		}
		String text = format.substring(0, start) + highLight + format.substring(start + 2);
		int end = start + highLight.length();
		SpannableString sp = new SpannableString(text);
		sp.setSpan(new TextAppearanceSpan(GlobalVariable.applicationContext, styleRes), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp.setSpan(new ForegroundColorSpan(Color.rgb(Color.red(color), Color.green(color), Color.blue(color))),
				start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sp;
	}
}
