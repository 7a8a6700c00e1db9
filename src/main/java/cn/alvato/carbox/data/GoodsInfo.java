/*
 * Mutable bean of one product, stored through afinal's database layer and shown by GoodsAdapter.
 * The shop is kept twice: as a Shop4sInfo object for use in memory and as the string strShopInfo
 * for storage. The second copy is needed because @Transient keeps the object field out of the
 * table.
 */
package cn.alvato.carbox.data;

import net.tsz.afinal.annotation.sqlite.Transient;

public class GoodsInfo {
	private int id;
	private String productId;
	private String userName;
	private String productName;
	private String description;
	/**
	 * GoodsAdapter shows this struck through beside price, each prefixed with "￥"; a value "99"
	 * appears as ￥99.
	 */
	private String oldPrice;//原价
	private String price;
	private String productImage;
	private String createTime;
	private int flag;//0 = removed
	/**
	 * This field is not persisted, so after a row is loaded it is null until the caller rebuilds
	 * it, for example from strShopInfo.
	 */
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
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getOldPrice() {
		return oldPrice;
	}
	public void setOldPrice(String oldPrice) {
		this.oldPrice = oldPrice;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getProductImage() {
		return productImage;
	}
	public void setProductImage(String productImage) {
		this.productImage = productImage;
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
