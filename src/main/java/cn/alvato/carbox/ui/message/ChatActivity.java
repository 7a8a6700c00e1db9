/*
 * Shows one stored conversation as a list with the newest row first. The conversation is chosen by
 * the MainMsgInfo in the launch intent, and its rows can be text, order, complaint, survey, news
 * or car alerts. GetDataTask reads the rows from the local FinalDb on a background thread, using a
 * key that depends on the message type and the flag extra. It then swaps them into listMsg and
 * listSurvery and builds a fresh MyAdapter. Sending text, voting and cancelling an order go
 * through MessageSender and change local state only when a receipt arrives. Context-menu deletes
 * run on mHandler, and each change sends the new-message broadcast, which this activity also
 * receives and answers by reloading.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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
import cn.alvato.chat.service.OutTimerThread;
import cn.alvato.user.UserManager;
import cn.alvato.util.FaceLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseSwipeBackActivity {
	/**
	 * Marks a satisfaction-scale survey option: the text after this prefix is parsed as a number
	 * from 1 to 5 and shown as a fixed label instead of the raw option.
	 */
	public static final String MSG_TYPE_MYD_PREFIX = "my#";
	private ListView listview;
	private EditText msgText;
	/**
	 * Rows of the open conversation with the newest first, because every query orders by msgTime
	 * DESC. GetDataTask replaces the whole list, so list positions equal indexes here.
	 */
	private List<SubMsgInfo> listMsg = new ArrayList<SubMsgInfo>();
	/**
	 * Runs parallel to listMsg for type 3 conversations: entry i is built from listMsg entry i, so
	 * both lists must gain and lose entries at the same index.
	 */
	private List<SurveryInfo> listSurvery = new ArrayList<SurveryInfo>();
	private MyAdapter adapter;
	/**
	 * Static, and reassigned by every init call, so the most recently created instance's database
	 * handle is the one in use.
	 */
	private static FinalDb mFinalDb;
	private ChatManagerListener mChatManagerListener;
	private MessageListener mMessageListener;
	private NotificationManager mNotificationManager;
	private TextView mNotice;
	/**
	 * The conversation on screen. Its msgType ("0", "1", "2", "3", "5", "7" or another) picks the
	 * query, the title, whether the send bar shows and how clear-all deletes.
	 */
	private MainMsgInfo mMsgInfo;
	/**
	 * Points at the same view as linearsend. It is hidden once an order has a time or a complaint
	 * has been handled.
	 */
	private LinearLayout mLinearTop=null;
	private TextView chat_name;
	private View bar_btn_right;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener =   new AnimateFirstDisplayListener();
	String str;
	/**
	 * These two values double as context-menu group ids, so the chosen item's group id arrives
	 * here directly as msg.what.
	 */
	private final int HANDLE_MSG_TYPE_DEL = 1000;
	private final int HANDLE_MSG_TYPE_CLEAR = 1001;
	/**
	 * Stays -1 when the intent has no "flag" extra. A value of 1 selects only takeBattery alerts
	 * for types 5 and 7; -1 and 0 both select the other alerts, since every check tests flag==1.
	 */
	private int flag = -1;
	/**
	 * Runs the context-menu actions on the UI thread, posted by onContextItemSelected.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case HANDLE_MSG_TYPE_DEL:	
				// arg1 carries the list position, which the context menu stored as the item id.
				int pos = msg.arg1;
				if (pos<listMsg.size()) {
					SubMsgInfo info = listMsg.get(pos);
					// An incoming row with no database id cannot be deleted as an entity, so it is
					// matched by its stored fields instead.
					if (info.getId()==null && info.getMsgIsOut().equals("0")) {
						// An empty msgId is matched by body and time alone, so every incoming row
						// with the same text and timestamp is removed as well.
						if (info.getMsgId().length()==0) {
							mFinalDb.deleteByWhere(info.getClass(), "msgIsOut='0' and msgBody = '"+escapeSql(info.getMsgBody())+"' and msgTime='"+escapeSql(info.getMsgTime())+"'");
						}else {
							mFinalDb.deleteByWhere(info.getClass(), "msgId='"+escapeSql(info.getMsgId())+"' and msgIsOut='0' and msgBody = '"+escapeSql(info.getMsgBody())+"' and msgTime='"+escapeSql(info.getMsgTime())+"'");
						}
					}else {
						mFinalDb.delete(info);
					}
					// The row leaves the in-memory list only after the database delete, so
					// position still indexes the right row while the query is built.
					listMsg.remove(pos);
					// Keeps listSurvery aligned with listMsg; for a survey conversation both lists
					// hold the same number of entries.
					if (mMsgInfo.getMsgType().equals("3")) {
						listSurvery.remove(pos);

					}
					if (listMsg.size()==0) {
						mNotice.setVisibility(View.VISIBLE);
						mNotice.setText("没有任何消息");
					}
					adapter.notifyDataSetChanged();
					// This broadcast also reaches this activity's own NewMsgReceiver, which runs
					// GetDataTask again and rebuilds the list from the database.
					Intent newMsgIntent = new Intent("cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
					sendBroadcast(newMsgIntent);
				}
				break;
			case HANDLE_MSG_TYPE_CLEAR:
				if (mMsgInfo.getMsgType().equals("0")) {
					// Clearing uses the same key per type as the GetDataTask query, so all rows of
					// this conversation are removed. Types 5 and 7 are cleared together, limited to
					// this user's rows and to the alerts this screen shows (takeBattery or not, by flag).
					mFinalDb.deleteByWhere(SubMsgInfo.class, "msgId='"+escapeSql(mMsgInfo.getUserId())+"' and  msgType='0'");
				}else if(mMsgInfo.getMsgType().equals("5") || mMsgInfo.getMsgType().equals("7")){
					// With flag 1 this adds "and msgBody like ...", so only takeBattery rows are
					// cleared. With 0 or -1 it adds "and msgBody not like ...", so every other
					// alert is cleared.
					String battery = " and msgBody"+(flag==1 ? "" : " not")+" like '%msgFlag\":\"takeBattery\"%'";
					mFinalDb.deleteByWhere(SubMsgInfo.class, "msgId='"+escapeSql(mMsgInfo.getUserId())+"_5' and  msgType='5'"+battery);
					mFinalDb.deleteByWhere(SubMsgInfo.class, "msgId='"+escapeSql(mMsgInfo.getUserId())+"_7' and  msgType='7'"+battery);
				}else if(mMsgInfo.getMsgType().equals("3")){
					mFinalDb.deleteByWhere(SubMsgInfo.class, "userId='"+escapeSql(mMsgInfo.getUserId())+"' and  msgType='3'");
				}else {
					mFinalDb.deleteByWhere(SubMsgInfo.class, "msgId='"+escapeSql(mMsgInfo.getMsgId())+"' and  msgType='"+escapeSql(mMsgInfo.getMsgType())+"'");
				}
				// Both lists are emptied together so the adapter and the survey lookup by position
				// stay in step.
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
	};
	NewMsgReceiver mNewMsgReceiver = new  NewMsgReceiver();
	/**
	 * Expects what 1 with a SubMsgInfo in obj, and inserts that row at the top of the
	 * conversation.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				SubMsgInfo info = (SubMsgInfo) msg.obj;
				// Index 0 because the list is kept with the newest row first.
				listMsg.add(0, info);
				if (info.getMsgType().equals("3")) {
					SurveryInfo sinfo = getSurveryInfo(info);
					listSurvery.add(0, sinfo);
				}else if (info.getMsgType().equals("2")) {
					// An order that already has an orderTime hides the send bar, which is the same
					// rule handleSendViewAble applies to the conversation's own body.
					OrderInfo orderInfo = new Gson().fromJson(info.getMsgBody(), OrderInfo.class);
					if (orderInfo.getOrderTime().length()>0 && mLinearTop!=null) {
						mLinearTop.setVisibility(View.GONE);
					}
				}else {
					info.getMsgType().equals("1");
				}
				mNotice.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	// Doubles single quotes so a value can be embedded in a quoted SQL literal
	private static String escapeSql(String value) {
		// For example "it's" becomes "it''s". A null value returns null, and string concatenation
		// then puts the text null inside the quotes of the query.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public void onDestroy() {


		super.onDestroy();

		// Pairs with registerNewMessageReceiver in onCreate, so the receiver lives exactly as long
		// as the activity.
		unregisterReceiver(mNewMsgReceiver);
	}
	/**
	 * Builds the summary entry for the type "0" conversation of the current push user and counts
	 * its unread rows.
	 */
	public MainMsgInfo getMsgList(){
		MainMsgInfo mMainMsgInfo = new MainMsgInfo();
		mMainMsgInfo.init();
		mMainMsgInfo.setMsgType("0");
		mMainMsgInfo.setUserId(UserManager.getInstance().GetUserName4Push());
				List<SubMsgInfo> subList = mFinalDb.findAllByWhere(SubMsgInfo.class, "msgUnreadFlag='1' and msgType='0' and msgId='"+escapeSql(UserManager.getInstance().GetUserName4Push())+"'");
				// The count is stored as text; for example three rows with msgUnreadFlag '1' give
				// "3".
				mMainMsgInfo.setMsgUnreadCount(subList.size()+"");
				mFinalDb.findAllByWhere(SubMsgInfo.class, "  msgType='0' and msgId='"+escapeSql(UserManager.getInstance().GetUserName4Push())+"'");
		return mMainMsgInfo;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content view is set, so this call comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_client);
		// init starts the first load itself; the receiver registered afterwards only triggers the
		// reloads that follow.
		init();
		registerNewMessageReceiver();

	}

	private void init(){

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The extra maps to flag 1 when it equals 1 and to 0 for any other value; without the
		// extra, flag keeps -1.
		if (getIntent().hasExtra("flag")){
			if ( getIntent().getIntExtra("flag",0) == 1){
				flag = 1;
			}else {
				flag = 0;
			}

		}
		// Without a parcelable "msg" extra, MsgUtil supplies a default conversation.
		mMsgInfo = (MainMsgInfo) this.getIntent().getParcelableExtra("msg");
		if (mMsgInfo==null) {
			mMsgInfo = new MsgUtil().getMsgList(this);
		}

		// When the activity is opened from a notification of type 5 or 7, that type overrides the
		// one in the MainMsgInfo, so the alert query runs.
		if (this.getIntent().getIntExtra("NOTIFICATION_MESSAGE_TYPE", 0)==5) {
			mMsgInfo.setMsgType("5");
		}else if (this.getIntent().getIntExtra("NOTIFICATION_MESSAGE_TYPE", 0)==7) {
			mMsgInfo.setMsgType("7");
		}
		// The database must be open before GetDataTask starts, because doInBackground queries it
		// at once.
		mFinalDb = FinalDb.create(this,"carbox.db");
		mNotice = (TextView)findViewById(R.id.chat_refresh);

		// onPostExecute runs on the UI thread only after init has returned, so listview and the
		// other views looked up below are set by then.
		new GetDataTask().execute(0);

		// Types 0, 3, 5 and 7 are read-only and lose the send bar. Type 2 loses it when the
		// conversation carries extra data.
		if (mMsgInfo.getMsgType().equals("0")||mMsgInfo.getMsgType().equals("3")||mMsgInfo.getMsgType().equals("7")||mMsgInfo.getMsgType().equals("5")) {
			LinearLayout linear = (LinearLayout)findViewById(R.id.linearsend);
			linear.setVisibility(View.GONE);
		}else if (mMsgInfo.getMsgType().equals("2")) {
			if (mMsgInfo.getMsgExtData()!=null && mMsgInfo.getMsgExtData().length()>0) {
				LinearLayout linear = (LinearLayout)findViewById(R.id.linearsend);
				linear.setVisibility(View.GONE);
			}
		}
		mLinearTop = (LinearLayout)findViewById(R.id.linearsend);
		chat_name =(TextView)findViewById(R.id.chat_name);
		bar_btn_right = findViewById(R.id.bar_btn_right);
		// Hidden by default; only the type 5 and 7 screens with flag other than 1 show it, and it
		// opens the alert settings screen.
		bar_btn_right.setVisibility(View.GONE);
		bar_btn_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonHelper.startActivityByNewIntent(ChatActivity.this,SettingWarnMessageActivity.class);
			}
		});
		if (mMsgInfo.getMsgType().equals("3")) {
			chat_name.setText("调查活动");
		}else if (mMsgInfo.getMsgType().equals("0")) {
			// The first call's result is discarded; the second call supplies the shop nickname
			// used as the title.
			SharedAdapter.getInstance(this).getShopInfo(this);
			chat_name.setText(SharedAdapter.getInstance(this).getShopInfo(this).getShopNickName());

		}else if (mMsgInfo.getMsgType().equals("5")) {
			if (flag == 1) {
				bar_btn_right.setVisibility(View.GONE);
				chat_name.setText("断电报警");
			}else {
				chat_name.setText("车务提醒");
				bar_btn_right.setVisibility(View.VISIBLE);
			}
		}else if (mMsgInfo.getMsgType().equals("7")) {
			if (flag == 1) {
				chat_name.setText("断电报警");
			}else {
				chat_name.setText("车务提醒");
				findViewById(R.id.bar_btn_right).setVisibility(View.VISIBLE);

			}
		}else {
			chat_name.setText(mMsgInfo.getTitle());
		}
		listview = (ListView) findViewById(R.id.formclient_listview);
		// Each menu item takes the action constant as its group id and the list position as its
		// item id; onContextItemSelected forwards both to mHandler.
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo menuInfo2 = (AdapterView.AdapterContextMenuInfo) menuInfo;
				menu.setHeaderTitle("操作");
				menu.add(HANDLE_MSG_TYPE_DEL, menuInfo2.position, 0, "删除");
				menu.add(HANDLE_MSG_TYPE_CLEAR, menuInfo2.position, 1, "全部删除");
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only news rows (view type 3) respond to a tap; all other rows ignore it.
				int viewType = adapter.getItemViewType(position);
				switch (viewType) {
				case 3:
					Intent intent = new Intent(ChatActivity.this,WebViewActivity.class);
					String data = listMsg.get(position).getMsgBody();
					ComplexMsgInfo cmsg = new Gson().fromJson(data,ComplexMsgInfo.class);
					// A news row whose body has no news id opens nothing.
					if (cmsg.getNewsid()!=null) {
						intent.putExtra("url","http://www.app-server.example:8081/wap!showNews.action?id="+cmsg.getNewsid());
						intent.putExtra("title","消息全文");
						startActivity(intent);
					}
					break;
				default:
					break;
				}
			}
		});
		msgText = (EditText)findViewById(R.id.formclient_text);
		ImageButton mBtnBack = (ImageButton)findViewById(R.id.chat_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});
		Button btsend = (Button)findViewById(R.id.formclient_btsend);
		btsend.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final String msg = msgText.getText().toString();
				if (msg.length()>0) {
					final SubMsgInfo info = new SubMsgInfo();
					info.setMsgBody(msg);
					info.setMsgIsOut("1");
					info.setMsgTime(TimeRender.getDate());
					info.setMsgType(mMsgInfo.getMsgType());
					// For type 0 the msgId is overwritten with the userId, so the saved row
					// matches the key that GetDataTask uses to query type 0.
					info.setMsgId(mMsgInfo.getMsgId());
					info.setMsgUnreadFlag("0");
					if (mMsgInfo.getMsgType().equals("0")) {
						info.setMsgId(mMsgInfo.getUserId());
					}
					// mainInfo is the JSON payload sent to the server, and info is the local row
					// that is saved and shown.
					MainMsgInfo mainInfo = new MainMsgInfo();
					mainInfo.setTitle(mMsgInfo.getTitle());
					mainInfo.setMsgBody(msg);
					mainInfo.setMsgId(mMsgInfo.getMsgId());
					mainInfo.setMsgType(mMsgInfo.getMsgType());
					mainInfo.setShopUid(mMsgInfo.getShopUid());
					mainInfo.setUserId(mMsgInfo.getUserId());

					Gson gson = new Gson();
					String data =gson.toJson(mainInfo,MainMsgInfo.class);

					MessageSender mMessageSender =  new MessageSender();
					// Nothing happens on timeout: no row is saved and the typed text stays in the
					// box, so the user can send it again.
					mMessageSender.SendMessage(ChatActivity.this, data, new OutTimerThread.ReceiptReceiveListener() {

						@Override
						public void onReceiptTimeOut(String fromJid, String toJid,
								String receiptId) {

						}

						@Override
						public void onReceiptReceived(String fromJid, String toJid,
								String receiptId) {
							// The row is stored and shown only once the server acknowledges it,
							// and the input box is cleared at that point.
							mFinalDb.saveBindId(info);
							listMsg.add(0, info);
							adapter.notifyDataSetChanged();
							mNotice.setVisibility(View.GONE);
							msgText.setText("");
						}
					});

				}else{
					Toast.makeText(ChatActivity.this, "发送信息不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		Log.d("tag","mChat");

		// Image options for news banners: placeholder, empty and failure drawables, caching in
		// memory and on disk, and corners rounded with radius 1.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.loading)
		.showImageForEmptyUri(R.drawable.loadblank)
		.showImageOnFail(R.drawable.loadfail)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(1))
		.build();
	}
	/**
	 * Reloads the conversation whenever the new-message broadcast arrives, including the
	 * broadcasts this activity sends itself after a delete.
	 */
	public class  NewMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cn.alvato.carbox.BROADCAST_NEW_MESSAGE".equals(action)) {
				new GetDataTask().execute(0);
			}
		}
	}
	private void registerNewMessageReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
		registerReceiver(mNewMsgReceiver, filter);

	}
	@Override
	public void onBackPressed() {
		// When the activity was opened from a notification there may be no activity behind it, so
		// back starts the main screen and finishes this one.
		if (getIntent().getBooleanExtra("NOTIFICATION_ISSTARTACTIVITY", false)) {
			Intent intent = new Intent(this, LeftAndRightActivity.class);
			startActivity(intent);
			finish();
		}else {
			super.onBackPressed();
		}
	}

	/**
	 * Posts a notification with id 0, so each call replaces the previous one. It plays the default
	 * sound and closes itself when tapped.
	 */
	protected void setNotiType(int iconId, String text) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent appIntent = PendingIntent.getActivity(this, 0, intent, 0);
		Notification myNoti = new Notification();
		myNoti.icon = iconId;
		myNoti.tickerText = text;
		myNoti.defaults = Notification.DEFAULT_SOUND;
		myNoti.flags |= Notification.FLAG_AUTO_CANCEL;
		myNoti.setLatestEventInfo(ChatActivity.this, "QQ消息", text, appIntent);
		mNotificationManager.notify(0, myNoti);

	}
	/**
	 * The list is static and shared by every instance. A URI fades in over 500 ms only the first
	 * time it is shown in the process; later displays appear at once.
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
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id holds the action constant and the item id holds the list position, matching
		// the switch in mHandler.
		Message msg = new Message();
		msg.what = item.getGroupId();
		msg.arg1 = item.getItemId();
		mHandler.sendMessage(msg);
		return super.onContextItemSelected(item);
	}
	/**
	 * Queries the rows for mMsgInfo off the UI thread and installs them in onPostExecute.
	 */
	private  class GetDataTask extends AsyncTask<Integer, Void, Integer> {
		private List<SubMsgInfo> resultMsg;
		private List<SurveryInfo> resultSurvery = new ArrayList<SurveryInfo>();

		@Override
		protected Integer doInBackground(Integer... params) { 
			// These lists are also read by the adapter on the UI thread, so the query result is
			// built here and swapped in by onPostExecute.
			if (mMsgInfo.getMsgType().equals("5") || mMsgInfo.getMsgType().equals("7")) {
				// flag 1 keeps only rows from both alert keys (userId_7 and userId_5) whose body
				// contains the takeBattery flag.
				if (flag==1) {
					resultMsg = mFinalDb.findAllByWhere(SubMsgInfo.class, "((msgType = '7' and msgId='"+escapeSql(mMsgInfo.getUserId())+"_7' and msgBody like '%msgFlag\":\"takeBattery\"%')  or (msgId='"+escapeSql(mMsgInfo.getUserId())+"_5' and  msgType='5' and msgBody like '%msgFlag\":\"takeBattery\"%')) order by msgTime DESC");
				}else {
					// Other flag values load every type 5 and type 7 row; getNoticeList then drops
					// the takeBattery ones by parsing each body.
					resultMsg = getNoticeList( mFinalDb.findAllByWhere(SubMsgInfo.class, "((msgType = '7' and msgId='"+escapeSql(mMsgInfo.getUserId())+"_7') or (msgId='"+escapeSql(mMsgInfo.getUserId())+"_5' and  msgType='5'))  order by msgTime DESC"));
				}
			}else {
				if (mMsgInfo.getMsgType().equals("0")) {
					// Type 0 rows are keyed by the userId, which is the same key the send button
					// writes.
					resultMsg = mFinalDb.findAllByWhere(SubMsgInfo.class, "msgId='"+escapeSql(mMsgInfo.getUserId())+"' and  msgType='0' order by msgTime DESC");
				}else if(mMsgInfo.getMsgType().equals("3")){
					// Survey rows are keyed by userId rather than msgId, because each survey has
					// its own msgId.
					resultMsg = mFinalDb.findAllByWhere(SubMsgInfo.class, " msgType='3' and userId='"+escapeSql(mMsgInfo.getUserId())+"' order by msgTime DESC");
					// Must run after resultMsg is assigned, because the survey list is built from
					// that list index by index.
					for (int i = 0; i < resultMsg.size(); i++) {
						resultSurvery.add(getSurveryInfo(resultMsg.get(i)));
					}

				}else {
					// All other types are keyed by the conversation's msgId together with its
					// type.
					resultMsg = mFinalDb.findAllByWhere(SubMsgInfo.class, "msgId='"+escapeSql(mMsgInfo.getMsgId())+"' and  msgType='"+escapeSql(mMsgInfo.getMsgType())+"' order by msgTime DESC");
				}
			}
			// The result value is not read; onPostExecute works from the fields.
			return null;
		}
		@Override
		protected void onPostExecute(Integer flag) {

			listMsg = resultMsg;
			listSurvery = resultSurvery;
			// A new adapter per load also resets its cached first row, survey selections and
			// button map.
			adapter = new MyAdapter(ChatActivity.this);
			listview.setAdapter(adapter);

			if (listMsg==null || listMsg.size()==0) {
				mNotice.setText(" ");
				((ImageView)findViewById(R.id.iv_tip)).setImageResource(R.drawable.tip_empty);
			}else {
				mNotice.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.iv_tip)).setVisibility(View.GONE);
				// Checked only when rows exist, since an empty conversation has nothing that could
				// close the send bar.
				handleSendViewAble();
			}	
		}
	}
	/**
	 * Keeps rows whose JSON msgFlag differs from takeBattery, and preserves the input order.
	 */
	private List<SubMsgInfo> getNoticeList(List<SubMsgInfo> list){
			List<SubMsgInfo> listMsg = new ArrayList<SubMsgInfo>();
		for (int i = 0; i < list.size(); i++) {
			SubMsgInfo subMsgInfo = list.get(i);
			String data = subMsgInfo.getMsgBody();
			try {
				// A body that is not JSON, or that lacks a msgFlag key, throws a JSONException, so
				// that row is left out of the result.
				String flag = new JSONObject(data).getString("msgFlag");
				if (!"takeBattery".equals(flag)) {
					listMsg.add(subMsgInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return listMsg;
	}
	/**
	 * Turns a survey row into a SurveryInfo: the row supplies ids and the parsed OptionInfo, and
	 * the conversation supplies shop and user.
	 */
	private SurveryInfo getSurveryInfo(SubMsgInfo subMsgInfo){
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
		// A saved VoteInfo row for this msgId marks the survey as already answered.
		List<VoteInfo> listVoteInfo = mFinalDb.findAllByWhere(VoteInfo.class, "msgid='"+escapeSql(subMsgInfo.getMsgId())+"'");
		Set<String> setVoted = new HashSet<String>();
		if(listVoteInfo.size()>0){
			// Only the first matching vote row is used; its voteOptions JSON holds the chosen
			// options.
			VoteInfo voteInfo = listVoteInfo.get(0);
			List<SubOption> ls = new Gson().fromJson(voteInfo.getVoteOptions(), new TypeToken<List<SubOption>>() {}.getType());
			voteInfo.setOptions(ls);
			for (int i = 0; i < ls.size(); i++) {
				setVoted.add(ls.get(i).getOptionId());
			}
			surveryInfo.setVoted(true);
			surveryInfo.setVotedInfo(ls);
		}else {
			surveryInfo.setVoted(false);
		}
		return surveryInfo;
	}

	/*
	 * 判断是否过期
	 */
	private static boolean isDateAfter(String strDate){
		Calendar mCalendar = Calendar.getInstance(); //当前日期
		Calendar tempCalendar = Calendar.getInstance(); //指定日期
		// Expects year, month and day separated by dashes. Fewer than three parts throw an index
		// exception, and non-numeric parts throw NumberFormatException.
		int year = Integer.parseInt(strDate.split("-")[0]);
		// Calendar months start at 0, so a month part of "03" becomes 2, which is March.
		int month = Integer.parseInt(strDate.split("-")[1])-1;
		int day = Integer.parseInt(strDate.split("-")[2]);
		tempCalendar.set(year, month, day, 24, 0, 0);  //指定日期次日的0点0分0秒
		return tempCalendar.after(mCalendar);  //如果指定日期结束时在当前时间之后，返回true，否则返回false
	}

	/**
	 * Writes the content to a fixed log file on external storage and returns its name, or null
	 * when writing throws.
	 */
	private String saveCrashInfo2File(String content) { 

	        String fileName;
	        try { 
	            fileName =  "test.log";
	            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {          		
	                String path ="/sdcard/carbox/";

	                File dir = new File(path); 
	                if (!dir.exists()) { 
	                    dir.mkdirs(); 
	                } 
	                // Opening without append replaces any earlier contents of the file.
	                FileOutputStream fos = new FileOutputStream(path + fileName);
	                fos.write(content.getBytes());
		
	                fos.close();
	            } 
	            
	            // This only builds a File object; nothing is read or written here.
	            new File("/sdcard/carbox/" + fileName);

	        } catch (Exception e) { 
	            Log.e("gwt", "an error occured while writing file...", e);
	            fileName = null;
	        } 
	        // The name is returned whenever no exception occurs, even when storage is not mounted
	        // and the write was skipped.
	        return fileName;

	    } 

	/**
	 * Builds the rows for listMsg by view type: an order, complaint or survey card at position 0,
	 * survey cards, news, public text, car alerts, and incoming or outgoing chat bubbles.
	 */
	class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context cxt;
		/**
		 * The last card view built for position 0 or for a survey. getView reuses it only for the
		 * order card, so that card is inflated once per adapter.
		 */
		private View mFirstView;
		/**
		 * Maps a survey msgId to the tags of its currently selected options. Each tag is the msgId
		 * and optionId joined by "@$@".
		 */
		private HashMap<String, HashSet<Object>> mOptionValues = new HashMap<String, HashSet<Object>>();
		/**
		 * Maps each option tag to the option text that is sent back when voting.
		 */
		private HashMap<String,String> mOptionMap = new HashMap<String, String>(); 
		/**
		 * Holds the option buttons from the last bind of each survey, so all of them can be
		 * disabled once a vote is acknowledged.
		 */
		private HashMap<String,ArrayList<CompoundButton>> mButtonMap = new HashMap<String, ArrayList<CompoundButton>>(); 

		public MyAdapter(ChatActivity activity) {
			cxt = activity;
		}

		public int getCount() {
			return listMsg.size();
		}

		public Object getItem(int position) {
			return listMsg.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover every value getItemViewType returns, which run from 0 to 7.
			return 8;
		}

		@Override
		public int getItemViewType(int position) {
			// A position past the end of the list keeps type 0. Row 0 maps types 2, 1 and 3 to the
			// order, complaint and survey cards (0, 1, 2).
			int type = 0;
			if(position<listMsg.size()) type = Integer.parseInt(listMsg.get(position).getMsgType());
			if(position==0){
				if(type==2) return 0;
				else if(type==1) return 1;
				else if(type==3) return 2;
			}
			// Type 3 gives 2. Type 0 gives 3 for JSON bodies and 6 otherwise. Types 5 and 7 give
			// 7. Anything else gives 4 for incoming rows and 5 for outgoing. For example, a type
			// "2" row at position 4 with msgIsOut "0" gives 4.
			return type==3?2:(type==0&&CommonHelper.isGoodJson(listMsg.get(position).getMsgBody())?3:(type==0?6:(type==7||type==5)?7:listMsg.get(position).getMsgIsOut().equals("0")?4:5));
		}
		/*关键显示订单条
		 * 
		 */
		private View getOrderView(){
			// Shows row 0 as an order card; a body that is not JSON is shown as plain text with no
			// cancel button.
			View convertView = LayoutInflater.from(cxt).inflate(R.layout.order_item,null);
			final String data = listMsg.get(0).getMsgBody();
			if(CommonHelper.isGoodJson(data)){
				OrderInfo info = new Gson().fromJson(data,OrderInfo.class);
				TextView orderText = (TextView)convertView.findViewById(R.id.order_text);
				orderText.setText(info.getOrderTips());
				TextView orderType = (TextView)convertView.findViewById(R.id.order_type);
				orderType.setText("["+info.getOrderTypeName()+"]");
				TextView orderTime = (TextView)convertView.findViewById(R.id.order_time);
				orderTime.setText(info.getOrderTime());
				TextView title = (TextView)convertView.findViewById(R.id.title);
				if (mMsgInfo!=null) {
					title.setText(mMsgInfo.getTitle());
				}
				final ImageButton btncancel = (ImageButton)convertView.findViewById(R.id.btncancel);
				btncancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The cancel request is a small JSON object with msgType "-2", the shop
						// uid and the msgId of row 0.
						String data = String.format("{\"msgType\":\"-2\",\"shopUid\":\"%s\",\"msgId\":\"%s\"}", mMsgInfo.getShopUid(),listMsg.get(0).getMsgId());

						MessageSender mMessageSender =  new MessageSender();
						mMessageSender.SendMessage(ChatActivity.this, data, new OutTimerThread.ReceiptReceiveListener() {

							@Override
							public void onReceiptTimeOut(String fromJid, String toJid,
									String receiptId) {

							}

							@Override
							public void onReceiptReceived(String fromJid, String toJid,
									String receiptId) {

								btncancel.setEnabled(false);
								// After the server acknowledges, the conversation's summary row is
								// deleted, other screens are told through the broadcast, and this
								// screen closes.
								mFinalDb.deleteByWhere(MainMsgInfo.class, "msgId='"+escapeSql(mMsgInfo.getMsgId())+"'");
								Intent newMsgIntent = new Intent("cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
								sendBroadcast(newMsgIntent);
								finish();
							}
						});

					}
				});


			}else{
				TextView orderText = (TextView)convertView.findViewById(R.id.order_text);
				orderText.setText(data);
			}
			mFirstView = convertView;
			return convertView;
		}
		/*
		 * 投诉展示单条
		 */
		private View getComplaintView(){
			View convertView = LayoutInflater.from(cxt).inflate(R.layout.complaint_item,null);
			String data = listMsg.get(0).getMsgBody();
			TextView title = ((TextView)convertView.findViewById(R.id.title));
			TextView time = ((TextView)convertView.findViewById(R.id.time));
			if (mMsgInfo!=null) {
				title.setText("投诉: "+mMsgInfo.getTitle());
				time.setText(listMsg.get(0).getMsgTime());
			}
			TextView txt =((TextView)convertView.findViewById(R.id.message_text));
			txt.setText(data);
			mFirstView = convertView;
			return convertView;
		}
		/*
		 * 预察展示
		 */
		private View getSurveyView(final int position,View convertView ){
			// The holder is reused, but the option buttons are rebuilt on every bind because
			// removeAllViews clears the groups below.
			final SurveryHolder holder;
			if (convertView==null) {
				convertView = LayoutInflater.from(cxt).inflate(R.layout.survey_item,null);
				holder = new SurveryHolder();
				holder.groupRdiView = (RadioGroup)convertView.findViewById(R.id.radioGroup1);
				holder.groupChbView = (LinearLayout)convertView.findViewById(R.id.checkBoxGroup1);
				holder.message =((TextView)convertView.findViewById(R.id.message_text));
				holder.Title =((TextView)convertView.findViewById(R.id.context));
				holder.time =((TextView)convertView.findViewById(R.id.time));
				holder.btnVote = (Button)convertView.findViewById(R.id.btnvote);
				convertView.setTag(holder);
			}else {
				holder = (SurveryHolder) convertView.getTag();
			}
			// position indexes listSurvery directly, which is why that list must stay aligned with
			// listMsg.
			final SurveryInfo surInfo = listSurvery.get(position);
			final RadioGroup groupRdiView = holder.groupRdiView;
			final LinearLayout groupChbView = holder.groupChbView;
			// mButtonMap collects every option button drawn for a survey so they can all be
			// disabled once the vote is acknowledged. The list is refilled on each bind.
			if(mButtonMap.containsKey(surInfo.getMsgId())==false){
				mButtonMap.put(surInfo.getMsgId(), new ArrayList<CompoundButton>());
			}else {
				mButtonMap.get(surInfo.getMsgId()).clear();
			}
			TextView txt =holder.message;
			txt.setText(surInfo.getTitle());
			holder.Title.setText(surInfo.getDescribe_option());
			final Button btnVote = holder.btnVote;
			btnVote.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A vote needs at least one selected option for this survey; otherwise a toast
					// is shown and nothing is sent.
					if(mOptionValues.size()==0){
						Toast.makeText(cxt, "您未选择任何选项", Toast.LENGTH_SHORT).show();
						return;
					}
					if(mOptionValues.containsKey(surInfo.getMsgId())==false){
						Toast.makeText(cxt, "您未选择任何选项", Toast.LENGTH_SHORT).show();
						return;
					}
					HashSet<Object> TempOptionValues = mOptionValues.get(surInfo.getMsgId());
					if(TempOptionValues.size()==0){
						Toast.makeText(cxt, "您未选择任何选项", Toast.LENGTH_SHORT).show();
						return;
					}
					Iterator<Object> it = TempOptionValues.iterator();
					final List<SubOption> listOptions = new ArrayList<SubOption>();
					while(it.hasNext()){
						String id = (String) it.next();
						SubOption op = new SubOption();
						op.setOption(mOptionMap.get(id));
						// The optionId is the part after the separator; for example the tag
						// "abc@$@7" gives "7".
						op.setOptionId(id.split("@\\$@")[1]);
						listOptions.add(op);
					}
					String strCont = new Gson().toJson(listOptions, new TypeToken<List<SubOption>>(){}.getType());
					final VoteInfo voteInfo = new VoteInfo();
					voteInfo.setMsgId(surInfo.getMsgId());
					voteInfo.setVoteOptions(strCont);

					MainMsgInfo mainInfo = new MainMsgInfo();
					mainInfo.setMsgBody(strCont);
					// For msgIds starting with that prefix, only the part before the first dash is
					// sent; for example "zdmyddc12-3" is sent as "zdmyddc12".
					if (surInfo.getMsgId().startsWith("zdmyddc")) {
						mainInfo.setMsgId(surInfo.getMsgId().split("-")[0]);
					}else {
						mainInfo.setMsgId(surInfo.getMsgId());
					}
					mainInfo.setMsgType(surInfo.getMsgType());
					mainInfo.setShopUid(surInfo.getShopUid());
					mainInfo.setUserId(surInfo.getUserId());

					Gson gson = new Gson();
					String data =gson.toJson(mainInfo,MainMsgInfo.class);

					MessageSender mMessageSender =  new MessageSender();
					mMessageSender.SendMessage(ChatActivity.this, data, new OutTimerThread.ReceiptReceiveListener() {

						@Override
						public void onReceiptTimeOut(String fromJid, String toJid,
								String receiptId) {

						}

						@Override
						public void onReceiptReceived(String fromJid, String toJid,
								String receiptId) {

							// Runs only on a receipt. It locks the survey, saves the vote locally
							// so a reload shows it as answered, and records the choice on the
							// in-memory item.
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


				}
			});
			// A survey is expired once isDateAfter reports that its expiry day has ended.
			final boolean isExpire = !isDateAfter(surInfo.getOptInfo().getExpireTime());
			if(!isExpire){
				holder.time.setText("截止日期: "+surInfo.getTime());
			}else{		
				// Expired surveys show the date after a highlighted prefix in a red style.
				holder.time.setText(TextUtil.getHighLightSp("%s"+surInfo.getTime(),"已过期: ",R.style.Text_red_small,0xff0000));
			}
			Set<String> setVoted = new HashSet<String>();
			// An answered survey hides the vote button, and its saved option ids are checked and
			// disabled below. An unanswered one shows the button only while it has not expired.
			if(surInfo.isVoted()&&surInfo.getVotedInfo().size()>0){
				for (int i = 0; i < surInfo.getVotedInfo().size(); i++) {
					setVoted.add(surInfo.getVotedInfo().get(i).getOptionId());
				}
				btnVote.setVisibility(View.GONE);
			}else{
				if(isExpire){
					btnVote.setVisibility(View.GONE);
				}else{
					btnVote.setVisibility(View.VISIBLE);
				}
			}
			// Surveys that allow several answers use check boxes; all others use radio buttons,
			// which mOptionListener treats as a single choice.
			if(surInfo.getOptInfo().isIfMultiple()){
				groupRdiView.setVisibility(View.GONE);
				groupChbView.setVisibility(View.VISIBLE);
				groupChbView.removeAllViews();
				for (int i = 0; i < surInfo.getOptInfo().getOptions().size(); i++) {
					final SubOption subop = surInfo.getOptInfo().getOptions().get(i);
					CheckBox btn = (CheckBox) LayoutInflater.from(cxt).inflate(R.layout.chbox, null);
					// The tag ties the button to its survey and option; mOptionListener splits it
					// back apart.
					btn.setTag(surInfo.getMsgId()+"@$@"+subop.getOptionId());
					btn.setText(subop.getOption());
					btn.setFocusable(false);
					mButtonMap.get(surInfo.getMsgId()).add(btn);
					if(setVoted.size()>0){
						btn.setEnabled(false);
						btn.setChecked(setVoted.contains(subop.getOptionId()));
					}
					if(isExpire) btn.setEnabled(false);
					mOptionMap.put(surInfo.getMsgId()+"@$@"+subop.getOptionId(), subop.getOption());
					groupChbView.addView(btn);
					btn.setOnClickListener(mOptionListener);
				}
			}else{
				groupChbView.setVisibility(View.GONE);
				groupRdiView.setVisibility(View.VISIBLE);
				groupRdiView.removeAllViews();
				for (int i = 0; i < surInfo.getOptInfo().getOptions().size(); i++) {
					final SubOption subop = surInfo.getOptInfo().getOptions().get(i);
					RadioButton btn = (RadioButton) LayoutInflater.from(cxt).inflate(R.layout.rb, null);
					btn.setTag(surInfo.getMsgId()+"@$@"+subop.getOptionId());
					if (subop.getOption().startsWith(MSG_TYPE_MYD_PREFIX)) {
						String op = subop.getOption();
						// For "my#4" the remainder is "4", which selects the fourth label. Numbers
						// outside 1 to 5 leave the text empty, and a remainder that is not a
						// number throws.
						String temp = op.substring(op.indexOf(MSG_TYPE_MYD_PREFIX)+MSG_TYPE_MYD_PREFIX.length());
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

						default:
							break;
						}
						btn.setText(strTemp); 
					}else {
						btn.setText(subop.getOption()); 
					}

					btn.setFocusable(false);
					mButtonMap.get(surInfo.getMsgId()).add(btn);
					groupRdiView.addView(btn);
					btn.setOnClickListener(mOptionListener);
					mOptionMap.put(surInfo.getMsgId()+"@$@"+subop.getOptionId(), subop.getOption());
					if(setVoted.size()>0){
						btn.setEnabled(false);
						btn.setChecked(setVoted.contains(subop.getOptionId()));
					}
					if(isExpire) btn.setEnabled(false);
				}
			}
			mFirstView = convertView;
			return convertView;
		}
		
		/**
		 * Records selections per survey. Check boxes add or remove their tag, and a radio button
		 * replaces the survey's whole selection with its own tag.
		 */
		private View.OnClickListener mOptionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = (String) v.getTag();
				// The separator is escaped for regex use; for example "abc@$@7" splits into "abc"
				// and "7", and "abc" is the survey key.
				String[] ss = tag.split("@\\$@");
				if(v instanceof CheckBox){
					CheckBox chb = (CheckBox) v;
					if(chb.isChecked()){
						if(mOptionValues.containsKey(ss[0])){
							mOptionValues.get(ss[0]).add(tag);
						}else{						
							HashSet<Object> hash = new HashSet<Object>();
							hash.add(tag);
							mOptionValues.put(ss[0], hash);
						}
					}else{
						if(mOptionValues.containsKey(ss[0])){
							mOptionValues.get(ss[0]).remove(tag);
						}
					}
				}else if(v instanceof RadioButton){
					if(mOptionValues.containsKey(ss[0])){
						mOptionValues.get(ss[0]).clear();
						mOptionValues.get(ss[0]).add(tag);
					}else{						
						HashSet<Object> hash = new HashSet<Object>();
						hash.add(tag);
						mOptionValues.put(ss[0], hash);
					}
				}

			}
		};

		/*
		 * 默认显示
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cards at position 0 and survey rows return before the bubble code, so the switch
			// below never sees view types 0, 1 or 2.
			int type = Integer.parseInt(listMsg.get(position).getMsgType());
			if(position==0){
				// The order card is built once and then reused from mFirstView, which keeps its
				// cancel button's state.
				if(type==2) return mFirstView!=null? mFirstView : getOrderView();
				else if(type==1) return getComplaintView();
				else if(type==3) return getSurveyView(position,convertView);
			}
			if(type==3) return getSurveyView(position,convertView);
			inflater = (LayoutInflater) cxt
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			boolean bFace = false;
			int viewType = getItemViewType(position);
			ViewHolder holder;
			Log.e("chatlog", "viewType===" + viewType);
			// Views arrive recycled by view type, so a tagged convertView already holds a
			// ViewHolder of the matching layout.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				switch (viewType) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:  // 公众号 复合消息
					convertView = inflater.inflate(R.layout.reader_app_list_item, null);
					holder.title = ((TextView) convertView.findViewById(R.id.reader_app_item_title_tv));
					holder.dateView = ((TextView) convertView.findViewById(R.id.reader_app_item_date_tv));
					holder.msgView = ((TextView) convertView.findViewById(R.id.reader_app_item_content_tv));
					holder.face = ((ImageView)convertView.findViewById(R.id.reader_app_item_photo_iv));
					break;
				case 4:   // 来 信息
					convertView = inflater.inflate(R.layout.formclient_chat_in,
							null);
					holder.dateView = ((TextView) convertView
							.findViewById(R.id.formclient_row_date));
					holder.msgView = ((TextView) convertView
							.findViewById(R.id.formclient_row_msg));
					holder.face = (ImageView) convertView
							.findViewById(R.id.loctionpic);
					break;
				case 5:   //发送消息
					convertView = inflater.inflate(R.layout.formclient_chat_out,
							null);
					bFace = true;
					holder.dateView = ((TextView) convertView
							.findViewById(R.id.formclient_row_date));
					holder.msgView = ((TextView) convertView
							.findViewById(R.id.formclient_row_msg));
					holder.face = (ImageView) convertView
							.findViewById(R.id.loctionpic);
					break;
				case 6:   //公众号文字
					convertView = inflater.inflate(R.layout.reader_app_list_item, null);
					holder.title = ((TextView) convertView.findViewById(R.id.reader_app_item_title_tv));
					holder.dateView = ((TextView) convertView.findViewById(R.id.reader_app_item_date_tv));
					holder.msgView = ((TextView) convertView.findViewById(R.id.reader_app_item_content_tv));
					holder.face = ((ImageView)convertView.findViewById(R.id.reader_app_item_photo_iv));
					break;
				case 7:// 车务 提醒 圆角
					convertView = inflater.inflate(R.layout.item_list_msg_car, null);
					holder.title = ((TextView) convertView.findViewById(R.id.reader_app_item_title_tv));
					holder.dateView = ((TextView) convertView.findViewById(R.id.reader_app_item_date_tv));
					holder.msgView = ((TextView) convertView.findViewById(R.id.reader_app_item_content_tv));
					holder.face = ((ImageView)convertView.findViewById(R.id.reader_app_item_photo_iv));
					holder.user = ((TextView) convertView.findViewById(R.id.reader_app_item_time_tv));
					break;
				default:
					break;
				}
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
				// A recycled outgoing bubble still needs its avatar loaded, so bFace is set here
				// as well.
				if (viewType == 5) {
					bFace = true;
				}
			}
			// Sets the date and body as defaults; the news and car-alert branches below overwrite
			// them from the parsed body.
			holder.dateView.setText(listMsg.get(position).getMsgTime());
			String msgtype = listMsg.get(position).getMsgType();
			// Incoming order updates are shown as text. A non-empty orderTime adds a line with the
			// new time before the tips.
			if (msgtype.equals("2")&&viewType==4) {
				
				OrderInfo info = new Gson().fromJson(listMsg.get(position).getMsgBody(), OrderInfo.class);
				String orderStr;
				if (info.getOrderTime().length()>0) {
					orderStr = String.format("预约时间已经变更为【%s】\r\n%s", info.getOrderTime(),info.getOrderTips());
				}else {
					orderStr = String.format("%s", info.getOrderTips());
				}
				holder.msgView.setText(orderStr);
			} else {
				holder.msgView.setText(listMsg.get(position).getMsgBody());
			}
			if (viewType == 3) {// 公众号 复合消息
				String data = listMsg.get(position).getMsgBody();
				ComplexMsgInfo cmsg = new Gson().fromJson(data,ComplexMsgInfo.class);
				holder.title.setText(cmsg.getTitle());
				holder.dateView.setText(cmsg.getTime());
				holder.msgView.setText(cmsg.getContent());
				RelativeLayout relBanner = (RelativeLayout)convertView.findViewById(R.id.rel_banner);
				// The banner and image appear only when the news item names an image; the name is
				// appended to the server's file path.
				if (cmsg.getImage()!=null && cmsg.getImage().length()>0) {
					imageLoader.displayImage("http://www.app-server.example:8081/fileload/"+cmsg.getImage(), holder.face, options, animateFirstListener);
					holder.face.setVisibility(View.VISIBLE);
					relBanner.setVisibility(View.VISIBLE);
				}else {
					relBanner.setVisibility(View.GONE);
					holder.face.setVisibility(View.GONE);
				}
				
			} else if (bFace) {// 发送
				final ViewHolder holder1 = holder;
				// A cached avatar is returned at once; otherwise the callback sets it when loading
				// finishes, and a null bitmap leaves the view unchanged.
				Bitmap cachedImage = FaceLoader.getInstanse().PushImageByUid(
						UserManager.getInstance().GetUserName(),
						new cn.alvato.util.ImageLoader.ImageCallback() {
							public void imageLoaded(Bitmap imageDrawable,
									String imageUrl) {
								if (imageDrawable != null) {
									holder1.face.setImageBitmap(imageDrawable);
								}
							}
						});
				if (cachedImage != null) {
					holder.face.setImageBitmap(cachedImage);
				}
			} else if (viewType == 6) {// 公众号文本
				holder.face.setImageResource(R.drawable.loadblank);
			}else if (viewType == 7) {// 车务提醒 
				// Car alerts are parsed from JSON into a title, time, highlighted content, a flag
				// icon and an optional location map.
				final SubMsgInfo inf = listMsg.get(position);
				String data = listMsg.get(position).getMsgBody();
				Log.e("chatlog", "车务提醒:/n"+data);
				try {
					WarnInfo cmsg = new Gson().fromJson(data,WarnInfo.class);
					holder.title.setText(MessageFlag.getFlagDescribe(cmsg.getMsgFlag()));
					holder.dateView.setText(cmsg.getTime());
					holder.msgView.setText(TextUtil.getHighLightBlueString(cmsg.getContent()));
					holder.user.setVisibility(View.VISIBLE);
					holder.user.setBackgroundResource(MessageFlag.getFlagIcon(cmsg.getMsgFlag()));
					if(TextUtils.isEmpty(cmsg.getCoordinate())){
						holder.face.setVisibility(View.GONE);
					}else{
						// The coordinate must be two integers separated by a comma. BaiduMapUtil
						// converts them to longitude and latitude for a static map image; any
						// other shape hides the image.
						String[] xy = cmsg.getCoordinate().split(",");
						Lg.i(this, "coord->:"+cmsg.getCoordinate());
						if(xy!=null&&xy.length==2){
							final Point pt = new BaiduMapUtil().toBaiduXY(Integer.parseInt(xy[0]),Integer.parseInt(xy[1]));
							String coor = pt.getLongitude()+","+pt.getLatitude();
							String url ="http://api.map.baidu.com/staticimage?center="+coor+"&width=300&height=200&zoom=12&markers="+coor+"&markerStyles=-1,http://api.map.baidu.com/images/marker_red.png,-1,23,25";
							Lg.i(this, "coord to baodu:"+url);
							holder.face.setVisibility(View.VISIBLE);
							ImageLoader.getInstance().displayImage(url,holder.face);	
							holder.msgView.setText(cmsg.getContent()+","+MessageFlag.getFlagDescribe(cmsg.getMsgFlag())+"地点");
							// Tapping the map opens the map screen centred on the converted point.
							holder.face.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setClass(ChatActivity.this, BaiduMapActivity.class);
									MapInfo mMapinfo = new MapInfo();
									mMapinfo.setFlag(0);
									mMapinfo.setLat(pt.getLatitude());
									mMapinfo.setLon(pt.getLongitude());
									intent.putExtra("DATA_MAPINFO", mMapinfo);
									CommonHelper.startActivityByIntent(ChatActivity.this, intent);
									
								}
							});
						}else{
							holder.face.setVisibility(View.GONE);
						}
						
					}

			
			
				} catch (Exception e) {
			
					// Any parse or format failure deletes the row from the database; it remains in
					// the current list until the next reload.
					e.printStackTrace();
					if (mFinalDb!=null && inf!=null) {
						mFinalDb.delete(inf);
					}
				}			

			}else {// 来信息
				// Incoming bubbles always show the fixed shop icon.
				holder.face.setImageResource(R.drawable.icon_4s);
			}
			return convertView;
		}

	}
	/**
	 * title and user are filled only for the news, public-text and car-alert layouts; bubble rows
	 * leave them null.
	 */
	class ViewHolder {
		TextView title;
		ImageView face;
		TextView dateView;
		TextView user;
		TextView msgView;
	}
	/**
	 * Hides the send bar once a conversation is closed: a handled complaint for type 1, or an
	 * order with a set time for type 2.
	 */
	public void handleSendViewAble() {
		if (listMsg == null || listMsg.size() == 0 || mMsgInfo == null)
			return;

		if (mMsgInfo.getMsgType().equals("1")) {
			for (int i = 0; i < listMsg.size(); i++) {
				if (!TextUtils.isEmpty(listMsg.get(i).getMsgBody())
						&& listMsg.get(i).getMsgBody().contains(Flag_isHasComplaint)) {
					if (mLinearTop != null) {
						mLinearTop.setVisibility(View.GONE);
						return;
					}					
				}
			}
			

		} else if (mMsgInfo.getMsgType().equals("2")) {
			// Reads the order from the conversation's own body rather than from the rows; an empty
			// orderTime keeps the bar visible.
			OrderInfo orderInfo = new Gson().fromJson(mMsgInfo.getMsgBody(), OrderInfo.class);
			if (orderInfo.getOrderTime().length()>0) {
				if (mLinearTop != null) {
					mLinearTop.setVisibility(View.GONE);
				}	
			}
		}
	}
	/**
	 * The marker text that handleSendViewAble looks for in complaint bodies.
	 */
	String Flag_isHasComplaint = "已经处理";
	/**
	 * Stored as the tag of survey cards so getSurveyView can rebind a recycled view without
	 * looking up its children again.
	 */
	class SurveryHolder{
		RadioGroup groupRdiView;
		LinearLayout groupChbView;
		TextView message;
		TextView Title;
		Button btnVote;
		TextView time;
	}
	
}
