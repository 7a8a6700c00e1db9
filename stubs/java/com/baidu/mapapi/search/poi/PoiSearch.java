// Stand-in for the Baidu map SDK: PoiSearch (type only; the project searches through its own server).
package com.baidu.mapapi.search.poi;

public class PoiSearch {

	private PoiSearch() {
	}
}
