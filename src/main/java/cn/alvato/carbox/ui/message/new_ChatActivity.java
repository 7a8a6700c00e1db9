/*
 * Shows one message conversation stored in the local FinalDb database and lets the user delete
 * rows, send replies, cancel an order or vote on surveys. init reads the conversation's
 * MainMsgInfo from the launching intent and picks the title and send-bar visibility from its
 * msgType. It then starts GetDataTask, which queries SubMsgInfo rows off the main thread and
 * installs them into the static lists before creating MyAdapter. For car-reminder conversations
 * (types 5 and 7), getDuanDianNotice splits the rows into two sublists, and the field flag chooses
 * which list the adapter shows. Context-menu picks become Handler messages that delete rows, and
 * each change sends the new-message broadcast, which NewMsgReceiver answers by reloading.
 */
package cn.alvato.carbox.ui.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.ComplexMsgInfo;
import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.MapInfo;
import cn.alvato.carbox.data.MessageFlag;
import cn.alvato.carbox.data.OptionInfo;
import cn.alvato.carbox.data.OrderInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.data.SubMsgInfo;
import cn.alvato.carbox.data.SubOption;
import cn.alvato.carbox.data.SurveryInfo;
import cn.alvato.carbox.data.VoteInfo;
import cn.alvato.carbox.data.WarnInfo;
import cn.alvato.carbox.ui.BaiduMapActivity;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.common.MsgUtil;
import cn.alvato.carbox.ui.common.WebViewActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.carbox.util.Point;
import cn.alvato.carbox.util.TimeRender;
import cn.alvato.chat.service.MessageSender;
import cn.alvato.chat.service.OutTimerThread.ReceiptReceiveListener;
import cn.alvato.user.UserManager;
import cn.alvato.util.FaceLoader;
import cn.alvato.util.ImageLoader.ImageCallback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.FinalDb;

import org.gl.android.utils.Lg;
import org.gl.android.utils.TextUtil;
import org.gl.android.utils.map.BaiduMapUtil;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;

/**
 * The list, adapter, database and view fields marked static are shared by every instance, so a
 * second open conversation replaces the rows and views the first one reads.
 */
public class new_ChatActivity extends BaseSwipeBackActivity {
	/**
	 * Radio options whose text starts with this prefix carry a number after it, which
	 * getSurveyView turns into a satisfaction label. For "my#3" the number parsed is 3.
	 */
	public static final String MSG_TYPE_MYD_PREFIX = "my#";
	private static MyAdapter adapter;
	/**
	 * Holds the rows of the open conversation in query order. GetDataTask.onPostExecute replaces
	 * the whole list, so code must read the field each time rather than keep a reference to the
	 * list.
	 */
	private static List<SubMsgInfo> listMsg = new ArrayList<SubMsgInfo>();
	/**
	 * Parallel to listMsg for survey conversations (type 3): index i holds the SurveryInfo built
	 * from listMsg row i. getSurveyView and the delete handler rely on this alignment.
	 */
	private static List<SurveryInfo> listSurvery = new ArrayList<SurveryInfo>();
	/**
	 * Created in init before GetDataTask starts; every query, save and delete in this class goes
	 * through it.
	 */
	private static FinalDb mFinalDb;
	private ListView listview;
	private MainMsgInfo mMsgInfo;
	/**
	 * Refers to the same send bar as linearsend. handleSendViewAble and the code-1 handler hide it
	 * once a complaint is handled or an order has a time.
	 */
	private static LinearLayout mLinearTop = null;
	private NotificationManager mNotificationManager;
	private ChatManagerListener mChatManagerListener;
	private MessageListener mMessageListener;
	private View bar_btn_right;
	/**
	 * The empty-list notice; shown again whenever a delete leaves listMsg empty.
	 */
	private static TextView mNotice;
	private EditText msgText;
	private TextView chat_name;

	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * -1 shows every row of listMsg, 0 shows listCheWu and 1 shows listDuanDian. init changes it
	 * only when the intent carries the boolean "flag" extra.
	 */
	private int flag = -1;
	@Override
	public void onDestroy() {
		// The receiver was registered in onCreate, so it is unregistered here to stop reloads
		// after the activity is gone.
		super.onDestroy();
		unregisterReceiver(mNewMsgReceiver);
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String sqlEscape(String value) {
		// A value such as O'Brien becomes O''Brien, which SQL reads back as the original text. A
		// null value is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * These two codes serve both as context-menu group ids and as Handler message codes, so
	 * onContextItemSelected can pass the group id straight through as msg.what.
	 */
	private final int HANDLE_MSG_TYPE_DEL = 1000;
	private final int HANDLE_MSG_TYPE_CLEAR = 1001;
	/**
	 * Runs the context-menu actions on the main thread, where the lists and the adapter are read.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_MSG_TYPE_DEL: {
				// arg1 is the menu item id, which the context-menu listener set to the adapter
				// position of the pressed row.
				int pos = msg.arg1;
				// Picks the same list that getCount uses, so the position indexes the row the user
				// actually pressed.
				List<SubMsgInfo> shown = flag == 0 ? listCheWu : (flag == 1 ? listDuanDian : listMsg);
				// The lists can be replaced by a reload between opening the menu and picking an
				// item, so a stale position is ignored.
				if (pos < shown.size()) {
					SubMsgInfo info = shown.get(pos);
					// An incoming row without an id is removed by matching its columns. With an
					// empty msgId only the body and the time are matched, so every incoming row
					// with the same body and time goes too.
					if (info.getId() == null && info.getMsgIsOut().equals("0")) {
						if (info.getMsgId().length() == 0) {
							mFinalDb.deleteByWhere(info.getClass(),
									"msgIsOut='0' and msgBody = '" + sqlEscape(info.getMsgBody()) + "' and msgTime='"
											+ sqlEscape(info.getMsgTime()) + "'");

						} else {
							mFinalDb.deleteByWhere(info.getClass(), "msgId='" + sqlEscape(info.getMsgId())
									+ "' and msgIsOut='0'" + " and msgBody = '" + sqlEscape(info.getMsgBody())
									+ "' and msgTime='" + sqlEscape(info.getMsgTime()) + "'");
						}
					} else {
						// Rows that have an id, and all outgoing rows, are deleted through the
						// entity itself.
						mFinalDb.delete(info);
					}

					// When a sublist is shown, the same row is also removed from listMsg, the
					// first element equal to info, so the full list stays in step with it.
					if (shown != listMsg)
						listMsg.remove(info);
					shown.remove(pos);
					// Keeps listSurvery aligned with listMsg by index for survey conversations.
					if (mMsgInfo.getMsgType().equals("3"))
						listSurvery.remove(pos);
					// The empty check uses listMsg, so the notice shows only when the whole
					// conversation is empty, not just the shown sublist.
					if (listMsg.size() == 0) {
						mNotice.setVisibility(View.VISIBLE);
						mNotice.setText("没有任何消息");
					}
					adapter.notifyDataSetChanged();
					// NewMsgReceiver in this activity receives this broadcast too and runs
					// GetDataTask again, reloading from the database.
					Intent newMsgIntent = new Intent("cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
					sendBroadcast(newMsgIntent);
				}
				break;
			}
			// The delete condition for each message type must match the GetDataTask query for that
			// type, so that "delete all" removes exactly the rows that were shown. Types "5" and
			// "7" share one conversation, so the rows of both types are removed together.
			case HANDLE_MSG_TYPE_CLEAR: {
				if (mMsgInfo.getMsgType().equals("0")) {
					mFinalDb.deleteByWhere(SubMsgInfo.class, "msgId='" + sqlEscape(mMsgInfo.getUserId()) + "' and  msgType='0'");
				} else if (mMsgInfo.getMsgType().equals("5") || mMsgInfo.getMsgType().equals("7")) {
					mFinalDb.deleteByWhere(SubMsgInfo.class, "msgId='" + sqlEscape(mMsgInfo.getUserId()) + "_5' and  msgType='5'");
					mFinalDb.deleteByWhere(SubMsgInfo.class, "msgId='" + sqlEscape(mMsgInfo.getUserId()) + "_7' and  msgType='7'");
				} else if (mMsgInfo.getMsgType().equals("3")) {
					mFinalDb.deleteByWhere(SubMsgInfo.class,
							"userId='" + sqlEscape(mMsgInfo.getUserId()) + "' and  msgType='3'");
				} else {
					// Any other type is keyed by the conversation's msgId together with its type.
					mFinalDb.deleteByWhere(SubMsgInfo.class,
							"msgId='" + sqlEscape(mMsgInfo.getMsgId()) + "' and  msgType='" + sqlEscape(mMsgInfo.getMsgType()) + "'");
				}
				// Both lists are cleared together so listSurvery stays aligned with listMsg.
				listMsg.clear();
				listSurvery.clear();
				adapter.notifyDataSetChanged();
				Intent newMsgIntent = new Intent("cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
				sendBroadcast(newMsgIntent);
				mNotice.setVisibility(View.VISIBLE);
				mNotice.setText("没有任何消息");
				break;
			}
			}
		}
	};

	NewMsgReceiver mNewMsgReceiver = new NewMsgReceiver();

	/**
	 * Builds a type-0 MainMsgInfo for the current push user. Its unread count is the number of
	 * stored type-0 rows for that user whose msgUnreadFlag is "1".
	 */
	public MainMsgInfo getMsgList() {

		MainMsgInfo mMainMsgInfo = new MainMsgInfo();

		mMainMsgInfo.init();

		mMainMsgInfo.setMsgType("0");
		mMainMsgInfo.setUserId(UserManager.getInstance().GetUserName4Push());

		List<SubMsgInfo> subList = mFinalDb.findAllByWhere(SubMsgInfo.class, "msgUnreadFlag='" + "1"
				+ "' and msgType='0' and msgId='" + sqlEscape(UserManager.getInstance().GetUserName4Push()) + "'");

		// The count is stored as a string; with three unread rows it becomes "3".
		mMainMsgInfo.setMsgUnreadCount("" + subList.size());

		mFinalDb.findAllByWhere(SubMsgInfo.class,
				"  msgType='0' and msgId='" + sqlEscape(UserManager.getInstance().GetUserName4Push()) + "'");
		return mMainMsgInfo;
	}

	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_client);
		// init runs before the receiver is registered, so a broadcast cannot start a reload before
		// mMsgInfo and mFinalDb exist.
		init();
		registerNewMessageReceiver();
	}

