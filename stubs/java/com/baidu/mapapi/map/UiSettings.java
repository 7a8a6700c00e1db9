// Stand-in for the Baidu map SDK: UiSettings, the map's gesture switches.
package com.baidu.mapapi.map;

public final class UiSettings {
	private boolean mRotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGesturesEnabled = enabled;
	}
}
