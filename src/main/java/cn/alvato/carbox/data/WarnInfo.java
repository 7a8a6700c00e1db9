/*
 * Mutable bean of one warning with a flag, time, text content and a coordinate, all strings that
 * are null until set.
 */
package cn.alvato.carbox.data;

public class WarnInfo {
	/**
	 * The flag is kept as text, so checking it against a number means parsing it first.
	 */
	private String msgFlag;
	private String time;
	private String content;
	private String coordinate;//"x,y"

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
}
