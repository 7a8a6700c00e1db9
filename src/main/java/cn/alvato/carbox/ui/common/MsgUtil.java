/*
 * Counts unread 4S-shop messages for the current user by scanning every SubMsgInfo row in
 * carbox.db. It returns a fresh MainMsgInfo of type "0" with that count as a string.
 */
package cn.alvato.carbox.ui.common;

import android.content.Context;
import android.text.TextUtils;

import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.SubMsgInfo;
import cn.alvato.user.UserManager;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * Message helpers.
 */
public class MsgUtil {

	/**
	 * The 4S shop conversation (type "0") of the current user, with its unread count.
	 */
	public MainMsgInfo getMsgList(Context context) {
		MainMsgInfo mMainMsgInfo = new MainMsgInfo();
		mMainMsgInfo.init();
		mMainMsgInfo.setMsgType("0");
		String user = UserManager.getInstance().GetUserName4Push();
		mMainMsgInfo.setUserId(user);
		FinalDb db = FinalDb.create(context, "carbox.db");
		List<SubMsgInfo> subList = db.findAll(SubMsgInfo.class);
		int count = 0;
		for (SubMsgInfo info : subList) {
			// A row counts only when its unread flag is "1", its type is "0" and its msgId equals
			// the user name. TextUtils.equals also treats two nulls as equal.
			if ("1".equals(info.getMsgUnreadFlag()) && "0".equals(info.getMsgType())
					&& TextUtils.equals(user, info.getMsgId())) {
				count++;
			}
		}
		mMainMsgInfo.setMsgUnreadCount(count + "");
		return mMainMsgInfo;
	}
}
