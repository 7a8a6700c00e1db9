/*
 * Turns incoming XMPP chat messages into stored and broadcast app messages. Messages arrive two
 * ways: Smack calls chatCreated, which attaches a listener to each chat, or the chat service sends
 * a newMessage broadcast whose messageId extra is looked up in ChatServerUtil. Both paths end in
 * androidProcessMessage, which filters out unusable packets, parses the JSON body into MainMsgInfo
 * and normalizes its id per type. It then writes main and sub records to the carbox.db FinalDb and
 * broadcasts either a management event or a new-message plus notification event. Two other
 * broadcasts trigger a forced return to login.
 */
package cn.alvato.carbox.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.alvato.carbox.CarBoxApp;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.carbox.util.TimeRender;
import cn.alvato.chat.service.ChatReceiver;
import cn.alvato.chat.service.ChatServerUtil;
import cn.alvato.user.UserManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.gl.android.utils.AndroidUtil;
import org.gl.android.utils.Lg;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONObject;

public class ChatListener extends ChatReceiver implements ChatManagerListener {
	/**
	 * Evaluated when the listener is constructed, so it depends on CarBoxApp.getApplication
	 * already returning the app; CarBoxApp sets that in attachBaseContext.
	 */
	ChatServerUtil mChatServerUtil = ChatServerUtil
			.getInstance(CarBoxApp.getApplication());

	public static final String BROADCAST_NEW_MANAGE = "cn.alvato.carbox.BROADCAST_NEW_MANAGE";
	public final static String BROADCAST_NEW_MESSAGE = "cn.alvato.carbox.BROADCAST_NEW_MESSAGE";

	public static final String BROADCAST_MESSAGE_STAGE_CHANGE = "cn.alvato.carbox.BROADCAST_MESSAGE_STAGE_CHANGE";

	/**
	 * Stored in SubMsgInfo's unread flag by saveInfo.
	 */
	public static final String MSG_READ_FLAG = "0";
	public static final String MSG_UNREAD_FLAG = "1";

	/**
	 * Both stay null after the no-arg constructor until onReceive fills them from the receiving
	 * context.
	 */
	private FinalDb mFinalDb;
	private Context mContext;

	public ChatListener(Context cont) {
		mContext = cont;
		mFinalDb = FinalDb.create(cont, "carbox.db");

	}

	private static ChatListener mIns = null;

	public ChatListener() {

	}

	/**
	 * Lazily creates one shared instance; the context from the first call is kept and later
	 * contexts are ignored. The lock object is SharedAdapter.class rather than this class.
	 */
	public static ChatListener getInstance(Context context) {
		if (mIns == null) {
			synchronized (SharedAdapter.class) {
				if (mIns == null) {
					mIns = new ChatListener(context);
				}
			}
		}
		return mIns;
	}

