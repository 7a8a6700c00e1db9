/*
 * Holds fixed integer limits with AtDay or AtKm suffixes and stores a time stamp for maintenance
 * notices.
 */
package cn.alvato.carbox.ui.message;

import android.content.Context;

import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.util.TimeRender;

public class NoticeCondition {
	public static final int CheLiangNianJianAtDay = 15; 
	public static final int CheLiangXuBaoAtDay = 15; 
	public static final int JiaZhaoNianShenAtDay = 60;
	public static final int JiaZhaoJiFenQingLingAtDay = 30;
	public static final int BaoYangLiChengAtKm = 200;
	public static final int BaoYangLiChengAtDay = 5;
	/**
	 * Passes the current time, formatted as yyyy-MM-dd HH:mm:ss, to
	 * SharedAdapter.registerMaintainNotice.
	 */
	public static void storeNoticeFlag(Context ctx) {
		String lastTime = TimeRender.getDate("yyyy-MM-dd HH:mm:ss");
		SharedAdapter.getInstance(ctx).registerMaintainNotice(ctx, lastTime); 
	}
}
