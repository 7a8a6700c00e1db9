package org.gl.android.utils.map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import cn.alvato.carbox.util.Converter;
import cn.alvato.carbox.util.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Baidu map helpers: device coordinates to Baidu coordinates and the reverse geocoder web API.
 */
public class BaiduMapUtil {
	private static final String URL_GEOCODER = "http://api.map.baidu.com/geocoder/v2/?output=json&pois=0&location=";

	/**
	 * x (longitude) and y (latitude) are device values in 1/86400 degree (WGS-84); the result is
	 * in Baidu (BD-09) degrees.
	 */
	public Point toBaiduXY(int x, int y) {
		return new Converter().wgs2bd(y / 86400.0, x / 86400.0);
	}

	/**
	 * Asks the geocoder web API for the address at pt; callBack gets the JSON reply
	 * (status, result.formatted_address).
	 */
	public static void reverseGercodeingByWebAPI(LatLng pt, AjaxCallBack<String> callBack) {
		new FinalHttp().get(URL_GEOCODER + pt.latitude + "," + pt.longitude, callBack);
	}
}
