package cn.alvato.carbox.data;

import net.tsz.afinal.annotation.sqlite.Transient;

public class GoodsInfo {
	private int id;
	private String productId;
	private String userName;
	private String title;
	private String subtitle;
	private String pricePre;//原价
	private String price;
	private String image;
	private String createTime;
	private int flag;//0 = removed
	@Transient
	private Shop4sInfo shopInfo;
	private String strShopInfo;//JSON of shopInfo

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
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
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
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
