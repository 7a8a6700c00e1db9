/*
 * Mutable bean of one diagnostic upload for a user, in which all the readings travel as one text
 * blob in data, alongside a time and an error count.
 */
package cn.alvato.carbox.data;

public class ObdServerInfo {
	/**
	 * Both int fields default to 0, so a new record reports no errors until set.
	 */
	private int id;
	private String userId;
	private String data;//JSON of the readings
	private String time;
	private int error;//异常项数

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public int getError() {
		return error;
	}
	public void setError(int error) {
		this.error = error;
	}
}
