/*
 * Mutable bean of seven string fields, read and written only through paired getters and setters;
 * every field is null until set, and nothing here checks or parses a value.
 */
package cn.alvato.carbox.data;

public class CallNavInfo {
	private String uid;
	private String name;
	private String msgFlag;
	private String time;
	private String content;
	/**
	 * The two numbers live in one string, so callers must split at the comma and parse each half
	 * themselves.
	 */
	private String coordinate;//"x,y"
	private String image;

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMsgFlag() {
		return msgFlag;
	}
	public void setMsgFlag(String msgFlag) {
		this.msgFlag = msgFlag;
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
	public String getCoordinate() {
		return coordinate;
	}
	public void setCoordinate(String coordinate) {
		this.coordinate = coordinate;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
}
