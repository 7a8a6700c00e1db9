// Stand-in for the Baidu map SDK: BaiduMap, keeps its overlays, status and listeners (nothing is rendered).
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final UiSettings mUiSettings = new UiSettings();
	private MapStatus mMapStatus = new MapStatus(new LatLng(39.915, 116.404), 12.0f);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private MyLocationConfigeration mMyLocationConfigeration;
	private MyLocationData mMyLocationData;
	private OnMapClickListener mOnMapClickListener;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMapStatusChangeListener mOnMapStatusChangeListener;

	BaiduMap() {
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlay.mMap = this;
		mOverlays.add(overlay);
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlay.mMap = null;
		mOverlays.remove(overlay);
	}

	public void clear() {
		for (Overlay overlay : mOverlays) {
			overlay.mMap = null;
		}
		mOverlays.clear();
	}

	/** The overlays on the map, in the order they were added (for tests). */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapStatus getMapStatus() {
		return mMapStatus;
	}

	public void setMapStatus(MapStatusUpdate update) {
		changeMapStatus(update);
	}

	/**
	 * Applies the update at once and reports start, change and finish in one go, unlike the SDK,
	 * which animates the move over time.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		changeMapStatus(update);
	}

	// Every change, by code as by gesture, is reported to the status listener.
	private void changeMapStatus(MapStatusUpdate update) {
		mMapStatus = update.applyTo(mMapStatus);
		if (mOnMapStatusChangeListener != null) {
			mOnMapStatusChangeListener.onMapStatusChangeStart(mMapStatus);
			mOnMapStatusChangeListener.onMapStatusChange(mMapStatus);
			mOnMapStatusChangeListener.onMapStatusChangeFinish(mMapStatus);
		}
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMapType(int mapType) {
		mMapType = mapType;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setMyLocationConfigeration(MyLocationConfigeration configeration) {
		mMyLocationConfigeration = configeration;
	}

	public void setMyLocationData(MyLocationData data) {
		mMyLocationData = data;
	}

	public MyLocationData getLocationData() {
		return mMyLocationData;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mOnMapStatusChangeListener = listener;
	}

	/** The listeners set, so that a test can play a tap or a long press (for tests). */
	public OnMapClickListener getOnMapClickListener() {
		return mOnMapClickListener;
	}

	public OnMapLongClickListener getOnMapLongClickListener() {
		return mOnMapLongClickListener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return mOnMarkerClickListener;
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}
}
