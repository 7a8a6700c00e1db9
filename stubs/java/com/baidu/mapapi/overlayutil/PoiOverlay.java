// Stand-in for the Baidu map SDK sample overlayutil: PoiOverlay, the POIs of a search result on a map.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.poi.PoiResult;

public class PoiOverlay {
	private final BaiduMap mBaiduMap;
	private PoiResult mPoiResult;

	public PoiOverlay(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	public PoiResult getPoiResult() {
		return mPoiResult;
	}

	public boolean onPoiClick(int index) {
		return false;
	}
}
