/*
 * Mutable bean holding a single brand string, null until set.
 */
package cn.alvato.carbox.data;

public class PinpaiInfo {
	private String brand;

	public String getBrand() {
		return brand;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
}
