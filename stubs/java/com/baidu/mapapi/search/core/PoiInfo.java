// Stand-in for the Baidu map SDK: PoiInfo, one point of interest.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public String name;
	public String address;
	public LatLng location;
	public boolean hasCaterDetails;
}
