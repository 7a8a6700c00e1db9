// Stand-in for the Baidu map SDK: Overlay, something drawn on a BaiduMap (it keeps the map it is on).
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {
	BaiduMap mMap;
	private Bundle mExtraInfo;

	protected Overlay() {
	}

	public void remove() {
		if (mMap != null) {
			mMap.removeOverlay(this);
		}
	}

	public void setExtraInfo(Bundle extraInfo) {
		mExtraInfo = extraInfo;
	}

	public Bundle getExtraInfo() {
		return mExtraInfo;
	}
}