	/**
	 * Reads the intent, sets up the views and listeners, and starts the first load. Most later
	 * code expects mMsgInfo to be non-null once this returns.
	 */
	private void init() {

		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without a "msg" extra, MsgUtil supplies the conversation instead.
		mMsgInfo = getIntent().getParcelableExtra("msg");		
		// A true extra selects listDuanDian (1) and a false one selects listCheWu (0). Without the
		// extra, flag stays -1.
		if(getIntent().hasExtra("flag")){
			if(getIntent().getBooleanExtra("flag", false)){
				flag = 1;
			}else{
				flag = 0;
			}
		}
		if (mMsgInfo == null) {
			MsgUtil msgUtil = new MsgUtil();
			mMsgInfo = msgUtil.getMsgList(this);

		}

		// A notification of type 5 or 7 overrides the conversation type, so the car-reminder
		// layout and queries are used.
		if (getIntent().getIntExtra("NOTIFICATION_MESSAGE_TYPE", 0) == 5) {
			mMsgInfo.setMsgType("5");
		} else if (getIntent().getIntExtra("NOTIFICATION_MESSAGE_TYPE", 0) == 7) {
			mMsgInfo.setMsgType("7");
		}

		// Opened after mMsgInfo is settled and before GetDataTask, which reads both.
		mFinalDb = FinalDb.create(this, "carbox.db");

		mNotice = (TextView) findViewById(R.id.chat_refresh);
		// onPostExecute runs on the main thread, which stays busy in init until init returns, so
		// listview and the other fields set below are ready when the task installs the adapter.
		new GetDataTask().execute(0);
		// Types 0, 3, 5 and 7 are read-only, so the send bar is hidden. Type 2 hides it only when
		// the conversation carries non-empty extra data.
		if (mMsgInfo.getMsgType().equals("0") || mMsgInfo.getMsgType().equals("3") || mMsgInfo.getMsgType().equals("7")
				|| mMsgInfo.getMsgType().equals("5")) {
			LinearLayout linear = (LinearLayout) this.findViewById(R.id.linearsend);
			linear.setVisibility(View.GONE);
		} else if (mMsgInfo.getMsgType().equals("2")) {
			if (mMsgInfo.getMsgExtData() != null && mMsgInfo.getMsgExtData().length() > 0) {
				LinearLayout linear = (LinearLayout) this.findViewById(R.id.linearsend);
				linear.setVisibility(View.GONE);
			}
		}

		mLinearTop = (LinearLayout) this.findViewById(R.id.linearsend);
		chat_name = (TextView) findViewById(R.id.chat_name);
		bar_btn_right = findViewById(R.id.bar_btn_right);
		// The settings button is hidden by default and shown only for the car-reminder types 5 and
		// 7.
		bar_btn_right.setVisibility(View.GONE);
		bar_btn_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonHelper.startActivityByNewIntent(new_ChatActivity.this, SettingWarnMessageActivity.class);
			}
		});

		if (mMsgInfo.getMsgType().equals("3")) {
			chat_name.setText("调查活动");
		} else if (mMsgInfo.getMsgType().equals("0")) {
			SharedAdapter.getInstance(this).getShopInfo(this);
			chat_name.setText(SharedAdapter.getInstance(this).getShopInfo(this).getShopNickName());
		} else if (mMsgInfo.getMsgType().equals("5")) {
			chat_name.setText("车务提醒");
			bar_btn_right.setVisibility(View.VISIBLE);
		} else if (mMsgInfo.getMsgType().equals("7")) {
			chat_name.setText("车务提醒");
			findViewById(R.id.bar_btn_right).setVisibility(View.VISIBLE);
		} else
			chat_name.setText(mMsgInfo.getTitle());

		listview = (ListView) findViewById(R.id.formclient_listview);
		// Mode 2 is TRANSCRIPT_MODE_ALWAYS_SCROLL, so the list jumps to the bottom whenever its
		// data changes.
		listview.setTranscriptMode(2);

		listview.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				AdapterContextMenuInfo menuInfo2 = (AdapterView.AdapterContextMenuInfo) menuInfo;
				menu.setHeaderTitle("操作");

				// The group id carries the handler code and the item id carries the row position.
				// onContextItemSelected decodes the pick from these two values.
				menu.add(HANDLE_MSG_TYPE_DEL, menuInfo2.position, 0, "删除");
				menu.add(HANDLE_MSG_TYPE_CLEAR, menuInfo2.position, 1, "全部删除");
			}
		});
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// View type 3 is a type-0 row whose body is valid JSON, shown as a news card, so
				// only those rows open the full text.
				int viewType = adapter.getItemViewType(position);
				if (3 == viewType) {
					Intent intent = new Intent(new_ChatActivity.this,
							WebViewActivity.class);
					String data = listMsg.get(position).getMsgBody();
					Gson gson = new Gson();
					// The news id in the page URL comes from the row's JSON body parsed as
					// ComplexMsgInfo.
					ComplexMsgInfo cmsg = gson.fromJson(data, ComplexMsgInfo.class);
					intent.putExtra("url", "http://www.app-server.example:8081/wap!showNews.action?id=" + cmsg.getNewsid());
					intent.putExtra("title", "消息全文");
					startActivity(intent);
				}
			}
		});
		msgText = (EditText) findViewById(R.id.formclient_text);
		ImageButton mBtnBack = (ImageButton) findViewById(R.id.chat_back);
		mBtnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btsend = (Button) findViewById(R.id.formclient_btsend);
		btsend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String msg = msgText.getText().toString();

				// Empty input shows a toast and sends nothing.
				if (msg.length() > 0) {
					final SubMsgInfo info = new SubMsgInfo();
					info.setMsgBody(msg);
					info.setMsgIsOut("1");
					info.setMsgTime(TimeRender.getDate());

					// The stored row uses the conversation's msgId. For type 0 it uses the user id
					// instead, which matches the type-0 query in GetDataTask, so the row shows up
					// again on reload.
					info.setMsgType(mMsgInfo.getMsgType());
					info.setMsgId(mMsgInfo.getMsgId());
					info.setMsgUnreadFlag("0");
					if (mMsgInfo.getMsgType().equals("0")) {
						info.setMsgId(mMsgInfo.getUserId());

					}
					// The payload is the conversation's identifying fields plus the new text,
					// serialized to JSON.
					MainMsgInfo mainInfo = new MainMsgInfo();
					mainInfo.setTitle(mMsgInfo.getTitle());
					mainInfo.setMsgBody(msg);
					mainInfo.setMsgId(mMsgInfo.getMsgId());
					mainInfo.setMsgType(mMsgInfo.getMsgType());
					mainInfo.setShopUid(mMsgInfo.getShopUid());
					mainInfo.setUserId(mMsgInfo.getUserId());

					Gson gson = new Gson();
					String data = gson.toJson(mainInfo, MainMsgInfo.class);

					final MessageSender ms = new MessageSender();
					// The row is saved and shown only after a receipt arrives. On a timeout
					// nothing is saved and the typed text stays in the box.
					ms.SendMessage(new_ChatActivity.this, data, new ReceiptReceiveListener() {

						@Override
						public void onReceiptTimeOut(String fromJid, String toJid, String receiptId) {

						}

						@Override
						public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
							// Saves the outgoing row; the delete handler later removes outgoing
							// rows through mFinalDb.delete(info).
							mFinalDb.saveBindId(info);
							listMsg.add(info);
							adapter.notifyDataSetChanged();
							mNotice.setVisibility(View.GONE);
							msgText.setText("");
						}
					});
					return;
				} else {
					Toast.makeText(new_ChatActivity.this, "发送信息不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		Log.d("tag", "mChat");
		// Display options used when news thumbnails load in getView: stub, empty-URI and failure
		// images, memory and disk caching, and rounded corners.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.loading)
				.showImageForEmptyUri(R.drawable.loadblank).showImageOnFail(R.drawable.loadfail).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(1))
				.build();
	}

	private void registerNewMessageReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
		// Listens for the same action that this class sends after deletes, so every change here
		// also reloads the list.
		registerReceiver(mNewMsgReceiver, filter);
	}

	public void onBackPressed() {
		// When opened from a notification there may be nothing to return to, so Back opens
		// LeftAndRightActivity and closes this screen.
		if (this.getIntent().getBooleanExtra("NOTIFICATION_ISSTARTACTIVITY", false)) {
			Intent intent = new Intent(new_ChatActivity.this, LeftAndRightActivity.class);
			startActivity(intent);
			this.finish();
		} else
			super.onBackPressed();

	}

	/**
	 * Posts a sound notification that cancels itself when tapped. It always uses id 0, so each
	 * call replaces the previous one.
	 */
	protected void setNotiType(int iconId, String s) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent appIntent = PendingIntent.getActivity(this, 0, intent, 0);

		Notification myNoti = new Notification();
		myNoti.icon = iconId;
		myNoti.tickerText = s;
		myNoti.defaults = Notification.DEFAULT_SOUND;
		myNoti.flags |= Notification.FLAG_AUTO_CANCEL;
		myNoti.setLatestEventInfo(this, "QQ消息", s, appIntent);
		mNotificationManager.notify(0, myNoti);
	}

	public boolean onContextItemSelected(MenuItem item) {
		// Hands the pick to mHandler as a message carrying the handler code (group id) and the
		// position (item id).
		Message msg = new Message();
		msg.what = item.getGroupId();
		msg.arg1 = item.getItemId();
		mHandler.sendMessage(msg);
		return super.onContextItemSelected(item);
	}

	/**
	 * The takeBattery rows of a car-reminder conversation, shown when flag is 1.
	 */
	private static List<SubMsgInfo> listDuanDian = new ArrayList<SubMsgInfo>();
	/**
	 * The other car-reminder rows, shown when flag is 0.
	 */
	private static List<SubMsgInfo> listCheWu = new ArrayList<SubMsgInfo>();
	/**
	 * Rebuilds both sublists from the given rows, parsing every body as WarnInfo. A row whose flag
	 * is anything but takeBattery, including a null flag, goes to listCheWu.
	 */
	public void getDuanDianNotice(List<SubMsgInfo> listMsg) {
		listDuanDian.clear();
		listCheWu.clear();
		for (int i = 0; i < listMsg.size(); i++) {
			SubMsgInfo subMsgInfo = listMsg.get(i);
			String data = subMsgInfo.getMsgBody();
			Gson gson = new Gson();
			WarnInfo warn = gson.fromJson(data, WarnInfo.class);
			if("takeBattery".equals(warn.getMsgFlag()))
				    listDuanDian.add(subMsgInfo);
			else
				listCheWu.add(subMsgInfo);
		}
	}

	/**
	 * A complaint conversation (type 1) counts as handled once any row body contains this text;
	 * handleSendViewAble then hides the send bar.
	 */
	private String Flag_isHasComplaint = "已经处理";

	/**
	 * Builds the survey shown for one type-3 row: the body is parsed as OptionInfo for the title,
	 * description, expiry and options. Any stored VoteInfo for the row's msgId marks it as voted.
	 */
	private SurveryInfo getSurveryInfo(SubMsgInfo subMsgInfo) {
		SurveryInfo surveryInfo = new SurveryInfo();

		surveryInfo.setMsgId(subMsgInfo.getMsgId());
		surveryInfo.setMsgType(subMsgInfo.getMsgType());
		surveryInfo.setShopUid(mMsgInfo.getShopUid());
		surveryInfo.setUserId(mMsgInfo.getUserId());

		String data = subMsgInfo.getMsgBody();
		Gson gson = new Gson();
		OptionInfo info = gson.fromJson(data, OptionInfo.class);
		surveryInfo.setOptInfo(info);

		surveryInfo.setTitle(info.getTitle());
		surveryInfo.setDescribe_option(info.getDescription());
		surveryInfo.setTime(info.getExpireTime());
		// Only the first stored vote for a msgId is used.
		List<VoteInfo> listVoteInfo = mFinalDb.findAllByWhere(VoteInfo.class, "msgid='" + sqlEscape(subMsgInfo.getMsgId()) + "'");

		Set<String> setVoted = new HashSet<String>();
		if (listVoteInfo.size() > 0) {
			VoteInfo voteInfo = listVoteInfo.get(0);
			// The stored vote options are JSON; they become the survey's votedInfo, which
			// getSurveyView uses to check the chosen buttons.
			List<SubOption> ls = new Gson().fromJson(voteInfo.getVoteOptions(), new TypeToken<List<SubOption>>() {
			}.getType());
			voteInfo.setOptions(ls);

			for (int i = 0; i < ls.size(); i++) {
				setVoted.add(ls.get(i).getOptionId());
			}

			surveryInfo.setVoted(true);
			surveryInfo.setVotedInfo(ls);
		} else {
			surveryInfo.setVoted(false);
		}

		return surveryInfo;
	}

	/**
	 * Parses a "year-month-day" string. The month is reduced by one because Calendar months start
	 * at zero. Hour 24 rolls over to midnight at the start of the next day, so the result stays
	 * true until the named day has fully passed.
	 */
	private static boolean isDateAfter(String strDate) {
		Calendar mCalendar = Calendar.getInstance();
		Calendar tempCalendar = Calendar.getInstance();
		int year = Integer.parseInt(strDate.split("-")[0]);
		int month = Integer.parseInt(strDate.split("-")[1]) - 1;
		int day = Integer.parseInt(strDate.split("-")[2]);
		tempCalendar.set(year, month, day, 24, 0, 0);

		return tempCalendar.after(mCalendar);
	}

	/**
	 * Picks one of several row layouts: an order header, a complaint header, a survey card, a news
	 * card, a car reminder, or an incoming or outgoing chat bubble.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context cxt;
		/**
		 * Caches the last header or survey view built. getView reuses it for an order header at
		 * position 0, so the order view is inflated only once per adapter.
		 */
		private View mFirstView;

		public MyAdapter(new_ChatActivity formClient) {
			cxt = formClient;
		}

		@Override
		public int getCount() {
			// Must count the same list that getItemViewType and getView index, which is chosen by
			// flag.
			return flag == 0 ? listCheWu.size() : (flag==1?listDuanDian.size():listMsg.size());
		}

		@Override
		public Object getItem(int position) {
			return listMsg.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public int getViewTypeCount() {
			// getItemViewType returns values 0 to 7, so the framework needs eight view types.
			return 8;
		}

		@Override
		public int getItemViewType(int position) {
			int type;
			if(flag == 0)
				type = Integer.parseInt(listCheWu.get(position).getMsgType());
			else if(flag == 1)
				type = Integer.parseInt(listDuanDian.get(position).getMsgType());
			else
				type = Integer.parseInt(listMsg.get(position).getMsgType());
			
			if (position == 0) {
				if (type == 2) {
					return 0;
				} else if (type == 1) {
					return 1;
				} else if (type == 3) {
					return 2;
				}
			}

			if (type == 3)
				return 2;
			else if (type == 0) {
				if (CommonHelper.isGoodJson(listMsg.get(position).getMsgBody()))
					return 3;
				else
					return 6;
			} else if (type == 7 || type == 5) {
				return 7;
			} else
				return listMsg.get(position).getMsgIsOut().equals("0") ? 4 : 5;
		}

		/**
		 * Builds the order header from the first row. A JSON body fills in the tips, type, time
		 * and a cancel button; any other body is shown as plain text.
		 */
		private View getOrderView() {
			View convertView = LayoutInflater.from(cxt).inflate(R.layout.order_item, null);
			String data = listMsg.get(0).getMsgBody();
			if (CommonHelper.isGoodJson(data)) {

				OrderInfo info = new Gson().fromJson(data, OrderInfo.class);
				TextView orderText = (TextView) convertView.findViewById(R.id.order_text);
				orderText.setText(info.getOrderTips());

				TextView orderType = (TextView) convertView.findViewById(R.id.order_type);
				orderType.setText("[" + info.getOrderTypeName() + "]");

				TextView orderTime = (TextView) convertView.findViewById(R.id.order_time);
				orderTime.setText(info.getOrderTime());

				TextView title = (TextView) convertView.findViewById(R.id.title);
				if (mMsgInfo != null) {

					title.setText(mMsgInfo.getTitle());
				}

				final ImageButton btncancel = (ImageButton) convertView.findViewById(R.id.btncancel);
				btncancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The cancel request uses msgType -2 with the shop uid and the first row's
						// msgId.
						String data = String.format("{\"msgType\":\"-2\",\"shopUid\":\"%s\",\"msgId\":\"%s\"}",
								mMsgInfo.getShopUid(), listMsg.get(0).getMsgId());

						MessageSender ms = new MessageSender();
						ms.SendMessage(new_ChatActivity.this, data, new ReceiptReceiveListener() {

							@Override
							public void onReceiptTimeOut(String fromJid, String toJid, String receiptId) {

							}

							@Override
							public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
								// Once the cancel is confirmed, the button is disabled, the
								// MainMsgInfo rows with this msgId are deleted, the new-message
								// broadcast goes out and the screen closes.
								btncancel.setEnabled(false);
								mFinalDb.deleteByWhere(MainMsgInfo.class, "msgId='" + sqlEscape(mMsgInfo.getMsgId()) + "'");
								Intent newMsgIntent = new Intent("cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
								sendBroadcast(newMsgIntent);
								new_ChatActivity.this.finish();
							}
						});
					}
				});

			} else {

				TextView orderText = (TextView) convertView.findViewById(R.id.order_text);
				orderText.setText(data);
			}
			mFirstView = convertView;
			return convertView;
		}

		/**
		 * Builds the complaint header from the first row's body and time. It is inflated again on
		 * each call.
		 */
		private View getComplaintView() {
			View convertView = LayoutInflater.from(cxt).inflate(R.layout.complaint_item, null);
			String data = listMsg.get(0).getMsgBody();

			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			if (mMsgInfo != null) {
				title.setText("投诉: " + mMsgInfo.getTitle());
				time.setText(listMsg.get(0).getMsgTime());
			}

			TextView txt = (TextView) convertView.findViewById(R.id.message_text);

			txt.setText(data);
			mFirstView = convertView;
			return convertView;
		}

		private View getSurveyView(int position, View convertView) {
			SurveryHolder holder;
			if (convertView == null) {

				convertView = LayoutInflater.from(cxt).inflate(R.layout.survey_item, null);

				holder = new SurveryHolder();
				holder.groupRdiView = (RadioGroup) convertView.findViewById(R.id.radioGroup1);
				holder.groupChbView = (LinearLayout) convertView.findViewById(R.id.checkBoxGroup1);

				holder.message = (TextView) convertView.findViewById(R.id.message_text);
				holder.Title = (TextView) convertView.findViewById(R.id.context);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.btnVote = (Button) convertView.findViewById(R.id.btnvote);

				convertView.setTag(holder);
			} else {
				holder = (SurveryHolder) convertView.getTag();
			}
			final SurveryInfo surInfo = listSurvery.get(position);
			final RadioGroup groupRdiView = holder.groupRdiView;
			final LinearLayout groupChbView = holder.groupChbView;
			if (!mButtonMap.containsKey(surInfo.getMsgId())) {
				mButtonMap.put(surInfo.getMsgId(), new ArrayList<CompoundButton>());
			}
			TextView txt = holder.message;

			txt.setText(surInfo.getTitle());
			holder.Title.setText(surInfo.getDescribe_option());
			final Button btnVote = holder.btnVote;
			btnVote.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// No selection has been made in any survey yet.
					if (mOptionValues.size() == 0) {
						Toast.makeText(cxt, "您未选择任何选项", Toast.LENGTH_SHORT).show();
						return;
					}
					// Collects only the selections for this survey's msgId.
					if (mOptionValues.containsKey(surInfo.getMsgId())) {
						HashSet<Object> TempOptionValues = (HashSet<Object>) mOptionValues.get(surInfo.getMsgId());

						if (TempOptionValues.size() == 0) {
							Toast.makeText(cxt, "您未选择任何选项", Toast.LENGTH_SHORT).show();
							return;
						}
						Iterator<Object> it = TempOptionValues.iterator();
						final List<SubOption> listOptions = new ArrayList<SubOption>();
						while (it.hasNext()) {

							String id = (String) it.next();
							SubOption op = new SubOption();
							op.setOption(mOptionMap.get(id));
							// The tag is split on a regex with $ escaped: "abc@$@7" gives option
							// id "7", and the option text comes from mOptionMap under the full
							// tag.
							op.setOptionId(id.split("@\\$@")[1]);

							listOptions.add(op);
						}
						String strCont = new Gson().toJson(listOptions, new TypeToken<List<SubOption>>() {
						}.getType());

						final VoteInfo voteInfo = new VoteInfo();
						voteInfo.setMsgId(surInfo.getMsgId());
						voteInfo.setVoteOptions(strCont);

						MainMsgInfo mainInfo = new MainMsgInfo();
						mainInfo.setMsgBody(strCont);
						// For msgIds starting with zdmyddc, only the text before the first '-' is
						// sent, so "zdmyddc-12" is sent as "zdmyddc".
						if (surInfo.getMsgId().startsWith("zdmyddc")) {
							mainInfo.setMsgId(surInfo.getMsgId().split("-")[0]);
						} else
							mainInfo.setMsgId(surInfo.getMsgId());
						mainInfo.setMsgType(surInfo.getMsgType());
						mainInfo.setShopUid(surInfo.getShopUid());
						mainInfo.setUserId(surInfo.getUserId());

						Gson gson = new Gson();
						String data = gson.toJson(mainInfo, MainMsgInfo.class);
						final MessageSender ms = new MessageSender();
						// After a receipt the vote is saved, every button of this survey is
						// disabled, and surInfo is marked voted, so the next bind shows it as
						// already answered.
						ms.SendMessage(new_ChatActivity.this, data, new ReceiptReceiveListener() {

							@Override
							public void onReceiptTimeOut(String fromJid, String toJid, String receiptId) {

							}

							@Override
							public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
								groupRdiView.setEnabled(false);
								groupChbView.setEnabled(false);
								btnVote.setVisibility(View.GONE);
								mFinalDb.save(voteInfo);
								for (int i = 0; i < mButtonMap.get(surInfo.getMsgId()).size(); i++) {
									mButtonMap.get(surInfo.getMsgId()).get(i).setEnabled(false);
								}

								surInfo.setVoted(true);
								surInfo.setVotedInfo(listOptions);
							}
						});

					} else {
						Toast.makeText(cxt, "您未选择任何选项", Toast.LENGTH_SHORT).show();
					}

				}
			});

			// A survey is expired once isDateAfter reports that its expiry day has passed.
			boolean isExpire = !isDateAfter(surInfo.getOptInfo().getExpireTime());
			if (!isExpire) {
				holder.time.setText("截止日期: " + surInfo.getTime());
			} else {
				holder.time.setText(
						TextUtil.getHighLightSp("%s" + surInfo.getTime(), "已过期: ", R.style.Text_red_small, 0xFF0000));
			}
			Set<String> setVoted = new HashSet<String>();
			// The vote button shows only for a survey that is neither voted nor expired.
			if (surInfo.isVoted() && surInfo.getVotedInfo().size() > 0) {
				for (int i = 0; i < surInfo.getVotedInfo().size(); i++) {
					setVoted.add(surInfo.getVotedInfo().get(i).getOptionId());
				}
				btnVote.setVisibility(View.GONE);
			} else {
				if (isExpire)
					btnVote.setVisibility(View.GONE);
				else
					btnVote.setVisibility(View.VISIBLE);
			}

			// Multiple-choice surveys use checkboxes; the others use radio buttons.
			if (surInfo.getOptInfo().isIfMultiple()) {
				groupRdiView.setVisibility(View.GONE);
				groupChbView.setVisibility(View.VISIBLE);
				// Old option buttons are removed first because a recycled view may still hold
				// another survey's options.
				groupChbView.removeAllViews();
				for (int i = 0; i < surInfo.getOptInfo().getOptions().size(); i++) {
					SubOption subop = surInfo.getOptInfo().getOptions().get(i);
					CheckBox btn = (CheckBox) LayoutInflater.from(cxt).inflate(R.layout.chbox, null);
					btn.setTag(surInfo.getMsgId() + "@$@" + subop.getOptionId());
					btn.setText(subop.getOption());
					btn.setFocusable(false);
					mButtonMap.get(surInfo.getMsgId()).add(btn);

					if (setVoted.size() > 0) {
						btn.setEnabled(false);
						btn.setChecked(setVoted.contains(subop.getOptionId()));
					}
					if (isExpire) {
						btn.setEnabled(false);
					}

					// Keeps the option text under its tag so the vote can send both the id and the
					// text.
					mOptionMap.put(surInfo.getMsgId() + "@$@" + subop.getOptionId(), subop.getOption());
					groupChbView.addView(btn);
					btn.setOnClickListener(mOptionListener);

				}
			} else {
				groupChbView.setVisibility(View.GONE);
				groupRdiView.setVisibility(View.VISIBLE);
				groupRdiView.removeAllViews();
				for (int i = 0; i < surInfo.getOptInfo().getOptions().size(); i++) {
					SubOption subop = surInfo.getOptInfo().getOptions().get(i);
					RadioButton btn = (RadioButton) LayoutInflater.from(cxt).inflate(R.layout.rb, null);
					btn.setTag(surInfo.getMsgId() + "@$@" + subop.getOptionId());

					// "my#" options show a satisfaction label for the numbers 1 to 5; any other
					// number leaves the text empty.
					if (subop.getOption().startsWith(MSG_TYPE_MYD_PREFIX)) {
						String op = subop.getOption();
						String temp = op.substring(op.indexOf(MSG_TYPE_MYD_PREFIX) + MSG_TYPE_MYD_PREFIX.length());
						String strTemp = "";
						switch (Integer.parseInt(temp)) {
						case 1:
							strTemp = "相当不满意";
							break;
						case 2:
							strTemp = "不满意";
							break;
						case 3:
							strTemp = "合格";
							break;
						case 4:
							strTemp = "满意";
							break;
						case 5:
							strTemp = "非常满意";
							break;
						}
						btn.setText(strTemp);
					} else
						btn.setText(subop.getOption());
					btn.setFocusable(false);
					mButtonMap.get(surInfo.getMsgId()).add(btn);

					groupRdiView.addView(btn);

					btn.setOnClickListener(mOptionListener);
					mOptionMap.put(surInfo.getMsgId() + "@$@" + subop.getOptionId(), subop.getOption());
					if (setVoted.size() > 0) {
						btn.setEnabled(false);
						btn.setChecked(setVoted.contains(subop.getOptionId()));
					}

					if (isExpire) {
						btn.setEnabled(false);
					}

				}

			}

			mFirstView = convertView;
			return convertView;
		}

		/**
		 * Maps a survey msgId to the set of selected option tags.
		 */
		private HashMap<String, HashSet<Object>> mOptionValues = new HashMap<String, HashSet<Object>>();
		/**
		 * Maps an option tag to its option text.
		 */
		private HashMap<String, String> mOptionMap = new HashMap<String, String>();

		/**
		 * Maps a survey msgId to its option buttons, which are disabled after a successful vote.
		 */
		private HashMap<String, ArrayList<CompoundButton>> mButtonMap = new HashMap<String, ArrayList<CompoundButton>>();

		/**
		 * A checkbox adds or removes its tag in the survey's set. A radio button replaces the
		 * whole set with its own tag, so a single-choice survey keeps at most one selection.
		 */
		private android.view.View.OnClickListener mOptionListener = new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = (String) v.getTag();
				String[] ss = tag.split("@\\$@");
				if (v instanceof CheckBox) {
					CheckBox chb = (CheckBox) v;

					if (chb.isChecked()) {
						if (mOptionValues.containsKey(ss[0])) {
							(mOptionValues.get(ss[0])).add(tag);

						} else {
							HashSet<Object> hash = new HashSet<Object>();
							hash.add(tag);
							mOptionValues.put(ss[0], hash);

						}

					} else {
						if (mOptionValues.containsKey(ss[0])) {
							(mOptionValues.get(ss[0])).remove(tag);
						}

					}
				} else if (v instanceof RadioButton) {
					if (mOptionValues.containsKey(ss[0])) {
						mOptionValues.get(ss[0]).clear();
						mOptionValues.get(ss[0]).add(tag);

					} else {
						HashSet<Object> hash2 = new HashSet<Object>();
						hash2.add(tag);
						mOptionValues.put(ss[0], hash2);

					}
				}
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			int type;
			if(flag == 0)
				type = Integer.parseInt(listCheWu.get(position).getMsgType());
			else if(flag == 1)
				type = Integer.parseInt(listDuanDian.get(position).getMsgType());
			else
				type = Integer.parseInt(listMsg.get(position).getMsgType());

			if (position == 0) {
				if (type == 2) {
					// The order header is inflated once and reused on later calls.
					return mFirstView != null ? mFirstView : getOrderView();
				} else if (type == 1) {
					return getComplaintView();
				} else if (type == 3) {
					return getSurveyView(position, convertView);
				}

			}
			if (type == 3) {
				return getSurveyView(position, convertView);
			}
			final ViewHolder holder1;
			inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			boolean bFace = false;
			int viewType = getItemViewType(position);
			Log.e("ChatDebug", "viewType===" + viewType);
			// Builds a new holder when the view is new or has no tag; otherwise the recycled
			// holder is reused.
			if (convertView == null || convertView.getTag() == null) {
				holder1 = new ViewHolder();
				switch (viewType) {
				case 4:
					convertView = inflater.inflate(R.layout.formclient_chat_in, null);
					holder1.dateView = (TextView) convertView.findViewById(R.id.formclient_row_date);
					holder1.msgView = (TextView) convertView.findViewById(R.id.formclient_row_msg);
					holder1.face = (ImageView) convertView.findViewById(R.id.loctionpic);
					break;
				case 5: // 本人
					convertView = inflater.inflate(R.layout.formclient_chat_out, null);
					bFace = true;
					holder1.dateView = (TextView) convertView.findViewById(R.id.formclient_row_date);
					holder1.msgView = (TextView) convertView.findViewById(R.id.formclient_row_msg);
					holder1.face = (ImageView) convertView.findViewById(R.id.loctionpic);
					break;
				case 3: // 消息全文
					convertView = inflater.inflate(R.layout.reader_app_list_item, null);
					holder1.title = (TextView) convertView.findViewById(R.id.reader_app_item_title_tv);
					holder1.dateView = (TextView) convertView.findViewById(R.id.reader_app_item_date_tv);
					holder1.msgView = (TextView) convertView.findViewById(R.id.reader_app_item_content_tv);
					holder1.face = (ImageView) convertView.findViewById(R.id.reader_app_item_photo_iv);
					break;
				case 6:
					convertView = inflater.inflate(R.layout.reader_app_list_item, null);
					holder1.title = (TextView) convertView.findViewById(R.id.reader_app_item_title_tv);
					holder1.dateView = (TextView) convertView.findViewById(R.id.reader_app_item_date_tv);
					holder1.msgView = (TextView) convertView.findViewById(R.id.reader_app_item_content_tv);
					holder1.face = (ImageView) convertView.findViewById(R.id.reader_app_item_photo_iv);
					break;
				case 7: // 车务提醒
					convertView = inflater.inflate(R.layout.item_list_msg_car, null);
					holder1.title = (TextView) convertView.findViewById(R.id.reader_app_item_title_tv);
					holder1.dateView = (TextView) convertView.findViewById(R.id.reader_app_item_date_tv);
					holder1.msgView = (TextView) convertView.findViewById(R.id.reader_app_item_content_tv);
					holder1.face = (ImageView) convertView.findViewById(R.id.reader_app_item_photo_iv);
					holder1.user = (TextView) convertView.findViewById(R.id.reader_app_item_time_tv);
					break;
				}
				convertView.setTag(holder1);
			} else {
				holder1 = (ViewHolder) convertView.getTag();
				// On a recycled view bFace is still false, so it is set again for outgoing rows,
				// which show the user's own avatar.
				if (viewType == 5)
					bFace = true;
			}
			// The date and the type come from the list chosen by flag.
			String msgtype;
			if(flag == 0){
				holder1.dateView.setText(listCheWu.get(position).getMsgTime());
				msgtype = listCheWu.get(position).getMsgType();
			}else if(flag == 1){
				holder1.dateView.setText(listDuanDian.get(position).getMsgTime());
				msgtype = listDuanDian.get(position).getMsgType();
			}else{
				holder1.dateView.setText(listMsg.get(position).getMsgTime());
				msgtype = listMsg.get(position).getMsgType();
			}

			// An incoming order row shows the new appointment time before the tips when the time
			// is non-empty, and only the tips otherwise.
			if (msgtype.equals("2") && viewType == 4) {
				OrderInfo info = new Gson().fromJson(listMsg.get(position).getMsgBody(), OrderInfo.class);
				String str;
				if (info.getOrderTime().length() > 0)
					str = String.format("预约时间已经变更为【%s】\r\n%s", info.getOrderTime(), info.getOrderTips());
				else
					str = String.format("%s", info.getOrderTips());
				holder1.msgView.setText(str);
			} else
				holder1.msgView.setText(listMsg.get(position).getMsgBody());

			// News cards replace the default text with the parsed title, time and content.
			if (viewType == 3) {
				String data = listMsg.get(position).getMsgBody();
				Gson gson = new Gson();
				ComplexMsgInfo cmsg = gson.fromJson(data, ComplexMsgInfo.class);
				holder1.title.setText(cmsg.getTitle());
				holder1.dateView.setText(cmsg.getTime());
				holder1.msgView.setText(cmsg.getContent());
				RelativeLayout relBanner = (RelativeLayout) convertView.findViewById(R.id.rel_banner);
				// The banner and the image show only when the card names an image.
				if (cmsg.getImage() != null && cmsg.getImage().length() > 0) {
					imageLoader.displayImage("http://www.app-server.example:8081/fileload/" + cmsg.getImage(), holder1.face, options,
							animateFirstListener);
					holder1.face.setVisibility(View.VISIBLE);
					relBanner.setVisibility(View.VISIBLE);
				} else {
					relBanner.setVisibility(View.GONE);
					holder1.face.setVisibility(View.GONE);
				}
			} else if (bFace) {
				// A cached avatar is set at once; otherwise the callback sets it when loading
				// finishes.
				Bitmap cachedImage = FaceLoader.getInstanse().PushImageByUid(UserManager.getInstance().GetUserName(),
						new ImageCallback() {

							@Override
							public void imageLoaded(Bitmap imageDrawable, String uid) {
								if (imageDrawable != null)
									holder1.face.setImageBitmap(imageDrawable);
							}
						});
				if (cachedImage != null)
					holder1.face.setImageBitmap(cachedImage);
			} else if (viewType == 6) {
				// Non-JSON type-0 rows show a blank placeholder image.
				holder1.face.setImageResource(R.drawable.loadblank);
			} else if (viewType == 7) {
				String data;
				// Car-reminder rows read from the list chosen by flag. With flag -1 they read
				// listMsg, which covers all rows.
				if (flag == 1) {
					 data = listDuanDian.get(position).getMsgBody();
				} else if (flag == 0) {
					 data = listCheWu.get(position).getMsgBody();
				} else {
					 data = listMsg.get(position).getMsgBody();
				}
				Log.e("ChatDebug", "车务提醒:/n" + data);
				// Any parse or format error falls to the catch block, which shows the raw body as
				// a plain text row.
				try {
					Gson gson = new Gson();
					WarnInfo cmsg = gson.fromJson(data, WarnInfo.class);
					holder1.title.setText(MessageFlag.getFlagDescribe(cmsg.getMsgFlag()));
					holder1.dateView.setText(cmsg.getTime());
					holder1.msgView.setText(TextUtil.getHighLightBlueString(cmsg.getContent()));
					holder1.user.setVisibility(View.VISIBLE);
					holder1.user.setBackgroundResource(MessageFlag.getFlagIcon(cmsg.getMsgFlag()));
					if (TextUtils.isEmpty(cmsg.getCoordinate())) {
						holder1.face.setVisibility(View.GONE);
					} else {
						// The coordinate is "x,y" in integers, converted to map coordinates. A
						// static map image is shown, and tapping it opens BaiduMapActivity at that
						// point.
						String[] xy = cmsg.getCoordinate().split(",");
						Lg.i(this, "coord->:" + cmsg.getCoordinate());

						// Only exactly two parts are used; any other shape hides the image.
						if (xy != null && xy.length == 2) {
							final Point pt = new BaiduMapUtil().toBaiduXY(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));

							final String coor = new StringBuilder(String.valueOf(pt.getLongitude())).append(",").append(pt.getLatitude()).toString();
							String url = String
									.format("http://api.map.baidu.com/staticimage?center=%s&width=300&height=200&zoom=12&markers=%s&markerStyles=-1,http://api.map.baidu.com/images/marker_red.png,-1,23,25",
											coor, coor);
							Lg.i(this, new StringBuilder("coord to baodu:").append(url).toString());
							holder1.face.setVisibility(View.VISIBLE);
							ImageLoader.getInstance().displayImage(url, holder1.face);							
							holder1.msgView.setText(new StringBuilder(String.valueOf(cmsg.getContent())).append(",").append(MessageFlag.getFlagDescribe(cmsg.getMsgFlag())).append("地点").toString());
							holder1.face.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									Intent intent = new Intent();
									intent.setClass(new_ChatActivity.this, BaiduMapActivity.class);
									MapInfo mMapinfo = new MapInfo();
									mMapinfo.setFlag(0);
									mMapinfo.setLat(pt.getLatitude());
									mMapinfo.setLon(pt.getLongitude());
									intent.putExtra("DATA_MAPINFO", mMapinfo);

									CommonHelper.startActivityByIntent(new_ChatActivity.this, intent);
								}
							});

						} else
							holder1.face.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					// Fallback for bodies that fail to parse or format: a generic title, the
					// current time, the raw text and the default flag icon.
					e.printStackTrace();
					holder1.title.setText("文本消息");
					holder1.dateView.setText(TimeRender.getDate());
					holder1.msgView.setText("" + TextUtil.getHighLightBlueString(data));
					holder1.face.setVisibility(View.GONE);
					holder1.user.setBackgroundResource(MessageFlag.getFlagIcon(""));
				}
			} else {
				// Reached only by incoming chat rows (view type 4), which show the default icon.
				holder1.face.setImageResource(R.drawable.icon_4s);
			}
			return convertView;
		}
	}

	/**
	 * The field user exists only in the car-reminder layout, so it is set only for view type 7.
	 */
	class ViewHolder {
		TextView title;
		TextView dateView;
		TextView msgView;
		ImageView face;
		TextView user;
	}

	/**
	 * Holds the views of a survey card so a recycled view can be rebound without repeated lookups.
	 */
	class SurveryHolder {
		TextView Title;
		TextView message;
		TextView time;
		RadioGroup groupRdiView;
		LinearLayout groupChbView;
		Button btnVote;
	}

	/**
	 * Fades an image in over 500 ms the first time its URI is shown. The static synchronized list
	 * is shared by all instances, so the fade runs once per URI while the process lives.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Loads the rows for the conversation type off the main thread and installs them on the main
	 * thread.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Private to each task, so loads running at the same time do not write into the same list.
		 */
		private List<SubMsgInfo> loadedMsg = new ArrayList<SubMsgInfo>();
		private List<SurveryInfo> loadedSurvery = new ArrayList<SurveryInfo>();

		@Override
		protected Integer doInBackground(Integer... params) {
			// This runs on a background thread while the adapter may still be reading the shared
			// lists on the main thread, so rows are loaded into this task's own lists and swapped
			// in by onPostExecute.
			if (mMsgInfo.getMsgType().equals("5") || mMsgInfo.getMsgType().equals("7"))
				loadedMsg = mFinalDb.findAllByWhere(SubMsgInfo.class,
						"(msgType = '7' and msgId='" + sqlEscape(mMsgInfo.getUserId()) + "_7')" + " or (msgId='"
								+ sqlEscape(mMsgInfo.getUserId()) + "_5' and  msgType='5')");
			else if (mMsgInfo.getMsgType().equals("0")) {
				loadedMsg = mFinalDb.findAllByWhere(SubMsgInfo.class,
						"msgId='" + sqlEscape(mMsgInfo.getUserId()) + "' and  msgType='0'");
			} else if (mMsgInfo.getMsgType().equals("3")) {
				loadedMsg = mFinalDb.findAllByWhere(SubMsgInfo.class,
						" msgType='3' and userId='" + sqlEscape(mMsgInfo.getUserId()) + "'");
				// Survey infos are built in the same order as the rows, keeping the two lists
				// aligned by index.
				for (int i = 0; i < loadedMsg.size(); i++)
					loadedSurvery.add(getSurveryInfo(loadedMsg.get(i)));
			} else {
				loadedMsg = mFinalDb.findAllByWhere(SubMsgInfo.class,
						"msgId='" + sqlEscape(mMsgInfo.getMsgId()) + "' and  msgType='" + sqlEscape(mMsgInfo.getMsgType()) + "'");
			}
			// The result is not used by onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(Integer flag) {
			// Replaces both shared lists at once on the main thread.
			listMsg = loadedMsg;
			listSurvery = loadedSurvery;
			// Car-reminder sublists are rebuilt from the new rows before the adapter reads them.
			if (mMsgInfo.getMsgType().equals("5") || mMsgInfo.getMsgType().equals("7"))
				getDuanDianNotice(listMsg);
			// A new adapter is created on every load, which also drops its cached header view.
			adapter = new MyAdapter(new_ChatActivity.this);

			listview.setAdapter(adapter);

			// With five or more rows the list fills from the bottom; with four or fewer it fills
			// from the top.
			if (listMsg.size() > 4) {
				listview.setStackFromBottom(true);
			} else
				listview.setStackFromBottom(false);
			if (listMsg == null || listMsg.size() == 0) {
				mNotice.setText(" ");
				ImageView ivTip = (ImageView) findViewById(R.id.iv_tip);
				ivTip.setImageResource(R.drawable.tip_empty);
			} else {
				mNotice.setVisibility(View.GONE);
				 ((ImageView) findViewById(R.id.iv_tip)).setVisibility(View.GONE);
				handleSendViewAble();
			}
		}
	}

	/**
	 * Hides the send bar for a complaint once any row contains the handled marker. For an order,
	 * it hides the bar when the conversation's own body has an order time.
	 */
	public void handleSendViewAble() {
		if (this.listMsg == null || this.listMsg.size() == 0 || mMsgInfo == null)
			return;
		if (mMsgInfo.getMsgType().equals("1")) {
			for (int i = 0; i < listMsg.size(); i++) {
				if (TextUtils.isEmpty(listMsg.get(i).getMsgBody())) {
					continue;
				} else if (listMsg.get(i).getMsgBody().contains(Flag_isHasComplaint)) {
					if (new_ChatActivity.mLinearTop != null)
						new_ChatActivity.mLinearTop.setVisibility(View.GONE);
					return;
				}
			}
		} else if (mMsgInfo.getMsgType().equals("2")) {
			OrderInfo orderInfo = new Gson().fromJson(mMsgInfo.getMsgBody(), OrderInfo.class);
			if (orderInfo.getOrderTime().length() > 0) {
				if (new_ChatActivity.mLinearTop != null)
					new_ChatActivity.mLinearTop.setVisibility(View.GONE);
			}
		}
	}

	public class NewMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cn.alvato.carbox.BROADCAST_NEW_MESSAGE".equals(action)) {
				// Every matching broadcast starts a new load, including those this activity sends
				// after deletes and cancels.
				new GetDataTask().execute(0);
			}
		}

	}

	/**
	 * Message code 1 carries a SubMsgInfo in obj and appends it to the open conversation on the
	 * main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				final SubMsgInfo info = (SubMsgInfo) msg.obj;
				listMsg.add(info);

				// A survey row also gets its SurveryInfo appended, keeping listSurvery aligned
				// with listMsg.
				if (info.getMsgType().equals("3")) {
					SurveryInfo sinfo = getSurveryInfo(info);
					listSurvery.add(sinfo);
				} else if (info.getMsgType().equals("2")) {
					OrderInfo orderInfo = new Gson().fromJson(info.getMsgBody(), OrderInfo.class);
					if (orderInfo.getOrderTime().length() > 0) {
						if (mLinearTop != null)
							mLinearTop.setVisibility(View.GONE);
					}
				} else if (info.getMsgType().equals("1")) {

				}

				// Rebuilds the car-reminder sublists so the views chosen by flag include the new
				// row.
				getDuanDianNotice(listMsg);

				mNotice.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;

			}
		};
	};
}
