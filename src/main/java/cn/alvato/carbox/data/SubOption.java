/*
 * Mutable bean of one survey choice, holding its displayed text and its id as strings.
 */
package cn.alvato.carbox.data;

public class SubOption {
	private String option;
	private String optionId;

	public String getOption() {
		return option;
	}
	public void setOption(String option) {
		this.option = option;
	}
	public String getOptionId() {
		return optionId;
	}
	public void setOptionId(String optionId) {
		this.optionId = optionId;
	}
}