	@Override
	public void chatCreated(Chat chat, boolean arg1) {
		// Every chat gets its own listener regardless of the second argument, and each of its
		// messages goes through the same processing as broadcast-delivered ones.
		chat.addMessageListener(new MessageListener() {
			@Override
			public void processMessage(Chat chat, Message message) {
				androidProcessMessage(message);
			}
		});
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles single quotes so the value can sit inside a '...' literal in the where clauses
		// below; for example, a'b becomes a''b, and null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns true, meaning drop the message, only for types other than 0, 3, 4, 5, 6, 7 and 19
	 * whose msgId and msgType pair is not stored yet. So those types are shown only if a main
	 * record already exists; the shop starts a survey (3) and a sell form (4) itself.
	 */
	private boolean checkIgnorer(MainMsgInfo minfo) {
		boolean bResult = false;
		int iType = Integer.parseInt(minfo.getMsgType());
		if (iType != 0 && iType != 3 && iType != 4 && iType != 5 && iType != 7
				&& iType != 6 && iType != 19) {
			List<MainMsgInfo> mainMsgList = mFinalDb.findAllByWhere(
					MainMsgInfo.class,
					"msgId='" + escapeSql(minfo.getMsgId()) + "' and msgType='"
							+ escapeSql(minfo.getMsgType()) + "'");
			if (mainMsgList == null || mainMsgList.size() == 0) {
				bResult = true;
			}
		}
		return bResult;
	}

	private void saveInfo(MainMsgInfo minfo, Message message, String msgReadFlag) {
		// 首先存入主数据表
		saveMainInfo(minfo);
		// 存入子数据表
		SubMsgInfo smInfo = new SubMsgInfo();
		smInfo.setMsgBody(minfo.getMsgBody());
		smInfo.setMsgId(minfo.getMsgId());
		smInfo.setMsgTime(TimeRender.getDate());
		smInfo.setMsgUnreadFlag(msgReadFlag);
		smInfo.setMsgType(minfo.getMsgType());
		smInfo.setShopUid(minfo.getShopUid());
		smInfo.setUserId(minfo.getUserId());
		// checkIsRepeat later matches this stored packet ID, so a redelivered packet stops there
		// once its first copy has been saved.
		smInfo.setUUID_MESSAGE(message.getPacketID());
		switch (Integer.parseInt(minfo.getMsgType())) {
		case 2:
			Gson orderinfoGson = new Gson();
			OrderInfo orderInfo = orderinfoGson.fromJson(smInfo.getMsgBody(),
					OrderInfo.class);
			// Only a non-empty order time is copied into the main record's msgExtData column,
			// matched by msgId and msgType.
			if (orderInfo.getOrderTime().length() > 0) {
				ContentValues cv = new ContentValues();
				cv.put("msgExtData", orderInfo.getOrderTime());
				mFinalDb.update(
						minfo,
						"msgId='" + escapeSql(minfo.getMsgId()) + "' and msgType='"
								+ escapeSql(minfo.getMsgType()) + "'", cv);
			}
			break;
		case 3:
			try {
				// Adds the main record's title to the sub-record's JSON body; for example, {"a":1}
				// with title T gains a title key set to T. A body that is not a JSON object is
				// logged and saved unchanged.
				JSONObject jo = new JSONObject(minfo.getMsgBody());
				jo.put("title", minfo.getTitle());
				smInfo.setMsgBody(jo.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		default:

			break;
		}

		mFinalDb.save(smInfo);
	}

	private void saveMainInfo(MainMsgInfo minfo) {
		List<MainMsgInfo> mainMsgList;
		// Types 0, 5 and 7 write no main record. Type 3 first deletes every stored type-3 main
		// record, so only the newest one remains.
		switch (Integer.parseInt(minfo.getMsgType())) {
		case 0:

			break;
		case 5:

			break;
		case 3:
			mFinalDb.deleteByWhere(MainMsgInfo.class, "msgType='"
					+ escapeSql(minfo.getMsgType()) + "'");
			mFinalDb.save(minfo);
			break;
		case 7:

			break;
		default:
			mainMsgList = mFinalDb.findAllByWhere(
					MainMsgInfo.class,
					"msgId='" + escapeSql(minfo.getMsgId()) + "' and msgType='"
							+ escapeSql(minfo.getMsgType()) + "'");
			// An existing record with the same msgId and msgType is updated, with msgDelFlag reset
			// to 0, instead of being saved again.
			if (mainMsgList != null && mainMsgList.size() != 0) {
				ContentValues cv = new ContentValues();
				cv.put("msgDelFlag", "0");
				mFinalDb.update(
						minfo,
						"msgId='" + escapeSql(minfo.getMsgId()) + "' and msgType='"
								+ escapeSql(minfo.getMsgType()) + "'", cv);
			} else {
				// A new record is saved only when its msgId is non-empty and not "0".
				if (minfo.getMsgId() == null || minfo.getMsgId().equals("")
						|| minfo.getMsgId().equals("0")) {
				} else {
					mFinalDb.save(minfo);
				}
			}
			break;
		}
	}

	private void androidProcessMessage(Message message) {
		MainMsgInfo minfo = null;
		boolean bNotify = true;
		if (message == null) {
			Lg.i(this, "message is NullPoint");
			return;
		} else {
			Lg.i(this, "收到的非离线消息:" + message.getBody());

			// These filters run in order, and each one ends processing silently: empty body, XMPP
			// delivery receipt, packet ID already stored.
			if (checkIsNullbody(message)) {
				Lg.i("Chatlistenr", "IsNullbody" + message.toXML());
				return;
			} else if (checkIsDeliveryMessage(message)) {
				Lg.i("Chatlistenr",
						"IsDeliveryMessage:" + message.getPacketID());
				return;
			} else if (checkIsRepeat(message)) {
				Lg.i("Chatlistenr", "IsRepeat" + message.getPacketID());
				return;
			}

			String jsonData = "";
			jsonData = message.getBody();
			minfo = null;
			Gson gson = new Gson();
			// Gson either fails on a non-JSON body or yields a msgType that parseInt rejects (null
			// included); in both cases minfo is reset to null.
			try {
				minfo = gson.fromJson(jsonData, MainMsgInfo.class);
				if (minfo != null) {
					Integer.parseInt(minfo.getMsgType());
				}
			} catch (Exception cex) {
				minfo = null;
				cex.printStackTrace();
			}
			Lg.i(this, "body->Json:" + minfo);
			// A body whose msgType is not a number is handled like a non-JSON body, so parseInt here and below gets a number.
			if (minfo != null && Integer.parseInt(minfo.getMsgType()) == 6) {
				Lg.i(this, "CALL NAV MESSAGE:");

			} else if (minfo == null) {
				minfo = new MainMsgInfo();
				minfo.setMsgBody(message.getBody());
				minfo.setMsgId("");
				minfo.setTitle("");
				minfo.setShopUid("");
				minfo.setMsgType("0");
			}
			// That exact msgId gets the current date appended, so each arrival gets its own id
			// instead of matching an earlier record.
			if ("zdmyddc".equals(minfo.getMsgId())) {
				minfo.setMsgId(minfo.getMsgId() + "-"
						+ TimeRender.getDate());
			}
			minfo.setMsgTime(TimeRender.getDate());
			minfo.setUserId(UserManager.getInstance().GetUserName4Push());
			boolean bIgnorer = checkIgnorer(minfo);
			if (bIgnorer) {
				Lg.i(this, "checkIgnorer:");
				return;
			}
			// 根据不同的消息类型，设置不同的消息id
			if (Integer.parseInt(minfo.getMsgType()) == 0) {
				// Type 0 takes the plain push user name as its id, while types 5, 7 and 6 append
				// _N; for example, user u1 with type 5 gets u1_5. Type 19 keeps its received id
				// and first stores a CarManageInfo record.
				minfo.setMsgId(UserManager.getInstance().GetUserName4Push());
			} else if (Integer.parseInt(minfo.getMsgType()) == 5) {
				minfo.setMsgId(UserManager.getInstance().GetUserName4Push()
						+ "_" + "5");
			} else if (Integer.parseInt(minfo.getMsgType()) == 7) {
				minfo.setMsgId(UserManager.getInstance().GetUserName4Push()
						+ "_" + "7");
			} else if (Integer.parseInt(minfo.getMsgType()) == 6) {
				minfo.setMsgId(UserManager.getInstance().GetUserName4Push()
						+ "_" + 6);
			} else if (Integer.parseInt(minfo.getMsgType()) == 19) {
				saveUpCode(minfo);
			} 
			// 其他类型的消息那么minfo.getMsgId()的设置在minfo收到消息的时候以后就已经具备
			saveInfo(minfo, message, bNotify ? MSG_UNREAD_FLAG
					: MSG_READ_FLAG);

		}

		// 根据不同的消息类型，向指定的广播发送广播
		if (minfo.getMsgType().equals("19")) {
			// Type 19 only notifies the management screen with body and id, and skips the
			// new-message and notification broadcasts.
			Intent intent_management = new Intent(BROADCAST_NEW_MANAGE);
			intent_management.putExtra("NOTIFICATION_MESSAGE",
					minfo.getMsgBody());

			intent_management.putExtra("UUID", minfo.getMsgId());
			mContext.sendBroadcast(intent_management);
			return;
		} else { // 显示通知栏广播和普通消息广播
			Intent newMsgIntent = new Intent(BROADCAST_NEW_MESSAGE);
			mContext.sendBroadcast(newMsgIntent);

			// The notification extras carry id, title, body, type and the shop nickname from
			// SharedAdapter. NOTIFICATION_DISABLE is always true because bNotify is never changed,
			// and for the same reason every sub-record is saved as unread.
			Intent intent = new Intent("org.androidpn.client.SHOW_NOTIFICATION");
			intent.putExtra("NOTIFICATION_MSG_ID", minfo.getMsgId());
			intent.putExtra("NOTIFICATION_MSG_TITLE", minfo.getTitle());
			intent.putExtra("NOTIFICATION_MESSAGE", minfo.getMsgBody());
			intent.putExtra("NOTIFICATION_MESSAGE_TYPE", minfo.getMsgType());
			String shop4S = SharedAdapter.getInstance(mContext)
					.getShopInfo(mContext).getShopNickName();
			intent.putExtra("NOTIFICATION_MSG_SHOP4S", shop4S);
			// 在此判断是否需要通知栏提示。
			intent.putExtra("NOTIFICATION_DISABLE", bNotify);
			mContext.sendBroadcast(intent);
			Lg.i(this, "收到消息:" + message.toXML());

		}

	}

	public static void SetChatting(Object object) {

	}

	/********************************************
	 * 功能：判断是否重复的消息
	 * 
	 * @param message
	 *            消息
	 * @return false表示不是重复消息，true表示是重复消息
	 ********************************************/
	private boolean checkIsRepeat(Message message) {
		// Loads every stored sub-record and compares packet IDs one by one, returning true on the
		// first match.
		List<SubMsgInfo> allsubmessage = mFinalDb.findAll(SubMsgInfo.class);
		for (int i = 0; i < allsubmessage.size(); i++) {
			if (message.getPacketID().equals(
					allsubmessage.get(i).getUUID_MESSAGE())) {

				return true;
			}
		}
		return false;
	}

	/********************************************
	 * 功能：判断是否空消息体
	 ********************************************/
	private boolean checkIsNullbody(Message message) {
		if (message == null) {
			return true;
		}

		// 判断消息是否为空值
		if (TextUtils.isEmpty(message.getBody())) {
			return true;
		} else {
			return false;
		}

	}

	/********************************************
	 * 功能：判断是否抄送应答消息
	 ********************************************/
	public static boolean checkIsDeliveryMessage(Message message) {
		// Looks for the XEP-0184 receipt element named received in namespace urn:xmpp:receipts;
		// its presence marks an acknowledgment rather than content.
		DeliveryReceipt dr = (DeliveryReceipt) message.getExtension(
				"received", "urn:xmpp:receipts");
		if (dr != null) {
			// 是抄送消息/delivered
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Fills in the context and database when the system created this receiver through the
		// no-arg constructor.
		if (mContext == null || mFinalDb == null) {
			mContext = context;
			mFinalDb = FinalDb.create(mContext, "carbox.db");

		}
		System.out.println("aaaaaaaaaaaaabbbbbbbbbbbbbbbbbbbbb");
		if ("cn.alvato.chat.loginsuccess".equals(intent.getAction())
				|| "cn.alvato.chat.loginfail".equals(intent
						.getAction())
				|| "cn.alvato.chat.connectionClosedOnError"
						.equals(intent.getAction())
				|| "cn.alvato.chat.SEND_SUCCESS".equals(intent
						.getAction())) {

		} else if ("cn.alvato.chat.newMessage".equals(intent
				.getAction())) {
			String key = intent.getStringExtra("messageId");

			// The broadcast carries only a key, so the message itself is fetched from
			// ChatServerUtil; androidProcessMessage logs and drops a null result.
			Message message = mChatServerUtil.getReceivedMessage(key);

			androidProcessMessage(message);

		} else if ("cn.alvato.chat.SendFailure".equals(intent
				.getAction())) {

		} else if ("cn.alvato.chat.reLoginBroadcastReceiver".equals(intent
				.getAction())) {
			// Both forced-logout cases return to login first, then store a value under
			// islogoutbykickoffline with the id from CommonHelper.getUserdefinderId: "true" after
			// a conflict, "server" after a server error.
			CarBoxApp.exitToLogin("CONNECTION_CLOSEDON_CONFICT");
			AndroidUtil.saveToSharePreferences("islogoutbykickoffline",
					CommonHelper.getUserdefinderId(), "true");
		} else if ("cn.alvato.chat.connectionClosedOnServerError"
				.equals(intent.getAction())) {
			CarBoxApp.exitToLogin("cn.alvato.chat.connectionClosedOnServerError");
			AndroidUtil.saveToSharePreferences("islogoutbykickoffline",
					CommonHelper.getUserdefinderId(), "server");
		}
	}

	/**
	 * 保存下发的醒码消息到数据库
	 **/
	public void saveUpCode(MainMsgInfo mainMsgInfo) {
		List<CarManageInfo> carManageInfoList = new ArrayList<CarManageInfo>();
		CarManageInfo cmInfo = null;
		carManageInfoList = mFinalDb.findAllByWhere(
				CarManageInfo.class,
				" msgId='" + escapeSql(mainMsgInfo.getMsgId()) + "'");
		// With no record for this msgId yet, a full CarManageInfo is created with code 12, the
		// plain user name (not the push name) and the receive time. Otherwise only the body and
		// receive time are written to the rows with that msgId.
		if (carManageInfoList.size() == 0) {
			cmInfo = new CarManageInfo();
			cmInfo.setCode(12);
			cmInfo.setUid(UserManager.getInstance().GetUserName());
			cmInfo.setMsgBody(mainMsgInfo.getMsgBody());
			cmInfo.setMsgId(mainMsgInfo.getMsgId());
			cmInfo.setReceiveTime(TimeRender.getDateInt());
			mFinalDb.save(cmInfo);
		} else if (carManageInfoList.get(0) != null) {
			cmInfo = new CarManageInfo();
			cmInfo.setMsgBody(mainMsgInfo.getMsgBody());
			cmInfo.setReceiveTime(TimeRender.getDateInt());
			mFinalDb.update(cmInfo, " msgId='" + escapeSql(mainMsgInfo.getMsgId()) + "'");

		}
	}

	public String getDayString_s(Calendar calender) {
		// Calendar.MONTH is zero-based, hence the +1; for example, 5 March 14:07:09 gives 03月05
		// 14:07:09.
		return String.format("%02d月%02d %02d:%02d:%02d",
				calender.get(Calendar.MONTH) + 1,
				calender.get(Calendar.DAY_OF_MONTH),
				calender.get(Calendar.HOUR_OF_DAY),
				calender.get(Calendar.MINUTE), calender.get(Calendar.SECOND));
	}

}
