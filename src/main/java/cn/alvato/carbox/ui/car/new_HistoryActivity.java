/*
 * Shows one day's driving history as a list of trip segments with daily totals. A date pick or the
 * refresh button sets the day and asks HistoryManager to load its track. On success a handler
 * message rebuilds the list adapter. The adapter splits the track into segments, sums their
 * mileage and time, and looks up each segment's start and end address one request after another. A
 * background task then fetches the day's record over SOAP, which sets the fuel, mileage and
 * drive-time totals and gives each row its share of fuel. mDay is the shared key: the adapter, the
 * row click and the task result all read it.
 */
package cn.alvato.carbox.ui.car;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.DiaryInfo;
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
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;

import org.gl.android.GlobalVariable;
import org.gl.android.utils.Lg;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 轨迹回放
 * 
 */
public class new_HistoryActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	/**
	 * Selected day as "yyyy-M-d" without zero padding, e.g. "2015-3-7". It is the HistoryManager
	 * key, is split on "-" into Calendar fields, and is compared by GetDataTask to drop results
	 * for a day no longer shown.
	 */
	private String mDay;
	private View mBtnRefresh;
	/**
	 * Hour and minute as "H:mm". setupView sets "0:00", so the lookup time is midnight of mDay
	 * unless mTimeSetListener writes another value.
	 */
	private String mTime;
	private TextView chat_name;

	/**
	 * Passed to getHistoryInfoSegment when the adapter splits the day's points into segments.
	 */
	private long TrackSegment = 300;// 轨迹分段
	private ListView listview;
	TrackHistoryAdpater mAdapter;
	DatePickerDialog mDatePickerDialog;

	/**
	 * Message 1001 is sent from the GetHistory success callback, so the list rebuild runs on the
	 * looper of the thread that created the activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1001:
				HistoryManager mHistoryManager = HistoryManager.getInstance(mDay, UserManager.getInstance().GetUserName());
				// An empty day (both the raw and converted lists empty) or a negative start
				// position stops here with a toast and keeps the previous adapter.
				if ((mHistoryManager.getM_historyInfos().size() == 0 && mHistoryManager.getM_historyInfosConv().size() == 0)
						|| mHistoryManager.getStartPosByTime() < 0) {
					Toast.makeText(new_HistoryActivity.this, "没有该时间轨迹数据", Toast.LENGTH_SHORT).show();
					return;
				} else {// 加载数据

					// The adapter is built before the task starts because GetDataTask's
					// onPostExecute calls mAdapter.notifyDataSetChanged.
					reSetListView();
					new GetDataTask().execute(UserManager.getInstance().GetUserName4Push(), mDay);
				}
				break;
			}
		}
	};

	/**
	 * Handles only back and date selection; the refresh button goes through onClick.
	 */
	public void myClickHandler(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.time_sel:
			mDatePickerDialog.show();
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is set, so this call comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_car_history);
		setupView();
		// 生成一个日期对话框
		Calendar mCalendar = Calendar.getInstance();
		// The picker opens on today's date. Its listener reacts only when the chosen date differs
		// from the last one it handled.
		mDatePickerDialog = new DatePickerDialog(this, mDateListener, mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
		// Acts as a refresh tap so today's history loads when the screen opens. setupView must run
		// first so that mDay and mBtnRefresh are set.
		onClick(findViewById(R.id.ok));
		GlobalVariable.getInstance().addActivity(this);
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onRestart() {
		super.onRestart();
		// A new adapter re-reads the segments and restarts address lookups from the first segment.
		reSetListView();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stopping the lookup listener releases the adapter's GeoCoder.
		if (mAdapter != null)
			mAdapter.destory();
	}

	private void reSetListView() {
		// The old adapter's geocoder is stopped first, so its pending replies no longer drive
		// lookups on a list that is being replaced.
		if (mAdapter != null)
			mAdapter.destory();
		mAdapter = new TrackHistoryAdpater();
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped segment's start and end times and the current day are passed to
				// CarHistoryActivity.
				Intent mIntent = new Intent(new_HistoryActivity.this, CarHistoryActivity.class);
				mIntent.putExtra("timeStart", ((HistoryInfoSegment) mAdapter.getItem(position)).startTime);
				mIntent.putExtra("timeEnd", ((HistoryInfoSegment) mAdapter.getItem(position)).endTime);
				mIntent.putExtra("day", mDay); 
				startActivity(mIntent);
			}
		});
	}

	private RelativeLayout time_sel;
	private TextView mHisTime; //  行驶时间
	private TextView mHisFule;  //  耗油
	private TextView mHisMile; //  行驶里程

	private void setupView() {
		mBtnRefresh = findViewById(R.id.ok);
		mBtnRefresh.setOnClickListener(this);

		mHisFule = (TextView) findViewById(R.id.his_fule);
		mHisMile = (TextView) findViewById(R.id.his_mile);
		mHisTime = (TextView) findViewById(R.id.his_time);
		time_sel = (RelativeLayout) findViewById(R.id.time_sel);
		time_sel.setOnClickListener(this);

		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);

		chat_name = (TextView) findViewById(R.id.chat_name);
		// Uses the same unpadded "yyyy-M-d" form as the picker output, so both produce matching
		// HistoryManager keys.
		chat_name.setText(mDay = TimeRender.getDate("yyyy-M-d")); // 默认日期为今天
		mTime = String.format("%d:%02d", 0, 0);
		listview = (ListView) findViewById(R.id.listview);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			if (mDay != null && mDay != "") {
				// Stays disabled until the callback re-enables it, so repeated taps cannot start
				// overlapping loads.
				mBtnRefresh.setEnabled(false);
				CommonHelper.showProgress(new_HistoryActivity.this, "正在获取车辆轨迹");
				HistoryManager mHistoryManager = HistoryManager.getInstance(mDay, UserManager.getInstance().GetUserName());
				String[] arrDay = mDay.split("-");
				long time = 0;
				if (mTime != null && mTime != "") {
					String[] arrTime = mTime.split(":");

					Calendar tempCalendar = Calendar.getInstance();
					// Calendar months are zero-based. "2015-3-7" with "0:00" sets 7 March 2015
					// 00:00:00 local time, and dividing by 1000 turns milliseconds into Unix
					// seconds for GetHistory.
					tempCalendar.set(Integer.parseInt(arrDay[0]), Integer.parseInt(arrDay[1]) - 1,
							Integer.parseInt(arrDay[2]), Integer.parseInt(arrTime[0]), Integer.parseInt(arrTime[1]), 0);
					time = tempCalendar.getTimeInMillis() / 1000;
				}
				mHistoryManager.GetHistory(time, new HistoryManager.HistoryManagerCallBack() {

					@Override
					public void OnHistoryManagerCallBack(boolean result, String info) {
						// The progress dialog is closed and the button re-enabled on both
						// outcomes. On success, the list is rebuilt through the handler; on failure
						// the day's emptied lists show no trips and zero totals.
						CommonHelper.closeProgress();
						if (result == false) {
							Toast.makeText(new_HistoryActivity.this, info, Toast.LENGTH_LONG).show();
							reSetListView();
							reInitView(null);
						} else {
							mHandler.sendEmptyMessage(1001);
						}
						mBtnRefresh.setEnabled(true);
					}
				});
			} else {
				Toast.makeText(this, "请选择回放日期", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.time_sel:
			mDatePickerDialog.show();
			break;

		default:
			break;
		}
	}

	/**
	 * fule holds the fuel rate per kilometre, and mile and time hold the day's record totals.
	 * getView reads fule and mile to split fuel across rows.
	 */
	private double fule = 0, mile = 0, time = 0;

	/**
	 * 重新设置布局
	 * 
	 * @param mdaylist
	 */
	public void reInitView(DiaryInfo mdaylist) {
		if (mdaylist != null) {
			// For example, getFule "8" gives 0.08 per km. With getMile "125.5" the fuel label
			// reads "10.04L" and the mileage label "125.50km".
			fule = Double.parseDouble(mdaylist.getFule()) / 100;
			mHisFule.setText(String.format("%.2f", fule * Double.parseDouble(mdaylist.getMile()))
					+ "L");
			mHisMile.setText(String.format("%.2f", Double.parseDouble(mdaylist.getMile())) + "km");
			mHisTime.setText(getTime(Double.parseDouble(mdaylist.getDriveTime())));
			mile = Double.parseDouble(mdaylist.getMile());
			time = Double.parseDouble(mdaylist.getDriveTime());
		} else {
			// Only fule is reset; mile and time keep their last values. While fule is zero,
			// getView shows " 0" fuel.
			fule = 0;
			mHisFule.setText("0L");
			mHisMile.setText("0km");
			mHisTime.setText("0h");
		}
	}

	/**
	 * 根据calender对象获得日期字符串,格式为yyyy-mm-dd
	 * 
	 * @param calender
	 * @return
	 */
	public static String getDayString(Calendar calender) {
		// Calendar months are zero-based, so March gives "03". The result is zero-padded, unlike
		// mDay, e.g. "2015-03-07".
		return String.format("%d-%02d-%02d", calender.get(Calendar.YEAR), calender.get(Calendar.MONTH) + 1,
				calender.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Makes one SOAP 1.1 getRecorder call with the car id as in0 and the same day string as both
	 * in1 and in2, so the range covers a single day. Returns the response as text, or null on any
	 * exception; GetDataTask treats null as a failure.
	 */
	public String getDataByMonth(String strCarid, String strTime) {
		String result = null;
		String NAMESPACE = "http://interfaces.framework.vendor.example";
		String URL = String.format("%s", "http://www.vendor.example:8081/services/UserRecorderService");
		String METHOD_NAME = "getRecorder";
		try {

			SoapObject client = new SoapObject(NAMESPACE, METHOD_NAME);
			client.addProperty("in0", strCarid);
			client.addProperty("in1", strTime);
			client.addProperty("in2", strTime);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.bodyOut = client;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(client);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			androidHttpTransport.debug = true;
			 
			// This is a blocking network call; it runs inside GetDataTask.doInBackground, off the
			// main thread.
			androidHttpTransport.call(null, envelope);

			// A response that is not a primitive fails this cast, and the catch leaves result
			// null.
			SoapPrimitive resultsString = (SoapPrimitive) envelope.getResponse();
			result = resultsString.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * params: car id and day ("yyyy-M-d"). The day's record sets the totals and the fuel through
	 * reInitView; the rows are then drawn again with their share of the fuel. A record that comes
	 * after another day was picked is dropped.
	 */
	private class GetDataTask extends AsyncTask<String, Void, DiaryInfo> {
		/**
		 * mTaskDay is the day this task was started for; mFailed records whether the fetch or the
		 * parse failed.
		 */
		private String mTaskDay;
		private boolean mFailed;

		@Override
		protected DiaryInfo doInBackground(String... params) {
			DiaryInfo mInfo = null;
			mTaskDay = params[1];
			String[] arrDay = params[1].split("-");
			Calendar mCalendar = Calendar.getInstance();
			// Re-parses the unpadded day so getDayString can send it zero-padded.
			mCalendar.set(Integer.parseInt(arrDay[0]), Integer.parseInt(arrDay[1]) - 1, Integer.parseInt(arrDay[2]));
			String data = getDataByMonth(params[0], getDayString(mCalendar));
			if (data != null) {
				try {
					JSONObject object = new JSONObject(data);
					// A reply with a "code" key, or with isok false, gives a null record without
					// setting mFailed, so the totals reset with no toast. A reply without isok
					// makes getBoolean throw, which sets mFailed.
					if (!object.has("code") && object.getBoolean("isok")) {
						mInfo = new Gson().fromJson(object.getString("total"), DiaryInfo.class);
					}
				} catch (JSONException e) {
					mFailed = true;
				}
			} else {
				mFailed = true;
			}
			return mInfo;
		}

		@Override
		protected void onPostExecute(DiaryInfo info) {
			// Compared with the current mDay so that a task for an earlier day neither overwrites
			// the totals nor redraws the rows.
			if (mTaskDay.equals(mDay)) {
				if (mFailed)
					Toast.makeText(new_HistoryActivity.this, "请重试", Toast.LENGTH_SHORT).show();
				reInitView(info);
				// Redraws the rows so getView uses the fule and mile just set.
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
		// Last date handled. All three start at zero, and dayOfMonth is never zero, so the first
		// pick always counts as a change.
		int oldyear,oldmonthOfYear,olddayOfMonth; 
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			
			  if( oldyear!=year || oldmonthOfYear!=monthOfYear || olddayOfMonth!=dayOfMonth)
			  {  
			// monthOfYear is zero-based; adding one keeps mDay in the same unpadded form as the
			// default.
			mDay = String.format("%d-%d-%d", year, monthOfYear + 1, dayOfMonth); 
			chat_name.setText(mDay);
			// Starts the same load path as the refresh button.
			onClick(findViewById(R.id.ok));
			oldyear=year;oldmonthOfYear=monthOfYear;olddayOfMonth = dayOfMonth;
			  }
		};
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mTime = String.format("%d:%02d", hourOfDay, minute);
		}
	};

	/**
	 * 将 时间转化成 文本显示
	 * 
	 * @param time_str
	 * @return
	 */
	private String getTime(double time_str) {
		// Hours are given as a decimal. 1.5 becomes "1小时30分" and 0.25 becomes "15分". Minutes are
		// rounded, so 2.3 gives "2小时18分".
		double time = time_str;
		String time_s = "";
		// Under one hour, minutes are truncated instead of rounded, so 0.999 gives "59分".
		if (time < 1) {
			time_s = (int) (time * 60) + "分";
		} else {
			// Rounding to whole minutes first means 1.999 gives 120 minutes, shown as "2小时0分".
			time_s = Math.round(time * 60) / 60 + "小时" + Math.round(time * 60) % 60 + "分";
		}
		return time_s;
	}

	/**
	 * Takes whole minutes: 45 gives "45分" and 135 gives "2小时15分".
	 */
	private String getTime_x(int time_str) {
		int time = time_str;
		String time_s = "";
		if (time < 60) {
			time_s = time % 60 + "分";
		} else {
			time_s = time / 60 + "小时" + time % 60 + "分";
		}
		return time_s;
	}

	/**
	 * 轨迹listview adapter
	 * 
	 */
	class TrackHistoryAdpater extends BaseAdapter {

		/**
		 * Sums over all segments, filled once by init. mile_x is the parsed mileage; time_x is in
		 * the units getTime_x formats as minutes.
		 */
		double mile_x = 0;
		int time_x = 0;
		double fule_x = 0.0;

		ArrayList<HistoryInfoSegment> datalist;

		/**
		 * Segments come from the HistoryManager instance for the current mDay. init overwrites the
		 * mileage and time labels with the segment sums, and address lookup starts at once.
		 */
		public TrackHistoryAdpater() {
			HistoryManager mHistoryManager = HistoryManager.getInstance(mDay, UserManager.getInstance().GetUserName());
			datalist = mHistoryManager.getHistoryInfoSegment(TrackSegment);
			init();
			try {
				mTrackMKSearchListener = new TrackMKSearchListener();
				mTrackMKSearchListener.startSearch();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "请重试", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * A second call finds the listener null and does nothing.
		 */
		public void destory() {
			if (mTrackMKSearchListener != null) {
				mTrackMKSearchListener.stop();
				mTrackMKSearchListener = null;
			}

		}  
		private void init() {
			for (int i = 0; i < datalist.size(); i++) {
				mile_x += Double.parseDouble(datalist.get(i).getMile());
				time_x += Integer.parseInt(datalist.get(i).getTime());
			}

			mHisMile.setText(String.format("%.2f", mile_x) + "km");
			mHisTime.setText(getTime_x(time_x));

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
			ViewHolder holder = null;
			// Recycled rows reuse their ViewHolder, so findViewById runs only once per inflated
			// row.
			if (null == convertView) {// 初始化
				convertView = LayoutInflater.from(new_HistoryActivity.this).inflate(
						R.layout.new_item_listview_trackstegment, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.stime = (TextView) convertView.findViewById(R.id.starttime);
				holder.etime = (TextView) convertView.findViewById(R.id.endtime);
				holder.sadd = (TextView) convertView.findViewById(R.id.startaddress);
				holder.eadd = (TextView) convertView.findViewById(R.id.endaddress);
				holder.time = (TextView) convertView.findViewById(R.id.item_time);
				holder.mile = (TextView) convertView.findViewById(R.id.item_mile);
				holder.fule = (TextView) convertView.findViewById(R.id.item_fule);
			} else { // 从内存中获取已有信息
				holder = (ViewHolder) convertView.getTag();
			}

			// 获取轨迹段数据 设置相关控件显示数据

			HistoryInfoSegment mHistoryInfoSegment = datalist.get(position);

			holder.stime.setText(" " + mHistoryInfoSegment.getStartTime() + "起");
			holder.etime.setText(" " + mHistoryInfoSegment.getEndTime() + "停");
			holder.sadd.setText(" " + mHistoryInfoSegment.getStartAddress());
			holder.eadd.setText(" " + mHistoryInfoSegment.getEndAddress());
			holder.time.setText("" + getTime_x(Integer.parseInt(mHistoryInfoSegment.getTime())));

			// The day's fuel is split by the segment's share of the summed segment mileage. With
			// fule 0.08, mile 125.5 and a segment of 25 out of mile_x 100, the row shows 0.08 ×
			// 125.5 × 0.25 = 2.51.
			if (fule > 0) {
				holder.fule.setText(" "
						+ String.format("%.2f",
								fule
										* (mile * ((Double.parseDouble(mHistoryInfoSegment.getMile())) / mile_x))));
			} else {
				holder.fule.setText(" 0");
			}

			holder.mile.setText("" + mHistoryInfoSegment.getMile());

			return convertView;
		}

		class ViewHolder {
			TextView stime, etime, sadd, eadd, time, mile, fule;
		}

		TrackMKSearchListener mTrackMKSearchListener;

		/**
		 * Looks up the start and then the end address of each segment in turn. Each reply triggers
		 * the next request, so only one lookup is outstanding at a time. i is the current segment,
		 * and isStartAddress tells which end the pending reply belongs to.
		 */
		class TrackMKSearchListener implements OnGetGeoCoderResultListener {
			GeoCoder geoCoder;
			boolean isStartAddress = true;// 当前是搜索startAddress 还是
			// endAddress
			int i = 0, size = 0;
			private boolean isStop = false;

			public void stop() {
				isStop = true;
				if (geoCoder != null)
					geoCoder.destroy();
			}

			TrackMKSearchListener() {
				isStop = false;
				size = datalist.size();
			}

			/**
			 * 启动地址搜索
			 */
			public void startSearch() {
				// With no segments no GeoCoder is created, which is why stop() checks for null.
				if (datalist.size() <= 0) {
					Lg.i(this, "stopSearch  address ,becase of the data size is 0");
					return;
				}
				geoCoder = GeoCoder.newInstance();
				// 设置地址或经纬度反编译后的监听，这里有两个监听被包含
				geoCoder.setOnGetGeoCodeResultListener(this);
				searchStartAddress();
			}

			private void searchEndAddress() {
				// stop() sets this flag and releases the geocoder. A reply that is already pending
				// may still arrive, but it issues no further request.
				if (isStop) {
					return;
				}
				Lg.i(this, "searchEndAddress");
				// 取对应位置的历史点 调用搜索地址的接口 获取到endAddress
				HistoryInfoSegment ms = datalist.get(i);
				isStartAddress = false;
				if (ms != null) {
					// Coordinates are stored as integers scaled by 1e6, so 116397128 becomes
					// 116.397128. The first argument is built from getLon and the second from
					// getLat: lon holds the track's y (latitude) and lat its x (longitude).
					geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(ms.getEndHistoryInfo()
							.getLon() / 1e6, ms.getEndHistoryInfo().getLat() / 1e6)));
				}

			}

			private void searchStartAddress() {
				if (isStop) {
					return;
				}
				if (i < datalist.size()) {
					// 取对应位置的历史点 调用搜索地址的接口 获取到startAddress
					HistoryInfoSegment ms = datalist.get(i);
					isStartAddress = true;
					if (ms != null) {
						geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(ms
								.getStartHistoryInfo().getLon() / 1e6, ms.getStartHistoryInfo().getLat() / 1e6)));
					}
				}
			}

			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {

			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

				// A failed or empty reply returns without requesting the next address, so no
				// further lookups run for this adapter.
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					return;
				}

				try {
					if (datalist != null) {
						if (isStartAddress) {
							datalist.get(i).startAddress = result.getAddress();
							searchEndAddress();
						} else {
							datalist.get(i).endAddress = result.getAddress();
							// Moves to the next segment only after its end address is set;
							// searchStartAddress does nothing once i reaches the list size.
							i++;
							searchStartAddress();
						}
					}

					// Redraws after each address so the rows fill in one by one.
					TrackHistoryAdpater.this.notifyDataSetChanged();

				} catch (Exception e) {
					Toast.makeText(getBaseContext(), "请重试", Toast.LENGTH_SHORT).show();
				}
			}

		}

	}
}
