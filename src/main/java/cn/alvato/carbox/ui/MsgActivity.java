/*
 * Shows the current user's message threads from a local FinalDb database, with three fixed entries
 * above them. onCreate builds the view, registers a broadcast receiver and loads the list. A
 * new-message broadcast, a tap on an unread row or a context-menu delete all call refreshList,
 * which reloads from the database and installs a new adapter. A tap opens an order, complaint or
 * chat screen chosen by message type. A delete only marks the row's msgDelFlag, and only rows at
 * position three or later offer it.
 */
package cn.alvato.carbox.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.ChatListener;
import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.SubMsgInfo;
import cn.alvato.carbox.ui.adapter.MsgAdapter;
import cn.alvato.carbox.ui.message.ChatActivity;
import cn.alvato.carbox.ui.message.ComplaintActivity;
import cn.alvato.carbox.ui.message.OrderActivity;
import cn.alvato.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class MsgActivity extends Activity implements OnClickListener, OnItemClickListener {
	private ListView mList;
	/**
	 * getMsgList assigns a fresh list from the database on each reload, so an adapter built
	 * earlier keeps the old list.
	 */
	private List<MainMsgInfo> mMsgList = new ArrayList<MainMsgInfo>();
	private NewMsgReceiver mNewMsgReceiver;
	private MsgAdapter mAdapter;
	private FinalDb mFinalDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this stays first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_msg);
		setupViews();
		mNewMsgReceiver = new NewMsgReceiver();
		registerNotificationReceiver();
		// The database must exist before getMsgList runs, and ListHandler needs both mList from
		// setupViews and the loaded list.
		mFinalDb = FinalDb.create(this, "carbox.db");
		getMsgList();
		ListHandler();
	}

	private void registerNotificationReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
		registerReceiver(mNewMsgReceiver, filter);
	}

	private void getMsgList() {
		MainMsgInfo orderInfo = new MainMsgInfo();
		orderInfo.init();
		orderInfo.setMsgType("1000");
		// Loads stored threads for the push user that are not soft-deleted and not type 0, ordered
		// by msgTime.
		mMsgList = mFinalDb.findAllByWhere(MainMsgInfo.class, " msgDelFlag != '1' and msgtype != '0' and userid = '"
				+ String.valueOf(UserManager.getInstance().GetUserName4Push()).replace("'", "''") + "'", "msgTime");
		for (int i=0; i< mMsgList.size(); i++) {
			MainMsgInfo info = mMsgList.get(i);
			// Counts the unread sub-messages with this thread's id and type, stored as text, so
			// three unread rows give "3".
			List<SubMsgInfo> subList = mFinalDb.findAllByWhere(SubMsgInfo.class, "msgId='"+escapeSql(info.getMsgId())+"' and msgUnreadFlag='1' and msgType='"+escapeSql(info.getMsgType())+"'");
			info.setMsgUnreadCount(subList.size()+"");
			mMsgList.set(i, info);
		}
		// The first three entries are fixed and cannot be deleted
		orderInfo.setMsgType("0");
		orderInfo.setUserId(UserManager.getInstance().GetUserName4Push());
		orderInfo.setMsgId(orderInfo.getUserId());
		// The type 0 entry counts every unread type 0 sub-message, whatever its msgId.
		List<SubMsgInfo> subList = mFinalDb.findAllByWhere(SubMsgInfo.class, "msgUnreadFlag='1' and msgType='0'");
		orderInfo.setMsgUnreadCount(subList.size()+"");
		// Final order is type 0 at position 0, type 1000 at 1, type 1001 at 2, then stored
		// threads; with two stored threads the list has five rows and only positions 3 and 4 are
		// deletable.
		mMsgList.add(0, orderInfo);
		
		orderInfo = new MainMsgInfo();
		orderInfo.init();
		orderInfo.setMsgType("1000");
		mMsgList.add(1,orderInfo);
		
		orderInfo = new MainMsgInfo();
		orderInfo.init();
		orderInfo.setMsgType("1001");
		mMsgList.add(2,orderInfo);
		
	}

	/**
	 * Doubles single quotes so the value stays inside a quoted SQL literal.
	 */
	private static String escapeSql(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * A new adapter is needed because getMsgList replaced mMsgList.
	 */
	private void refreshList() {
		getMsgList();
		mAdapter = new MsgAdapter(this, R.drawable.avator,
				R.layout.msg_item, mMsgList);
		mList.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	public void ListHandler() {
		mAdapter = new MsgAdapter(this, R.drawable.avator,
				R.layout.msg_item, mMsgList);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Clears the unread flag on all sub-messages of this thread and reloads before the
				// row is read below.
				if(Integer.parseInt(mMsgList.get(position).getMsgUnreadCount())>0){
					ContentValues values = new ContentValues();
					values.put("msgUnreadFlag", "0");
					SubMsgInfo subInfo = new SubMsgInfo();
					mFinalDb.update(subInfo,"msgid='"+escapeSql(mMsgList.get(position).getMsgId())+"' and msgType='"+escapeSql(mMsgList.get(position).getMsgType())+"'", values);
					refreshList();
				}
				MainMsgInfo info1 = mMsgList.get(position);
				
				mMsgList.get(position).getTitle();
				
				ChatListener.SetChatting(mMsgList.get(position).getMsgId());
				
				Intent intent = new Intent();
				// Type 1000 opens orders and 1001 opens complaints. Type 0 and every stored type
				// open chat. A non-numeric type makes parseInt throw.
				switch(Integer.parseInt(info1.getMsgType())){
				case 1000:
					intent.setClass(MsgActivity.this, OrderActivity.class);
					break;
				case 1001:
					intent.setClass(MsgActivity.this, ComplaintActivity.class);
					break;
				default:
					intent.setClass(MsgActivity.this, ChatActivity.class);
					break;
				}
				intent.putExtra("msg", info1);
				startActivity(intent);
			}
		});
		mList.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo menuInfo2 = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The menu item's id carries the row position, which onContextItemSelected
				// forwards to the handler.
				if (menuInfo2.position >= CAN_NOT_DELNUM) {
					menu.setHeaderTitle("操作");
					menu.add(0, menuInfo2.position, 0, "删除");
				}
			}
		});
	}

	public class NewMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cn.alvato.carbox.BROADCAST_NEW_MESSAGE".equals(action)) {
				refreshList();
			}
		}
	}
	
	private final int HANDLE_MSG_TYPE_DEL = 1000;
	private final int CAN_NOT_DELNUM = 3;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The delete is posted to mHandler and runs later on the main thread.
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
			case HANDLE_MSG_TYPE_DEL:
				int pos = msg.arg1;
				// Rechecks the range because the list may have been reloaded and shrunk between
				// the menu and this message.
				if (pos >= CAN_NOT_DELNUM && pos < mMsgList.size()) {
					MainMsgInfo todelete = mMsgList.get(pos);
					ContentValues values = new ContentValues();
					values.put("msgDelFlag", "1");
					// Setting msgDelFlag to '1' hides the row, since getMsgList filters out that
					// value.
					mFinalDb.update(todelete, "id=" + todelete.getId(), values);
					refreshList();
				}
				break;
			}
		}
	};

	public void setupViews() {
		mList = (ListView) findViewById(R.id.list);
	}

	@Override
	public void onClick(View v) {
	}

	// MsgAdapter hands a row tap to its context, the list's listener does the work
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mList.getOnItemClickListener().onItemClick(parent, view, position, id);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(mNewMsgReceiver);
	}

}
