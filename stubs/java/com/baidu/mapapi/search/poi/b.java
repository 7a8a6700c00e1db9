// Stand-in for the Baidu map SDK: b, the row tag read by e and f (b = category, c = URI to open).
package com.baidu.mapapi.search.poi;

class b {
	String b;
	String c;
}
