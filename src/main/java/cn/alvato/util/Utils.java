package cn.alvato.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Utils {
	/**
	 * The Baidu map zoom level at which a point distance metres from the centre still fits in a
	 * view width pixels wide (about 2^(18-level) metres per pixel).
	 */
	public static float getZoomLevel(double distance, int width) {
		double metersPerPixel = distance * 2 / width;
		float level = (float) (18 - Math.log(metersPerPixel) / Math.log(2));
		if (level < 3) {
			level = 3;
		}
		return level;
	}

	public static int getWindowWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}
