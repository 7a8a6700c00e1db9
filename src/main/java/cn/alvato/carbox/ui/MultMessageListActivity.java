/*
 * Lists the current user's stored messages of type "6" from the local "carbox.db" database, newest
 * load shown as a read-only list. onCreate sets up the views, then initData builds a
 * userId/msgType filter and starts GetDataTask, which queries, reverses and marks rows read off
 * the main thread before onPostExecute installs a fresh MyAdapter. A broadcast receiver and the
 * long-press context menu both post to mHandler, which reloads, deletes one row or clears all and
 * then broadcasts a new-message action. Each row's body is parsed as a CallNavInfo; a coordinate
 * adds a map thumbnail that starts Baidu Maps navigation when tapped.
 */
package cn.alvato.carbox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.CallNavInfo;
import cn.alvato.carbox.data.ComplexMsgInfo;
import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.MessageFlag;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.data.SubMsgInfo;
import cn.alvato.carbox.message.BaseReceive;
import cn.alvato.carbox.message.SimpleReceive;
import cn.alvato.carbox.ui.common.WebViewActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.carbox.util.Point;
import cn.alvato.carbox.util.TimeRender;
import cn.alvato.util.NetWorkUtil;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.gl.android.utils.Lg;
import org.gl.android.utils.TextUtil;
import org.gl.android.utils.Tip;
import org.gl.android.utils.map.BaiduMapUtil;

/**
 * 所有信息列表
 * 
 */
public class MultMessageListActivity extends BaseSwipeBackActivity {
	private ListView listview;
	private TextView mNotice;
	Button btsend;
	private EditText msgText;
	private BaseAdapter adapter;

