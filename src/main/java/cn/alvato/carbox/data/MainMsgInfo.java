package cn.alvato.carbox.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * Stored message header; it is saved once per msgId and type, while each arrival adds a SubMsgInfo
 * row.
 */
public class MainMsgInfo implements Parcelable {
	private String title;// 标题
	private String shopUid;
	private String userId;
	private String msgType;// 消息类型
	private String msgId;
	private String msgBody;// 消息内容
	private String msgTime;// 消息时间
	/**
	 * Not stored in the database; filled in when messages are listed.
	 */
	@Transient
	private String msgUnreadCount;// 未读消息
	private Integer id;// 主键
	private int size;
	/**
	 * New rows default to "0", the not-deleted value that GetUnreadMsgNum filters on.
	 */
	@Property(defaultValue = "0")
	private String msgDelFlag;

	private String msgExtData;// 扩展信息

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getMsgDelFlag() {
		return msgDelFlag;
	}

	public void setMsgDelFlag(String msgDelFlag) {
		this.msgDelFlag = msgDelFlag;
	}

	public String getMsgBody() {
		return msgBody;
	}

	// 获取未读消息数目
	public String getMsgUnreadCount() {
		return msgUnreadCount;
	}

	public void setMsgUnreadCount(String msgUnreadCount) {
		this.msgUnreadCount = msgUnreadCount;
	}

	public void setMsgBody(String msgBody) {
		this.msgBody = msgBody;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShopUid() {
		return shopUid;
	}

	public void setShopUid(String shopUid) {
		this.shopUid = shopUid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMsgExtData() {
		return msgExtData;
	}

	public void setMsgExtData(String msgExtData) {
		this.msgExtData = msgExtData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// writeInt unboxes id, so id must be set (init sets 0) or this throws
		// NullPointerException. msgDelFlag and size are not written and come back as defaults.
		parcel.writeInt(id);
		parcel.writeString(title);
		parcel.writeString(shopUid);
		parcel.writeString(userId);
		parcel.writeString(msgType);
		parcel.writeString(msgBody);
		parcel.writeString(msgId);
		parcel.writeString(msgTime);
		parcel.writeString(msgUnreadCount);
		parcel.writeString(msgExtData);
	}

	public static final Parcelable.Creator<MainMsgInfo> CREATOR = new Creator<MainMsgInfo>() {
		@Override
		public MainMsgInfo createFromParcel(Parcel parcel) {
			MainMsgInfo localFriendInfo = new MainMsgInfo();
			// Fields must be read in exactly the order writeToParcel writes them.
			localFriendInfo.id = parcel.readInt();
			localFriendInfo.title = parcel.readString();
			localFriendInfo.shopUid = parcel.readString();
			localFriendInfo.userId = parcel.readString();
			localFriendInfo.msgType = parcel.readString();
			localFriendInfo.msgBody = parcel.readString();
			localFriendInfo.msgId = parcel.readString();
			localFriendInfo.msgTime = parcel.readString();
			localFriendInfo.msgUnreadCount = parcel.readString();
			localFriendInfo.msgExtData = parcel.readString();
			return localFriendInfo;
		}

		@Override
		public MainMsgInfo[] newArray(int size) {
			return new MainMsgInfo[size];
		}
	};

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles single quotes so a value such as O'Brien stays inside its SQL string literal.
		return value == null ? null : value.replace("'", "''");
	}

	public static void saveInfo(MainMsgInfo info, String msgReadFlag,
			FinalDb finalDb) {
		// 先查当前是否已经存在。没有才加
		List<MainMsgInfo> list = finalDb.findAllByWhere(MainMsgInfo.class,
				"msgId='" + escapeSql(info.getMsgId()) + "' and msgType='"
						+ escapeSql(info.getMsgType()) + "'");
		// The header is saved only if none exists with the same msgId and type, and never for an
		// empty, null or "0" msgId.
		if (list == null || list.size() == 0) {
			String msgId = info.getMsgId();
			if (msgId != null && !msgId.equals("") && !msgId.equals("0"))
				finalDb.save(info);
		}
		// A sub-message is saved on every call, even when the header already exists or was
		// skipped, so repeated delivery adds repeated rows.
		SubMsgInfo subInfo = new SubMsgInfo();
		subInfo.setMsgBody(info.getMsgBody());
		subInfo.setMsgId(info.getMsgId());
		subInfo.setMsgTime(info.getMsgTime());
		subInfo.setMsgUnreadFlag(msgReadFlag);
		subInfo.setMsgType(info.getMsgType());
		finalDb.save(subInfo);
	}

	/**
	 * Resets to empty strings, an unread count of "0" and id 0, so the object can be parcelled
	 * without null id.
	 */
	public void init() {
		setMsgBody("");
		setMsgId("");
		setMsgTime("");
		setMsgType("");
		setMsgUnreadCount("0");
		setTitle("");
		setId(0);
		setUserId("");
		setMsgExtData("");
	}
}
