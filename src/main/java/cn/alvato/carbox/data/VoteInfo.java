/*
 * Mutable bean of a stored vote for one message, persisted through afinal, with the chosen options
 * kept both as text and as a list.
 */
package cn.alvato.carbox.data;

import java.util.List;

import net.tsz.afinal.annotation.sqlite.Transient;

public class VoteInfo {
	private int id;
	private String msgId;
	private String voteOptions;//JSON of the chosen options
	/**
	 * This field is not stored, so after loading, options is null and must be rebuilt from
	 * voteOptions if it is needed.
	 */
	@Transient
	private List<SubOption> options;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getVoteOptions() {
		return voteOptions;
	}
	public void setVoteOptions(String voteOptions) {
		this.voteOptions = voteOptions;
	}
	public List<SubOption> getOptions() {
		return options;
	}
	public void setOptions(List<SubOption> options) {
		this.options = options;
	}
}