	/**
	 * Both values serve as context-menu group ids and as Handler what codes, because
	 * onContextItemSelected copies the group id into msg.what; they must differ from
	 * WHAT_RECEIVE_MESSAGE (13333).
	 */
	private final int HANDLE_MSG_TYPE_DEL = 1000;
	private final int HANDLE_MSG_TYPE_CLEAR = 1001;
	/**
	 * Replaced wholesale in onPostExecute; the adapter reads this field directly, so adapter
	 * positions are indices into it.
	 */
	List<SubMsgInfo> listMsg = new ArrayList<SubMsgInfo>();
	/**
	 * Holds only the userId/msgType pair used as the query filter; initData rebuilds it on every
	 * call.
	 */
	private MainMsgInfo mMainMsgInfo;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because Android rejects window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mult_message_list);

		listview = (ListView) findViewById(R.id.formclient_listview);
		// Keeps the list scrolled to its last row whenever the data changes.
		listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		// Opened before initData, because both GetDataTask and the handler query this database.
		mFinalDb = FinalDb.create(this, "carbox.db");

		mNotice = (TextView) findViewById(R.id.chat_refresh);
		msgText = (EditText) findViewById(R.id.formclient_text);

		ImageButton mBtnBack = (ImageButton) findViewById(R.id.chat_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MultMessageListActivity.this.finish();
			}

		});

		btsend = (Button) findViewById(R.id.formclient_btsend);

		// Listeners are attached first; initData loads asynchronously, so the adapter stays null
		// until onPostExecute runs.
		initListView();
		initData();

		// The send bar is hidden, so this screen only reads and deletes messages.
		findViewById(R.id.linearsend).setVisibility(View.GONE);

		// The receiver only posts WHAT_RECEIVE_MESSAGE, so the reload happens on the handler's
		// thread through initData.
		mNewMessageReceive = new SimpleReceive(this, new BaseReceive.Receiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				mHandler.sendEmptyMessage(WHAT_RECEIVE_MESSAGE);
			}

			@Override
			public String getAction() {
				return "cn.alvato.carbox.BROADCAST_NEW_MESSAGE";
			}
		});

		// Paired with the unregister call in onDestroy.
		mNewMessageReceive.onRegister(this);
	}

	final int WHAT_RECEIVE_MESSAGE = 13333;

	SimpleReceive mNewMessageReceive;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mNewMessageReceive.onunregisterReceiver();
	}

	// 转义SQL字符串字面量中的单引号
	private static String sqlEscape(String value) {
		// Doubles single quotes so the value can sit inside a quoted SQL literal, e.g. O'Neil
		// becomes O''Neil; null stays null, which string concatenation then writes as the text
		// null.
		return value == null ? null : value.replace("'", "''");
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case HANDLE_MSG_TYPE_DEL: {
				// arg1 carries the row position that the context menu stored as its item id.
				int pos = msg.arg1;
				// Guards against a position that no longer exists because the list was reloaded
				// after the menu opened.
				if (pos < listMsg.size()) {
					SubMsgInfo info = listMsg.get(pos);
					// An incoming row (msgIsOut "0") with no id is deleted by matching its columns
					// instead of by entity; if msgId is empty, only body and time are matched, so
					// every identical incoming row with that body and time is removed.
					if (info.getId() == null
							&& info.getMsgIsOut().equals("0")) {
						if (info.getMsgId().length() == 0)
							mFinalDb.deleteByWhere(info.getClass(),
									"msgIsOut='0' and msgBody = '"
											+ sqlEscape(info.getMsgBody())
											+ "' and msgTime='"
											+ sqlEscape(info.getMsgTime()) + "'");
						else
							mFinalDb.deleteByWhere(info.getClass(), "msgId='"
									+ sqlEscape(info.getMsgId())
									+ "' and msgIsOut='0' and msgBody = '"
									+ sqlEscape(info.getMsgBody()) + "' and msgTime='"
									+ sqlEscape(info.getMsgTime()) + "'");
					} else
						mFinalDb.delete(info);
					// The in-memory list is updated after the database, so the shown rows match
					// what is stored.
					listMsg.remove(pos);
					if (listMsg.size() == 0) {
						mNotice.setVisibility(View.VISIBLE);
						mNotice.setText("没有任何消息");
					}
					adapter.notifyDataSetChanged();
					// Sends the same action string that the receiver created in onCreate reports
					// from getAction.
					Intent newMsgIntent = new Intent(
							"cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
					sendBroadcast(newMsgIntent);
				}
				break;
			}
			case HANDLE_MSG_TYPE_CLEAR: {
				// initData always sets msgType "6", so this branch is the normal path; any other
				// type only shows a toast.
				if (mMainMsgInfo.getMsgType().equals("6")) {
					mFinalDb.deleteByWhere(SubMsgInfo.class, "userId='"
							+ sqlEscape(mMainMsgInfo.getUserId()) + "' and  msgType='"
							+ sqlEscape(mMainMsgInfo.getMsgType()) + "'");
					listMsg.clear();
					adapter.notifyDataSetChanged();
					Intent newMsgIntent = new Intent(
							"cn.alvato.carbox.BROADCAST_NEW_MESSAGE");
					sendBroadcast(newMsgIntent);
					mNotice.setVisibility(View.VISIBLE);
					mNotice.setText("没有任何消息");
				} else
					Tip.show("clear fail");
				// Reloads from the database whether or not the clear ran.
				initData();
				break;
			}
			case WHAT_RECEIVE_MESSAGE: {
				initData();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Each call starts a new task, so several broadcasts in a row can run several loads, and
	 * whichever finishes last sets listMsg.
	 */
	private void initData() {
		mMainMsgInfo = new MainMsgInfo();
		mMainMsgInfo.init();
		mMainMsgInfo.setMsgType("6");
		mMainMsgInfo.setUserId(CommonHelper.getUserdefinderId());

		new GetDataTask().execute();
	}

	private void initListView() {
		// The group id selects the handler action and the item id carries the pressed row's
		// position, so one menu serves both delete and clear-all.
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

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// View type 3 means a type-0 message whose body is valid JSON; that body is parsed
				// as ComplexMsgInfo to get the news id for the web page.
				int viewType = adapter.getItemViewType(position);

				if (3 == viewType) {
					Intent intent = new Intent(MultMessageListActivity.this,
							WebViewActivity.class);

					String data = listMsg.get(position).getMsgBody();
					ComplexMsgInfo cmsg = new Gson().fromJson(data,
							ComplexMsgInfo.class);
					// WebViewActivity receives a URL built from the news id and a fixed title
					// under the extras "url" and "title".
					intent.putExtra(
							"url",
							"http://news.example:8081/"
									+ "wap!showNews.action?id="
									+ cmsg.getNewsid());
					intent.putExtra("title", "消息全文");

					startActivity(intent);
				}

			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id becomes what and the item id becomes arg1, so the handler performs the
		// deletion after the menu callback has returned.
		Message msg = new Message();
		msg.what = item.getGroupId();
		msg.arg1 = item.getItemId();
		mHandler.sendMessage(msg);
		return super.onContextItemSelected(item);
	}

	// 监听Message状态的变化
	private void onMessageStateChange() {
		// Does nothing before the first load has created an adapter; otherwise it refreshes rows
		// and broadcasts a stage-change action.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			Intent newMsgIntent = new Intent(
					"cn.alvato.carbox.BROADCAST_MESSAGE_STAGE_CHANGE");
			sendBroadcast(newMsgIntent);
		}
	}

	/**
	 * doInBackground does the query and the per-row updates off the main thread; onPostExecute
	 * swaps the list and adapter on the main thread.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, Integer> {
		private List<SubMsgInfo> loaded;

		@Override
		protected Integer doInBackground(Integer... params) {
			List<SubMsgInfo> found = mFinalDb.findAllByWhere(SubMsgInfo.class, "userId='"
					+ sqlEscape(mMainMsgInfo.getUserId()) + "' and  msgType='"
					+ sqlEscape(mMainMsgInfo.getMsgType()) + "'");
			List<SubMsgInfo> listMsg2 = new ArrayList<SubMsgInfo>();
			// Reverses the result, so the row the query returns last is shown first; for example
			// [a, b, c] becomes [c, b, a].
			if (found.size() > 0) {
				for (int i = found.size() - 1; i >= 0; i--)
					listMsg2.add(found.get(i));
				found = listMsg2;
			}

			// Sets each loaded row's unread flag to "0" and writes it back, so opening this screen
			// clears the flags in the database.
			for (int i = 0; i < found.size(); i++) {
				found.get(i).setMsgUnreadFlag("0");
				mFinalDb.update(found.get(i));
			}
			// The result is passed through this field instead of the return value; onPostExecute
			// reads it.
			loaded = found;
			return null;
		}

		@Override
		protected void onPostExecute(Integer flag) {
			listMsg = loaded;
			// A new adapter is built on every load instead of notifying the old one.
			adapter = new MyAdapter(MultMessageListActivity.this);
			listview.setAdapter(adapter);
			listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					Lg.i(MultMessageListActivity.this, "onItemSelected:" + arg2);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
			// With no rows, the notice shows blank text and the empty-tip image is shown in its
			// place.
			if (listMsg == null || listMsg.size() == 0) {
				mNotice.setVisibility(View.VISIBLE);
				mNotice.setText(" ");
				ImageView ivTip = (ImageView) findViewById(R.id.iv_tip);
				ivTip.setImageResource(R.drawable.tip_empty);
				ivTip.setVisibility(View.VISIBLE);
			} else {
				mNotice.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.iv_tip))
						.setVisibility(View.GONE);
				// Called only when rows exist; it refreshes the list and broadcasts the
				// stage-change action.
				onMessageStateChange();
			}

		}
	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context cxt;

		public MyAdapter(Activity formClient) {
			super();
			this.cxt = formClient;
		}

		@Override
		public int getCount() {
			return listMsg.size();
		}

		@Override
		public Object getItem(int position) {
			return listMsg.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover the range 0–8 that getItemViewType can return.
			return 9;
		}

		@Override
		public int getItemViewType(int position) {
			// msgType is parsed as an int, so a non-numeric type throws. Row 0 has its own mapping
			// for types 2 and 1: type 2 at position 0 gives 0, but at position 5 it falls to the
			// last branch and gives 4 when msgIsOut is "0", otherwise 5.
			int type = Integer.parseInt(listMsg.get(position).getMsgType());
			if (position == 0) {
				if (type == 2)
					return 0;
				else if (type == 1)
					return 1;
				else if (type == 3)
					return 2;
			}

			if (type == 3)
				return 2;
			else if (type == 0
					&& CommonHelper.isGoodJson(listMsg.get(position)
							.getMsgBody()))
				return 3;
			else if (type == 0)
				return 6;
			else if (type == 6)
				return 8;
			else if (type == 7 || type == 5)
				return 7;
			else {
				if (listMsg.get(position).getMsgIsOut()
						.equals("0"))
					return 4;
				return 5;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = (LayoutInflater) cxt
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewHolder holder;

			int viewType = getItemViewType(position);
			// A recycled view with a holder tag is reused. Only view type 8 (msgType 6, the type
			// initData loads) has a layout branch here.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				switch (viewType) {
				case 8:
					convertView = inflater.inflate(
							R.layout.item_list_call_nav_img, null);
					holder.title = ((TextView) convertView
							.findViewById(R.id.reader_app_item_title_tv));
					holder.dateView = ((TextView) convertView
							.findViewById(R.id.reader_app_item_date_tv));
					holder.msgView = ((TextView) convertView
							.findViewById(R.id.reader_app_item_content_tv));
					holder.map = ((ImageView) convertView
							.findViewById(R.id.reader_app_item_photo_iv2));
					holder.indr = (ImageView) convertView
							.findViewById(R.id.reader_app_item_photo_iv2_indr);
					holder.image = (((ImageView) convertView
							.findViewById(R.id.reader_app_item_photo_iv)));
					holder.user = (TextView) convertView
							.findViewById(R.id.reader_app_item_time_tv);
					holder.face = ((ImageView) convertView
							.findViewById(R.id.reader_app_item_im_face));
					break;
				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Raw row values are set first and overwritten below when the body parses.
			holder.dateView.setText(listMsg.get(position).getMsgTime());
			holder.msgView.setText(listMsg.get(position).getMsgBody());

			String data = listMsg.get(position).getMsgBody();
			// Any exception here, such as bad JSON or a non-integer coordinate, falls to the catch
			// block, which renders the row as a plain text message.
			try {
				final CallNavInfo cmsg = new Gson().fromJson(data,
						CallNavInfo.class);

				loadImage(holder, cmsg);

				holder.title.setText(cmsg.getName() + ":");
				holder.dateView.setText(cmsg.getTime());
				holder.msgView.setText(cmsg.getContent());

				loadUserFace(holder, cmsg);

				// The map thumbnail is shown only when the coordinate is present and splits on the
				// comma into exactly two parts; for example "12,34" yields two integers that are
				// passed to toBaiduXY.
				if (TextUtils.isEmpty(cmsg.getCoordinate())) {
					holder.map.setVisibility(View.GONE);
					holder.indr.setVisibility(View.GONE);
				} else {
					holder.map.setVisibility(View.VISIBLE);
					holder.indr.setVisibility(View.VISIBLE);

					String[] xy = cmsg.getCoordinate().split(",");
					Lg.i(this, "coord->:" + cmsg.getCoordinate());
					if (xy != null && xy.length == 2) {
						final Point pt = new BaiduMapUtil().toBaiduXY(
								Integer.parseInt(xy[0]),
								Integer.parseInt(xy[1]));

						String coor = pt.getLongitude() + "," + pt.getLatitude();
						String url = "http://api.map.baidu.com/staticimage?"
								+ "center=%s&"
								+ "width=300&"
								+ "height=200&"
								+ "zoom=12&"
								+ "markers=%s&"
								+ "markerStyles=-1,http://api.map.baidu.com/images/marker_red.png,-1,23,25";
						// Both %s placeholders receive the same longitude,latitude pair, so the
						// map is centred on its marker.
						url = String.format(url, coor, coor);

						Lg.i(this, "coord to baodu:" + url);
						imageLoader.displayImage(url, holder.map);

						// pt is final so this listener can capture it; a tap navigates from
						// SharedAdapter.getNowLocal to the converted point.
						holder.map
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										callNav(
												SharedAdapter
														.getNowLocal(getApplicationContext()),
												new LatLng(pt.getLatitude(), pt
														.getLongitude()));
									}
								});
					} else {
						holder.map.setVisibility(View.GONE);
						holder.indr.setVisibility(View.GONE);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();

				// Fallback rendering: a generic title, the current date and the body with
				// highlighting applied.
				holder.title.setText("文本消息");
				holder.dateView.setText(TimeRender.getDate());
				holder.msgView.setText("" + TextUtil.getHighLightBlueString(data));
				holder.image.setVisibility(View.GONE);
				holder.user.setBackgroundResource(MessageFlag.getFlagIcon(""));
			}

			return convertView;
		}

		/**
		 * The placeholder is set before the asynchronous load, so a recycled row does not keep
		 * showing an earlier image.
		 */
		private void loadImage(ViewHolder holder, CallNavInfo cmsg) {
			if (!TextUtils.isEmpty(cmsg.getImage())) {
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.loadblank);

				imageLoader.displayImage(cmsg.getImage(), holder.image);
			} else {
				holder.image.setImageResource(R.drawable.loadblank);
				holder.image.setVisibility(View.GONE);
			}
		}

		/**
		 * The avatar URL comes from the uid; with no uid, the face view is hidden.
		 */
		private void loadUserFace(ViewHolder holder, CallNavInfo cmsg) {
			if (!TextUtils.isEmpty(cmsg.getUid())) {
				holder.face.setVisibility(View.VISIBLE);
				holder.face.setImageResource(R.drawable.loadblank);

				imageLoader.displayImage(NetWorkUtil.GetFaceUrl(cmsg.getUid()),
						holder.face);
			} else {
				holder.face.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Stored as the row view's tag, so findViewById runs only when a row is inflated.
	 */
	class ViewHolder {
		ImageView map;// 地图
		ImageView image;// 图片
		TextView title;// 标题
		TextView msgView;// 内容
		TextView dateView;// 时间
		TextView user;
		ImageView indr;
		ImageView face;// 用户头像
	}

	/**
	 * Opens Baidu Maps navigation from the given start point to the given end point; if
	 * BaiduMapAppNotSupportNaviException is thrown, a dialog offers to fetch the latest Baidu Maps
	 * app instead.
	 */
	protected void callNav(LatLng from, LatLng to) {
		// 构建 导航参数
		NaviPara para = new NaviPara();
		para.startPoint = from;
		para.startName = "从这里开始";
		para.endPoint = to;
		para.endName = "到这里结束";

		try {
			BaiduMapNavigation.openBaiduMapNavi(para, this);
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							BaiduMapNavigation
									.getLatestBaiduMapApp(MultMessageListActivity.this);
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}
	}

}
