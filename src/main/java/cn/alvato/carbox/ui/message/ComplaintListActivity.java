/*
 * Shows the current user's complaint threads from carbox.db and keeps them current. getMsgList
 * refills mMsgList in place with main messages of msgtype '1' that are not flagged deleted,
 * attaches each thread's unread count from SubMsgInfo rows and drops threads that have no sub
 * rows. MsgAdapter wraps that same list, so refreshList only has to reload and notify. Three
 * broadcast receivers are registered in initBoardCast and unregistered in onDestroy; they trigger
 * reloads or notice refreshes. Deleting goes from the context menu through mHandler as a soft
 * delete, and tapping a row clears its unread flags and opens an order, complaint or chat screen
 * by msgType.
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

public class ComplaintListActivity extends BaseSwipeBackActivity implements
		AdapterView.OnItemClickListener, ListActivity {

	private ListView listView;

	private MsgAdapter mAdapter;

	private TextView mNotice;

	private NewMsgReceiver mNewMsgReceiver; // 增加消息广播
	private AuthReceiver mAuthReceiver; // 验证用户广播

	private UserChangedReceiver mUserChangedReceiver;

	/**
	 * On a user change, reloads the list for the new push user name and redraws it.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mAuthReceiver);
		unregisterReceiver(mNewMsgReceiver);
		unregisterReceiver(mUserChangedReceiver);

	}

	/**
	 * mNotice is looked up here, so this must run before anything calls refreshNotice. The first
	 * refresh sees the still empty list and shows the no-messages text until getMsgList runs.
	 */
	private void initBoardCast() {
		mNotice = (TextView) findViewById(R.id.notice);
		mNewMsgReceiver = new NewMsgReceiver();
		registerNotificationReceiver();
		mAuthReceiver = new AuthReceiver();
		registerAuthenticatReceiver();
		mUserChangedReceiver = new UserChangedReceiver();
		registerUserChangedReceiver();
		refreshNotice();
	}

	private boolean isGone = true;

	private String mNoticeInfo = "";

	/**
	 * With a null or empty list the no-messages text is shown. Otherwise the notice is hidden but
	 * keeps its last text in mNoticeInfo.
	 */
	private void refreshNotice() {
		if (mMsgList == null || mMsgList.size() == 0) {
			isGone = false;
			mNoticeInfo = "暂时没有任何消息";
			mNotice.setText(mNoticeInfo);
			mNotice.setVisibility(View.VISIBLE);
		} else {
			isGone = true;
		}
		mNotice.setVisibility(isGone ? View.GONE : View.VISIBLE);
		mNotice.setText(mNoticeInfo);
	}

	private List<MainMsgInfo> mMsgList = new ArrayList<MainMsgInfo>();

	private FinalDb mFinalDb;

	private final int HANDLE_MSG_TYPE_DEL = 1000;

	private boolean mHasInitList = false;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// arg1 holds the row position taken from the context menu item id, and the bound check
			// skips a position that no longer exists after a reload. Setting msgDelFlag to "1" is
			// a soft delete: the row stays in the table, but getMsgList's msgDelFlag != '1' filter
			// drops it on the refresh that follows.
			case HANDLE_MSG_TYPE_DEL:
				int pos = msg.arg1;
				if (pos < mMsgList.size()) {
					MainMsgInfo info = mMsgList.get(pos);
					ContentValues values = new ContentValues();
					values.put("msgDelFlag", "1");
					mFinalDb.update(info, "id=" + info.getId(), values);
					refreshList();
				}
				break;
			}
		}
	};

	/**
	 * sqlEscapeString wraps the text in single quotes and doubles any inner quote, so O'Neil
	 * becomes 'O''Neil'. String.valueOf first turns a null into the text null, which ends up
	 * quoted as 'null'.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private void getMsgList() {
		MainMsgInfo orderInfo = new MainMsgInfo();
		orderInfo.init();
		orderInfo.setMsgType("1000");
		mMsgList.clear();
		// Rows are ordered by id. The list is cleared and refilled in place because the adapter
		// holds this same list object.
		mMsgList.addAll(mFinalDb.findAllByWhere(MainMsgInfo.class,
				" msgDelFlag != '1' and msgtype == '1' and userid" + " = "
						+ quote(UserManager.getInstance().GetUserName4Push()),
				"id"));

		for (int i = 0; i < mMsgList.size(); i++) {
			MainMsgInfo info = mMsgList.get(i);
			String whereUnread;
			String whereCount;
			// Type "3" counts sub messages by type and user, and other types count by the thread's
			// msgId and type. The unread clause is the count clause plus the unread flag, so the
			// unread count never exceeds the total.
			if (info.getMsgType().equals("3")) {
				whereUnread = "msgUnreadFlag='1' and msgType=" + quote(info.getMsgType()) + " and userId"
						+ " ="
						+ quote(UserManager.getInstance().GetUserName4Push());
				whereCount = " msgType=" + quote(info.getMsgType()) + " and userId"
						+ " ="
						+ quote(UserManager.getInstance().GetUserName4Push());
			} else {
				whereUnread = "msgId=" + quote(info.getMsgId())
						+ " and msgUnreadFlag='1' and msgType=" + quote(info.getMsgType());
				whereCount = "msgId=" + quote(info.getMsgId()) + " and "
						+ "  msgType=" + quote(info.getMsgType());
			}
			List<SubMsgInfo> subListCount = mFinalDb.findAllByWhere(
					SubMsgInfo.class, whereCount);
			// A thread with no sub messages is set to null here and removed in the pass below, so
			// it is never listed. For example, three threads where the second has no sub rows
			// leave two entries. Removing in a second pass keeps the indexes of this loop stable.
			if (subListCount != null && subListCount.size() != 0) {
				List<SubMsgInfo> subList = mFinalDb.findAllByWhere(
						SubMsgInfo.class, whereUnread);
				info.setMsgUnreadCount(subList.size() + "");
				mMsgList.set(i, info);
			} else {
				mMsgList.set(i, null);
			}

		}

		List<MainMsgInfo> tempList = new ArrayList<MainMsgInfo>();
		for (int i = 0; i < mMsgList.size(); i++) {
			if (mMsgList.get(i) != null) {
				tempList.add(mMsgList.get(i));
			} else {
				continue;
			}
		}
		mMsgList.clear();
		mMsgList.addAll(tempList);

		orderInfo.setMsgType("0");
		orderInfo.setUserId(UserManager.getInstance().GetUserName4Push());
		List<SubMsgInfo> subList = mFinalDb
				.findAllByWhere(
						SubMsgInfo.class,
						"msgUnreadFlag='1' and msgType='0' and msgId="
								+ quote(UserManager.getInstance()
										.GetUserName4Push()));
		orderInfo.setMsgUnreadCount(subList.size() + "");

		MainMsgInfo orderInfo1 = new MainMsgInfo();
		orderInfo1.init();
		orderInfo1.setMsgType("1000");
		MainMsgInfo orderInfo2 = new MainMsgInfo();
		orderInfo2.init();
		orderInfo2.setMsgType("1001");
		// Shows or hides the empty notice after each reload.
		refreshNotice();
	}

	private void refreshList() {
		getMsgList();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complaint_list);

		// Set when the screen was launched from a notification; onBackPressed reads it.
		this.isStartActivity = this.getIntent().getBooleanExtra(
				"NOTIFICATION_ISSTARTACTIVITY", false);

		mFinalDb = FinalDb.create(this, "carbox.db");
		((TextView) this.findViewById(R.id.title)).setText("投诉");
		this.findViewById(R.id.back)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ComplaintListActivity.this.finish();
					}
				});
		initBoardCast();
		listView = (ListView) this.findViewById(R.id.listView);
		((ImageButton) this.findViewById(R.id.gl_add)).setImageDrawable(this
				.getResources().getDrawable(R.drawable.selector_create_com));
		this.findViewById(R.id.gl_add).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CommonHelper.startActivityByNewIntent(
								ComplaintListActivity.this,
								ComplaintActivity.class);
					}
				});
		// ListHandler creates mAdapter, which refreshList and the receivers registered above rely
		// on.
		if (!mHasInitList) {
			mHasInitList = true;
			getMsgList();
			ListHandler();
		}
		AddListEvent();
	}

	boolean canscoll = false;

	private void AddListEvent() {
		// Each row gets a single delete entry.
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// the item id carries the row position, as onContextItemSelected reads it
				menu.add(0, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0, "删除");
			}
		});
	}

	@Override
	public ListView getListView() {
		return listView;
	}

	/**
	 * The adapter is given mMsgList itself, so later in-place reloads show up after
	 * notifyDataSetChanged. If the list is empty at creation, the tip image is switched to the
	 * complaint tip.
	 */
	public void ListHandler() {

		mAdapter = new MsgAdapter(this, R.drawable.avator, R.layout.msg_item,
				mMsgList);
		if (mMsgList == null || mMsgList.size() <= 0) {
			((ImageView) this.findViewById(R.id.iv_tip))
					.setImageDrawable(this.getResources().getDrawable(
							R.drawable.tip_com));
		}
		setListAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		AddListEvent();
	}

	private void setListAdapter(MsgAdapter mAdapter2) {
		listView.setAdapter(mAdapter2);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The delete is posted to mHandler instead of running here, so it runs after this menu
		// callback returns.
		Message msg = new Message();
		msg.what = HANDLE_MSG_TYPE_DEL;
		msg.arg1 = (int) item.getItemId();
		mHandler.sendMessage(msg);
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getMsgUnreadCount is the string getMsgList set, and parsing it tells whether any sub
		// message is unread. The update's where clause mirrors how that count was taken for the
		// type: by user for "0" and "3", and by msgId and type otherwise.
		if (Integer.parseInt(mMsgList.get(position).getMsgUnreadCount()) > 0) {
			ContentValues values = new ContentValues();
			values.put("msgUnreadFlag", "0");
			SubMsgInfo subInfo = new SubMsgInfo();
			String type = mMsgList.get(position).getMsgType();
			if (type.equals("0")) {
				mFinalDb.update(subInfo, "msgType='0' and msgId="
						+ quote(mMsgList.get(position).getUserId()), values);
			} else if (type.equals("3")) {
				mFinalDb.update(subInfo, "msgType=" + quote(type) + " and userId"
						+ "=" + quote(mMsgList.get(position).getUserId()), values);
			} else {
				mFinalDb.update(subInfo,
						"msgid=" + quote(mMsgList.get(position).getMsgId())
								+ " and msgType=" + quote(type), values);
			}
			refreshList();
		}
		MainMsgInfo info = mMsgList.get(position);
		String title = mMsgList.get(position).getTitle();
		// Type "3" threads set chatting to "-1" and other threads use their msgId;
		// ComplaintActivity.onDestroy resets it to null.
		if (mMsgList.get(position).getMsgType().equals("3")) {
			ChatListener.SetChatting("-1");
		} else {
			ChatListener.SetChatting(mMsgList.get(position).getMsgId());
		}
		Intent intent = new Intent();
		// msgType 1000 opens OrderActivity, 1001 opens ComplaintActivity, and any other numeric
		// type opens ChatActivity. The MainMsgInfo goes along as the "msg" extra.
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
		CommonHelper.startActivityByIntent(this,intent );
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears pending notifications each time the list comes to the front.
		Notifier.getInstanse(this).Cancle();
	}

	public class NewMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Sent by ComplaintActivity once a send is acknowledged, so a new complaint appears
			// when the user returns here.
			if ("cn.alvato.carbox.BROADCAST_NEW_MESSAGE".equals(action)) {
				refreshList();
			}
		}
	}

	public class AuthReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("org.androidpn.client.AUTHENTICATED".equals(action)) {
				refreshNotice();
			}
		}
	}

	boolean isStartActivity = false;

	@Override
	public void onBackPressed() {
		// When the screen was opened from a notification, back opens LeftAndRightActivity and
		// closes this screen, instead of returning to the previous one.
		if (isStartActivity) {
			Intent intent = new Intent(this, LeftAndRightActivity.class);
			startActivity(intent);
			this.finish();
		} else {
			super.onBackPressed();
		}
	}

}
