/*
 * Builds and posts status-bar notifications for pushed messages. getInstanse creates one shared
 * instance from the first context it is given. notify routes each message by its numeric type
 * extra to the activity that should open, puts the message fields on that intent and passes it to
 * showNotificaion. showNotificaion posts under a fixed id, so each new notification replaces the
 * last, and applies the icon, sound and vibration settings from the "client_preferences" store.
 * The notification field is shared by posting and Cancle.
 */
package cn.alvato.chat.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import cn.alvato.carbox.data.ChatListener;
import cn.alvato.carbox.data.DBHelper;
import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.MapInfo;
import cn.alvato.carbox.data.NavMessage;
import cn.alvato.carbox.data.SubMsgInfo;
import cn.alvato.carbox.ui.BaiduMapActivity;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.MultMessageListActivity;
import cn.alvato.carbox.ui.car.CarSellActivity;
import cn.alvato.carbox.ui.message.ChatActivity;
import cn.alvato.carbox.ui.message.ComplaintListActivity;
import cn.alvato.carbox.ui.message.InvestListActivity;
import cn.alvato.carbox.ui.message.OrderListActivity;
import cn.alvato.carbox.util.Point;
import cn.alvato.chat.R;
import cn.alvato.user.UserManager;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.gl.android.utils.Lg;
import org.gl.android.utils.map.BaiduMapUtil;
import org.json.JSONObject;

public class Notifier {
	/**
	 * Every post and cancel uses this id, and the shown code never changes it, so at most one
	 * notification from this class is visible at a time.
	 */
	private int mNotifyId = 0;

	/**
	 * Incremented for each PendingIntent so every one gets a distinct request code; with
	 * FLAG_UPDATE_CURRENT, reusing a code would overwrite the extras of an earlier pending intent.
	 */
	private int mRequestCode = 0;

	/**
	 * Last posted notification; it is null until the first post, and Cancle checks it to see
	 * whether anything was posted.
	 */
	private Notification notification;

	private NotificationManager notificationManager;

	private SharedPreferences sharedPrefs;

	private Context context;

	private static Notifier mIns;

	private static DBHelper mDBHelper;

	public Notifier(Context context) {
		this.context = context;
		this.sharedPrefs = context.getSharedPreferences(
				"client_preferences", Context.MODE_PRIVATE);
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

	}

	/**
	 * The class lock makes concurrent first calls create a single instance and DBHelper; the
	 * context from that first call is kept, and contexts passed later are ignored.
	 */
	public static Notifier getInstanse(Context context) {
		synchronized (Notifier.class) {
			if (mIns == null) {
				mIns = new Notifier(context);
				mDBHelper = new DBHelper(context);

			}
			return mIns;
		}
	}

	/**
	 * Called from the auto-hide thread in showNotificaion as well as by outside callers.
	 */
	public void Cancle() {
		if (notification != null) {
			notificationManager.cancel(mNotifyId);
		}
	}

	@SuppressLint("NewApi")
	private void showNotificaion(Context context, String shop4s, Intent intent,
			boolean isAutoHide) {
		// Post-increment: the first call uses request code 0, the next uses 1, and so on.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				mRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (notification != null) {
			notificationManager.cancel(mNotifyId);
		}
		String cont = "";
		// Uses the title extra as the notification text, or a fixed fallback text when the title
		// is missing or empty.
		if (TextUtils.isEmpty(intent
				.getStringExtra("NOTIFICATION_MSG_TITLE"))) {
			cont = "查看详情";
		} else {
			cont = intent.getStringExtra("NOTIFICATION_MSG_TITLE");
		}
		// Below API 14 a bare Notification gets only a ticker, an icon and a content intent; later
		// versions use the compat builder with auto-cancel, the app name as title and a prefixed
		// ticker.
		if (android.os.Build.VERSION.SDK_INT < 14) {
			// 14之前手机兼容
			notification = new Notification();
			notification.tickerText = cont;
			notification.icon = getNotificationIcon();

			notification.contentIntent = pendingIntent;

		} else {
			notification = new NotificationCompat.Builder(context)
					.setAutoCancel(true)
					.setContentTitle(
							context.getResources().getString(
									R.string.app_name))
					.setContentText(cont)
					.setContentIntent(pendingIntent)
					.setSmallIcon(getNotificationIcon())
					.setWhen(System.currentTimeMillis())
					.setTicker("新消息:" + cont).getNotification();

		}
		// Runs on both branches and sets the app name as title and the prefixed text as content,
		// using the same pending intent.
		notification.setLatestEventInfo(context,
				context.getResources().getString(R.string.app_name), "新消息:"
						+ cont, pendingIntent);
		// Assigned rather than OR'd, so this resets defaults to lights only; vibration is added
		// below only when it is enabled.
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (isNotificationSoundEnabled()) {
			// Sound comes from the app's raw "notice" resource, not the system default.
			Uri uri = Uri.parse("android.resource://"
					+ context.getPackageName() + "/" + R.raw.notice);
			notification.sound = uri;
		}

