package cn.alvato.carbox.data;

public class GoodsCarInfo {
	private String carId;
	private String title;
	private String subtitle;
	private String pricePre;//原价
	private String price;
	private String image;
	private String createTime;
	private Shop4sInfo shopInfo;
	private String strShopInfo;

	public String getCarId() {
		return carId;
	}
	public void setCarId(String carId) {
		this.carId = carId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getPricePre() {
		return pricePre;
	}
	public void setPricePre(String pricePre) {
		this.pricePre = pricePre;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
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
