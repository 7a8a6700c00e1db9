/*
 * Mutable bean of a survey message sent from a shop to a user. The question and its choices sit in
 * optInfo, while voted and votedInfo record whether and how the user answered. Nothing here checks
 * that votedInfo entries come from optInfo's options, or that it holds only one entry when
 * multiple choice is off.
 */
package cn.alvato.carbox.data;

import java.util.List;

public class SurveryInfo {
	private String msgId;
	private String msgType;
	private String shopUid;
	private String userId;
	private String title;
	private String describe_option;
	private String time;
	private OptionInfo optInfo;
	/**
	 * Defaults to false, so a freshly built survey reads as unanswered; setting votedInfo does not
	 * change this flag.
	 */
	private boolean voted;
	private List<SubOption> votedInfo;

	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	public String getShopUid() {
		return shopUid;
	}
	public void setShopUid(String shopUid) {
		this.shopUid = shopUid;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescribe_option() {
		return describe_option;
	}
	public void setDescribe_option(String describe_option) {
		this.describe_option = describe_option;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public OptionInfo getOptInfo() {
		return optInfo;
	}
	public void setOptInfo(OptionInfo optInfo) {
		this.optInfo = optInfo;
	}
	public boolean isVoted() {
		return voted;
	}
	public void setVoted(boolean voted) {
		this.voted = voted;
	}
	public List<SubOption> getVotedInfo() {
		return votedInfo;
	}
	public void setVotedInfo(List<SubOption> votedInfo) {
		this.votedInfo = votedInfo;
	}
}
