package cn.alvato.carbox.data;

/**
 * The one-key navigation message (type 6). Its body's "msgFlag" is the ordinal of MSG_FLAG.
 */
public class NavMessage {
	public enum MSG_FLAG {
		NAVI_NORMAL,//普通位置消息
		NAVI_NOW//立即导航
	}
}
