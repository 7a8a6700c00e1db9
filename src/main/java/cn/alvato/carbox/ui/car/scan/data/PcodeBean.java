/*
 * Plain holder for one fault code. type is the ScanActivity category (P, B, C, U or other) that
 * SimplePcodeGrade switches on to choose how much to deduct. The other fields carry the code,
 * brand, title, description and owning-system text, with no rules between them.
 */
package cn.alvato.carbox.ui.car.scan.data;

public class PcodeBean {
	private int type;//ScanActivity.P/B/C/U/O
	private String pcode;//故障码
	private String brand;
	private String codeTitle;
	private String description;
	private String belowsys;//所属系统

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getPcode() {
		return pcode;
	}
	public void setPcode(String pcode) {
		this.pcode = pcode;
	}
	public String getBrand() {
		return brand;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
	public String getCodeTitle() {
		return codeTitle;
	}
	public void setCodeTitle(String codeTitle) {
		this.codeTitle = codeTitle;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getBelowsys() {
		return belowsys;
	}
	public void setBelowsys(String belowsys) {
		this.belowsys = belowsys;
	}
}