		if (isNotificationVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		notificationManager.notify(mNotifyId, notification);
		// Auto-hide cancels the notification after 1.5 s on a background thread; only the
		// navigate-now case sets this, because its activity is already started.
		if (isAutoHide) {
			new Thread() {

				@Override
				public void run() {
					try {
						sleep(1500);
						Cancle();

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}.start();
		}
	}

	public void notify(String msgid, String title, String message,
			String shop4s, Intent intent_msg) {

		// Everything is gated by SETTINGS_NOTIFICATION_ENABLED (default true); the toast needs
		// SETTINGS_TOAST_ENABLED, which defaults to false.
		if (isNotificationEnabled()) {
			boolean isAutoHide = false;

			if (isNotificationToastEnabled()) {

				Toast toast = Toast.makeText(context, message,
						Toast.LENGTH_LONG);
				toast.show();
			}

			// LeftAndRightActivity stays the target, with no flags, for any type that no case
			// matches.
			Intent intent = new Intent(context, LeftAndRightActivity.class);

			// A missing or non-numeric type extra leaves -1, which falls to default; for example
			// "5" selects case 5 and "abc" goes to default.
			int msg = -1;
			try {
				msg = Integer
						.parseInt(intent_msg
								.getStringExtra("NOTIFICATION_MESSAGE_TYPE"));
			} catch (Exception e) {

			}
			switch (msg) {
			case 5:// 通用通知
				intent.setClass(context, ChatActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("NOTIFICATION_ISSTARTACTIVITY",
						true);
				// The chatting key is "<user>_<type>"; for user "u1" and type "5" it is "u1_5",
				// the same form as the msgId in the unread query below.
				ChatListener.SetChatting(new StringBuilder(String
						.valueOf(UserManager.getInstance().GetUserName4Push()))
						.append("_")
						.append(intent_msg
								.getStringExtra("NOTIFICATION_MESSAGE_TYPE"))
						.toString());
				MainMsgInfo mNoticeMsgInfo = new MainMsgInfo();
				mNoticeMsgInfo.init();
				mNoticeMsgInfo.setMsgType("5");
				mNoticeMsgInfo
						.setUserId(UserManager.getInstance().GetUserName4Push());
				FinalDb mFinalDb = FinalDb.create(context, "carbox.db");
				// Counts the unread type-5 rows whose msgId is "<user>_5"; the count is stored as
				// a string in the MainMsgInfo passed as the "msg" extra.
				List<SubMsgInfo> subList2 = mFinalDb.findAllByWhere(
						SubMsgInfo.class, "msgUnreadFlag='1"
								+ "' and msgType='5"
								+ "' and msgId='"
								+ UserManager.getInstance().GetUserName4Push()
								+ "_5'");
				mNoticeMsgInfo.setMsgUnreadCount(new StringBuilder(String
						.valueOf(subList2.size())).toString());
				intent.putExtra("msg", mNoticeMsgInfo);
				// The type is put back as an int here, although the incoming extra is a string.
				intent.putExtra("NOTIFICATION_MESSAGE_TYPE", 5);
				break;
			// Same handling as case 5, using type 7 for the key, the query and the extras.
			case 7:
				intent.setClass(context, ChatActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("NOTIFICATION_ISSTARTACTIVITY",
						true);
				ChatListener.SetChatting(new StringBuilder(String
						.valueOf(UserManager.getInstance().GetUserName4Push()))
						.append("_")
						.append(intent_msg
								.getStringExtra("NOTIFICATION_MESSAGE_TYPE"))
						.toString());
				MainMsgInfo mWarnMsgInfo = new MainMsgInfo();
				mWarnMsgInfo.init();
				mWarnMsgInfo.setMsgType("7");
				mWarnMsgInfo
						.setUserId(UserManager.getInstance().GetUserName4Push());
				FinalDb mWarnDb = FinalDb.create(context, "carbox.db");
				List<SubMsgInfo> subList = mWarnDb.findAllByWhere(
						SubMsgInfo.class, "msgUnreadFlag='1"
								+ "' and msgType='7"
								+ "' and msgId='"
								+ UserManager.getInstance().GetUserName4Push()
								+ "_7'");
				mWarnMsgInfo.setMsgUnreadCount(new StringBuilder(String
						.valueOf(subList.size())).toString());
				intent.putExtra("msg", mWarnMsgInfo);
				intent.putExtra("NOTIFICATION_MESSAGE_TYPE", 7);
				break;
			case 6:// 一键定位
			{

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("NOTIFICATION_ISSTARTACTIVITY",
						true);
				MapInfo mapinfo = new MapInfo();
				mapinfo.setFlag(1);
				boolean isNavNow = false;
				// The title is cleared first: navigate-now replaces it with a fixed text, and
				// other messages build it from the JSON.
				title = "";
				try {
					JSONObject jonsObject = new JSONObject(message);
					// The coordinate must be "x,y" integers, e.g. "100,200"; any other part count
					// leaves lat/lon unset, and a non-integer part throws, which skips the rest of
					// the parsing, including msgFlag and the title.
					String[] xy = jonsObject.optString("coordinate").split(",");
					if (xy != null && xy.length == 2) {
						Point point = new BaiduMapUtil().toBaiduXY(
								Integer.parseInt(xy[0]),
								Integer.parseInt(xy[1]));
						mapinfo.setLon(point.getLongitude());
						mapinfo.setLat(point.getLatitude());
					}
					int msgFlag = Integer.parseInt(jonsObject
							.optString("msgFlag"));
					// When msgFlag is not NAVI_NOW the title becomes "name:title\ncontent"; for
					// example "A", "B" and "C" give "A:B\nC", and optString turns missing keys
					// into empty text.
					if (msgFlag == NavMessage.MSG_FLAG.NAVI_NOW.ordinal()) {

						isNavNow = true;

					} else {
						title = new StringBuilder(String.valueOf(title))
								.append(jonsObject.optString("name"))
								.append(":").toString();
						title = new StringBuilder(String.valueOf(title))
								.append(jonsObject.optString("title"))
								.append("\n").toString();
						title = new StringBuilder(String.valueOf(title))
								.append(jonsObject.optString("content"))
								.toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				intent.putExtra("DATA_MAPINFO", mapinfo);

				intent.putExtra("NOTIFICATION_MESSAGE_TYPE", 6);

				// Navigate-now opens the map activity immediately and auto-hides the notification;
				// the break skips the message-list target below.
				if (isNavNow) {

					title = "收到一键通目的地导航坐标,自动开启导航";
					intent.setClass(context, BaiduMapActivity.class);
					context.startActivity(intent);
					isAutoHide = true;
					break;
				}

				intent.setClass(context, MultMessageListActivity.class);
			}
				break;
			// Types 0 to 4 only choose the target activity and set the launch flags.
			case 0:
				intent.setClass(context, ChatActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("NOTIFICATION_ISSTARTACTIVITY",
						true);
				break;
			case 1: // 投诉消息
				intent.setClass(context, ComplaintListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("NOTIFICATION_ISSTARTACTIVITY",
						true);
				break;
			case 2: // 订单消息
				intent.setClass(context, OrderListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("NOTIFICATION_ISSTARTACTIVITY",
						true);
				break;

			case 3:
				intent.setClass(context, InvestListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.putExtra("NOTIFICATION_ISSTARTACTIVITY",
						true);
				break;
			case 4: // 车型信息
				intent.setClass(context, CarSellActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("NOTIFICATION_ISSTARTACTIVITY",
						true);
				break;
			default:

				break;
			}
			// These extras are added for every type, default included; for type 6 the title is the
			// one rebuilt above, not the caller's.
			intent.putExtra("NOTIFICATION_MSG_ID", msgid);
			intent.putExtra("NOTIFICATION_MSG_TITLE", title);
			intent.putExtra("NOTIFICATION_MESSAGE", message);
			intent.putExtra("NOTIFICATION_MSG_SHOP4S", shop4s);
			intent.putExtra("NOTIFICATION_ISSTARTACTIVITY", true);

			showNotificaion(context, shop4s, intent, isAutoHide);

		} else {
			Lg.e(this, "Notificaitons disabled.");
		}
	}

	private int getNotificationIcon() {
		return sharedPrefs.getInt("NOTIFICATION_ICON",
				R.drawable.ic_launcher);
	}

	/**
	 * Defaults: notifications, sound and vibration are on and toast is off when no setting has
	 * been saved.
	 */
	private boolean isNotificationEnabled() {
		return sharedPrefs.getBoolean(
				"SETTINGS_NOTIFICATION_ENABLED", true);
	}

	private boolean isNotificationSoundEnabled() {
		return sharedPrefs.getBoolean(
				"SETTINGS_SOUND_ENABLED", true);
	}

	private boolean isNotificationVibrateEnabled() {
		return sharedPrefs.getBoolean(
				"SETTINGS_VIBRATE_ENABLED", true);
	}

	private boolean isNotificationToastEnabled() {
		return sharedPrefs.getBoolean(
				"SETTINGS_TOAST_ENABLED", false);
	}
}
