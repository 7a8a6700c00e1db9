package cn.alvato.carbox.ui.car.scan.view;

/**
 * One line of the scan script: its time and its text.
 */
public class LrcRow implements Comparable<LrcRow> {
	private String strTime;//"mm:ss.xx"
	private long time;//毫秒
	private String content;

	public LrcRow(String strTime, long time, String content) {
		this.strTime = strTime;
		this.time = time;
		this.content = content;
	}

	public String getStrTime() {
		return strTime;
	}
	public long getTime() {
		return time;
	}
	public String getContent() {
		return content;
	}

	@Override
	public int compareTo(LrcRow another) {
		return time < another.time ? -1 : (time == another.time ? 0 : 1);
	}
}
