// Stand-in for the Baidu map SDK: BaiduMapNavigation, hands navigation to the Baidu map app (never on this device).
package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BaiduMapNavigation {
	private static final String DOWNLOAD_URL = "http://map.baidu.com/zt/client/index/";

	/**
	 * There is no Baidu map app on the device, so this always throws.
	 */
	public static void openBaiduMapNavi(NaviPara para, Context context) throws BaiduMapAppNotSupportNaviException {
		throw new BaiduMapAppNotSupportNaviException("BaiduMap app is not installed");
	}

	/**
	 * Opens the app's download page in the browser.
	 */
	public static void getLatestBaiduMapApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
