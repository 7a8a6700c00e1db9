/*
 * Bean for one chat message row: plain getters and setters with no checks. Unset fields keep
 * Java's defaults, null for strings and 0 for the ints.
 */
package cn.alvato.chat.db;

/**
 * One row of the xmpp.db message table.
 */
public class Message {
	/**
	 * For rows stored by SmackImpl's listener this is the XMPP packet id, the same id sent in the
	 * messageId extra.
	 */
	private String messageId;
	private String body;
	private String from;
	private String to;
	private String type;
	private int isSend;
	private int flag;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIsSend() {
		return isSend;
	}

	public void setIsSend(int isSend) {
		this.isSend = isSend;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
