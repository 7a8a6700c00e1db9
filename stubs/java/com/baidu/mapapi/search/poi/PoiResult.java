// Stand-in for the Baidu map SDK: PoiResult, the POIs a search found.
package com.baidu.mapapi.search.poi;

import java.util.List;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

public class PoiResult extends SearchResult {
	private List<PoiInfo> mAllPoi;

	public List<PoiInfo> getAllPoi() {
		return mAllPoi;
	}
}
