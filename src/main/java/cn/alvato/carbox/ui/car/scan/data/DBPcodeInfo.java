package cn.alvato.carbox.ui.car.scan.data;

/**
 * One saved scan: the fault codes found, stored in carbox.db.
 */
public class DBPcodeInfo {
	private int id;
	private String username;
	private String day;//epoch ms
	private String path;//JSON array of the codes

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
