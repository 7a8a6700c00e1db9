/*
 * Shows POI search results on a Baidu map and, when a result marker is clicked, looks up that POI
 * in the overlay's current result list and passes it to the tap listener, if one is set.
 */
package cn.alvato.map;

import android.app.Activity;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiSearch;

public class MyPoiOverlay extends PoiOverlay {
	PoiSearch mSearch;
	OnTapListener mOnTapListener;

	public MyPoiOverlay(Activity context, MapView mapView, PoiSearch search) {
		super(mapView.getMap());
		mSearch = search;
	}

	public void setOnTapListener(OnTapListener listener) {
		mOnTapListener = listener;
	}

	@Override
	public boolean onPoiClick(int index) {
		super.onPoiClick(index);
		// The click index selects from the list that getPoiResult() returns, so a result must be
		// set on the overlay before clicks arrive.
		PoiInfo poi = getPoiResult().getAllPoi().get(index);
		boolean hasCaterDetails = poi.hasCaterDetails;
		if (mOnTapListener != null) {
			mOnTapListener.onTap(poi);
		}
		// Returns true whether or not a listener is set, reporting the click as handled.
		return true;
	}

	public interface OnTapListener {
		void onTap(PoiInfo poi);
	}
}
