/*
 * Replays one day's recorded driving track on a Baidu map. onCreate reads the day and optional
 * time range from the intent, and doPlayFirst turns them into start and end indexes in the
 * HistoryManager's converted list, draws the span as a polyline and starts a MyTimerThread. While
 * playback is not paused, that thread posts message 10001 to mHandler about once a second. Each
 * message advances the position, moves a car marker whose icon follows the heading, and updates
 * the time and speed labels. The buttons and the play checkbox steer the thread only through the
 * shared volatile flags m_bPause and m_bStop.
 */
package cn.alvato.carbox.ui.car;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.CarBoxApp;
import cn.alvato.carbox.R;
import cn.alvato.carbox.data.HistoryInfo;
import cn.alvato.carbox.util.HistoryManager;
import cn.alvato.user.UserManager;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;

import org.gl.android.GlobalVariable;

/**
 * Also supplies the inherited SearchGeoAddr hook, whose reverse-geocode answer comes back through
 * onGetReverseGeoCodeResult.
 */
public class CarHistoryActivity extends LongClickAbleMapActivity implements
		View.OnClickListener, OnGetGeoCoderResultListener {

	MapView m_mapView = null;
	BaiduMap mBaiduMap;
	private TextView m_title;
	private TextView tv_speed;

	// 当前汽车图标，用于定位
	private Marker mCarMarker = null;

	private View mPopuView;
	private View mPopuLeftView;
	private View mPopuRightView;
	private HistoryManager mHistoryManager;
	/**
	 * Indexes into getM_historyInfosConv(); volatile because the timer thread compares them while
	 * the UI thread moves them.
	 */
	private volatile int mStartPos;
	private volatile int mEndPos;
	private String mStartTime;
	private String mEndTime;
	private String mDay;
	private CheckBox mCheckPlay;
	private RadioButton m_btnpause;
	private RadioButton m_btnplay;
	private RadioButton m_btnstop;

	/**
	 * Also mirrors mCheckPlay, where checked means paused.
	 */
	public volatile boolean m_bPause;
	public volatile boolean m_bStop;
	private MapStatus mMapStatus;
	/**
	 * Identity of the live timer; an older MyTimerThread leaves its loop once it sees it has been
	 * replaced.
	 */
	private volatile MyTimerThread mTimer;

	// 地理编码
	private GeoCoder mSearch;

	// 消息处理Handler
	public Handler mHandler = new Handler() {
		public void handleMessage(Message paramAnonymousMessage) {
			switch (paramAnonymousMessage.what) {
			case 10001:
				// m_mapView is nulled in onDestroy, so messages still queued after teardown are
				// ignored.
				if (m_mapView != null) {
					if (!m_bPause) {
						// Each tick skips 5 recorded points, clamped to mEndPos. With mStartPos 0
						// and mEndPos 12, ticks land on 5, 10 and 12, and the last one calls
						// doStop.
						int iStep = 5;
						mStartPos += iStep;
						if (mStartPos >= mEndPos)
							mStartPos = mEndPos;
						HistoryInfo hi = mHistoryManager
								.getM_historyInfosConv().get(mStartPos);

						addCarOver(hi.getGeoPoint(), hi.getAzimuth(), hi
								.getStrtime());

						m_title.setText("时间:" + hi.getStrtime());
						tv_speed.setText("时速:" + hi.getSpeed() + "km/h");

						if (mStartPos >= mEndPos) {
							doStop();
						}
					}
				}
				break;
			default:
				break;
			}
		};
	};

	public void addCarOver(LatLng location, int azimuth, String strTime) {
		if (m_mapView == null)
			return;

		// Folds the heading into 0..359, with one exception: 360 stays 360, and 36 % 36 maps it
		// back to index 0. Worked case: 725 becomes 5, then index 0 and drawable n_01; 355 gives
		// index 35 and n_36.
		if (azimuth < 0)
			azimuth = 0;
		else if (azimuth > 360)
			azimuth = azimuth % 360;
		int iIndex = (azimuth / 10) % 36;
		BitmapDescriptor bitmap = null;
		bitmap = CarBoxApp.getApplication().mIconMap.get(iIndex);
		// Icons are cached in the app-wide mIconMap, so each of the 36 drawables is decoded once
		// per process.
		if (bitmap == null) {
			String nameAbbr = String.format("n_%02d", iIndex + 1);
			int resID = getResources().getIdentifier(nameAbbr, "drawable",
					"cn.alvato.carbox");
			bitmap = BitmapDescriptorFactory.fromResource(resID);
			CarBoxApp.getApplication().mIconMap.put(iIndex, bitmap);
		}
		// The marker is created lazily at (0,0) and moved at once. It is set back to null after a
		// map clear, so the next tick builds a fresh one.
		if (mCarMarker == null) {
			// 构建Marker图标
			// 构建MarkerOption，用于在地图上添加Marker
			LatLng pt1 = new LatLng(0, 0);
			OverlayOptions option = new MarkerOptions().position(pt1)
					.icon(bitmap).zIndex(9).anchor(0.5f, 0.5f);
			// 在地图上添加Marker，并显示
			mCarMarker = (Marker) (mBaiduMap.addOverlay(option));
		}
		mCarMarker.setPosition(location); // 更新位置
		// Recentres on every point but keeps the current zoom.
		MapStatusUpdate status_update = MapStatusUpdateFactory
				.newLatLng(location);
		mBaiduMap.setMapStatus(status_update);
		mCarMarker.setIcon(bitmap);
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		// Android requires window features before content is added, so this runs before
		// setContentView. The screen stays on during playback.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(paramBundle);
		setContentView(R.layout.carhistory);
		GlobalVariable.getInstance().addActivity(this);
		m_mapView = (MapView) findViewById(R.id.car_mapview);
		mBaiduMap = m_mapView.getMap();

		mBaiduMap.getUiSettings().setRotateGesturesEnabled(false);
		mMapStatus = mBaiduMap.getMapStatus();
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChange(MapStatus status) {
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// Keeps the last settled status after the user pans or zooms.
				mMapStatus = status; // 每次完成后更新缩放级别
			}

			@Override
			public void onMapStatusChangeStart(MapStatus status) {
			}
		});

		MapStatusUpdate status_update = MapStatusUpdateFactory.zoomTo(16);
		mBaiduMap.setMapStatus(status_update);

		setupView();
		mPopuView.setVisibility(View.VISIBLE);

		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);

		// Playback starts as soon as the activity is built.
		doPlayFirst();
	};

	@Override
	protected void onPause() {
		Log.d("CarView", "onPause");
		// Pauses playback. onResume does not clear this flag, so playback stays paused until play
		// is pressed or the checkbox is unchecked.
		m_bPause = true;
		m_mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d("CarView", "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Ends the timer loop; nulling m_mapView afterwards makes the handler and addCarOver
		// no-ops.
		m_bStop = true;
		m_mapView.onDestroy();
		mSearch.destroy();
		m_mapView = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d("CarView", "onResume");
		m_mapView.onResume();
		super.onResume();
	}

	private void setupView() {
		// timeStart and timeEnd may be absent, in which case doPlayFirst plays the whole day.
		mDay = this.getIntent().getStringExtra("day");
		mStartTime = this.getIntent().getStringExtra("timeStart");
		mEndTime = this.getIntent().getStringExtra("timeEnd");
		mHistoryManager = HistoryManager.getInstance(mDay, UserManager
				.getInstance().GetUserName());

		mPopuView = getLayoutInflater().inflate(R.layout.map_popup_nv, null);
		mPopuLeftView = getLayoutInflater().inflate(R.layout.popup_left, null);
		mPopuRightView = getLayoutInflater().inflate(R.layout.popup_right, null);

		m_title = (TextView) findViewById(R.id.car_view_title);
		tv_speed = (TextView) findViewById(R.id.tv_speed);

		ImageButton btn_back = (ImageButton) findViewById(R.id.back);
		btn_back.setOnClickListener(this);

		mCheckPlay = (CheckBox) findViewById(R.id.checkBox_play);
		mCheckPlay
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked means paused. doStop checks the box, so this also runs after a
						// stop and leaves playback paused.
						m_bPause = isChecked;
						if (m_bPause == false) {
							// Unchecking after playback has finished or was stopped restarts from
							// the beginning.
							if (m_bStop || mStartPos >= mEndPos) {
								doPlayFirst();
							}
						}
					}
				});

		m_btnpause = (RadioButton) findViewById(R.id.player_pause_btn);
		m_btnplay = (RadioButton) findViewById(R.id.player_play_btn);
		m_btnstop = (RadioButton) findViewById(R.id.player_stop_btn);

		m_btnpause.setOnClickListener(this);
		m_btnplay.setOnClickListener(this);
		m_btnstop.setOnClickListener(this);

		CheckBox checkbox_statllite = (CheckBox) findViewById(R.id.checkBox_satellite);
		checkbox_statllite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (m_mapView != null) {
					if (isChecked) {
						mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
					} else {
						mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.player_pause_btn:
			doPause();
			break;
		case R.id.player_play_btn:
			doPlay();
			break;
		case R.id.player_stop_btn:
			doStop();
			break;
		default:
			break;
		}
	}

	@Override
	public void SearchGeoAddr(LatLng point, Handler handler) {
		// The geocoder answers asynchronously in onGetReverseGeoCodeResult; this only records the
		// handler and starts the query.
		mSearchHandler = handler;
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
	}

	@Override
	public void StartShareActivity() {
	}

	public void doPlayFirst() {
		// Without a start time the whole loaded track plays, to its last point.
		mStartPos = mHistoryManager.getStartPosByTime();
		// An empty list gives -1 here, so no points are collected and the timer exits on its first
		// check.
		mEndPos = mHistoryManager.getM_historyInfosConv().size() - 1;

		// With a start time, both ends are looked up by a "day time" string. mEndTime is read here
		// whenever mStartTime is set.
		if (TextUtils.isEmpty(mStartTime) == false) {
			mStartPos = mHistoryManager.getStartPosByTime(mDay + " "
					+ mStartTime);
			mEndPos = mHistoryManager
					.getStartPosByTime(mDay + " " + mEndTime);
		}

		m_bStop = false;

		ArrayList<LatLng> txcvoList = new ArrayList<LatLng>();

		// Collects points from mStartPos up to, but not including, mEndPos. Any point whose lookup
		// throws is skipped.
		for (int i = 0; i < mEndPos - mStartPos; i++) {
			try {
				HistoryInfo hi = mHistoryManager.getM_historyInfosConv().get(
						mStartPos + i);
				txcvoList.add(hi.getGeoPoint());
			} catch (Exception e) {

			}
		}

		// A polyline needs at least two points. Each replay adds another line, because nothing
		// removes the earlier one.
		if (txcvoList.size() >= 2) {
			// 深紫色

			OverlayOptions options = new PolylineOptions().points(txcvoList)
					.color(0xFF800080).width(6);
			// 在地图上添加折线Polyline，用于显示
			mBaiduMap.addOverlay(options);
		}

		// Every call starts a new timer thread; an older one ends as it is no longer mTimer.
		new Thread(mTimer = new MyTimerThread()).start();
	}

	public class MyTimerThread implements Runnable {
		@Override
		public void run() {
			try {
				// Gives the map a second to settle before the first step.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// m_bStop and m_bPause are written on the UI thread and read here through volatile
			// fields; the loop ends when stopped or when playback reaches mEndPos.
			while (!m_bStop && mTimer == this) {
				try {
					// Stops once the handler has reached the end, without needing m_bStop.
					if (mStartPos >= mEndPos) {
						break;
					}
					// While paused it polls every 100 ms instead of sending steps, so resuming
					// takes effect quickly.
					if (m_bPause) {
						Thread.sleep(100);
						continue;
					}
					Thread.sleep(1000);
					// UI changes must happen on the main thread, so the step is posted to
					// mHandler, which was created on that thread when the activity was built.
					Message message = new Message();
					message.what = 10001;
					mHandler.sendMessage(message);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void doPlay() {
		m_bPause = false;
		// Play after a stop restarts from the beginning of the range. Play during a pause just
		// resumes.
		if (m_bStop)
			doPlayFirst();
	}

	public void doPause() {
		m_bPause = true;
	}

	public void doStop() {
		m_bStop = true;
		// Checking the box sets m_bPause through its listener. A later uncheck sees m_bStop and
		// calls doPlayFirst.
		mCheckPlay.setChecked(true);
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
			return;
		}
		// clear() also removes the track polyline and the car marker.
		mBaiduMap.clear();
		mBaiduMap.addOverlay(new MarkerOptions().position(result.getLocation())
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.icon_marka)));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result
				.getLocation()));
		String strInfo = String.format("纬度：%f 经度：%f", result.getLocation().latitude, result.getLocation().longitude);
		Toast.makeText(this, strInfo, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
		} else {
			// 增加一个标记，并且显示当前地址
			mBaiduMap.clear();
			// The cleared marker can no longer be used, so addCarOver must build a new one.
			mCarMarker = null;
			// 构建MarkerOptions，用于在地图上添加Marker
	        OverlayOptions option = new MarkerOptions()
	            .position(result.getLocation())
	            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka));
	        //在地图上添加Marker，并显示
	        mBaiduMap.addOverlay(option);
	        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result.getLocation()));

			Toast.makeText(this, result.getAddress(), Toast.LENGTH_LONG).show();
		}
	}
}
