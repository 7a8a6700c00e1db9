/*
 * Mutable bean describing a car offered for sale to a shop: the message identity, the car's make,
 * dates and mileage, and up to four picture references. Every field starts as an empty string
 * rather than null, so getters return "" until set, though a setter can still store null.
 */
package cn.alvato.carbox.data;

public class CarSellDataInfo {
	/**
	 * The empty-string defaults let callers append or compare values without a null check; for
	 * example, getPic3().length() is 0 for an unfilled slot.
	 */
	private String msgId = "";
	private String msgType = "";
	private String shopUid = "";
	private String brand = "";//品牌
	private String carType = "";//车系
	private String carStyle = "";//车款
	private String buyTime = "";//购车日期
	private String licenceTime = "";//上牌日期
	/**
	 * Mileage is text, so any arithmetic needs parsing first, and the "" default would make
	 * Integer.parseInt throw NumberFormatException.
	 */
	private String mileage = "";//行驶里程
	/**
	 * There are four fixed picture slots rather than a list, so a fifth picture has no place and
	 * unused slots stay "".
	 */
	private String pic1 = "";
	private String pic2 = "";
	private String pic3 = "";
	private String pic4 = "";

	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	public String getShopUid() {
		return shopUid;
	}
	public void setShopUid(String shopUid) {
		this.shopUid = shopUid;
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
	public String getBuyTime() {
		return buyTime;
	}
	public void setBuyTime(String buyTime) {
		this.buyTime = buyTime;
	}
	public String getLicenceTime() {
		return licenceTime;
	}
	public void setLicenceTime(String licenceTime) {
		this.licenceTime = licenceTime;
	}
	public String getMileage() {
		return mileage;
	}
	public void setMileage(String mileage) {
		this.mileage = mileage;
	}
	public String getPic1() {
		return pic1;
	}
	public void setPic1(String pic1) {
		this.pic1 = pic1;
	}
	public String getPic2() {
		return pic2;
	}
	public void setPic2(String pic2) {
		this.pic2 = pic2;
	}
	public String getPic3() {
		return pic3;
	}
	public void setPic3(String pic3) {
		this.pic3 = pic3;
	}
	public String getPic4() {
		return pic4;
	}
	public void setPic4(String pic4) {
		this.pic4 = pic4;
	}
}
