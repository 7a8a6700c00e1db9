/*
 * Mutable bean of one used car offered by a shop; GoodsCarAdapter reads it to fill a list row with
 * name, mileage, date, price and picture.
 */
package cn.alvato.carbox.data;

public class GoodsCarInfo {
	private String carId;
	private String carName;
	/**
	 * GoodsCarAdapter prints this as "￥" + price + "万", so a stored "12.5" shows as ￥12.5万 and
	 * null shows as ￥null万.
	 */
	private String price;//万元
	private String mileage;//公里
	private String buyTime;//上牌时间
	private String carImage;
	private String createTime;
	/**
	 * The shop appears twice, here as an object and below as strShopInfo; setting one does not
	 * update the other, so callers must keep them in step.
	 */
	private Shop4sInfo shopInfo;
	private String strShopInfo;

	public String getCarId() {
		return carId;
	}
	public void setCarId(String carId) {
		this.carId = carId;
	}
	public String getCarName() {
		return carName;
	}
	public void setCarName(String carName) {
		this.carName = carName;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getMileage() {
		return mileage;
	}
	public void setMileage(String mileage) {
		this.mileage = mileage;
	}
	public String getBuyTime() {
		return buyTime;
	}
	public void setBuyTime(String buyTime) {
		this.buyTime = buyTime;
	}
	public String getCarImage() {
		return carImage;
	}
	public void setCarImage(String carImage) {
		this.carImage = carImage;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public Shop4sInfo getShopInfo() {
		return shopInfo;
	}
	public void setShopInfo(Shop4sInfo shopInfo) {
		this.shopInfo = shopInfo;
	}
	public String getStrShopInfo() {
		return strShopInfo;
	}
	public void setStrShopInfo(String strShopInfo) {
		this.strShopInfo = strShopInfo;
	}
}
