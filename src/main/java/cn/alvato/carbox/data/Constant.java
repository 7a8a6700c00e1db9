package cn.alvato.carbox.data;

/*
 * 常量汇总类
 */
public class Constant {
	/**
	 * Network timeout used by callers, in milliseconds: 20000 is 20 seconds.
	 */
	public final static int NET_WORK_TIMEOUT = 20000;
	public final static String APK_URL = "http://www.app-server.example:82/app/webroot/files/carbox.apk";
	public final static String HOST_SERVICE_HTTP = "http://www.app-server.example:82/citapi/";
	/**
	 * Ends with "?" so callers append query parameters straight after it.
	 */
	public final static String JAVA_SERVICE_HTTP = "http://www.app-server.example:8081/api.action?";
	public final static String JAVA_UPLOAD_HTTP = "http://www.app-server.example:8081/fileload/servlet/Uploadify";	
	public final static String ACTION_USER_FACE_CHANGE = "cn.alvato.USER_FACE_CHANGE";
	public final static String ACTION_USER_CAR_FACE_CHANGE = "cn.alvato.USER_CAR_FACE_CHANGE";
	public final static String THUMB_URL = "http://www.app-server.example:8081/fileload/";
	public final static String ACTION_USER_CHANGE = "cn.alvato.USER_CHANGE";	
	/**
	 * Held by this app alone (signature level): a receiver registered with it hears only this app's
	 * broadcasts.
	 */
	public final static String PERMISSION_BROADCAST = "cn.alvato.carbox.permission.BROADCAST";
	/**
	 * Each message type has an int form and a string form with the same digits; keep both in step
	 * when adding a type, since the database stores the string form.
	 */
	public final static int INT_MSG_TYPE_PUSH = 0;
	public final static String MSG_TYPE_PUSH = "0";
	public final static int INT_MSG_TYPE_COMPLAINT = 1;
	public final static String MSG_TYPE_COMPLAINT = "1";
	public final static int INT_MSG_TYPE_ORDER = 2;
	public final static String MSG_TYPE_ORDER = "2";
	public final static int INT_MSG_TYPE_SURVEY = 3;
	public final static String MSG_TYPE_SURVEY = "3";
	public final static int INT_MSG_TYPE_SELL = 4;
	public final static String MSG_TYPE_SELL = "4";
	public final static int INT_MSG_TYPE_MAINTAIN = 5;
	public final static String MSG_TYPE_MAINTAIN = "5";
	public final static int INT_MSG_TYPE_CALL_NAV = 6;
	public final static String MSG_TYPE_CALL_NAV = "6";
	public final static int INT_MSG_TYPE_WARN = 7;
	public final static String MSG_TYPE_WARN = "7";
	/**
	 * Type 19 breaks the 0 to 7 run; both its forms must still match.
	 */
	public final static int INT_MSG_TYPE_MANAGE = 19;
	public final static String MSG_TYPE_MANAGE = "19";
	/**
	 * The "new order" and "new complaint" codes (1000, 1001) share values with JAVA_CMD_GET4SINFO
	 * and JAVA_CMD_GET4S_PHONES, so they are only meaningful where message types are expected.
	 */
	public final static int INT_MSG_TYPE_NEW_ORDER= 1000;
	public final static int INT_MSG_TYPE_NEW_COMPLAINT= 1001;
	public final static String MSG_TYPE_NEW_ORDER = "1000";
	public final static String MSG_TYPE_NEW_COMPLAINT= "1001";
	
	public final static String MSG_TYPE_MYD_ID = "zdmyddc";
	/**
	 * These page URLs end in "id=" and expect the item id appended directly.
	 */
	public final static String NEWS_URL = "http://www.app-server.example:8081/wap!showNews.action?id=";
	public final static String GOODS_URL = "http://www.app-server.example:8081/wap!showProduct.action?id=";
	public final static String GOODS_CAR_URL = "http://www.app-server.example:8081/wap!showCar.action?id=";
	public final static String GETCALLCENTER ="http://www.app-server.example:82/citapi/getcallcenter";
	// 4s店信息-1000
	public final static int JAVA_CMD_GET4SINFO = 1000;
	// 常用电话-1001
	public final static int JAVA_CMD_GET4S_PHONES = 1001;
	// 4s店活动信息流-2000
	public final static int JAVA_CMD_GET4S_NEWS = 2000;
	// 4s店广告条-2001
	public final static int JAVA_CMD_GET4S_BANNER = 2001;
	// 获取obd信息-3000
	public final static int JAVA_CMD_OBDINFO = 3000;
	// 保养设置-3001
	public final static int JAVA_CMD_BYLC = 3001;
	// 4s保养提醒-3007
	public final static int JAVA_CMD_CARSETTINGBY4S = 3007;
	// 新车保养-3010
	public final static int JAVA_CMD_CARSETTING = 3010;
	// 维修保养-3003
	public final static int JAVA_CMD_MAINTAIN = 3003;
	// 获取商品-4000
	public final static int JAVA_CMD_GET_GOODS = 4000;
	/**
	 * Goods command for cars, one above JAVA_CMD_GET_GOODS.
	 */
	public final static int JAVA_CMD_GET_CARGOODS = 4001;
	/**
	 * 获取车款
	 */
	public final static int JAVA_CMD_GET_CHEKUAN = 6000;
	/**
	 * 获取车系
	 */
	public final static int JAVA_CMD_GET_CHEXI = 6001;
	/**
	 * 获取品牌
	 */
	public final static int JAVA_CMD_GET_PINPAI = 6002;
}
