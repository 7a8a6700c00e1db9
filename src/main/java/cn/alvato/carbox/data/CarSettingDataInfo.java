/*
 * Mutable bean of a user's car settings, where Gson's @Expose marks the fields that take part in
 * JSON conversion. The unannotated id is left out only when Gson is built with
 * excludeFieldsWithoutExposeAnnotation; a default Gson converts every field either way. Strings
 * default to "" and id defaults to 0.
 */
package cn.alvato.carbox.data;

import com.google.gson.annotations.Expose;

public class CarSettingDataInfo {
	private int id = 0;
	@Expose
	private String userid = "";
	@Expose
	private String brand = "";//品牌
	@Expose
	private String carType = "";//车系
	@Expose
	private String carStyle = "";//车型
	@Expose
	private String petrol = "";//汽油号
	/**
	 * The field is spelled fuleTank, and Gson uses the field name as the JSON key unless told
	 * otherwise, so renaming it changes the key on the wire.
	 */
	@Expose
	private String fuleTank = "";//油箱容积
	@Expose
	private String displacement = "";//排量
	@Expose
	private String licenseNo = "";//车牌号
	@Expose
	private String engineNo = "";//发动机号
	@Expose
	private String carId = "";//车架号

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
	public String getBrand() {
		return brand;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
	public String getCarType() {
		return carType;
	}
	public void setCarType(String carType) {
		this.carType = carType;
	}
	public String getCarStyle() {
		return carStyle;
	}
	public void setCarStyle(String carStyle) {
		this.carStyle = carStyle;
	}
	public String getPetrol() {
		return petrol;
	}
	public void setPetrol(String petrol) {
		this.petrol = petrol;
	}
	public String getFuleTank() {
		return fuleTank;
	}
	public void setFuleTank(String fuleTank) {
		this.fuleTank = fuleTank;
	}
	public String getDisplacement() {
		return displacement;
	}
	public void setDisplacement(String displacement) {
		this.displacement = displacement;
	}
	public String getLicenseNo() {
		return licenseNo;
	}
	public void setLicenseNo(String licenseNo) {
		this.licenseNo = licenseNo;
	}
	public String getEngineNo() {
		return engineNo;
	}
	public void setEngineNo(String engineNo) {
		this.engineNo = engineNo;
	}
	public String getCarId() {
		return carId;
	}
	public void setCarId(String carId) {
		this.carId = carId;
	}
}
