/*
 * Plain Gson bean for a user's maintenance schedule: current and next mileage, the next
 * maintenance time, several dates, and a current mileage from the 4S shop. Under a Gson that
 * honors @Expose, every field is read from JSON, but id is left out when serializing. The local
 * numeric id therefore never goes into outgoing JSON, while userid does.
 */
package cn.alvato.carbox.data;

import com.google.gson.annotations.Expose;

public class CarMaintainDataInfo {

	/**
	 * @FieldMemo  个人用户的id
	 */
	@Expose(serialize = false)
	private int id = 0;
	/**
	 * @FieldMemo  8小爪用户的id
	 */
	@Expose(serialize = true)
	private String userid = "";
	/**
	 * @FieldMemo  现在公里数
	 */
	@Expose(serialize = true)
	private int currentMile = 0;
	/**
	 * @FieldMemo  下次保养时间
	 */
	@Expose(serialize = true)
	private String nextTime = "";
	
	/**
	 * Has no memo; it defaults to 0 and, with deserialize at its default, is included in both
	 * directions.
	 */
	@Expose(serialize = true)
	private int nextMile = 0;
	/**
	 * @FieldMemo  车辆年检日期
	 */
	@Expose(serialize = true)
	private String njDate = "";
	/**
	 * @FieldMemo  车辆续保日期
	 */
	@Expose(serialize = true)
	private String xbDate = "";
	@Expose(serialize = true)
	private String jznjDate = "";
	@Expose(serialize = true)
	private String jzghDate = "";
	
	/**
	 * Separate from currentMile; the bean carries both values independently, and each defaults to
	 * 0.
	 */
	@Expose(serialize = true)
	private int currentMile4s = 0;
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
	public int getCurrentMile() {
		return currentMile;
	}
	public void setCurrentMile(int currentMile) {
		this.currentMile = currentMile;
	}
	public String getNextTime() {
		return nextTime;
	}
	public void setNextTime(String nextTime) {
		this.nextTime = nextTime;
	}
	public int getNextMile() {
		return nextMile;
	}
	public void setNextMile(int nextMile) {
		this.nextMile = nextMile;
	}
	public String getNjDate() {
		return njDate;
	}
	public void setNjDate(String njDate) {
		this.njDate = njDate;
	}
	public String getXbDate() {
		return xbDate;
	}
	public void setXbDate(String xbDate) {
		this.xbDate = xbDate;
	}
	public String getJznjDate() {
		return jznjDate;
	}
	public void setJznjDate(String jznjDate) {
		this.jznjDate = jznjDate;
	}
	public String getJzghDate() {
		return jzghDate;
	}
	public void setJzghDate(String jzghDate) {
		this.jzghDate = jzghDate;
	}
	public int getCurrentMile4s() {
		return currentMile4s;
	}
	public void setCurrentMile4s(int currentMile4s) {
		this.currentMile4s = currentMile4s;
	}	
	
}
