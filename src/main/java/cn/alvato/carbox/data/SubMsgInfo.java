/*
 * Entity for one message row as MsgProvider's insert stores it for every message: ids, time, body,
 * user and shop ids, type and two flag strings, each with a getter and setter. Both flags are
 * strings rather than booleans.
 */
package cn.alvato.carbox.data;

import net.tsz.afinal.annotation.sqlite.Property;

public class SubMsgInfo {
	public String getUUID_MESSAGE() {
		return UUID_MESSAGE;
	}
	public void setUUID_MESSAGE(String uUID_MESSAGE) {
		UUID_MESSAGE = uUID_MESSAGE;
	}
	private String UUID_MESSAGE;
	private Integer id;
	private String msgId;
	private String msgTime;
	private String msgBody;
	private String userId;
	private String shopUid;
	/**
	 * The afinal Property annotations give msgUnreadFlag a default of "1" and msgIsOut a default
	 * of "0".
	 */
	@Property(defaultValue="1")
	private String msgUnreadFlag;
	@Property(defaultValue="0")
	private String msgIsOut;
	private String msgType;

	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	public String getMsgUnreadFlag() {
		return msgUnreadFlag;
	}
	public void setMsgUnreadFlag(String msgUnreadFlag) {
		this.msgUnreadFlag = msgUnreadFlag;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getMsgBody() {
		return msgBody;
	}
	public void setMsgBody(String msgBody) {
		this.msgBody = msgBody;
	}
	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getMsgTime() {
		return msgTime;
	}
	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getShopUid() {
		return shopUid;
	}
	public void setShopUid(String shopUid) {
		this.shopUid = shopUid;
	}
	public String getMsgIsOut() {
		return msgIsOut;
	}
	public void setMsgIsOut(String msgIsOut) {
		this.msgIsOut = msgIsOut;
	}
	
	
}
