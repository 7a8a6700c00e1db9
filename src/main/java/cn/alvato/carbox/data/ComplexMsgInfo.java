/*
 * Mutable bean of one titled message with a time, a body and an image reference; all five fields
 * are strings and stay null until set.
 */
package cn.alvato.carbox.data;

public class ComplexMsgInfo {
	private String newsid;
	private String title;
	private String time;
	private String content;
	/**
	 * Holds whatever reference the producer stored; this class neither loads nor checks it.
	 */
	private String image;

	public String getNewsid() {
		return newsid;
	}
	public void setNewsid(String newsid) {
		this.newsid = newsid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
}
