// Stand-in for the Baidu location SDK: BDLocation, one position fix.
package com.baidu.location;

public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final int mLocType;

	/**
	 * Only this package can build fixes here; the SDK class offers public setters.
	 */
	BDLocation(double latitude, double longitude, float radius, int locType) {
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
		mLocType = locType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public int getLocType() {
		return mLocType;
	}
}
