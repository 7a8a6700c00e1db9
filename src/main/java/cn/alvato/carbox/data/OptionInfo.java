/*
 * Mutable bean of a survey question: its title, description and expiry time, whether several
 * choices are allowed, and the list of SubOption choices. SurveryInfo holds one of these as
 * optInfo.
 */
package cn.alvato.carbox.data;

import java.util.List;

public class OptionInfo {
	private String title;
	private String description;
	private String expireTime;
	private boolean ifMultiple;//是否多选
	/**
	 * The list is null until set, so code that reads it must check before iterating; here an empty
	 * list and a missing list are different states.
	 */
	private List<SubOption> options;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getExpireTime() {
		return expireTime;
	}
	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}
	public boolean isIfMultiple() {
		return ifMultiple;
	}
	public void setIfMultiple(boolean ifMultiple) {
		this.ifMultiple = ifMultiple;
	}
	public List<SubOption> getOptions() {
		return options;
	}
	public void setOptions(List<SubOption> options) {
		this.options = options;
	}
}
