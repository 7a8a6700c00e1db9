/*
 * Bean for one friend: uid, display name and two pinyin forms of the name, with plain getters and
 * setters and no checks.
 */
package cn.alvato.friend.common;

public class FriendsResult {
	private int uid;
	private String name;
	private String name_pinyin;//名字全拼
	private String name_first;//拼音首字母, 大写

	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName_pinyin() {
		return name_pinyin;
	}
	public void setName_pinyin(String name_pinyin) {
		this.name_pinyin = name_pinyin;
	}
	public String getName_first() {
		return name_first;
	}
	public void setName_first(String name_first) {
		this.name_first = name_first;
	}
}
