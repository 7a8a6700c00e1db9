// Stand-in for the Baidu map SDK: GeoCodeResult, the point of an address (GeoCoder never answers with one).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
	private LatLng mLocation;

	public LatLng getLocation() {
		return mLocation;
	}
}
