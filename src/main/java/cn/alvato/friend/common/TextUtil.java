package cn.alvato.friend.common;

import com.pinyin4android.PinyinUtil;

import org.gl.android.GlobalVariable;

public class TextUtil {

	/**
	 * 汉字转全拼: each Chinese character becomes its pinyin (lower case, no tone), every other
	 * character is kept as it is. Null gives "".
	 */
	public String getStringPinYin(String str) {
		StringBuilder sb = new StringBuilder();
		if (str == null) {
			return "";
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String pinyin = PinyinUtil.toPinyin(GlobalVariable.applicationContext, c);
			if (pinyin != null) {
				sb.append(pinyin);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
