package cn.alvato.carbox.data;

/*
 * 历史轨迹查询对象
 */
public class DayHistoryInfo {
	private boolean isok;
	private int count;
	private boolean isbaidu;
	private String err;
	public boolean isIsok() {
		return isok;
	}
	public void setIsok(boolean isok) {
		this.isok = isok;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public boolean isIsbaidu() {
		return isbaidu;
	}
	public void setIsbaidu(boolean isbaidu) {
		this.isbaidu = isbaidu;
	}
	public String getErr() {
		return err;
	}
	public void setErr(String err) {
		this.err = err;
	}

}
