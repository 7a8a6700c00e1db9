/*
 * Shows the current push user's stored messages of type '3' from the local carbox.db and opens a
 * detail screen when a row is tapped. getMsgList clears and refills mMsgList, the same list
 * instance handed to MsgAdapter, and gives each row a count of its unread sub messages. Broadcasts
 * for new messages and user changes reload the list and then notify the adapter; the auth
 * broadcast only updates the empty-list notice. Tapping a row clears its unread flags before
 * opening the next screen. The context-menu delete goes through mHandler, which sets msgDelFlag on
 * the row and reloads.
 */
package cn.alvato.carbox.ui.message;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.ChatListener;
import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.SubMsgInfo;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.adapter.MsgAdapter;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.chat.service.Notifier;
import cn.alvato.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class InvestListActivity extends BaseSwipeBackActivity implements
		AdapterView.OnItemClickListener,ListActivity {
	/**
	 * Clicks and deletes use positions in this list, so it must match what the adapter shows; it
	 * is cleared and refilled in place, never replaced.
	 */
	private List<MainMsgInfo> mMsgList = new ArrayList<MainMsgInfo>();

	private ListView listView;
	private MsgAdapter mAdapter;
	/**
	 * Message code that onContextItemSelected posts to mHandler to delete the row at position
	 * arg1.
	 */
	private final int HANDLE_MSG_TYPE_DEL = 1000;

	private ImageButton mBtnOrder;
	private TextView mNotice;
	/**
	 * Makes sure onCreate loads the list and builds the adapter only once.
	 */
	private boolean mHasInitList = false;
	/**
	 * True while the empty-list notice is hidden; refreshNotice sets it from the list size.
	 */
	private boolean isGone = true;

	private ImageButton mBtnComplain;
	/**
	 * Keeps the last notice text; it is not reset when rows appear, but the notice is hidden then.
	 */
	private String mNoticeInfo = "";
	private AuthReceiver mAuthReceiver;

	private NewMsgReceiver mNewMsgReceiver;
	private UserChangedReceiver mUserChangedReceiver;
	private FinalDb mFinalDb;

	/**
	 * Unregisters the three receivers that onCreate registered; unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mAuthReceiver);
		unregisterReceiver(mNewMsgReceiver);
		unregisterReceiver(mUserChangedReceiver);
	}

	/**
	 * Shows the "no messages" text when the list is null or empty and hides the notice otherwise.
	 * It runs in onCreate before loading, at the end of getMsgList and on the auth broadcast.
	 */
	private void refreshNotice() {
		if (mMsgList == null || mMsgList.size() == 0) {
			mNoticeInfo = "暂时没有任何消息";
			isGone = false;
			mNotice.setText(mNoticeInfo);
			mNotice.setVisibility(View.VISIBLE);
		} else {
			isGone = true;
		}
		mNotice.setVisibility(isGone ? View.GONE : View.VISIBLE);
		mNotice.setText(mNoticeInfo);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complaint_list);
		
		// When this extra is true, onBackPressed starts LeftAndRightActivity instead of only
		// closing.
		isStartActivity = this.getIntent().getBooleanExtra("NOTIFICATION_ISSTARTACTIVITY", false);

		// Same database name that OrderActivity writes its saved messages to.
		mFinalDb = FinalDb.create(this, "carbox.db");

		mNewMsgReceiver = new NewMsgReceiver();
		registerNotificationReceiver();

		mAuthReceiver = new AuthReceiver();
		registerAuthenticatReceiver();
		((TextView) findViewById(R.id.title)).setText("调查");
		this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		mUserChangedReceiver = new UserChangedReceiver();
		registerUserChangedReceiver();
		listView = (ListView) this.findViewById(R.id.listView);
		mNotice = (TextView) this.findViewById(R.id.notice);

		findViewById(R.id.gl_add).setVisibility(View.GONE);
		
		// The list is still empty here, so the notice shows until getMsgList runs refreshNotice
		// again.
		refreshNotice();
		if (mHasInitList == false) {
			mHasInitList = true;
			getMsgList();
			// Creates mAdapter; refreshList and UserChangedReceiver call it, so they need this to
			// have run first.
			ListHandler();
		}

		AddListEvent();

	}

	private void registerNotificationReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
		registerReceiver(mNewMsgReceiver, filter);
	}

	private void registerAuthenticatReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.androidpn.client.AUTHENTICATED");
		registerReceiver(mAuthReceiver, filter);
	}

	/**
	 * Loads main rows with msgDelFlag not '1', type '3' and the push user name, ordered by id. It
	 * counts each row's sub messages and drops rows that have none. Example: for three rows where
	 * the second has no sub messages, the list ends with rows one and three, each carrying its
	 * unread count.
	 */
	private void getMsgList() {

		MainMsgInfo orderInfo = new MainMsgInfo();
		orderInfo.init();

		orderInfo.setMsgType("1000");

		mMsgList.clear();

		mMsgList.addAll(mFinalDb.findAllByWhere(MainMsgInfo.class,
				" msgDelFlag != '1' and msgtype == '3' and userid = "
						+ quote(UserManager.getInstance().GetUserName4Push()),
				"id"));

		String whereUnread;
		String whereCount;
		// compute unread count
		for (int i = 0; i < mMsgList.size(); i++) {
			MainMsgInfo info = mMsgList.get(i);
			// Type '3' rows count every type '3' sub message of the user; other types are narrowed
			// to the row's own msgId.
			if (info.getMsgType().equals("3")) {
				whereUnread = "msgUnreadFlag='1' and msgType="
						+ quote(info.getMsgType()) + " and userId ="
						+ quote(UserManager.getInstance().GetUserName4Push());
				whereCount = " msgType=" + quote(info.getMsgType())
						+ " and userId ="
						+ quote(UserManager.getInstance().GetUserName4Push());
			} else {
				whereUnread = "msgId=" + quote(info.getMsgId())
						+ " and msgUnreadFlag='1' and msgType="
						+ quote(info.getMsgType());
				whereCount = "msgId=" + quote(info.getMsgId()) + " and   msgType="
						+ quote(info.getMsgType());
			}

			List<SubMsgInfo> subListCount = mFinalDb.findAllByWhere(
					SubMsgInfo.class, whereCount);

			// The slot is set to null rather than removed so index i keeps pointing at the right
			// rows; the loop below drops the nulls.
			if (subListCount == null || subListCount.size() == 0) {
				// mark entries without sub messages for removal
				mMsgList.set(i, null);

				continue;
			}
			List<SubMsgInfo> subList = mFinalDb.findAllByWhere(
					SubMsgInfo.class, whereUnread);
			// Stored as a string; onItemClick parses it back with Integer.parseInt, so every kept
			// row has a numeric value.
			info.setMsgUnreadCount(subList.size() + "");
			mMsgList.set(i, info);
		}

		List<MainMsgInfo> tempList = new ArrayList<MainMsgInfo>();
		for (int i = 0; i < mMsgList.size(); i++) {
			if (mMsgList.get(i) == null) {
				continue;
			}

			tempList.add(mMsgList.get(i));
		}
		mMsgList.clear();
		mMsgList.addAll(tempList);

		orderInfo.setMsgType("0");
		orderInfo.setUserId(UserManager.getInstance().GetUserName4Push());
		List<SubMsgInfo> subList = mFinalDb.findAllByWhere(SubMsgInfo.class,
				"msgUnreadFlag='1' and msgType='0' and msgId="
						+ quote(UserManager.getInstance().GetUserName4Push()));
		orderInfo.setMsgUnreadCount(subList.size() + "");

		MainMsgInfo orderInfo1 = new MainMsgInfo();
		orderInfo1.init();

		orderInfo1.setMsgType("1000");

		MainMsgInfo orderInfo2 = new MainMsgInfo();
		orderInfo2.init();

		orderInfo2.setMsgType("1001");

		refreshNotice();
	}

	/**
	 * String.valueOf makes a null value the text "null". sqlEscapeString wraps the text in single
	 * quotes and doubles any quote inside, so O'Neil becomes 'O''Neil'.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Only updates the notice; it does not reload the list.
	 */
	public class AuthReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("org.androidpn.client.AUTHENTICATED".equals(action)) {
				refreshNotice();
			}
		}
	}

	/**
	 * OrderActivity sends this action after a sent message is acknowledged, so the list picks up
	 * the new row.
	 */
	public class NewMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cn.alvato.carbox.BROADCAST_NEW_MESSAGE".equals(action)) {
				refreshList();
			}
		}
	}

	/**
	 * Reloads from the database and tells the adapter; mAdapter must already have been set by
	 * ListHandler.
	 */
	private void refreshList() {
		getMsgList();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The menu item's id is the row position, so onContextItemSelected can hand it on as arg1
	 * without a lookup.
	 */
	private void AddListEvent() {
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// the item id carries the row position, as onContextItemSelected reads it
				menu.add(0, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0, "删除");
			}
		});
	}
	
	@Override
	public ListView getListView()
	{
		return listView;
	}

	/**
	 * Wraps mMsgList in a MsgAdapter with the item layout and avatar drawable. It switches iv_tip
	 * to the empty image when nothing was loaded and routes row taps to onItemClick.
	 */
	public void ListHandler() {

		mAdapter = new MsgAdapter(this, R.drawable.avator, R.layout.msg_item,
				 mMsgList);

		if (mMsgList == null || mMsgList.size() <= 0)
			((ImageView) findViewById(R.id.iv_tip))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.tip_empty));
		setListAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		AddListEvent();
	}

	private void setListAdapter(MsgAdapter mAdapter) {
		listView.setAdapter(mAdapter);
	}

	/**
	 * If the row has unread messages, it marks the matching sub messages read using the same
	 * filters that counted them, then reloads. It then opens the next screen for the row at the
	 * same position. The reload keeps rows ordered by id and only drops rows with no sub messages,
	 * so that position still holds the tapped row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (Integer.parseInt(mMsgList.get(position).getMsgUnreadCount()) > 0) {
			ContentValues values = new ContentValues();
			values.put("msgUnreadFlag", "0");
			SubMsgInfo subInfo = new SubMsgInfo();

			String type = mMsgList.get(position).getMsgType();
			// The type '0' filter puts the user id in msgId, matching how type '0' unread rows are
			// counted in getMsgList.
			if (type.equals("0")) {
				mFinalDb.update(subInfo, "msgType='0' and msgId="
						+ quote(mMsgList.get(position).getUserId()), values);
			} else {
				if (type.equals("3")) {
					mFinalDb.update(subInfo, "msgType=" + quote(type)
							+ " and userId=" + quote(mMsgList.get(position).getUserId()),
							values);
				} else {
					mFinalDb.update(subInfo, "msgid="
							+ quote(mMsgList.get(position).getMsgId())
							+ " and msgType=" + quote(type), values);
				}
			}
			refreshList();
		}

		// Read after the reload, so it is the freshly loaded row with its updated unread count.
		MainMsgInfo info = mMsgList.get(position);
		mMsgList.get(position).getTitle();
		// Records the open conversation in ChatListener: "-1" for type '3', otherwise the message
		// id; OrderActivity sets it back to null in onDestroy.
		if (mMsgList.get(position).getMsgType().equals("3")) {
			ChatListener.SetChatting("-1");
		} else {
			ChatListener.SetChatting(mMsgList.get(position).getMsgId());
		}

		Intent intent = new Intent();
		
		// Type 1000 opens OrderActivity, 1001 opens ComplaintActivity and anything else opens
		// ChatActivity. Rows loaded by getMsgList are all type '3', so they take the default
		// branch. A non-numeric type throws NumberFormatException here.
		switch (Integer.parseInt(info.getMsgType())) {
		case 1000:
			intent.setClass(this, OrderActivity.class);

			break;
		case 1001:
			intent.setClass(this, ComplaintActivity.class);

			break;
		default:
			intent.setClass(this, ChatActivity.class);
			break;
		}
		
		intent.putExtra("msg", info);
		CommonHelper.startActivityByIntent(this, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Notifier.getInstanse(this).Cancle();
	}

	/**
	 * Runs the delete later on the main thread. The bounds check skips positions that no longer
	 * exist if the list shrank after the menu opened. Setting msgDelFlag to '1' excludes the row
	 * from getMsgList's query, so the reload hides it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HANDLE_MSG_TYPE_DEL:
				int id = msg.arg1;
				if (id < mMsgList.size()) {
					MainMsgInfo info = mMsgList.get(id);
					ContentValues values = new ContentValues();
					values.put("msgDelFlag", "1");
					mFinalDb.update(info, "id=" + info.getId(), values);
					refreshList();
				}

				break;
			default:
				break;
			}
		};
	};
	boolean canscoll=false;
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Example: a long-press on row 2 gives item id 2, so arg1 is 2 and the handler deletes
		// mMsgList[2].
		Message msg = new Message();
		msg.what = HANDLE_MSG_TYPE_DEL;
		msg.arg1 = item.getItemId();
		mHandler.sendMessage(msg);

		return super.onContextItemSelected(item);

	}

	/**
	 * Reloads because getMsgList reads the push user name again, so the list follows the new user.
	 */
	public class UserChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			getMsgList();
			mAdapter.notifyDataSetChanged();
		}
	}

	private void registerUserChangedReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.alvato.USER_CHANGE");
		registerReceiver(mUserChangedReceiver, filter);
	}
	boolean isStartActivity = false;

	/**
	 * Back from a screen started with the extra set goes to LeftAndRightActivity and closes this
	 * one; otherwise it behaves as normal.
	 */
	@Override
	public void onBackPressed() {
		if(isStartActivity) {
			Intent intent = new Intent(this, LeftAndRightActivity.class);
			startActivity(intent);
			this.finish();
		}else{
			super.onBackPressed();
		}
	}
}
