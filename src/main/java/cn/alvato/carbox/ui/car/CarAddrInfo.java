/*
 * Fields of one position reply, filled by Gson from the "data" object.
 */
package cn.alvato.carbox.ui.car;

public class CarAddrInfo {
	public int datatype;
	public int online; // =1此时线上，=0此时不在线
	public long uid;
	public long time;
	public double pointX;
	public double pointY;
	public int azimuth;
	public int speed;
}
