/*
 * Shows one car's latest reported position on a map, fetched from an HTTP location service, and
 * lets the user open navigation to it or share its address. Position replies reach mHandler as
 * what-10003 messages, either from the one-shot asynchronous fetch or from a polling thread that
 * runs only for the signed-in user's own car; the handler moves the marker, updates speed and
 * time, and recentres the map. Tapping the marker shows a popup whose address is filled by reverse
 * geocoding, and polling pauses until the map is tapped. Sharing reads that popup address and
 * GPS_geo, so it waits until both are set.
 */
package cn.alvato.carbox.ui.car;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.CarBoxApp;
import cn.alvato.carbox.R;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.common.AjaxCallbackProxy;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.friend.ui.MessageActivity;
import cn.alvato.user.UserManager;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.gl.android.GlobalVariable;
import org.gl.android.utils.Tip;
import org.gl.android.utils.map.BaiduMapUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class CarActivity extends LongClickAbleMapActivity implements View.OnClickListener, OnGetGeoCoderResultListener {

	MapView m_mapView = null;
	BaiduMap mBaiduMap = null;
	private Marker mCarMarker = null;
	/**
	 * While true, the polling thread keeps running and the refresh button does nothing. It is
	 * cleared by an offline report, a failed request or onDestroy.
	 */
	private boolean m_bTracking = false;
	/**
	 * Set true on each refresh click.
	 */
	private boolean m_toGetPosition = false;
	private boolean isMe = false;
	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Date mFormateDate = new Date();
	/**
	 * Pauses the polling loop without ending it. Showing the marker popup or pausing the activity
	 * sets it; a map tap or onResume clears it.
	 */
	private boolean m_bPause = false;
	/**
	 * Holds the most recently started polling runnable. An older thread sees it has been replaced
	 * and leaves its loop.
	 */
	private MyTrackThread mTrack;

	private TextView tv_online_time, tv_speed;
	private View mPopuView;

	private TextView mPopText;
	private TextView mPopUid;

	private ImageButton m_btnCar;
	private TextView m_title;

	/**
	 * Starts as the signed-in user's name and is replaced in initView by the intent's "uid" extra
	 * when one is given.
	 */
	private String uid = UserManager.getInstance().GetUserName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the framework rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GlobalVariable.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car);

		m_mapView = (MapView) findViewById(R.id.car_mapview);

		mBaiduMap = m_mapView.getMap();

		tv_online_time = (TextView) findViewById(R.id.tv_online_time);
		tv_speed = (TextView) findViewById(R.id.tv_speed);

		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
		mBaiduMap.setMapStatus(u);
		mBaiduMap.getUiSettings().setRotateGesturesEnabled(false);

		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}

			@Override
			public void onMapClick(LatLng arg0) {
				// Tapping empty map closes the marker popup and lets polling resume.
				m_mapView.removeView(mPopuView);
				m_bPause = false;

			}
		});

		initView();

		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);

		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// The reverse geocode reply arrives later in onGetReverseGeoCodeResult, which
				// replaces the popup's placeholder text with the address.
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(marker.getPosition()));
				MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
				builder.position(marker.getPosition());
				builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				// Removing first keeps a second marker tap from adding the same popup view twice.
				m_mapView.removeView(mPopuView);
				m_mapView.addView(mPopuView, builder.build());
				m_bPause = true;
				return true;

			}
		});
	}

	@Override
	protected void onPause() {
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
		// Lets the polling loop end on its next check.
		m_bTracking = false;
		if (mSearch != null)
			mSearch.destroy();
		if (m_mapView != null) {
			m_mapView.onDestroy();
			// Nulled so that late handler messages and addCarOver calls skip map work after the
			// map is destroyed.
			m_mapView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d("CarView", "onResume");

		if (m_mapView != null) {
			m_mapView.onResume();
		}
		// This runs before m_bTracking is set below, so the first resume always makes one fetch
		// and shows the progress dialog.
		onClick(findViewById(R.id.car_refresh_btn));
		if (isMe) {
			m_bTracking = true;
			m_bPause = false;
			// Each resume starts a new thread and stores it in mTrack, so the thread from before
			// the pause stops at its next loop check.
			new Thread(mTrack = new MyTrackThread()).start();
		}
		super.onResume();
	}

	private void initView() {
		mPopuView = getLayoutInflater().inflate(R.layout.map_popup_nv_send, null);
		mPopuView.findViewById(R.id.map_nav).setOnClickListener(this);
		mPopuView.findViewById(R.id.map_share).setOnClickListener(this);
		mPopText = (TextView) mPopuView.findViewById(R.id.map_bubbleTitle);
		mPopUid = (TextView) mPopuView.findViewById(R.id.map_bubbleText);

		m_btnCar = (ImageButton) findViewById(R.id.car_refresh_btn);
		m_btnCar.setOnClickListener(this);

		m_title = (TextView) findViewById(R.id.car_view_title);

		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);

		CheckBox checkbox_statllite = (CheckBox) findViewById(R.id.checkBox_satellite);

		checkbox_statllite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (m_mapView != null)
					m_mapView.getMap().setMapType(isChecked ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
			}
		});

		// A missing or empty "uid" extra means the signed-in user's own car. Only that case turns
		// on polling in onResume.
		if (TextUtils.isEmpty(getIntent().getStringExtra("uid"))) {
			uid = UserManager.getInstance().GetUserName();
			isMe = true;
		} else {
			uid = getIntent().getStringExtra("uid");
			isMe = false;
		}
		mPopText.setText(String.valueOf(uid));
		// StartShareActivity compares the popup text against this same placeholder, so both
		// strings must match.
		mPopUid.setText("加载地址...");
		((TextView) findViewById(R.id.car_view_title)).setText("车辆位置");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.car_refresh_btn:
			if (!m_bTracking) {
				m_toGetPosition = true;
				getCarAddress(this, uid, mHandler);
			}
			break;
		case R.id.map_share:
			StartShareActivity();
			break;
		case R.id.map_nav:
			callNav();
			break;
		default:
			break;
		}
	}

	/**
	 * Message contract for what 10003: arg1 -1 carries an error String in obj, any other arg1
	 * carries a CarAddrInfo.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10003:
				if (msg.arg1 == -1) {
					// Errors are shown only for manual fetches. The polling thread never sends
					// error messages.
					if (!m_bTracking) {
						Toast.makeText(CarActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
					}
				} else {
					CarAddrInfo carInfo = (CarAddrInfo) msg.obj;
					if (m_mapView != null) {
						GPS_geo = carInfo.pointX + "," + carInfo.pointY;
						tv_speed.setText("时速:" + carInfo.speed + "km/h");
						// pointY is used as latitude and pointX as longitude. GPS_geo above keeps
						// the same longitude,latitude order.
						addCarOver(new LatLng(carInfo.pointY, carInfo.pointX), carInfo.azimuth, carInfo.online == 1, carInfo.time);
						
						// An offline report ends polling, and later refresh clicks can fetch
						// again.
						if (carInfo.online == 0 && m_bTracking) {
						
							m_bTracking = false;
						}

						m_title.setText("车辆位置");

						isInit = true;
						MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(carInfo.pointY, carInfo.pointX));
						mBaiduMap.animateMapStatus(u);

					}
				}

				break;
			}
		}
	};

	/**
	 * Synchronized because every call reuses the same Date and SimpleDateFormat instances. Null
	 * gives " ". Text that is not a number also gives " ". "60" is read as seconds, becomes 60000
	 * ms, and is formatted as local time.
	 */
	private synchronized String getDateFromSeconds(String seconds) {
		if (seconds == null) {
			return " ";
		}
		String strDate = " ";
		try {
			mFormateDate.setTime(Long.parseLong(seconds) * 1000);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return strDate;
		}
		strDate = mSimpleDateFormat.format(mFormateDate);
		return strDate;
	}

	boolean isInit = false;

	/**
	 * Angles are reduced to one of 36 ten-degree buckets. For example, 375 becomes 375 % 360 = 15,
	 * then 15 / 10 = 1, which picks resource n_02. 360 is not above 360, so 360 / 10 = 36 and 36 %
	 * 36 = 0, which picks n_01. Negative angles count as 0.
	 */
	public void addCarOver(LatLng point, int angle, boolean isonline, long itime) {
		if (m_mapView != null) {
			BitmapDescriptor icon;
			if (angle < 0) {
				angle = 0;
			} else if (angle > 360) {
				angle = angle % 360;
			}
			angle = angle / 10;// 循环角度
			angle = angle % 36;
			if (isonline) {
				// Icons are cached in the application-wide map, keyed by bucket 0..35. Key -1 is
				// kept for the offline icon, so the two never collide.
				icon = (BitmapDescriptor) CarBoxApp.getApplication().mIconMap.get(angle);
				if (icon == null) // 再判断是否在map里
				{
					int resID = getResources().getIdentifier(String.format("n_%02d", angle + 1), "drawable", "cn.alvato.carbox");// 读出方向资源对应的其中之一
					icon = BitmapDescriptorFactory.fromResource(resID);
					CarBoxApp.getApplication().mIconMap.put(angle, icon); // 然后存到map里
				}
				tv_speed.setVisibility(View.VISIBLE);
			} else {
				angle = -1; // 设置为predefined offline key
				icon = (BitmapDescriptor) CarBoxApp.getApplication().mIconMap.get(angle);
				if (icon == null) // 再判断是否在map里
				{
					int resID = getResources().getIdentifier("car_offline", "drawable", "cn.alvato.carbox");// 读出离线图标资源
					icon = BitmapDescriptorFactory.fromResource(resID);
					CarBoxApp.getApplication().mIconMap.put(angle, icon); // 然后存到map里
				}
				tv_speed.setVisibility(View.GONE);
			}

			// The first call creates the marker with z-index 9. Later calls reuse it and only
			// change its icon and position.
			if (mCarMarker == null) {
				OverlayOptions options = new MarkerOptions()
						.position(point)
						.icon(icon)
						.zIndex(9);
				mCarMarker = (Marker) (mBaiduMap.addOverlay(options));
			}
			mCarMarker.setIcon(icon);
			mCarMarker.setPosition(point);
			// A time of zero or less leaves the last shown time unchanged.
			if (itime > 0) {
				tv_online_time.setText(String.format("%s", getDateFromSeconds(String.valueOf(itime))));
			}
		}
	}

	public class MyTrackThread implements Runnable {
		@Override
		public void run() {
			// The loop exits when tracking stops, when this runnable is no longer the current
			// mTrack, or when the thread is interrupted.
			Looper.prepare();
			while (m_bTracking && mTrack == this) {
				Message msg = mHandler.obtainMessage();
				try {
					if (m_bPause) {
						// While paused, the loop checks the flag every 100 ms instead of
						// requesting.
						Thread.sleep(100);
						continue;
					}
					// Always polls the signed-in user's position. This thread starts only when
					// isMe is true.
					String str = getLoc(UserManager.getInstance().GetUserName());
					if (str != null) {
						JSONObject jsonObject = new JSONObject(str);
						boolean isok = jsonObject.getBoolean("isok");
						if (isok) {
							CarAddrInfo info = (CarAddrInfo) new Gson().fromJson(jsonObject.getString("data"), CarAddrInfo.class);
							msg.obj = info;
							msg.arg1 = 1;
							msg.what = 10003;
							mHandler.sendMessage(msg);
							// A successful reply waits 5 seconds before the next request.
							Thread.sleep(5000);
						}
					} else {
						// getLoc returns null on any network or read error, which ends polling.
						m_bTracking = false;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/**
	 * Static so that any Context and Handler can use it. The progress dialog shown here is closed
	 * in both callbacks, and every outcome sends one what-10003 message to handle.
	 */
	public static void getCarAddress(Context cont, final String uid, final Handler handle) {
		CommonHelper.showProgress(cont, "正在获取车辆位置", true);

		final String strUrl = String.format("%sgetlocation/uid:%s", "http://location-service.example:82/citapi/", uid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20 * 1000);
		client.get(strUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Message msg = new Message();
				// Error is the default. Only a parsed isok reply switches arg1 to 1.
				msg.arg1 = -1;
				msg.what = 10003;
				CommonHelper.closeProgress();
				try {
					JSONObject jsonObject = new JSONObject(response);
					boolean isok = jsonObject.getBoolean("isok");
					if (isok) {
						CarAddrInfo info = (CarAddrInfo) new Gson().fromJson(jsonObject.getString("data"), CarAddrInfo.class);
						msg.obj = info;
						msg.arg1 = 1;
					} else {
						msg.obj = "获取车辆位置点失败";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					msg.obj = "获取车辆位置点失败";
				}
				handle.sendMessage(msg);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				CommonHelper.closeProgress();
				Message msg = new Message();
				msg.arg1 = -1;
				msg.what = 10003;
				msg.obj = "获取车辆位置失败";
				handle.sendMessage(msg);
			}
		});
	}

	/**
	 * Blocking request, so it must run off the main thread. It returns the whole body, or null on
	 * any exception, with 30-second connect and read limits.
	 */
	public String getLoc(String uid) {
		final String strUrl = String.format("%sgetlocation/uid:%s", "http://location-service.example:82/citapi/", uid);

		String result = null;
		URL url = null;
		BufferedReader bufferedReader = null;

		try {
			url = new URL(strUrl);
			URLConnection connection = null;

			connection = url.openConnection();

			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);
			InputStreamReader streamReader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			bufferedReader = new BufferedReader(streamReader);
			char[] buf = new char[4096];
			StringBuilder sb = new StringBuilder();
			sb.append(bufferedReader.readLine());
			// After the first line, the rest is read in chunks of up to 4095 chars until read
			// returns 0 or -1.
			for (int nLen = bufferedReader.read(buf, 0, buf.length - 1); nLen > 0; nLen = bufferedReader.read(buf, 0, buf.length - 1)) {
				sb.append(buf, 0, nLen);
			}
			result = sb.toString();

		} catch (Exception e) {

		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	private GeoCoder mSearch;

	protected String GPS_geo;

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On failure the popup keeps its placeholder, so sharing stays blocked.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			mPopUid.setText(result.getAddress());
		}
	}

	protected String GPS_strAddr = "";

	@Override
	public void SearchGeoAddr(final LatLng pt, final Handler handler) {
		BaiduMapUtil.reverseGercodeingByWebAPI(pt, new AjaxCallbackProxy<String>(this) {
			@Override
			public void onStart() {
				Tip.show("加载位置点");
			}

			@Override
			public void onSuccess(String t) {
				try {
					JSONObject json = new JSONObject(t);
					JSONObject result = json.optJSONObject("result");
					if (json.optInt("status") == 0 && result != null) {
						GPS_geo = pt.longitude + "," + pt.latitude;
						GPS_strAddr = result.optString("formatted_address");
					} else {
						Tip.show(err());
					}
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(e, err());
				}
			}

			private String err() {
				return "加载位置点失败 " + ("请重试");
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				Tip.show(err());
			}
		});
	}

	/**
	 * 分享地址
	 */
	@Override
	public void StartShareActivity() {
		// The address is taken from the popup, so it reflects the last marker tap's reverse
		// geocode.
		GPS_strAddr = mPopUid.getText().toString();
		if (TextUtils.isEmpty(GPS_geo) || "加载地址...".equals(GPS_strAddr)) {
			Tip.show("正在搜索位置信息,请稍后重试");
		} else {
			Intent intent = new Intent(this, MessageActivity.class);
			intent.putExtra("carid", String.format("%s", uid));
			intent.putExtra("carname", uid);
			intent.putExtra("KEY_GPS_ADDR", GPS_strAddr);
			intent.putExtra("KEY_GPS_COOR", GPS_geo);
			startActivity(intent);
		}
	}

	protected void callNav() {

		NaviPara para = new NaviPara();
		// The start point is the saved current location and the end is the car marker's position.
		para.startPoint = SharedAdapter.getNowLocal(this);
		para.startName = "从这里开始";
		para.endPoint = mCarMarker.getPosition();
		para.endName = "到这里结束";
		try {
			BaiduMapNavigation.openBaiduMapNavi(para, this);
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					BaiduMapNavigation.getLatestBaiduMapApp(CarActivity.this);
				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		}

	}
}
