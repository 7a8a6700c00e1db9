// Stand-in for the Baidu map SDK: BitmapDescriptor, a marker image (a resource id or a bitmap).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
	int mResourceId;
	Bitmap mBitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		mResourceId = resourceId;
		mBitmap = bitmap;
	}

	public void recycle() {
		mBitmap = null;
	}
}
