/*
 * Callback that receives a selected time string and returns a boolean.
 */
package cn.alvato.wheel.widget;

public interface SelectDateListener{
	boolean onSelectDate(String time);
}
