/*
 * Mutable bean pairing a numeric series id, 0 until set, with its display name, null until set.
 */
package cn.alvato.carbox.data;

public class ChexiInfo {
	private int seriesId;
	private String seriesName;

	public int getSeriesId() {
		return seriesId;
	}
	public void setSeriesId(int seriesId) {
		this.seriesId = seriesId;
	}
	public String getSeriesName() {
		return seriesName;
	}
	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}
}
