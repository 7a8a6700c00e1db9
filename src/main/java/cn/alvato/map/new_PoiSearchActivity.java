/*
 * Shows a Baidu map where the user searches places by keyword, finds their own position, their car
 * or their friends, and picks a marker to navigate to or send as a location. Keyword and friend
 * lookups go over HTTP; results fill mPoiList or mFriendsAddrList, which drive both the markers
 * and, for places, the result list. Each marker carries a Bundle whose "flag" says which kind it
 * is and whose "index" points into the matching list; the marker click handler and getSelectedUid
 * read it back. Tapping a marker opens a popup and starts a reverse geocode whose address later
 * fills the popup subtitle, and that text is what StartShareActivity sends. The launching intent's
 * requestCode extra decides whether a choice is returned as an activity result or forwarded to
 * MessageActivity.
 */
package cn.alvato.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.MapInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.car.CarActivity;
import cn.alvato.carbox.ui.car.CarAddrInfo;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.friend.common.FriendsResult;
import cn.alvato.friend.common.Tips;
import cn.alvato.friend.data.FriendAddr;
import cn.alvato.friend.data.FriendManger;
import cn.alvato.friend.ui.MessageActivity;
import cn.alvato.user.UserManager;
import cn.alvato.util.Utils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfigeration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.gl.android.utils.Tip;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class new_PoiSearchActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, MyPoiOverlay.OnTapListener, AdapterView.OnItemClickListener,OnGetGeoCoderResultListener {
	/**
	 * Intent extra read by sharePoiInfo, StartShareActivity and onItemClick; when it is absent the
	 * read yields 0, which matches neither code, so the latter two take their send branch.
	 */
	public static final String KEY_REQUESTCODE="requestCode";
	/**
	 * Pick mode: the choice is returned through setResult as a MapInfo under DATA_MAPINFO, and the
	 * activity finishes.
	 */
	public static final  int REQUESTCODE_POI_PICK=199;
	/**
	 * Send mode: MessageActivity is opened with the address and a "longitude,latitude" string.
	 */
	public static final  int REQUESTCODE_POI_SEND=299;
	
	private AutoCompleteTextView searchText;
	private ImageButton back;
	private ListView listView;
	private View view_poi;
	/**
	 * Set from mPoiList in onItemClick and read by sharePoiInfo.
	 */
	private PoiInfo selectedMKPoiInfo;
	private ArrayAdapter<String> sugAdapter;
	private ImageView btn_friend;
	private ImageView btn_location;
	private ImageView btn_call;

	private View button_center;
	private CheckBox checkbox_statllite;
	/**
	 * Holds PoiInfo from the last successful searchPoi and is cleared and refilled on each search;
	 * a POI marker's "index" is a position in this list.
	 */
	private ArrayList mPoiList;
	/**
	 * Markers drawn for mPoiList; addPoiMakers removes them all before drawing new ones.
	 */
	private ArrayList mPoiMarkerList;
	/**
	 * FriendAddr entries parsed in getFriendsAddr, keeping only those with a nonzero x, so friend
	 * marker indexes count kept entries only.
	 */
	private ArrayList mFriendsAddrList;
	private ArrayList mFriendsMarkerList;
	/**
	 * FriendsResult entries loaded once in onCreate; getFriendsAddr joins their uids into one
	 * request.
	 */
	private ArrayList mFriendsList;
	/**
	 * Stored under "flag" in each marker's Bundle; the marker click handler and getSelectedUid
	 * switch on these four values.
	 */
	final int FLAG_CAR = 0;
	final int FLAG_FRIEND = 1;
	final int FLAG_POI = 2;
	final int FLAG_CENTER = 3;

	/**
	 * Popup is attached to mMapView at a marker's position and is always removed before being
	 * added again, so it is never attached twice.
	 */
	private View mPopuView;
	private TextView mPopText;
	private TextView mPopSubText;
	private GeoCoder mSearch = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 设置不显示title
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_poi_search);
		setView();

		// 获取地图控件引用
		initMapView();
		
		// Must follow initMapView, which creates mLocationClient.
		requestLocat();

		SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
		LatLng geo = SharedAdapter.getNowLocal(this.getApplicationContext());
		// When the caller passes a "key" extra, a search runs at once around the last saved
		// location instead of the current map center.
		final String key=getIntent().getStringExtra("key");
		if(key!=null){
			searchPoi(this,key,geo);			
		}

		sp.getString("LIST_KEY", "");
		// Loaded only here, so friends added while this screen is open are not queried.
		mFriendsList = new FriendManger().getMyFriends();
	}

	/**
	 * Sets up the map, the popup, the location client, the geocoder and the listeners, then adds
	 * the center marker; the listeners share mSelectedMarker and mPopuView.
	 */
	private void initMapView() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// Starts at zoom 18, the same ceiling zoomToSuitableLevel applies.
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
		mBaiduMap.setMapStatus(u);

		mPopuView = getLayoutInflater().inflate(R.layout.map_popup_nv_send,
				null);
		mPopuView.findViewById(R.id.map_nav).setOnClickListener(this);
		mPopuView.findViewById(R.id.map_share).setOnClickListener(this);

		mPopText = (TextView) mPopuView.findViewById(R.id.map_bubbleTitle);
		mPopSubText = (TextView) mPopuView.findViewById(R.id.map_bubbleText);
		// Subtitle holds the reverse-geocoded address and must stay visible for
		// onGetReverseGeoCodeResult to show it.
		mPopSubText.setVisibility(View.VISIBLE);
		
		mBaiduMap.setMyLocationEnabled(true);
		// My-location layer in NORMAL mode with direction shown and the default icon (null).
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfigeration(
				MyLocationConfigeration.LocationMode.NORMAL, true, null));
		
		// 定位初始化
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests a fix every 1000 ms, but MyLocationListenner stops the client after the first
		// one, so each requestLocat yields one recentre.
		option.setScanSpan(1000);
		mLocationClient.setLocOption(option);
		
		
		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		// Reverse geocode results arrive asynchronously in onGetReverseGeoCodeResult.
		mSearch.setOnGetGeoCodeResultListener(this);

		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {
				// Tapping empty map hides the popup and clears the selection that map_nav and
				// map_share read.
				mMapView.removeView(mPopuView);
				mSelectedMarker = null;
				return;
			}
		});
		
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {

				// Selection is recorded before the asynchronous reverse geocode so the popup's
				// later address belongs to this marker.
				mSelectedMarker = marker;
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(marker.getPosition()));
				MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
				builder.position(marker.getPosition());
				// mapMode anchors the popup to a geographic position, so it moves with the map
				// when panned.
				builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

				// Car and center markers set no "index", so Bundle.getInt returns 0 for them; only
				// friend and POI markers use it.
				Bundle bundle = marker.getExtraInfo();
				int flag = bundle.getInt("flag");
				int index = bundle.getInt("index");
				switch (flag) {
				case FLAG_CAR: {
					mPopText.setText(UserManager.getInstance().GetUserName());
				}
					break;
				case FLAG_FRIEND: {
					// Bounds check keeps a stale index from reading past the end of the list.
					if (mFriendsAddrList != null
							&& index <= mFriendsAddrList.size() - 1) {
						FriendAddr friend = (FriendAddr) mFriendsAddrList
								.get(index);
						mPopText.setText(friend.uid);
					}
				}
					break;
				case FLAG_POI: {
					if (mPoiList != null && index <= mPoiList.size() - 1) {
						PoiInfo info = (PoiInfo) mPoiList.get(index);
						mPopText.setText(info.name);
					}
				}
					break;
				case FLAG_CENTER: {
					mPopText.setText("选定位置");
				}
					break;
				}

				// The center marker is not recentred on: moving the map moves that marker and
				// onMapStatusChange would close the popup just opened.
				if (FLAG_CENTER != flag) {
					MapStatusUpdate u = MapStatusUpdateFactory
							.newLatLng(marker.getPosition());
					mBaiduMap.animateMapStatus(u);
				}
				// Placeholder until the reverse geocode returns; StartShareActivity rejects this
				// exact text as an address in send mode.
				mPopSubText.setText("正在获取地理信息...");
				// 创建InfoWindow展示的view
				mMapView.removeView(mPopuView);
				// Removed first so the popup is re-anchored to the new marker instead of being
				// added a second time.
				mMapView.addView(mPopuView, builder.build());
				return true;
			}
		});
		
		// Center marker starts at 0,0 and jumps to the map center on the first status change.
		LatLng pt = new LatLng(0, 0);

		// zIndex 1 keeps it under car, friend and POI markers, which use 10.
		OverlayOptions ooA = new MarkerOptions().position(pt)
				.icon(mCenterIcon).zIndex(1);
		Bundle bundle = new Bundle();
		bundle.putInt("flag", FLAG_CENTER);
		mCenterMarker = (Marker) (mBaiduMap.addOverlay(ooA));
		mCenterMarker.setExtraInfo(bundle);

		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			public void onMapStatusChangeFinish(MapStatus arg0) {

			}

			public void onMapStatusChangeStart(MapStatus arg0) {
			}

			public void onMapStatusChange(MapStatus arg0) {
				// A map move carries the center marker away from where the popup is anchored, so
				// the popup is closed when that marker is selected.
				if (mSelectedMarker == mCenterMarker) {
					mMapView.removeView(mPopuView);
					mSelectedMarker = null;
				}
				// 中心标记跟随地图中心移动
				mCenterMarker.setPosition(arg0.target);
			}
		});
	}

	@Override
	protected void onPause() {
		// Forwards the lifecycle to MapView, as the Baidu SDK requires.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the geocoder, icons and location client before the MapView; mMapView is set to
		// null so a late location fix is ignored by MyLocationListenner's null check.
		mSearch.destroy();
		mIconPoi.recycle();
		mIconOffline.recycle();
		mIcon.recycle();
		// 退出时销毁定位
		mLocationClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	/**
	 * Empty input shows an inline error and keeps focus; otherwise searches around the current map
	 * center, unlike onCreate, which uses the saved location.
	 */
	public void searchButtonProcess(EditText v) {
		Editable content = v.getText();
		if (content != null && !TextUtils.isEmpty(content.toString())) {
			// Places the cursor after the last character before the search.
			v.setSelection(content.length());
			v.invalidate();
			v.setError(null);
			CommonHelper.hideImputMethode(this);
			searchPoi(this, content.toString(), mBaiduMap.getMapStatus().target);
		} else {
			v.setFocusable(true);
			v.setError("不能为空");
			v.requestFocus();
		}
	}

	/**
	 * Copies the tapped view's text into searchText and searches with it; the view is looked up
	 * again by its id, so that id must be unique in the layout.
	 */
	public void myClickPoiHandler(View view) {
		TextView viewtxt = (TextView) findViewById(view.getId());
		Log.d("click poi", viewtxt.getText().toString());
		view_poi.setVisibility(View.GONE);
		setViewGone(true);
		searchText.setText(viewtxt.getText());
		searchButtonProcess(searchText);
	}

	private BaiduMap mBaiduMap = null;
	private Marker mCarMarker = null;
	private Marker mCenterMarker = null;
	/**
	 * mIcon marks online cars and friends, mIconOffline those whose online is not 1, and
	 * mCenterIcon the map-center pin.
	 */
	private BitmapDescriptor mIcon = BitmapDescriptorFactory.fromResource(R.drawable.n_01);
	private BitmapDescriptor mCenterIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_red);
	private BitmapDescriptor mIconOffline = BitmapDescriptorFactory.fromResource(R.drawable.car_offline);
	private BitmapDescriptor mIconPoi = BitmapDescriptorFactory.fromResource(R.drawable.main_location_big);
	private MapView mMapView = null;
	/**
	 * Null when nothing is selected; map_nav, map_share and getSelectedUid dereference it.
	 */
	private Marker mSelectedMarker;
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListenner();

	/**
	 * The car's position is delivered later to mHandlerForGetCarAddress.
	 */
	private void requestCarLocat() {
		CarActivity.getCarAddress(this, UserManager.getInstance()
				.GetUserName(), mHandlerForGetCarAddress);
	}
	
	/**
	 * Starts the client only when it is stopped; the listener stops it after each fix, so every
	 * call gets a new fix.
	 */
	private void requestLocat() {
		if (!mLocationClient.isStarted())
			mLocationClient.start();
	}
	
	public class MyLocationListenner implements BDLocationListener {
		/**
		 * Updates the my-location layer with the fix's radius as accuracy and a fixed direction of
		 * 100, recentres on the fix, then stops the client.
		 */
		public void onReceiveLocation(BDLocation location) {
			if (location == null || mMapView == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			LatLng ll = new LatLng(location.getLatitude(),
					location.getLongitude());
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);
			mLocationClient.stop();
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * For message 10003, arg1 of -1 means obj is a text to show; any other arg1 means obj is a
	 * CarAddrInfo to draw. Other messages are ignored.
	 */
	public Handler mHandlerForGetCarAddress = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 接收到车辆位置的消息后进行操作，调整UI
			case 10003: {
				if (msg.arg1 == -1) {
					Tips.show((String) msg.obj);
				} else {
					CarAddrInfo carInfo = (CarAddrInfo) msg.obj;
					addCarOverlay(carInfo);
				}
			}

				break;

			default:
				return;
			}
			return;
		}

	};

	/**
	 * pointY is used as latitude and pointX as longitude. The car marker is created once and moved
	 * afterwards; its icon follows the online flag and the map recentres on it.
	 */
	private void addCarOverlay(CarAddrInfo carInfo) {
		LatLng pt = new LatLng(carInfo.pointY, carInfo.pointX);
		if (mCarMarker == null) {
			OverlayOptions ooA = new MarkerOptions().position(pt).icon(mIcon)
					.zIndex(10);
			Bundle bundle = new Bundle();
			bundle.putInt("flag", FLAG_CAR);
			mCarMarker = (Marker) (mBaiduMap.addOverlay(ooA));
			mCarMarker.setExtraInfo(bundle);
		} else {
			mCarMarker.setPosition(pt);
		}
		BitmapDescriptor icon = mIcon;
		if (carInfo.online != 1) {
			icon = mIconOffline;
		}
		mCarMarker.setIcon(icon);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(pt);
		mBaiduMap.animateMapStatus(u);
	}

	/**
	 * In pick mode returns the selected place and finishes; in send mode opens MessageActivity
	 * only once the place has an address; any other request code does nothing.
	 */
	protected void sharePoiInfo() {
		Intent intent = new Intent();
		MapInfo mp = new MapInfo();
		mp.setAddre(selectedMKPoiInfo.address);
		mp.setGps(selectedMKPoiInfo.location.longitude+","+selectedMKPoiInfo.location.latitude);
		intent.putExtra(DATA_MAPINFO, mp);
		switch(getIntent().getIntExtra(KEY_REQUESTCODE, 0)){
		case REQUESTCODE_POI_PICK:
			setResult(RESULT_OK, intent);
			finish();
			break;
		case REQUESTCODE_POI_SEND:
			//发送位置逻辑
			
			if (selectedMKPoiInfo == null
					|| TextUtils.isEmpty(selectedMKPoiInfo.address)) {
				Tip.show("正在搜索位置信息,请稍后重试");
			} else {
				intent.setClass(this, MessageActivity.class);
				intent.putExtra("KEY_GPS_ADDR", selectedMKPoiInfo.address);
				intent.putExtra("KEY_GPS_COOR", selectedMKPoiInfo.location.longitude+","+selectedMKPoiInfo.location.latitude);
				CommonHelper.startActivityByIntent(this, intent);
			}
			
			break;
		}
	}

	/**
	 * Navigation starts at the saved location; when the Baidu Maps app cannot navigate, a dialog
	 * offers to install the latest version.
	 */
	protected void callNav(LatLng toPt) {
		LatLng pt1 = SharedAdapter.getNowLocal(this);
		NaviPara para = new NaviPara();

		para.startPoint = pt1;
		para.startName = "从这里开始";
		para.endPoint = toPt;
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
									.getLatestBaiduMapApp(new_PoiSearchActivity.this);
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

	/**
	 * Binds the views and listeners; listView_poi bound here is used later by searchPoi and the
	 * overflow toggle.
	 */
	public void setView() {
		back = (ImageButton) findViewById(R.id.poiback);
		listView = (ListView) findViewById(R.id.history_poilist);
		searchText = (AutoCompleteTextView) findViewById(R.id.searchtext);
		view_poi = (View) findViewById(R.id.poi_ll_searchassist);

		btn_friend = (ImageView) findViewById(R.id.btn_quest_locat_friend);
		btn_location = (ImageView) findViewById(R.id.btn_quest_locat_car);
		btn_call = (ImageView) findViewById(R.id.btn_quest_locat);

		back.setOnClickListener(this);

		checkbox_statllite = (CheckBox) findViewById(R.id.checkBox_satellite);
		checkbox_statllite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						// The checkbox switches between satellite and normal map types.
						if(mMapView != null)
							mMapView.getMap().setMapType(isChecked?BaiduMap.MAP_TYPE_SATELLITE:BaiduMap.MAP_TYPE_NORMAL);
					}
				});

		button_center = findViewById(R.id.poi_center);
		button_center.setOnClickListener(this);
		
		listView_poi=(ListView)findViewById(R.id.listview_poi);
	}

	/**
	 * true makes the three locate buttons visible and false hides them.
	 */
	public void setViewGone(boolean flag) {
		if (flag) {
			btn_call.setVisibility(View.VISIBLE);
			btn_friend.setVisibility(View.VISIBLE);
			btn_location.setVisibility(View.VISIBLE);
		} else {
			btn_call.setVisibility(View.GONE);
			btn_friend.setVisibility(View.GONE);
			btn_location.setVisibility(View.GONE);
		}
	}

	/**
	 * The popup's nav and share buttons act on mSelectedMarker, which is set whenever the popup is
	 * shown; each locate button also hides button_center.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.map_share: {
			StartShareActivity();
		}
			break;
		case R.id.map_nav: {
			callNav(mSelectedMarker.getPosition());
		}
			break;

		case R.id.poiback:
			this.finish();
			break;
		case R.id.overflow: {
			View view = listView_poi;
			// Toggles the result list with a fade; on hiding, the view becomes GONE as soon as the
			// fade-out starts.
			if (view.getVisibility() == View.GONE) {
				view.setVisibility(View.VISIBLE);
				view.startAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));
			} else {
				view.startAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_out));
				view.setVisibility(View.GONE);
			}
		}
			break;
		case R.id.btn_quest_locat: {
			button_center.setVisibility(View.GONE);
			requestLocat();
		}
			break;
		case R.id.btn_quest_locat_car: {
			button_center.setVisibility(View.GONE);
			requestCarLocat();
		}
			break;
		case R.id.btn_quest_locat_friend: {
			button_center.setVisibility(View.GONE);
			getFriendsAddr();
		}
			break;
		}

	}

	/**
	 * Sends the selected marker's position as "longitude,latitude" (e.g. 116.4 and 39.9 give
	 * "116.4,39.9") with the popup subtitle as address. Pick mode returns it unchecked; send mode
	 * first rejects an empty address or the placeholder.
	 */
	public void StartShareActivity() {
		String geo = mSelectedMarker.getPosition().longitude + ","
				+ mSelectedMarker.getPosition().latitude;
		String addr = mPopSubText.getText().toString();
		Intent intent = new Intent();
		MapInfo mp = new MapInfo();
		mp.setAddre(addr);
		mp.setGps(geo);
		intent.putExtra(DATA_MAPINFO, mp);
		if(getIntent().getIntExtra(KEY_REQUESTCODE, 0)==REQUESTCODE_POI_PICK){
			setResult(RESULT_OK, intent);
			finish();
		}else if (TextUtils.isEmpty(addr) || "正在获取地理信息...".equals(addr)) {
			Tip.show("正在搜索位置信息,请稍后重试");
		} else {
			// For a car or friend marker the uid goes in as both carid and carname; for POI and
			// center markers it is null and both extras are left out.
			String uid = getSelectedUid();
			intent.setClass(this, MessageActivity.class);
			if (uid != null) {
				intent.putExtra("carid", uid);
				intent.putExtra("carname", uid);
			}
			intent.putExtra("KEY_GPS_ADDR", addr);
			intent.putExtra("KEY_GPS_COOR", geo);
			startActivity(intent);
		}
	}

	/**
	 * Car markers give the logged-in user name, friend markers the friend's uid, and POI or center
	 * markers null; an out-of-range friend index also yields null.
	 */
	private String getSelectedUid() {
		String uid = null;
		Bundle bundle = mSelectedMarker.getExtraInfo();
		int flag = bundle.getInt("flag");
		int index = bundle.getInt("index");
		switch (flag) {
		case FLAG_CAR: {
			uid = UserManager.getInstance().GetUserName();
		}
			break;
		case FLAG_FRIEND: {
			if (mFriendsAddrList != null) {
				if (index > mFriendsAddrList.size() - 1)
					return null;
				FriendAddr friend = (FriendAddr) mFriendsAddrList.get(index);
				uid = friend.uid;
			}
		}
			break;
		case FLAG_POI: {

		}
			break;
		case FLAG_CENTER: {

		}
			break;
		}
		return uid;
	}

	/**
	 * Joins friend uids with commas (uids a, b, c give "a,b,c") and posts them; a successful reply
	 * replaces mFriendsAddrList, fits the zoom to the farthest friend and redraws friend markers.
	 */
	private void getFriendsAddr() {
		if (mFriendsList.size() == 0) {
			Tips.show("您没有任何好友");
			return;
		}

		CommonHelper.showProgress(this, "正在获取车辆位置", false);
		String uids = "";
		for (int i = 0; i < mFriendsList.size(); i++) {
			FriendsResult info = (FriendsResult) mFriendsList.get(i);
			if (i > 0) {
				uids += ",";
			}
			uids += info.getUid();
		}
		String strUrl = String.format("%sgetlocbatch", "http://server.example:82/citapi/");
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("uids", uids);
		client.post(strUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				CommonHelper.closeProgress();
				try {
					JSONObject jsonObject = new JSONObject(response);
					boolean bRet = jsonObject.getBoolean("isok");
					if (bRet) {
						JSONArray arr = jsonObject.getJSONArray("data");
						if (mFriendsAddrList == null)
							mFriendsAddrList = new ArrayList<FriendAddr>();
						mFriendsAddrList.clear();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject object = (JSONObject) arr.get(i);
							FriendAddr friend = new FriendAddr();
							friend.uid = object.getString("uid");
							friend.x = object.getDouble("x");
							friend.y = object.getDouble("y");
							friend.time = object.getLong("time");
							friend.datatype = object.getInt("datatype");
							friend.online =  object.getInt("online");
							friend.speed =  object.getInt("speed");
							friend.angle =  object.getInt("angle");
							// Entries with x equal to 0 are dropped, so list positions, and the
							// marker indexes based on them, skip those friends.
							if (friend.x != 0)
								mFriendsAddrList.add(friend);
						}
						LatLng geo = SharedAdapter
								.getNowLocal(getApplicationContext());
						// Zoom is based on the distance from the saved location to the farthest
						// kept friend.
						float level = zoomToSuitableLevel(mFriendsAddrList, geo);
						addFriendMakers(level);
					} else {
						Tips.show("故障，获取信息失败");
					}
				} catch (JSONException e) {
					Tips.show("故障，获取信息失败");
				}

			}

			@Override
			public void onFailure(Throwable e, String response) {
				CommonHelper.closeProgress();
				Tips.show("网络错误，获取信息失败");
			}
		});
	}

	/**
	 * Removes old friend markers, adds one per FriendAddr whose "index" is its list position,
	 * applies zoom lv, then recentres on the first friend. An exception while adding stops early
	 * and skips the recentre.
	 */
	private void addFriendMakers(float lv) {
		if (mFriendsAddrList != null && mFriendsAddrList.size() != 0) {
			if (mFriendsMarkerList == null)
				mFriendsMarkerList = new ArrayList<Marker>();
			for (int i = 0; i < mFriendsMarkerList.size(); i++) {
				Marker marker = (Marker) mFriendsMarkerList.get(i);
				marker.remove();
			}
			mFriendsMarkerList.clear();
			try {
				for (int i = 0; i < mFriendsAddrList.size(); i++) {
					Bundle bundle = new Bundle();
					bundle.putInt("flag", FLAG_FRIEND);
					FriendAddr friend = (FriendAddr) mFriendsAddrList.get(i);
					LatLng pt = new LatLng(friend.y, friend.x);
					BitmapDescriptor icon = mIcon;
					if (friend.online != 1) {
						icon = mIconOffline;
					}
					OverlayOptions ooA = new MarkerOptions().position(pt)
							.icon(icon).zIndex(10);
					Marker maker = (Marker) (mBaiduMap.addOverlay(ooA));
					bundle.putInt("index", i);
					maker.setExtraInfo(bundle);
					mFriendsMarkerList.add(maker);
					MapStatusUpdate mu = MapStatusUpdateFactory.zoomTo(lv);
					mBaiduMap.setMapStatus(mu);
				}
			} catch (Exception e) {
				return;
			}
			FriendAddr friend = (FriendAddr) mFriendsAddrList.get(0);
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(
					friend.y, friend.x));
			mBaiduMap.animateMapStatus(u);
		}
	}

	/**
	 * Renders each PoiInfo's name and address. It keeps the list it is given, and searchPoi passes
	 * mPoiList itself, so row positions match mPoiList indexes.
	 */
	public class PoiListAdpter extends BaseAdapter {
		private List<PoiInfo> list;

		public PoiListAdpter(List<PoiInfo> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns the position rather than the PoiInfo; onItemClick reads mPoiList directly
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is offered; the ViewHolder in the tag
			// spares repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(new_PoiSearchActivity.this).
						inflate(R.layout.new_poi_search_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.poi_name);
				holder.addr = (TextView) convertView.findViewById(R.id.poi_addr);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PoiInfo info = list.get(position);
			holder.name.setText(info.name);
			holder.addr.setText(info.address);
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView addr;
		}

	}

	private ListView listView_poi;
	private PoiListAdpter adpter;
	
	/**
	 * position indexes mPoiList because the adapter wraps that same list. Pick mode returns the
	 * place at once; otherwise it is sent to MessageActivity only if its address is not empty.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mPoiList == null || mPoiList.get(position) == null) {
			return;
		}
		selectedMKPoiInfo = (PoiInfo) mPoiList.get(position);
		Intent intent = new Intent();
		MapInfo mp = new MapInfo();
		mp.setAddre(selectedMKPoiInfo.address);
		mp.setGps(selectedMKPoiInfo.location.longitude+","+selectedMKPoiInfo.location.latitude);
		intent.putExtra(DATA_MAPINFO, mp);
		if (getIntent().getIntExtra(KEY_REQUESTCODE, 0) == REQUESTCODE_POI_PICK) {
			setResult(RESULT_OK, intent);
			finish();
		} else if (selectedMKPoiInfo == null
				|| TextUtils.isEmpty(selectedMKPoiInfo.address)) {
			Tip.show("正在搜索位置信息,请稍后重试");
		} else {
			intent.setClass(this, MessageActivity.class);
			intent.putExtra("KEY_GPS_ADDR", selectedMKPoiInfo.address);
			intent.putExtra("KEY_GPS_COOR", selectedMKPoiInfo.location.longitude+","+selectedMKPoiInfo.location.latitude);
			CommonHelper.startActivityByIntent(this, intent);
		}
	}

	@Override
	public void onTap(PoiInfo MKPoiInfo) {
	}

	/**
	 * Passes the distance from pt to the farthest point and the window width less a margin to
	 * Utils.getZoomLevel, then caps the level at 18.
	 */
	public float zoomToSuitableLevel(ArrayList<FriendAddr> drivers,
			LatLng pt) {
		LatLng car = getFarestCar(drivers, pt);
		float level = Utils.getZoomLevel(DistanceUtil.getDistance(pt, car),
				(Utils.getWindowWidth(this) - getResources()
						.getDimensionPixelSize(R.dimen.map_over_view_margin)));
		if (level > 18.0f)
			level = 18.0f;
		return level;
	}

	/**
	 * Returns the point farthest from pt: distances 50, 200 and 120 m select the 200 m one. It is
	 * null for a null or empty list, or when every distance is 0, since only a strictly larger
	 * distance replaces the start value of 0.
	 */
	private LatLng getFarestCar(ArrayList<FriendAddr> drivers,
			LatLng pt) {
		LatLng p = null;
		if (drivers != null && drivers.size() > 0) {
			double dist = 0;
			for (int i = 0; i < drivers.size(); i++) {
				LatLng point = new LatLng(drivers.get(i).y, drivers.get(i).x);
				double d = DistanceUtil.getDistance(pt, point);
				if (dist < d) {
					dist = d;
					p = point;
				}
			}

		}
		return p;
	}

	/**
	 * Old POI markers are removed even when the new list is empty. Index 0 gets a pin labelled
	 * "1", index 1 "2", and so on; the map then recentres on the first result.
	 */
	private void addPoiMakers() {
		if (mPoiMarkerList == null)
			mPoiMarkerList = new ArrayList<Marker>();
		for (int i = 0; i < mPoiMarkerList.size(); i++) {
			Marker marker = (Marker) mPoiMarkerList.get(i);
			marker.remove();
		}
		mPoiMarkerList.clear();
		if (mPoiList == null || mPoiList.size() == 0)
			return;
		try {
			for (int i = 0; i < mPoiList.size(); i++) {
				Bundle bundle = new Bundle();
				bundle.putInt("flag", FLAG_POI);
				PoiInfo info = (PoiInfo) mPoiList.get(i);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.poi_map_pin);
				BitmapDescriptor icon = BitmapDescriptorFactory
						.fromBitmap(drawTextAtBitmap(bitmap, (i + 1) + ""));

				OverlayOptions ooA = new MarkerOptions().position(info.location)
						.icon(icon).zIndex(10);
				if (ooA != null) {
					Marker maker = (Marker) (mBaiduMap.addOverlay(ooA));
					bundle.putInt("index", i);
					maker.setExtraInfo(bundle);
					mPoiMarkerList.add(maker);
				}
			}
		} catch (Exception e) {
			return;
		}
		PoiInfo info = (PoiInfo) mPoiList.get(0);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(info.location);
		mBaiduMap.animateMapStatus(u);
	}

	public static final String DATA_MAPINFO = "DATA_MAPINFO";
	/**
	 * Shows a progress dialog and GETs results around center, with coordinates formatted by %f
	 * (116.4 gives "116.400000") and the key URL-encoded, with a 20 s timeout.
	 */
	private void searchPoi(Context cont, String key, LatLng center) {

		CommonHelper.showProgress(cont, "正在查询数据", true);

		String strUrl = String.format(
				"http://server.example:82/baidu/search2/lng:%f/lat:%f/key:%s",
				center.longitude, center.latitude, Uri.encode(key));
		System.out.println("aaa"+strUrl);
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		client.get(strUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				CommonHelper.closeProgress();
				try {
					JSONObject jsonObject = new JSONObject(response);
					boolean isok = jsonObject.getBoolean("isok");
					if (isok) {
						// Each JSON item maps addr to address and name to name; lat and lng go
						// into LatLng in latitude, longitude order.
						if (mPoiList == null)
							mPoiList = new ArrayList<PoiInfo>();
						mPoiList.clear();
						JSONArray arry = jsonObject.getJSONArray("result");
						for (int i = 0; i < arry.length(); i++) {
							JSONObject object = arry.getJSONObject(i);
							PoiInfo poi = new PoiInfo();
							poi.address = object.getString("addr");
							poi.name = object.getString("name");
							poi.location = new LatLng(object
									.getDouble("lat"), object.getDouble("lng"));
							mPoiList.add(poi);
						}
						// No results shows a tip, one result recentres on it, and more than one
						// shows the tappable list; markers are redrawn in every case.
						if (mPoiList.size() == 0) {
							Tips.show("没有查询到数据");
						} else if (mPoiList.size() == 1) {
							PoiInfo poi = (PoiInfo) mPoiList.get(0);
							MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(poi.location);
							mBaiduMap.animateMapStatus(u);
						}else{
							adpter=new PoiListAdpter(mPoiList);
							listView_poi.setAdapter(adpter);
							listView_poi.setVisibility(View.VISIBLE);
							listView_poi.setOnItemClickListener(new_PoiSearchActivity.this);
						}
						addPoiMakers();
					} else {
						Tips.show("查询数据失败");
					}
				} catch (JSONException e) {
					Tips.show("该关键字查询数据失败"+e.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				CommonHelper.closeProgress();
				Tips.show("查询数据失败");
			}
		});
	}

	
	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	/**
	 * Errors leave the placeholder in the popup. The address is split into 15-character lines: 32
	 * characters give lines of 15, 15 and 2; exactly 15 or 30 characters add no trailing newline.
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			return;
		}
		String title = "";
		String addr = result.getAddress();
		// 地址每15个字符换一行
		int max = 15;
		for (; addr.length() > max;) {
			if (title.length() > 0) {
				title += "\n";
			}
			title += addr.substring(0, max);
			addr = addr.substring(max);
		}
		if (addr.length() > 0 && title.length() > 0) {
			title += "\n";
		}
		title += addr;
		mPopSubText.setText(title);
	}
	
	/**
	 * Draws bitmap onto a new ARGB_8888 copy of the same size, then black bold 16 px text starting
	 * at x/2-2 with its baseline at y/2; a 40×60 pin puts the text at 18, 30.
	 */
	private Bitmap drawTextAtBitmap(Bitmap bitmap, String text) {
		int x = bitmap.getWidth();
		int y = bitmap.getHeight();
		Bitmap newbit = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newbit);

		Paint paint = new Paint();
		canvas.drawBitmap(bitmap, 0, 0, paint);
		paint.setColor(0xFF000000);
		paint.setTextSize(16);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		canvas.drawText(text, x / 2 - 2, y / 2, paint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		return newbit;		
	}
}
