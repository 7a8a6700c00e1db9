/*
 * Plain Gson bean for a user's vehicle maintenance values as reported by the 4S shop. With a Gson
 * built to honor @Expose (excludeFieldsWithoutExposeAnnotation), id and userid are written out but
 * never read from JSON. A parsed object therefore keeps 0 and an empty string for them, while the
 * mileage, time and dtc fields are both read and written.
 */
package cn.alvato.carbox.data;

import com.google.gson.annotations.Expose;

public class CarInfoSettingBy4s {
	/**
	 * @FieldMemo  个人用户的id
	 */
	@Expose(deserialize = false)
	private int id = 0;
	/**
	 * @FieldMemo  8小爪用户的id
	 */
	@Expose(deserialize = false)
	private String userid = "";
	/**
	 * @FieldMemo  4s店里面的现在公里数
	 */
	@Expose(deserialize = true)
	private int maintainMileage = 0;
	/**
	 * @FieldMemo  上次保养的时间
	 */
	@Expose(deserialize = true)
	private String maintainTime = "";
	/**
	 * @FieldMemo  上次保养的公里数
	 */
	@Expose(deserialize = true)
	private int mileage = 0;
	/**
	 * @FieldMemo  4s中有的故障 4s的识别码
	 */
	@Expose(deserialize = true)
	private String dtc = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public int getMaintainMileage() {
		return maintainMileage;
	}

	public void setMaintainMileage(int maintainMileage) {
		this.maintainMileage = maintainMileage;
	}

	public String getMaintainTime() {
		return maintainTime;
	}

	public void setMaintainTime(String maintainTime) {
		this.maintainTime = maintainTime;
	}

	public int getMileage() {
		return mileage;
	}

	public void setMileage(int mileage) {
		this.mileage = mileage;
	}

	public String getDtc() {
		return dtc;
	}

	public void setDtc(String dtc) {
		this.dtc = dtc;
	}
	
}
