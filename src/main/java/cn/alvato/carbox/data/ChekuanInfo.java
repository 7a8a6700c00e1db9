/*
 * Mutable bean pairing a car name with a series year; both are text and null until set.
 */
package cn.alvato.carbox.data;

public class ChekuanInfo {
	private String carName;
	private String seriesYear;

	public String getCarName() {
		return carName;
	}
	public void setCarName(String carName) {
		this.carName = carName;
	}
	public String getSeriesYear() {
		return seriesYear;
	}
	public void setSeriesYear(String seriesYear) {
		this.seriesYear = seriesYear;
	}
}
