/*
 * Shows one day's vehicle track as a list of segments, and lets the user open a segment in
 * CarHistoryActivity. Picking a date or tapping refresh turns the chosen day and time into epoch
 * seconds and asks the HistoryManager for that day and user to fetch history. Its callback posts
 * message 1001 to mHandler, which rebuilds the list if data was found. Each rebuild stops the
 * previous TrackHistoryAdpater, then builds a new one; that adapter reverse-geocodes start and end
 * addresses one request at a time and refreshes rows as each result arrives. mDay and mTime are
 * the shared state every step reads.
 */
package cn.alvato.carbox.ui.car;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.carbox.util.HistoryManager;
import cn.alvato.carbox.util.TimeRender;
import cn.alvato.user.UserManager;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;
import java.util.Calendar;

import org.gl.android.GlobalVariable;
import org.gl.android.utils.Lg;

public class HistoryActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {


	/**
	 * Selected day as year-month-day without zero padding; setupView and onDateSet both produce
	 * this form, onClick splits it on '-', and HistoryManager.getInstance receives it as is.
	 */
	private String mDay;
	/**
	 * Selected start time as H:mm; onClick splits it on ':' to build the request time.
	 */
	private String mTime;
	private TextView mTxtDay;
	private TextView mTxtTime;
	private View mBtnRefresh;

	DatePickerDialog mDatePickerDialog;

	private ListView listview;

