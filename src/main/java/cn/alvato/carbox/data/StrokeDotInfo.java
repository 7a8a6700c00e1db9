/*
 * Plain mutable point record: coordinates, serial number, pressure and azimuth.
 */
package cn.alvato.carbox.data;

public class StrokeDotInfo {
	public float x;
	public float y;
	public long serialNumber;
	public float pressure;
	public float azimuth;
}
