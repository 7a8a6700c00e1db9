/*
 * Mutable bean of a shop's profile: names, id, address, coordinate, phone, description, face image
 * and chat account. GoodsInfo and GoodsCarInfo each embed one of these.
 */
package cn.alvato.carbox.data;

public class Shop4sInfo {
	private String address;//地址
	private String sparkAccount;//4s店聊天账号
	private String shopName;
	private String shopId;
	private String shopNickName;
	/**
	 * Holds an image reference as text; nothing here loads it.
	 */
	private String face;
	private String shopDesc;
	/**
	 * MapInfo.gps uses the same comma form, so this string can be copied across as is; filling
	 * MapInfo's lat and lon instead needs splitting and parsing each half.
	 */
	private String shopCoordinate;//"经度,纬度"
	private String commonTel;

	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getSparkAccount() {
		return sparkAccount;
	}
	public void setSparkAccount(String sparkAccount) {
		this.sparkAccount = sparkAccount;
	}
	public String getShopName() {
		return shopName;
	}
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	public String getShopId() {
		return shopId;
	}
	public void setShopId(String shopId) {
		this.shopId = shopId;
	}
	public String getShopNickName() {
		return shopNickName;
	}
	public void setShopNickName(String shopNickName) {
		this.shopNickName = shopNickName;
	}
	public String getFace() {
		return face;
	}
	public void setFace(String face) {
		this.face = face;
	}
	public String getShopDesc() {
		return shopDesc;
	}
	public void setShopDesc(String shopDesc) {
		this.shopDesc = shopDesc;
	}
	public String getShopCoordinate() {
		return shopCoordinate;
	}
	public void setShopCoordinate(String shopCoordinate) {
		this.shopCoordinate = shopCoordinate;
	}
	public String getCommonTel() {
		return commonTel;
	}
	public void setCommonTel(String commonTel) {
		this.commonTel = commonTel;
	}
}
