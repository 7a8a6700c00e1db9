/*
 * Mutable bean for one coded message record with its send and receive times. Every field is an
 * object type, so each one, including the numeric id and code, is null until set.
 */
package cn.alvato.carbox.data;

public class CarManageInfo {
	/**
	 * Integer rather than int, so unboxing getId() into an int throws NullPointerException while
	 * the id is unset.
	 */
	private Integer id;
	private String uid;
	private Integer code;//指令码
	private String msgId;
	private String msgBody;
	/**
	 * Both times are kept as text in whatever format the writer used; nothing here parses or
	 * orders them.
	 */
	private String sendTime;
	private String receiveTime;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public Integer getCode() {
		return code;
	}
	public void setCode(Integer code) {
		this.code = code;
	}
	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getMsgBody() {
		return msgBody;
	}
	public void setMsgBody(String msgBody) {
		this.msgBody = msgBody;
	}
	public String getSendTime() {
		return sendTime;
	}
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
	public String getReceiveTime() {
		return receiveTime;
	}
	public void setReceiveTime(String receiveTime) {
		this.receiveTime = receiveTime;
	}
}
