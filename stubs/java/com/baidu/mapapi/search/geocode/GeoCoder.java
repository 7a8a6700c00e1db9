// Stand-in for the Baidu map SDK: GeoCoder, answers on the main thread from the point it is asked about.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class GeoCoder {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener mListener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	/**
	 * Answers with the point itself and an address text "latitude,longitude" made of it.
	 */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng location = option.mLocation;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					String address = location.latitude + "," + location.longitude;
					mListener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(address, location));
				}
			}
		});
		return true;
	}

	public void destroy() {
		mListener = null;
		mHandler.removeCallbacksAndMessages(null);
	}
}
