package cn.alvato.carbox.data;

import cn.alvato.carbox.util.CommonHelper;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * One track point; only the exposed fields take part in Gson mapping.
 */
public class HistoryInfo {
	@Expose(deserialize = true)
	private int lon;
	@Expose(deserialize = true)
	private int lat;
	@Expose(serialize = true)// 序列化操作
	private String strtime;
	@Expose(serialize = false)
	private int speed;
	@Expose(serialize = false)
	private int azimuth;
	@Expose(serialize = false)
	private String xEncode;
	@Expose(serialize = false)
	private String yEncode;
	@Expose(serialize = false)
	private boolean isbaidu;

	public int getLon() {
		return lon;
	}

	public void setLon(int lon) {
		this.lon = lon;
	}

	public int getLat() {
		return lat;
	}

	public void setLat(int lat) {
		this.lat = lat;
	}

	public String getStrtime() {
		return strtime;
	}

	public void setStrtime(String strtime) {
		this.strtime = strtime;
	}

	public String getxEncode() {
		return xEncode;
	}

	public void setxEncode(String xEncode) {
		this.xEncode = xEncode;
	}

	public String getyEncode() {
		return yEncode;
	}

	public void setyEncode(String yEncode) {
		this.yEncode = yEncode;
	}

	public boolean isIsbaidu() {
		return isbaidu;
	}

	public void setIsbaidu(boolean isbaidu) {
		this.isbaidu = isbaidu;
	}

	// 获得锚点坐标
	public LatLng getGeoPoint() {
		// Coordinates are stored as integers scaled by one million, e.g. 116397000 becomes
		// 116.397. The lon value goes into the LatLng latitude slot and lat into longitude, so
		// callers depend on that order.
		return new LatLng(this.lon / 1000000.0d, this.lat / 1000000.0d);
	}

	// 获得传输时间
	public int getTime() {
		// Returns Unix seconds, or 0 when strtime does not parse.
		Date dt = CommonHelper.stringToDateTime(strtime);
		if (dt == null) {
			return 0;
		}
		return (int) (dt.getTime() / 1000);
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(int azimuth) {
		this.azimuth = azimuth;
	}

}
