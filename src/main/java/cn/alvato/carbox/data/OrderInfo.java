/*
 * Mutable bean of one order entry with its tip text, type code, type name and time, all strings
 * that are null until set.
 */
package cn.alvato.carbox.data;

public class OrderInfo {
	private String orderTips;
	/**
	 * The type code and the type name are separate fields, and nothing here keeps them matched.
	 */
	private String orderType;
	private String orderTime;
	private String orderTypeName;

	public String getOrderTips() {
		return orderTips;
	}
	public void setOrderTips(String orderTips) {
		this.orderTips = orderTips;
	}
	public String getOrderType() {
		return orderType;
	}
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	public String getOrderTime() {
		return orderTime;
	}
	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}
	public String getOrderTypeName() {
		return orderTypeName;
	}
	public void setOrderTypeName(String orderTypeName) {
		this.orderTypeName = orderTypeName;
	}
}
