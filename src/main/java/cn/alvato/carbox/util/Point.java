package cn.alvato.carbox.util;

/**
 * A point in degrees, as the coordinate converters return it.
 */
public class Point {
	public double longitude;//经度
	public double latitude;//纬度

	public double getLongitude() {
		return longitude;
	}
	public double getLatitude() {
		return latitude;
	}
}
