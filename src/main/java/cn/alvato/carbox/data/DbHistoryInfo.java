/*
 * Mutable bean of one stored history row, tying a user name and a day to a path value kept as a
 * single string.
 */
package cn.alvato.carbox.data;

public class DbHistoryInfo {
	/**
	 * This is a primitive int, so a row that was never saved reads 0.
	 */
	private int id;
	private String username;
	private String day;
	private String path;//JSON of the day's track

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getDay() {
		return day;
	}
	public void setDay(String day) {
		this.day = day;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
