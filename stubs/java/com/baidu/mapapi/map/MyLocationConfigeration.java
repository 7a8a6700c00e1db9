// Stand-in for the Baidu map SDK: MyLocationConfigeration (the SDK's spelling), how "my location" is shown.
package com.baidu.mapapi.map;

public class MyLocationConfigeration {
	public final LocationMode locationMode;
	public final boolean enableDirection;
	public final BitmapDescriptor customMarker;

	public MyLocationConfigeration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
		this.locationMode = mode;
		this.enableDirection = enableDirection;
		this.customMarker = customMarker;
	}

	public enum LocationMode {
		NORMAL
	}
}
