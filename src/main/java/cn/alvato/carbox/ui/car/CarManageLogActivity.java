/*
 * Shows the current user's car command log as a list, newest first, and lets the user delete one
 * entry or all of them from a long-press menu. onCreate starts a background thread that queries
 * the local carbox.db for rows whose uid is the user name. That thread puts the result into the
 * shared list and posts code 1002, so the adapter is attached on the main thread. Context-menu
 * picks become handler messages, so row deletions also run on the main thread. The adapter draws
 * each row from its code, times and JSON message body.
 */
package cn.alvato.carbox.ui.car;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.CarManageInfo;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.carbox.util.TimeRender;
import cn.alvato.user.UserManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class CarManageLogActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Message codes: 1000 deletes the row at arg1, 1001 deletes every row of this user, and 1002
	 * attaches the adapter once the background query has filled the list.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				int pos = msg.arg1;
				// Out-of-range positions and rows without a database id are ignored, leaving both
				// the table and the list unchanged.
				if (pos < list.size()) {
					CarManageInfo info = list.get(pos);
					if (info.getId() != null) {
						mFinalDb.delete(info);
						list.remove(pos);
						adapter.notifyDataSetChanged();
					}

				}
				break;
			case 1001:
				// Deletes the rows shown here, which are this user's only.
				for (CarManageInfo row : list) {
					mFinalDb.delete(row);
				}
				list.clear();
				adapter.notifyDataSetChanged();
				break;
			case 1002:
				// The adapter is created only now, after the query thread has replaced list,
				// because it reads the list field on each call; cases 1000 and 1001 use adapter,
				// so they rely on this message having been handled first.
				adapter = new MyAdapter();
				mListView.setAdapter(adapter);
				break;
			}
		}

	};

	/**
	 * Gives the year and a zero-padded month; Calendar.MONTH is zero-based, hence the +1, so March
	 * becomes 03.
	 */
	public static String getShortMonthString(Calendar calender) {
		return String.format("%d-%02d", calender.get(Calendar.YEAR),
				calender.get(Calendar.MONTH) + 1);
	}

	/**
	 * Same as the short form plus a fixed day 01, so it names the first day of the calendar's
	 * month whatever its day field holds.
	 */
	public static String getMonthString(Calendar calender) {
		return String.format("%d-%02d-%02d", calender.get(Calendar.YEAR),
				calender.get(Calendar.MONTH) + 1, 1);
	}

	/**
	 * Gives the month, the day and the 24-hour time with 月 after the month; the year is left out.
	 */
	public String getDayString_s(Calendar calender) {
		return String.format("%02d月%02d %02d:%02d:%02d",
				calender.get(Calendar.MONTH) + 1,
				calender.get(Calendar.DAY_OF_MONTH),
				calender.get(Calendar.HOUR_OF_DAY),
				calender.get(Calendar.MINUTE), calender.get(Calendar.SECOND));
	}

	public static String getDayString(Calendar calender) {
		return String.format("%02d月%02d", calender.get(Calendar.MONTH) + 1,
				calender.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Opened in onCreate and shared by the query thread and the delete handler.
	 */
	private FinalDb mFinalDb;
	/**
	 * Starts empty and is replaced as a whole by the query thread; the adapter always reads this
	 * field, so it sees the new list.
	 */
	private List<CarManageInfo> list = new ArrayList<CarManageInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carlog);
		mFinalDb = FinalDb.create(this, "carbox.db");
		goback = (ImageButton) findViewById(R.id.goback);
		goback.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.listview);
		mListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						// ContextMenu.ContextMenuInfo是一個接口，其子类
						// AdapterContextMenuInfo中有一个position表示你點擊的位置
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

						menu.setHeaderTitle("操作");

						// The group id carries the action code the handler switches on, and the
						// item id carries the clicked position; onContextItemSelected copies both
						// into a message.
						menu.add(1000, info.position, 0, "删除");
						menu.add(1001, info.position, 1, "全部删除");

					}
				});

		// The query runs off the main thread; its results reach the UI only through message 1002.
		new Thread(new Mythread()).start();

	}

	// 用戶在上下文菜單中點擊選項時會調用此方法
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Message msg = new Message();
		msg.what = item.getGroupId();
		msg.arg1 = item.getItemId();// 是从你的AdapterContextMenuInfo取得的位置
		mHandler.sendMessage(msg);
		return super.onContextItemSelected(item);
	}

	class Mythread implements Runnable {
		public void run() {
			// Single quotes in the user name are doubled so it stays one SQL string literal;
			// ordering by id descending puts the newest record first.
			list = mFinalDb
					.findAllByWhere(CarManageInfo.class, " uid='"
							+ String.valueOf(UserManager.getInstance().GetUserName()).replace("'", "''")
							+ "' order by id desc");
			Message msg = mHandler.obtainMessage();
			msg.what = 1002;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onDestroy() {
		// Clears the static per-flag fragment cache so that later screens build new charts.
		ChartFragment.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback: {
			finish();
		}
			break;
		}

	}

	private ImageButton goback;
	private ListView mListView;
	private MyAdapter adapter;

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The list position doubles as the id; it is not the database id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			// A new row inflates carlog_item and caches its child views in the tag, and a recycled
			// row reuses them, so each field below must be set on every call to overwrite old
			// content.
			if (convertView == null) {
				convertView = LayoutInflater.from(CarManageLogActivity.this)
						.inflate(R.layout.carlog_item, null);
				holder = new Holder();
				holder.zhiling = (TextView) convertView.findViewById(R.id.zhiling);
				holder.zhiling1 = (TextView) convertView.findViewById(R.id.zhiling_a);
				holder.zhiling2 = (TextView) convertView.findViewById(R.id.zhiling_b);
				holder.rtime = (TextView) convertView.findViewById(R.id.rtime);				
				holder.stime = (TextView) convertView.findViewById(R.id.stime);
				holder.img = (ImageView) convertView.findViewById(R.id.log_img);
				holder.rl1 = (RelativeLayout) convertView.findViewById(R.id.rl1);
				holder.rl2 = (RelativeLayout) convertView.findViewById(R.id.rl2);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			CarManageInfo info = list.get(position);
			// Code 12 marks a status report, shown with the report icon and a fixed title; other
			// codes take their title from CommonHelper.
			if(list.get(position).getCode() != 12){
				holder.zhiling.setText(CommonHelper.getCodeDes(
						list.get(position).getCode()));
				if(info.getReceiveTime() != null && !"".equals(info.getReceiveTime())){
					// receiveTime must hold digits only, since Long.parseLong throws on anything
					// else; the send time is shown exactly as stored.
					holder.rtime.setText(TimeRender.getDateFromTime(Long.parseLong(info.getReceiveTime())));
				}else{
					holder.rtime.setText("");
				}
				if (info.getSendTime() != null && !"".equals(info.getSendTime())) {
					holder.stime.setText(info.getSendTime());
				}else{
					holder.stime.setText("");
				}
			}else{
				holder.img.setImageResource(R.drawable.carlog_r);
				holder.zhiling.setText("状态上报");
				if(info.getReceiveTime() != null && !"".equals(info.getReceiveTime())){
					holder.rtime.setText(TimeRender.getDateFromTime(Long.parseLong(info.getReceiveTime())));
				}else{
					holder.rtime.setText("");
				}
				if (info.getSendTime() != null && !"".equals(info.getSendTime())) {
					holder.stime.setText(info.getSendTime());
				}else{
					holder.stime.setText("");
				}
			}

			// The message body overrides the icon and, for command results, the title: the top two
			// bits of opCode2 give the outcome, tmpInt the failure reason, and opCode1 the
			// command.
			String msg = list.get(position).getMsgBody();
			if (msg != null && !"".equals(msg)) {
				try {
					JSONObject json = new JSONObject(msg);
					int code1 = json.getInt("opCode2");
					int tempInt = json.getInt("tmpInt");
					int opcode = json.getInt("opCode1");
					// The arithmetic shift sign-extends, so masking with 0x03 keeps just bits 31
					// and 30: opCode2 0x80000000 is -2147483648, shifts to -2 and masks to 2
					// (failure), while 0x40000000 gives 1 (success).
					if (((code1 >> 30) & 0x03) == 0x02) {
						switch (tempInt) {
						case 1: {
							holder.img.setImageResource(R.drawable.carlog_f);
							holder.zhiling2.setText("车辆正在行驶,指令执行失败");
						}
							break;
						case 2: {
							holder.img.setImageResource(R.drawable.carlog_f);
							holder.zhiling2.setText("网络故障,指令执行失败");
						}
							break;
						case 3: {
							holder.img.setImageResource(R.drawable.carlog_f);
							holder.zhiling2.setText("指令【"
									+ CommonHelper.getCodeDes(opcode) + "】被您取消");
						}
							break;
						case 4: {
							holder.img.setImageResource(R.drawable.carlog_f);
							holder.zhiling2.setText("网络错误，指令执行超时");
						}
							break;
						case 5: {
							holder.img.setImageResource(R.drawable.carlog_f);
							holder.zhiling2.setText("硬件正忙，指令执行超时");
						}
							break;
						case 6: {
							holder.img.setImageResource(R.drawable.carlog_f);
							holder.zhiling2
									.setText("设备处于维修模式，【"
											+ CommonHelper.getCodeDes(opcode)
											+ "】指令禁止执行");
						}
							break;
						default: {
							holder.img.setImageResource(R.drawable.carlog_f);
							holder.zhiling2.setText("未知错误,指令执行失败");
						}
							break;
						}
						// Failure rows are titled by the failed command from opCode1, replacing
						// the title set above.
						holder.zhiling.setText(CommonHelper.getCodeDes(opcode));
					} else if (((code1 >> 30) & 0x03) == 0x01) {
						holder.img.setImageResource(R.drawable.carlog_su);
						holder.zhiling2.setText("指令执行成功");
						holder.zhiling.setText(CommonHelper.getCodeDes(opcode));
					}else{
						holder.img.setImageResource(R.drawable.carlog_r);
						holder.zhiling2.setText("状态上报完成");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					holder.img.setImageResource(R.drawable.carlog_u);
					holder.zhiling2.setText("");
				}
			} else {
				holder.img.setImageResource(R.drawable.carlog_u);
				holder.zhiling2.setText("");
			}
			return convertView;
		}

		class Holder {
			TextView zhiling, zhiling1, zhiling2, rtime, stime;
			ImageView img;
			RelativeLayout rl1, rl2;
		}
	}

}
