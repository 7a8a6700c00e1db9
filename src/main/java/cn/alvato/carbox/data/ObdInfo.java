/*
 * Mutable bean of one diagnostic reading for a user, shown with its unit and allowed range.
 */
package cn.alvato.carbox.data;

public class ObdInfo {
	private int id;
	private String userName;
	private String title;
	/**
	 * The value and the range are both text, so this class never compares them; whoever fills in
	 * error decides it, and it stays false until set.
	 */
	private String value;
	private String unit;
	private String range;
	private boolean error;//超出范围

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getRange() {
		return range;
	}
	public void setRange(String range) {
		this.range = range;
	}
	public boolean isError() {
		return error;
	}
	public void setError(boolean error) {
		this.error = error;
	}
}
