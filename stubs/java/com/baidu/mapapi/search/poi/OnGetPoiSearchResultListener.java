// Stand-in for the Baidu map SDK: OnGetPoiSearchResultListener (type only; nothing implements it).
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {
}
