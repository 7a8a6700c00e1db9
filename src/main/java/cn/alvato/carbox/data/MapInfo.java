/*
 * Mutable map point that can travel between Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor must handle the five fields in the same order: an int, two
 * doubles, then two strings. Adding a field means changing both together; otherwise every later
 * read shifts onto the wrong value.
 */
package cn.alvato.carbox.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A map point passed between screens under the extra "DATA_MAPINFO".
 */
public class MapInfo implements Parcelable {
	private int flag;//0 查看, 1 导航
	private double lat;
	private double lon;
	private String addre;//地址
	private String gps;//"经度,纬度"

	public MapInfo() {
	}

	private MapInfo(Parcel in) {
		flag = in.readInt();
		lat = in.readDouble();
		lon = in.readDouble();
		addre = in.readString();
		gps = in.readString();
	}

	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public String getAddre() {
		return addre;
	}
	public void setAddre(String addre) {
		this.addre = addre;
	}
	public String getGps() {
		return gps;
	}
	public void setGps(String gps) {
		this.gps = gps;
	}

	@Override
	public int describeContents() {
		// None of the fields is a file descriptor, so no special contents flag is reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(flag);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeString(addre);
		dest.writeString(gps);
	}

	/**
	 * The Parcelable contract requires this object; Android calls createFromParcel to rebuild an
	 * instance and newArray to allocate typed arrays.
	 */
	public static final Parcelable.Creator<MapInfo> CREATOR = new Parcelable.Creator<MapInfo>() {
		@Override
		public MapInfo createFromParcel(Parcel in) {
			return new MapInfo(in);
		}

		@Override
		public MapInfo[] newArray(int size) {
			return new MapInfo[size];
		}
	};
}
