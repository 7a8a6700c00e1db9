/*
 * Shows the current push user's message threads from the local carbox.db database as a list with
 * unread counts, and opens an order, complaint or chat screen when a row is tapped. getMsgList
 * rebuilds mMsgList in place, and MsgAdapter is handed that same list, so refreshList only has to
 * call notifyDataSetChanged afterwards. Three broadcast receivers, registered in onCreate and
 * unregistered in onDestroy, reload the list or refresh the empty-state notice. Deleting a row
 * goes from a context menu through mHandler and only flags the row as deleted.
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
import cn.alvato.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class OrderListActivity extends BaseSwipeBackActivity implements
		AdapterView.OnItemClickListener,ListActivity {

	private ListView listView;
	private MsgAdapter mAdapter;

	/**
	 * Backing list shared with mAdapter; it is changed in place with clear and addAll, never
	 * reassigned, so the adapter keeps showing the current rows.
	 */
	private List<MainMsgInfo> mMsgList = new ArrayList<MainMsgInfo>();
	/**
	 * Message.what code that mHandler treats as a delete request, with arg1 carrying the list
	 * position.
	 */
	final private int HANDLE_MSG_TYPE_DEL = 1000;
	private FinalDb mFinalDb;

	private ImageButton mBtnComplain;
	private ImageButton mBtnOrder;
	/**
	 * Guards the one-time load and adapter setup in onCreate.
	 */
	private boolean mHasInitList = false;

	private boolean isGone = true;
	private String mNoticeInfo = "";

	private TextView mNotice;

	private UserChangedReceiver mUserChangedReceiver;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the three receivers registered in onCreate; Android throws if a receiver
		// that is not registered is unregistered, so registration and this cleanup must stay
		// paired.
		unregisterReceiver(mAuthReceiver);
		unregisterReceiver(mNewMsgReceiver);
		unregisterReceiver(mUserChangedReceiver);
	}

	/**
	 * An empty list shows the empty-state text; otherwise the notice is hidden and mNoticeInfo
	 * keeps its last text on the hidden view.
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_complaint_list);
		// True when the screen was opened from a notification; onBackPressed then goes to
		// LeftAndRightActivity instead of the previous screen.
		isStartActivity = getIntent().getBooleanExtra("NOTIFICATION_ISSTARTACTIVITY", false);
		mFinalDb = FinalDb.create(OrderListActivity.this, "carbox.db");

		mNewMsgReceiver = new NewMsgReceiver();
		registerNotificationReceiver();

		mAuthReceiver = new AuthReceiver();
		registerAuthenticatReceiver();


		((TextView) findViewById(R.id.title)).setText("预约");
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mUserChangedReceiver = new UserChangedReceiver();
		registerUserChangedReceiver();
		listView = (ListView) findViewById(R.id.listView);

		mNotice = (TextView) this.findViewById(R.id.notice);

		findViewById(R.id.gl_add).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						CommonHelper.startActivityByNewIntent(
								OrderListActivity.this, OrderActivity.class);
					}
				});
		// mMsgList is still empty here, so the notice shows until getMsgList calls refreshNotice
		// again with the loaded rows.
		refreshNotice();

		if (!mHasInitList) {
			mHasInitList = true;
			// getMsgList fills mMsgList before ListHandler wraps it, so the empty-list tip check
			// in ListHandler sees the loaded rows.
			getMsgList();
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

	private void getMsgList() {

		MainMsgInfo orderInfo = new MainMsgInfo();
		orderInfo.init();
		orderInfo.setMsgType("1000");
		mMsgList.clear();
		
		
		// Loads the current user's non-deleted rows of msgtype '2', ordered by id; the user name
		// goes through quote so a quote character in it cannot break the SQL.
		mMsgList.addAll(mFinalDb.findAllByWhere(MainMsgInfo.class," msgDelFlag != '1' and msgtype == '2' and userid = "+quote(UserManager.getInstance().GetUserName4Push()), "id"));
		// Entries without any sub messages are marked null and dropped below
		for (int i = 0; i < mMsgList.size(); i++) {

			MainMsgInfo info = mMsgList.get(i);

			String sWhereUnread = "";
			String sWhereCount = "";
			// Type "3" rows are matched to their sub messages by type and userId, other types by
			// their own msgId and type.
			if (info.getMsgType().equals("3")) {
				sWhereUnread += "msgUnreadFlag='1' and msgType="
						+ quote(info.getMsgType()) + " and userId ="+quote(UserManager.getInstance().GetUserName4Push());
				sWhereCount += " msgType=" + quote(info.getMsgType())
						+ " and userId ="+quote(UserManager.getInstance().GetUserName4Push());
			} else {
				sWhereUnread += "msgId=" + quote(info.getMsgId())
						+ " and msgUnreadFlag='1' and msgType="
						+ quote(info.getMsgType());
				sWhereCount += "msgId=" + quote(info.getMsgId()) + " and   msgType="
						+ quote(info.getMsgType());
			}
			List<SubMsgInfo> subListCount = mFinalDb.findAllByWhere(
					SubMsgInfo.class, sWhereCount);

			if (subListCount == null || subListCount.size() == 0) {
				mMsgList.set(i, null);
				continue;
			}

			List<SubMsgInfo> subList = mFinalDb.findAllByWhere(
					SubMsgInfo.class, sWhereUnread);

			// Stored as a string, so 2 unread sub messages give "2", which onItemClick parses back
			// with Integer.parseInt.
			info.setMsgUnreadCount(subList.size() + "");
			mMsgList.set(i, info);
		}

		// Nulls are filtered into a copy, because removing entries while indexing through mMsgList
		// would shift and skip them.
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
	 * Needs mAdapter, which ListHandler creates; the receivers, the delete handler and onItemClick
	 * all call this.
	 */
	private void refreshList() {
		getMsgList();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Turns a value into an SQL string literal: sqlEscapeString wraps it in single quotes and
	 * doubles inner quotes, so O'Neil becomes 'O''Neil', and a null becomes the literal 'null'
	 * through String.valueOf.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Registers the long-press menu with a single delete entry.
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
	public ListView getListView() {
		return listView;
	}

	public void ListHandler() {


		mAdapter = new MsgAdapter(this, R.drawable.avator, R.layout.msg_item,
				mMsgList);

		// The tip image is set only here at setup, so it reflects the list as first loaded, not
		// later refreshes.
		if (mMsgList == null || mMsgList.size() <= 0) {
			ImageView iv = (ImageView) findViewById(R.id.iv_tip);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.tip_order));
		}
		
		setListAdapter(mAdapter);

		listView.setOnItemClickListener(this);

		AddListEvent();
	}

	private void setListAdapter(MsgAdapter mAdapter2) {
		listView.setAdapter(mAdapter2);
	}
    @Override
	public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
		
    	
    	// Only a row with unread sub messages causes a write: msgUnreadFlag is cleared on its sub
    	// messages using per-type matching, where type "0" matches msgId against the user id, and
    	// refreshList then recounts.
    	if(Integer.parseInt(mMsgList.get(position).getMsgUnreadCount())>0){
    		
    		ContentValues values = new ContentValues();
    		values.put("msgUnreadFlag", "0");
    		SubMsgInfo subInfo = new SubMsgInfo();
    		
    		String type = mMsgList.get(position).getMsgType();
    		if(type.equals("0")){
    			mFinalDb.update(subInfo, "msgType='0' and msgId="+quote(mMsgList.get(position).getUserId()), values);
    		}else if(type.equals("3")){
    			mFinalDb.update(subInfo, "msgType="+quote(type)+" and userId="+quote(mMsgList.get(position).getUserId()), values);
    		}  else {
    			mFinalDb.update(subInfo, "msgid="+quote(mMsgList.get(position).getMsgId())+" and msgType="+quote(type), values);
    		}
    		
    		refreshList();
    		
    	}
		
    	MainMsgInfo info = mMsgList.get(position);
    	mMsgList.get(position).getTitle();
    	// Records the open conversation through ChatListener: "-1" for type "3" rows, otherwise
    	// the row's msgId.
    	if(mMsgList.get(position).getMsgType().equals("3")){
    		ChatListener.SetChatting("-1");
    	}else{
    		ChatListener.SetChatting(mMsgList.get(position).getMsgId());
    	}
    	
		Intent intent = new Intent();
		// The screen is picked by numeric type: 1000 opens OrderActivity, 1001 ComplaintActivity,
		// anything else ChatActivity; a non-numeric type makes parseInt throw.
		switch(Integer.parseInt(info.getMsgType())){ 
		case 1000:
			intent.setClass(this, OrderActivity.class);
			break;
		
	    case 1001:
	    	intent.setClass(this, ComplaintActivity.class);
			break;
	 
	    default:
	    	intent.setClass(this, ChatActivity.class);
		}
		
		
		
		intent.putExtra("msg", info);
		
		CommonHelper.startActivityByIntent(this, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Deletion is posted to mHandler, so it runs after this menu callback has returned.
		Message msg = new Message();
		msg.what = HANDLE_MSG_TYPE_DEL;
		msg.arg1 = item.getItemId();
		mHandler.sendMessage(msg);
		return super.onContextItemSelected(item);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_MSG_TYPE_DEL: {
				int position = msg.arg1;
				// Ignores a position past the end, for example when the list shrank after the menu
				// was opened.
				if (position >= mMsgList.size()) {
					break;
				}
				MainMsgInfo info = mMsgList.get(position);

				ContentValues values = new ContentValues();
				// A soft delete: msgDelFlag '1' is excluded by the query in getMsgList, so
				// refreshList drops the row from the list while the record stays in the database.
				values.put("msgDelFlag", "1");
				mFinalDb.update(info, "id=" + info.getId(), values);
				refreshList();
				break;
			}
			default:
				break;
			}
		}
	};

	private NewMsgReceiver mNewMsgReceiver;

	public class NewMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cn.alvato.carbox.BROADCAST_NEW_MESSAGE".equals(action)) {
				refreshList();
			}
		}
	}

	private AuthReceiver mAuthReceiver;

	public class AuthReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("org.androidpn.client.AUTHENTICATED".equals(action)) {
				refreshNotice();
			}
		}
	}

	private void registerUserChangedReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.alvato.USER_CHANGE");
		registerReceiver(mUserChangedReceiver, filter);
	}

	boolean canscoll = false;
	boolean isStartActivity = false;

	/**
	 * Reloads because getMsgList selects rows by UserManager's current push user name.
	 */
	public class UserChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			getMsgList();
			mAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onBackPressed() {
		if (isStartActivity) {
			Intent intent = new Intent(this, LeftAndRightActivity.class);
			startActivity(intent);
			finish();
		}else{
		    super.onBackPressed();
		}
	}
}
