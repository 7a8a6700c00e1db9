// Stand-in for the Baidu map SDK: MapViewLayoutParams, places a child view of MapView at a map position.
package com.baidu.mapapi.map;

import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public final class MapViewLayoutParams extends FrameLayout.LayoutParams {
	public final LatLng position;
	public final ELayoutMode layoutMode;

	MapViewLayoutParams(LatLng position, ELayoutMode layoutMode) {
		super(WRAP_CONTENT, WRAP_CONTENT);
		this.position = position;
		this.layoutMode = layoutMode;
	}

	/**
	 * Only mapMode exists here; the Baidu SDK also offers absoluteMode, which places the view at a
	 * screen point.
	 */
	public enum ELayoutMode {
		mapMode
	}

	public static final class Builder {
		private LatLng mPosition;
		private ELayoutMode mLayoutMode;

		public Builder position(LatLng position) {
			mPosition = position;
			return this;
		}

		public Builder layoutMode(ELayoutMode mode) {
			mLayoutMode = mode;
			return this;
		}

		public MapViewLayoutParams build() {
			return new MapViewLayoutParams(mPosition, mLayoutMode);
		}
	}
}
