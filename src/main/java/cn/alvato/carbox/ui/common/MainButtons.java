package cn.alvato.carbox.ui.common;

/**
 * One button of a grid menu: icon, title, the screen it opens (null = handled by the caller)
 * and a number (unread count shown as a badge, or a row code).
 */
public class MainButtons {
	private int res;
	private String title;
	private Class<?> act;
	private int num;

	public int getRes() {
		return res;
	}

	public void setRes(int res) {
		this.res = res;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Class<?> getAct() {
		return act;
	}

	public void setAct(Class<?> act) {
		this.act = act;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