	TrackHistoryAdpater mAdapter;
	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * may touch the ListView.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				HistoryManager ins = HistoryManager.getInstance(mDay,UserManager
						.getInstance().GetUserName());
				// The list is rebuilt only if the manager has raw or converted points and a
				// non-negative start position for the requested time; otherwise a short toast says
				// there is no track for that time, and the old list stays.
				if ((ins.getM_historyInfos().size() == 0 && ins
						.getM_historyInfosConv().size() == 0)
						|| ins.getStartPosByTime() < 0) {
					Toast.makeText(HistoryActivity.this, "没有该时间轨迹数据", 0).show();
					return;
				}
				reSetListView();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The old fields start at 0, so the first pick always counts as a change; picking the same
	 * date again does nothing, and a new date is stored, shown and fetched at once.
	 */
	private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
		int oldyear, oldmonthOfYear, olddayOfMonth;

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (oldyear != year || oldmonthOfYear != monthOfYear
					|| olddayOfMonth != dayOfMonth) {
				// monthOfYear is zero-based, so picking index 2, day 5 in year Y gives "Y-3-5",
				// the same form setupView writes.
				mDay = String.format("%d-%d-%d", year, monthOfYear + 1,
						dayOfMonth);
				mTxtDay.setText(mDay);
				onClick(findViewById(R.id.ok));
				oldyear = year;
				oldmonthOfYear = monthOfYear;
				olddayOfMonth = dayOfMonth;
			}
		}
	};

	public void myClickHandler(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rtime:
			// Always opens at 9:00 in 24-hour mode, not at the current mTime; the choice only
			// updates mTime and its label, and nothing is fetched until refresh is tapped.
			new TimePickerDialog(this, mTimeSetListener, 9, 0, true).show();
			break;
		case R.id.rday:
			mDatePickerDialog.show();
			break;
		}
	}

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mTime = String.format("%d:%02d", hourOfDay, minute);
			mTxtTime.setText(mTime);
		}
	};

	/**
	 * Passed to HistoryManager.getHistoryInfoSegment whenever a new adapter builds its rows.
	 */
	private long TrackSegment = 300;

	/**
	 * Stops the previous adapter's geocoding first so it sends no further requests, then builds a
	 * fresh adapter from the manager's current data for mDay.
	 */
	private void reSetListView() {
		if (mAdapter != null) {
			mAdapter.destory();
		}
		mAdapter = new TrackHistoryAdpater();
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(HistoryActivity.this,
						CarHistoryActivity.class);
				// A row click passes that segment's start and end time strings and the day to
				// CarHistoryActivity.
				i.putExtra("timeStart",
						((HistoryInfoSegment) mAdapter.getItem(position)).startTime);
				i.putExtra("timeEnd",
						((HistoryInfoSegment) mAdapter.getItem(position)).endTime);
				i.putExtra("day", mDay);
				startActivity(i);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, hence this comes ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_history);
		setupView();

		Calendar mCalendar = Calendar.getInstance();
		// The date dialog opens on today, matching the default mDay from setupView.
		mDatePickerDialog = new DatePickerDialog(this, mDateListener,
				mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH));

		// Acts as a refresh tap, so creation loads today's track starting at midnight.
		onClick(findViewById(R.id.ok));
		GlobalVariable.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilds the list on return, for example from CarHistoryActivity, which restarts address
		// lookups from the first row.
		reSetListView();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the adapter's GeoCoder so no lookups continue after the activity is gone.
		if (mAdapter != null) {
			mAdapter.destory();
		}

	}

	private void setupView() {
		mBtnRefresh = findViewById(R.id.ok);
		mBtnRefresh.setOnClickListener(this);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		mTxtDay = (TextView) findViewById(R.id.txtDay);
		mTxtTime = (TextView) findViewById(R.id.txtTime);
		// 表示取当前时间
		mDay = TimeRender.getDate("yyyy-M-d");
		mTxtDay.setText(mDay);
		// The default time is 0:00, so the first request starts at midnight of the day.
		mTime = String.format("%d:%02d", 0, 0);
		mTxtTime.setText(mTime);
		listview = (ListView) findViewById(R.id.listview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			long time = 0;
			if (mDay == null || mDay == "") {
				Toast.makeText(this, "请选择回放日期", 0).show();
				return;
			}
			// Stops the button from starting another fetch until the callback re-enables it, on
			// success or failure.
			mBtnRefresh.setEnabled(false);
			CommonHelper.showProgress(this, "正在获取车辆轨迹");
			HistoryManager ins = HistoryManager.getInstance(mDay,UserManager
					.getInstance().GetUserName());
			String[] arrDay = mDay.split("-");
			// Without a time, the request time stays 0.
			if (mTime != null && mTime != "") {
				String[] arrTime = mTime.split(":");
				Calendar tempCalendar = Calendar.getInstance();
				// Example: mDay "Y-3-5" and mTime "9:05" set the calendar to year Y, month index
				// 2, day 5, 09:05:00; dividing by 1000 drops the milliseconds left over from
				// getInstance and gives epoch seconds.
				tempCalendar.set(Integer.parseInt(arrDay[0]), Integer
						.parseInt(arrDay[1]) - 1,
						Integer.parseInt(arrDay[2]), Integer
								.parseInt(arrTime[0]), Integer
								.parseInt(arrTime[1]), 0);
				time = tempCalendar.getTimeInMillis() / 1000;
			}
			ins.GetHistory(time, new HistoryManager.HistoryManagerCallBack() {

				@Override
				public void OnHistoryManagerCallBack(boolean result, String info) {
					// Progress is closed and the button re-enabled on both outcomes; a failure
					// shows the manager's message in a long toast, and success hands off to
					// mHandler.
					CommonHelper.closeProgress();
					if (!result) {
						Toast.makeText(HistoryActivity.this, info, 1).show();
					} else {
						mHandler.sendEmptyMessage(1001);
					}
					mBtnRefresh.setEnabled(true);
				}
			});

			break;
		}
	}

	/**
	 * List adapter over the segments HistoryManager returns for mDay. It owns a
	 * TrackMKSearchListener that fills in their addresses, so destory must be called before the
	 * adapter is dropped.
	 */
	class TrackHistoryAdpater extends BaseAdapter {
		TrackMKSearchListener mTrackMKSearchListener;
		ArrayList<HistoryInfoSegment> datalist;

		public void destory() {
			if (mTrackMKSearchListener != null) {
				mTrackMKSearchListener.stop();
				mTrackMKSearchListener = null;
			}

		}

		public TrackHistoryAdpater() {
			HistoryManager mHistoryManager = HistoryManager.getInstance(mDay,UserManager
					.getInstance().GetUserName());
			datalist = mHistoryManager
					.getHistoryInfoSegment(HistoryActivity.this.TrackSegment);

			// If starting the lookup throws, the list still shows with placeholder addresses, and
			// the user is asked to retry.
			try {
				mTrackMKSearchListener = new TrackMKSearchListener();
				mTrackMKSearchListener.startSearch();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(HistoryActivity.this.getBaseContext(), "请重试", 0)
						.show();
			}

		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return datalist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and reused; the ViewHolder kept in the tag saves repeated
			// findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(HistoryActivity.this)
						.inflate(R.layout.item_listview_trackstegment, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.stime = (TextView) convertView
						.findViewById(R.id.starttime);
				holder.etime = (TextView) convertView.findViewById(R.id.endtime);
				holder.sadd = (TextView) convertView
						.findViewById(R.id.startaddress);
				holder.eadd = (TextView) convertView.findViewById(R.id.endaddress);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.mile = (TextView) convertView.findViewById(R.id.mile);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HistoryInfoSegment mHistoryInfoSegment = datalist.get(position);

			holder.stime.setText(" " + mHistoryInfoSegment.getStartTime() + "起");

			holder.etime.setText(" " + mHistoryInfoSegment.getEndTime() + "停");

			// Addresses show the segment's placeholder until the geocoder writes a result and
			// notifyDataSetChanged redraws the row.
			holder.sadd.setText(" " + mHistoryInfoSegment.getStartAddress());

			holder.eadd.setText(" " + mHistoryInfoSegment.getEndAddress());
			holder.time.setText("" + mHistoryInfoSegment.getTime());
			holder.mile.setText("" + mHistoryInfoSegment.getMile());

			return convertView;
		}

		class ViewHolder {
			TextView stime;
			TextView etime;
			TextView sadd;
			TextView eadd;
			TextView mile;
			TextView time;
		}

		/**
		 * Reverse-geocodes in a strict chain with one request in flight: the start of segment i,
		 * then its end, then i advances to the next start, until i reaches the list size and stop
		 * releases the GeoCoder. Two segments give four requests: start0, end0, start1, end1.
		 */
		class TrackMKSearchListener implements
				OnGetGeoCoderResultListener {
			GeoCoder geoCoder;
			/**
			 * Tells onGetReverseGeoCodeResult whether the pending result is a start or an end
			 * address.
			 */
			boolean isStartAddress = true;
			int i = 0;
			int size = 0;
			private boolean isStop = false;

			TrackMKSearchListener() {
				isStop = false;
				size = datalist.size();
			}

			/**
			 * Sets isStop first so that search methods called by a late result send nothing, then
			 * frees the GeoCoder.
			 */
			public void stop() {
				isStop = true;
				if (geoCoder != null) {
					geoCoder.destroy();
					geoCoder = null;
				}
			}

			public void startSearch() {
				// An empty list creates no GeoCoder, so stop later has nothing to destroy.
				if (datalist.size() <= 0) {
					Lg.i(this, "stopSearch  address ,becase of the data size is 0");
					return;
				} else {
					geoCoder = GeoCoder.newInstance();
					geoCoder.setOnGetGeoCodeResultListener(this);
					searchStartAddress();
				}

			}

			private void searchEndAddress() {
				if (!isStop) {
					Lg.i(this, "searchEndAddress");
					// Needs no bounds check, since it only runs after the start lookup for the
					// same i.
					HistoryInfoSegment ms = datalist.get(i);
					isStartAddress = false;
					// The stored coordinates are scaled by 1e6. The lon field holds the track's y
					// (latitude) and lat its x (longitude), so getLon goes first in LatLng.
					geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
							.location(new LatLng(ms.getEndHistoryInfo()
									.getLon() / 1e6, ms.getEndHistoryInfo()
									.getLat() / 1e6)));
				}

			}

			private void searchStartAddress() {
				if (!isStop) {
					if (i < datalist.size()) {
						HistoryInfoSegment ms = datalist.get(i);
						Lg.i(this,
								"searchStartAddress:"
										+ ms.getStartHistoryInfo().getLon());
						isStartAddress = true;
						geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
								.location(new LatLng(ms.getStartHistoryInfo()
										.getLon() / 1e6, ms
										.getStartHistoryInfo().getLat() / 1e6)));
					} else {
						stop();
					}

				}

			}
			@Override
			public void onGetGeoCodeResult(GeoCodeResult arg0) {
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// A null or failed result requests nothing more, so the remaining rows keep their
				// placeholder text.
				if (result != null
						&& result.error == SearchResult.ERRORNO.NO_ERROR) {
					try {
						if (isStartAddress) {
							HistoryInfoSegment ms = datalist.get(i);
							ms.startAddress = result.getAddress();
							searchEndAddress();
						} else {

							HistoryInfoSegment ms = datalist.get(i);
							ms.endAddress = result.getAddress();

							i++;
							searchStartAddress();
						}
						// Runs after the next request is sent, so each stored address appears at
						// once.
						TrackHistoryAdpater.this.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(HistoryActivity.this.getBaseContext(),
								"请重试", 0).show();
					}
				}
			}
		}

	}
}
