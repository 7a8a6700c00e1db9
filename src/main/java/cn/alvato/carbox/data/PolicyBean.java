/*
 * Mutable bean of a policy's vehicle and holder details plus its validity period, all kept as
 * strings.
 */
package cn.alvato.carbox.data;

import java.io.Serializable;

/**
 * Implements Serializable, so it can travel in an Intent extra or a Bundle. No serialVersionUID is
 * declared, so changing the fields changes the default id and breaks reading of older serialized
 * copies.
 */
public class PolicyBean implements Serializable {
	private String vin;
	private String name;
	private String engine;
	private String tel;
	private String timeFrom;
	private String timeTo;

	public String getVin() {
		return vin;
	}
	public void setVin(String vin) {
		this.vin = vin;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEngine() {
		return engine;
	}
	public void setEngine(String engine) {
		this.engine = engine;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getTimeFrom() {
		return timeFrom;
	}
	public void setTimeFrom(String timeFrom) {
		this.timeFrom = timeFrom;
	}
	public String getTimeTo() {
		return timeTo;
	}
	public void setTimeTo(String timeTo) {
		this.timeTo = timeTo;
	}
}
