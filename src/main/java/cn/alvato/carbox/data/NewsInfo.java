/*
 * Mutable bean of one news item from a shop, with its title, image and creation time plus an int
 * id and an int flag.
 */
package cn.alvato.carbox.data;

public class NewsInfo {
	/**
	 * Both int fields default to 0, so a newly built item reads flag 0 until something sets it to
	 * 1.
	 */
	private int id;
	private String newsId;
	private String shopId;
	private String title;
	private String image;
	private String createTime;
	private int flag;//1 = keep

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNewsId() {
		return newsId;
	}
	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}
	public String getShopId() {
		return shopId;
	}
	public void setShopId(String shopId) {
		this.shopId = shopId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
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
}
