// Stand-in for the Baidu map SDK: MapPoi, a point of interest tapped on the map (type only).
package com.baidu.mapapi.map;

public class MapPoi {
}
