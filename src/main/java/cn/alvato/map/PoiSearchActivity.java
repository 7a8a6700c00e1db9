/*
 * Shows a map with a center pin that follows the map center, the device's position, the user's
 * car, friends' positions and keyword search results as markers, and turns a tapped marker into a
 * place to share or navigate to. onCreate sets up the views, map, geocoder and location client,
 * loads search history from SharedPreferences, and can start loading friend positions from intent
 * extras. Each marker carries a Bundle with a "flag" (car, friend, POI or center) and, for friends
 * and POIs, an "index" into mFriendsAddrList or mPoiList. The marker click listener and
 * getSelectedUid read these values back, so each list and its markers must stay in the same order.
 * Tapping a marker stores it in mSelectedMarker and starts a reverse geocode whose result fills
 * the popup subtitle; the popup's share and navigate buttons then act on that marker.
 */
package cn.alvato.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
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
import com.baidu.mapapi.map.MyLocationConfigeration.LocationMode;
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

/**
 * Map screen for searching places and showing the car and friends on the map.
 */
@SuppressLint("HandlerLeak")
public class PoiSearchActivity extends BaseSwipeBackActivity implements
		OnClickListener, MyPoiOverlay.OnTapListener, OnItemClickListener,
		OnGetGeoCoderResultListener {

	/**
	 * Set to null in onDestroy; the location listener and the satellite toggle check for null so
	 * callbacks that arrive late do nothing.
	 */
	private MapView mMapView = null;

	private com.baidu.mapapi.map.BaiduMap mBaiduMap = null;

	/**
	 * Inflated once in initMapView and attached to the map view at the tapped marker each time; a
	 * tap on blank map removes it.
	 */
	private View mPopuView;
	private TextView mPopText;
	private TextView mPopSubText;

	/**
	 * Created on the first car address and only moved after that, so the map never shows more than
	 * one car marker.
	 */
	private Marker mCarMarker =null;

	/**
	 * Stored under "flag" in each marker's extra Bundle. Car and center markers store no "index",
	 * so Bundle.getInt returns 0 for it, and their switch cases never read it.
	 */
	final int FLAG_CAR = 0;
	final int FLAG_FRIEND = 1;
	final int FLAG_POI = 2;
	final int FLAG_CENTER = 3;

	/**
	 * 添加车辆marker
	 * 
	 * @param car
	 */
	private void addCarOverlay(CarAddrInfo car) {
		// Latitude comes from car.pointY and longitude from car.pointX. The marker is created the
		// first time and moved on later calls. Its icon is set on every call, so a change in
		// online state shows up. The map then animates to the car. Any exception is caught and
		// ignored, which leaves the map as it was.
		try {
			LatLng pt = new LatLng(car.pointY, car.pointX);
			if (mCarMarker == null) {
				// zIndex 10 draws the car above the center pin, which uses zIndex 1.
				OverlayOptions oA = new MarkerOptions().position(pt).icon(mIcon)
						.zIndex(10);
				Bundle bundle = new Bundle();
				bundle.putInt("flag", FLAG_CAR);
				mCarMarker = (Marker) (mBaiduMap.addOverlay(oA));
				mCarMarker.setExtraInfo(bundle);
			} else
				mCarMarker.setPosition(pt);

			BitmapDescriptor icon = mIcon;
			// Any online value other than 1 counts as offline; for example, 0 or 2 both show
			// mIconOffline.
			if (car.online != 1)
				icon = mIconOffline;

			mCarMarker.setIcon(icon);

			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(pt);
			mBaiduMap.animateMapStatus(u);
		} catch (Exception e) {

		}
	}

	/**
	 * Intent extra key for the MapInfo (address and "longitude,latitude" text) that is returned to
	 * the caller or passed on to MessageActivity.
	 */
	public static final String DATA_MAPINFO = "DATA_MAPINFO";
	/**
	 * Set by onItemClick to the POI row the user tapped; sharePoiInfo reads it.
	 */
	private PoiInfo selectedMKPoiInfo;
	/**
	 * Callers put one of these values under KEY_REQUESTCODE. REQUESTCODE_POI_PICK returns the
	 * chosen place with setResult and closes the screen; other values open MessageActivity or, in
	 * sharePoiInfo, show a toast.
	 */
	final public static String KEY_REQUESTCODE = "requestCode";
	final public static int REQUESTCODE_POI_PICK = 199;
	final public static int REQUESTCODE_POI_SEND = 299;

	/**
	 * Attached to the search box in initSearchEditText and never filled here, so no suggestions
	 * appear.
	 */
	private ArrayAdapter<String> sugAdapter = null;

	private BitmapDescriptor mCenterIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.pin_red);
	private ImageButton back;
	private AutoCompleteTextView searchText;
	private ImageView searchbtn;

	private Button del;
	private ListView listView;

	/**
	 * Search history, split from the comma-joined LIST_KEY preference in onCreate.
	 */
	private List<String> list;
	private CheckBox checkbox_statllite;

	private View button_center;
	/**
	 * Holds FriendAddr items. A friend marker's "index" is its position in this list. paeseList
	 * replaces the whole list; getFriendsAddr clears it and fills it again.
	 */
	private ArrayList mFriendsAddrList;
	/**
	 * FriendsResult items from FriendManger; getFriendsAddr joins their uids for the server
	 * request.
	 */
	private ArrayList mFriendsList;

	private ArrayList mPoiNearFriList;

	/**
	 * PoiInfo results from the last search, in server order. The numbers on the POI markers and
	 * the rows of listView_poi follow this order.
	 */
	private ArrayList mPoiList;

	/**
	 * Kept so that the next load can remove the old markers before it adds new ones.
	 */
	private ArrayList mFriendsMarkerList;
	private ArrayList mPoiMarkerList;

	private BitmapDescriptor mIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.n_01);

	/**
	 * Shown only when a search returns more than one result; the overflow button fades it in and
	 * out.
	 */
	private ListView listView_poi;
	private PoiListAdpter adpter;

	

	/**
	 * Order matters here. requestWindowFeature must come before setContentView. initMapView must
	 * come before requestLocat, because it creates mLocationClient. setView must come before the
	 * history code, because that code sets del's visibility.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_search);
		// 初始化视图
		setView();
		initMapView();
		setSwipeBackEnable(false);
		initSearchEditText();

		requestLocat();

		// History is one comma-joined string, so "a,b" becomes the list [a, b]. The delete button
		// is shown only when history exists.
		SharedPreferences sp = getSharedPreferences("SP", Context.MODE_PRIVATE);
		String result = sp.getString("LIST_KEY", "");
		list = new ArrayList<String>();
		if (result.length() > 0) {
			String[] liststings = result.split(",");
			for (int i = 0; i < liststings.length; i++) {
				list.add(liststings[i]);
			}
			del.setVisibility(View.VISIBLE);
		} else {
			del.setVisibility(View.GONE);
		}

		// Loaded once here; getFriendsAddr refuses to run when this list is empty.
		mFriendsList = new FriendManger().getMyFriends();

		// A "fri_list" extra holds friend positions as JSON. MyThead parses it off the UI thread,
		// then posts marker creation back to the UI thread.
		if (getIntent().hasExtra("fri_list")) {
			Thread thread = new MyThead();
			thread.start();
		}
		// A "friend" extra fetches friend positions from the server instead.
		if(getIntent().hasExtra("friend")){
			//收到好友消息地址
			getFriendsAddr();
		}
	}

	/**
	 * Finds the search box again (setView already did) and attaches the suggestion adapter. The
	 * text watcher takes no action for any input.
	 */
	private void initSearchEditText() {
		searchText = (AutoCompleteTextView) findViewById(R.id.searchtext);
		sugAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line);

		searchText.setAdapter(sugAdapter);// 添加适配器

		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				if (cs.length() <= 0) {
					return;
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
	}

	/**
	 * Sets up the map at zoom 18, the marker popup, the my-location layer, a location client, the
	 * reverse geocoder, map and marker click listeners, and the center pin that follows the map
	 * center.
	 */
	private void initMapView() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// 设置缩放级别
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
		mBaiduMap.setMapStatus(u);

		mPopuView = getLayoutInflater().inflate(R.layout.map_popup_nv_send,
				null);
		mPopuView.findViewById(R.id.map_nav).setOnClickListener(this);
		mPopuView.findViewById(R.id.map_share).setOnClickListener(this);

		mPopText = (TextView) mPopuView.findViewById(R.id.map_bubbleTitle);
		mPopSubText = (TextView) mPopuView.findViewById(R.id.map_bubbleText);

		mPopSubText.setVisibility(View.VISIBLE);

		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap
				.setMyLocationConfigeration(new MyLocationConfigeration(
						LocationMode.NORMAL, true, null));

		// Requests GPS fixes every 1000 ms in bd09ll coordinates, which match the map's coordinate
		// type. MyLocationListenner stops the client after the first fix, so each requestLocat
		// recenters the map once.
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(myListener);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		mLocationClient.setLocOption(option);

		// 初始化搜索模块，注册搜索事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);

		// A tap on blank map closes the popup and clears the selection, so the popup buttons act
		// only on a marker that is tapped again. Returning false from onMapPoiClick leaves taps on
		// the map's own POIs unhandled here.
		mBaiduMap.setOnMapClickListener(new OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}

			@Override
			public void onMapClick(LatLng latlng) {

				mMapView.removeView(mPopuView);
				mSelectedMarker = null;
			}
		});

		// Records the tapped marker, asks the geocoder for its address, sets the popup title from
		// the marker's flag and index, recenters on the marker, and shows the popup anchored at
		// the marker's position. Returning true marks the tap as handled.
		mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {

				mSelectedMarker = marker;

				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(marker.getPosition()));

				MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
				builder.position(marker.getPosition());
				builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

				Bundle bundle = marker.getExtraInfo();

				int flag = bundle.getInt("flag");
				int index = bundle.getInt("index");
				switch (flag) {
				case FLAG_CAR:
					mPopText.setText(UserManager.getInstance()
							.GetUserName());
					break;
				case FLAG_FRIEND:
					// The bounds check means that an index which no longer fits the current list
					// leaves the previous title in place instead of throwing.
					if (mFriendsAddrList != null
							&& index <= mFriendsAddrList.size() - 1) {
						FriendAddr frind = (FriendAddr) mFriendsAddrList
								.get(index);
						mPopText.setText(frind.uid);
					}
					break;
				case FLAG_POI:
					if (mPoiList != null && index <= mPoiList.size() - 1) {
						PoiInfo info = (PoiInfo) mPoiList.get(index);
						mPopText.setText(info.name);
					}
					break;
				case FLAG_CENTER:
					mPopText.setText("选定位置");
					break;
				}

				// The center pin is not recentered. Moving the map moves that pin in
				// onMapStatusChange, which would also close its popup.
				if (FLAG_CENTER != flag) {
					MapStatusUpdate u = MapStatusUpdateFactory
							.newLatLng(marker.getPosition());
					mBaiduMap.animateMapStatus(u);
				}

				// Placeholder text that onGetReverseGeoCodeResult replaces. StartShareActivity
				// will not share while this text is still shown.
				mPopSubText.setText("正在获取地理信息...");

				// The popup is removed before it is added, so a second tap does not add the same
				// view twice.
				mMapView.removeView(mPopuView);
				mMapView.addView(mPopuView, builder.build());

				return true;
			}
		});

		// 增加中心点marker
		LatLng pt = new LatLng(0.0, 0.0);
		OverlayOptions ooA = new MarkerOptions().position(pt)
				.icon(mCenterIcon).zIndex(1);
		Bundle bundle = new Bundle();
		bundle.putInt("flag", FLAG_CENTER);
		mCenterMarker = (Marker) (mBaiduMap.addOverlay(ooA));
		mCenterMarker.setExtraInfo(bundle);

		mBaiduMap
				.setOnMapStatusChangeListener(new OnMapStatusChangeListener() {
					@Override
					public void onMapStatusChangeStart(MapStatus mapStatus) {
					}

					@Override
					public void onMapStatusChange(MapStatus mapStatus) {

						// Any map movement changes the center pin's position, so its popup (and
						// its address) would be stale; the popup is closed only when the center
						// pin is the one selected.
						if (mSelectedMarker == mCenterMarker) {
							mMapView.removeView(mPopuView);
							mSelectedMarker = null;
						}

						mCenterMarker.setPosition(mapStatus.target);
					}

					@Override
					public void onMapStatusChangeFinish(MapStatus mapStatus) {
					}
				});
	}

	/**
	 * Returns the user name for the car marker, the friend's uid for a friend marker, and null for
	 * POI or center markers or an index out of range. mSelectedMarker must be non-null.
	 */
	private String getSelectedUid() {
		String s_uid = null;
		Bundle bundle = mSelectedMarker.getExtraInfo();
		int flag = bundle.getInt("flag");
		int index = bundle.getInt("index");
		switch (flag) {
		case FLAG_CAR:

			s_uid = UserManager.getInstance().GetUserName();
			break;
		case FLAG_FRIEND:
			if (mFriendsAddrList != null
					&& index <= mFriendsAddrList.size() - 1) {
				FriendAddr frind = (FriendAddr) mFriendsAddrList.get(index);
				s_uid = frind.uid;
			}
			break;
		}

		return s_uid;
	}

	// 请求车辆地址
	private void requestCarLocat() {
		CarActivity.getCarAddress(this, UserManager.getInstance()
				.GetUserName(), mHandlerForGetCarAddress);
	}

	/**
	 * 接收数据
	 */
	public Handler mHandlerForGetCarAddress = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10003:
				if (msg.arg1 == -1) {
					Tips.show((String) msg.obj);
					return;
				} else {
					CarAddrInfo car = (CarAddrInfo) msg.obj;
					addCarOverlay(car);
				}
				break;
			}
		}
	};

	// 请求
	private void requestLocat() {
		// Starts the client only if it is stopped. The listener stops it after each fix, so a
		// later call starts it again and gives one more recenter.
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
	}

	/**
	 * Builds a MapInfo from selectedMKPoiInfo, which must be non-null because its fields are read
	 * first. The coordinates are written longitude first, for example "116.4,39.9". PICK returns
	 * the result and finishes. SEND opens MessageActivity only once an address is present. Any
	 * other request code only shows a toast.
	 */
	protected void sharePoiInfo() {
		Intent intent = new Intent();
		final MapInfo mp = new MapInfo();
		mp.setAddre(selectedMKPoiInfo.address);
		mp.setGps(selectedMKPoiInfo.location.longitude + ","
				+ selectedMKPoiInfo.location.latitude);
		intent.putExtra(DATA_MAPINFO, mp);

		switch (getIntent().getIntExtra(KEY_REQUESTCODE, 0)) {
		case REQUESTCODE_POI_PICK:
			setResult(Activity.RESULT_OK, intent);
			PoiSearchActivity.this.finish();

			break;
		case REQUESTCODE_POI_SEND:
			if (selectedMKPoiInfo == null
					|| TextUtils.isEmpty(selectedMKPoiInfo.address)) {
				Tip.show("正在搜索位置信息,请稍后重试");
				break;
			}

			intent.setClass(this, MessageActivity.class);
			intent.putExtra("KEY_GPS_ADDR",
					selectedMKPoiInfo.address);
			intent.putExtra(
					"KEY_GPS_COOR",
					selectedMKPoiInfo.location.longitude + ","
							+ selectedMKPoiInfo.location.latitude);
			CommonHelper.startActivityByIntent(this, intent);
			break;
		default:
			Toast.makeText(getBaseContext(), "send", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * The start point is the location saved by SharedAdapter and the end point is toPt. If the map
	 * app cannot navigate, the exception opens a dialog whose confirm button calls
	 * getLatestBaiduMapApp.
	 */
	protected void callNav(LatLng toPt) {

		LatLng pt1 = SharedAdapter.getNowLocal(this);

		// 创建 导航参数对象
		NaviPara para = new NaviPara();
		// 设置 起点
		para.startPoint = pt1;
		// 设置 起点名称
		para.startName = "从这里开始";
		// 设置 终点
		para.endPoint = toPt;
		// 设置 终点名称
		para.endName = "到这里结束";

		try {
			// 打开导航
			BaiduMapNavigation.openBaiduMapNavi(para, this);
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 调用下载
					BaiduMapNavigation.getLatestBaiduMapApp(PoiSearchActivity.this);
				}
			});

			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}
	}

	/**
	 * Finds the views and sets this activity as click listener for the search, delete and back
	 * buttons and the center button; onClick tells them apart by id.
	 */
	public void setView() {
		back = (ImageButton) findViewById(R.id.poiback);
		listView = (ListView) findViewById(R.id.history_poilist);// 历史listview
		del = (Button) findViewById(R.id.history_del);
		searchText = (AutoCompleteTextView) findViewById(R.id.searchtext);// 搜索编辑框
		searchbtn = (ImageView) findViewById(R.id.searchbtn);
		searchbtn.setOnClickListener(this);
		del.setOnClickListener(this);
		back.setOnClickListener(this);
		// 切换地图图层
		checkbox_statllite = (CheckBox) findViewById(R.id.checkBox_satellite);
		checkbox_statllite.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Guards against a toggle that arrives after onDestroy has set mMapView to null.
				if (mMapView == null) {
					return;
				}
				// 普通和卫星图切换
				mMapView.getMap().setMapType(
						arg1 ? BaiduMap.MAP_TYPE_SATELLITE
								: BaiduMap.MAP_TYPE_NORMAL);
			}
		});

		button_center = (View) findViewById(R.id.poi_center);
		button_center.setOnClickListener(this);

		// 地址列表
		listView_poi = (ListView) findViewById(R.id.listview_poi);
	}

	/**
	 * Finds the TextView by the clicked view's id, copies its text into the search box and runs
	 * the same search as the search button, but without saving it to history.
	 */
	public void myClickPoiHandler(View paramView) {
		TextView viewtxt = (TextView) findViewById(paramView.getId());
		Log.d("click poi", viewtxt.getText().toString());
		searchText.setText(viewtxt.getText());
		searchButtonProcess(searchText);

	}

	// 监听事件
	@Override
	public void onClick(View v) {
		// map_share and map_nav need mSelectedMarker to be non-null. The popup that holds these
		// buttons is shown only after a marker tap sets it.
		switch (v.getId()) {
		case R.id.map_share:
			StartShareActivity();
			break;
		case R.id.map_nav:
			callNav(mSelectedMarker.getPosition());
			break;

		case R.id.poiback:
			finish();
			break;

		case R.id.overflow:
			View view = listView_poi;

			if (view.getVisibility() == View.GONE) {
				view.setVisibility(View.VISIBLE);
				view.startAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
			} else {
				view.startAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out));
				view.setVisibility(View.GONE);
			}
			break;
		// Each locate button hides the center button before it starts its request.
		case R.id.btn_quest_locat:
			button_center.setVisibility(View.GONE);
			requestLocat();
			break;
		case R.id.btn_quest_locat_car:
			button_center.setVisibility(View.GONE);
			requestCarLocat();
			break;
		case R.id.btn_quest_locat_friend:
			button_center.setVisibility(View.GONE);
			getFriendsAddr();
			break;
		// Adds the query to history only if it is not already there. For example, a stored "a,b"
		// stays unchanged for "b" and becomes "a,b,c" for "c"; an empty history becomes just the
		// query.
		case R.id.searchbtn:
			String msg = searchText.getText().toString();
			// 获取保存的历史数据
			SharedPreferences sp = getSharedPreferences("SP",
					Context.MODE_PRIVATE);
			String result = sp.getString("LIST_KEY", "");
			SharedPreferences.Editor editor = sp.edit();
			if (result.length() > 0) {
				boolean isExsit = false;
				String[] listStrings = result.split(",");
				for (int i = 0; i < listStrings.length; i++) {
					if (listStrings[i].equals(msg))
						isExsit = true;
				}
				if (!isExsit) {
					editor.putString("LIST_KEY", result + "," + msg);
				}
			} else {
				editor.putString("LIST_KEY", msg);
			}

			// commit writes synchronously, so the history is saved before the search starts.
			editor.commit();
			searchButtonProcess(searchText);
			break;

		case R.id.history_del:

			SharedPreferences sps = getSharedPreferences("SP",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editors = sps.edit();
			// clear() removes every key in the "SP" preferences file, not only LIST_KEY.
			editors.clear().commit();
			list.clear();
			del.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Shares the selected marker's coordinates ("longitude,latitude") and the address shown in the
	 * popup. In PICK mode it returns them at once, even if the address is still loading. Otherwise
	 * it waits for a real address and, for car or friend markers, adds that uid as carid and
	 * carname before opening MessageActivity.
	 */
	public void StartShareActivity() {
		String strGps = mSelectedMarker.getPosition().longitude + ","
				+ mSelectedMarker.getPosition().latitude;
		String addr = mPopSubText.getText().toString();

		Intent intent = new Intent();
		final MapInfo mp = new MapInfo();
		mp.setAddre(addr);
		mp.setGps(strGps);
		intent.putExtra(DATA_MAPINFO, mp);

		if (getIntent().getIntExtra(KEY_REQUESTCODE, 0) == REQUESTCODE_POI_PICK) {
			setResult(Activity.RESULT_OK, intent);
			PoiSearchActivity.this.finish();
		} else {
			if (TextUtils.isEmpty(addr) || "正在获取地理信息...".equals(addr)) {
				Tip.show("正在搜索位置信息,请稍后重试");
				return;
			}

			String s_uid = getSelectedUid();

			intent.setClass(this, MessageActivity.class);

			if (s_uid != null) {
				intent.putExtra("carid", s_uid);
				intent.putExtra("carname", s_uid);
			}
			intent.putExtra("KEY_GPS_ADDR", addr);
			intent.putExtra("KEY_GPS_COOR", strGps);
			startActivity(intent);
		}
	}

	/**
	 * Forwards lifecycle calls to the map view, as the map SDK requires.
	 */
	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	/**
	 * Releases the geocoder and the three icons used by the car and friend markers, stops location
	 * updates, then destroys the map view. Setting mMapView to null makes later location callbacks
	 * return early.
	 */
	@Override
	protected void onDestroy() {
		mSearch.destroy();

		mIconPoi.recycle();
		mIconOffline.recycle();
		mIcon.recycle();

		// 停止定位
		mLocationClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);

		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	/**
	 * An empty box shows an error and takes focus. Otherwise the method moves the cursor to the
	 * end, clears the error, hides the keyboard and searches around the current map center.
	 */
	public void searchButtonProcess(EditText v) {
		Editable value = v.getText();

		if (value == null || TextUtils.isEmpty(value.toString())) {
			v.setFocusable(true);
			v.setError("不能为空");
			v.requestFocus();
			return;
		}

		v.setSelection(value.length());
		v.invalidate();
		v.setError(null);

		CommonHelper.hideImputMethode(this);
		searchPoi(this, value.toString(), mBaiduMap.getMapStatus().target);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int positon,
			long id) {
		// Reads the PoiInfo at the tapped row; list rows and mPoiList share the same order.
		if (mPoiList != null && mPoiList.get(positon) != null) {

			selectedMKPoiInfo = (PoiInfo) mPoiList.get(positon);
			Intent intent = new Intent();
			final MapInfo mp = new MapInfo();
			mp.setAddre(selectedMKPoiInfo.address);
			mp.setGps(selectedMKPoiInfo.location.longitude + ","
					+ selectedMKPoiInfo.location.latitude);
			intent.putExtra(DATA_MAPINFO, mp);

			// Same three cases as sharePoiInfo: PICK returns the place, a missing address shows a
			// tip, and otherwise MessageActivity opens with the address and "longitude,latitude"
			// coordinates.
			if (getIntent().getIntExtra(KEY_REQUESTCODE, 0) == REQUESTCODE_POI_PICK) {
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else if (selectedMKPoiInfo == null
					|| TextUtils.isEmpty(selectedMKPoiInfo.address)) {
				Tip.show("正在搜索位置信息,请稍后重试");
			} else {
				intent.setClass(this, MessageActivity.class);
				intent.putExtra("KEY_GPS_ADDR",
						selectedMKPoiInfo.address);
				intent.putExtra("KEY_GPS_COOR",
						selectedMKPoiInfo.location.longitude + ","
								+ selectedMKPoiInfo.location.latitude);
				CommonHelper.startActivityByIntent(this, intent);
			}
		}

	}

	@Override
	public void onTap(PoiInfo info) {
	}

	/**
	 * Each fix updates the my-location layer with a fixed direction of 100, animates the map to
	 * the fix, then stops the client, so one start gives one recenter.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null || mMapView == null)
				return;

			// 设置定位数据, 接受位置信息
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			LatLng ll = new LatLng(location.getLatitude(),
					location.getLongitude());
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);

			mLocationClient.stop();
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	// 中心点marker
	private Marker mCenterMarker;

	/**
	 * Used only for reverse geocoding the tapped marker's position.
	 */
	private GeoCoder mSearch = null; // 搜索模块，也可去掉地图模块独立使用

	// marker被点击马上释放被选中状态, 不过还能判断哪个marker点的
	private Marker mSelectedMarker = null;

	public LocationClient mLocationClient = null;

	public BDLocationListener myListener = new MyLocationListenner();

	private BitmapDescriptor mIconPoi = BitmapDescriptorFactory
			.fromResource(R.drawable.main_location_big);

	/**
	 * Joins the friends' uids with commas (for example "u1,u2"), posts them to the server and, on
	 * success, rebuilds mFriendsAddrList from the "data" array. It then picks a zoom that fits the
	 * farthest friend and redraws the friend markers. Both callbacks close the progress dialog
	 * first.
	 */
	private void getFriendsAddr() {
		if (mFriendsList.size() == 0) {
			Tips.show("您没有任何好友");
			return;
		}

		CommonHelper.showProgress(this, "正在获取车辆位置", false);

		String strUids = "";
		for (int i = 0; i < mFriendsList.size(); i++) {
			FriendsResult friend = (FriendsResult) mFriendsList.get(i);
			if (i > 0)
				strUids += ",";
			strUids += friend.getUid();
		}

		String strUrl = String.format("%sgetlocbatch",
				"http://www.server.example:82/citapi/");
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("uids", strUids);

		client.post(strUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String data) {
				CommonHelper.closeProgress();

				try {
					JSONObject jsonObject = new JSONObject(data);

					boolean bRet = jsonObject.getBoolean("isok");

					if (bRet) {
						JSONArray arr = (JSONArray) jsonObject
								.getJSONArray("data");

						// Clearing the list instead of replacing it keeps the same list object.
						// Markers from earlier loads are removed in addFriendMakers.
						if (mFriendsAddrList == null)
							mFriendsAddrList = new ArrayList<FriendAddr>();

						mFriendsAddrList.clear();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = (JSONObject) arr.get(i);
							FriendAddr addr = new FriendAddr();

							addr.uid = obj.getString("uid");
							addr.x = obj.getDouble("x");
							addr.y = obj.getDouble("y");
							addr.time = obj.getLong("time");
							addr.datatype = obj.getInt("datatype");
							addr.online = obj.getInt("online");
							addr.speed = obj.getInt("speed");
							addr.angle = obj.getInt("angle");

							// Entries whose x is 0 are skipped, so marker indexes refer to
							// positions in this filtered list, not in the server array.
							if (addr.x == 0)
								continue;

							mFriendsAddrList.add(addr);
						}

						LatLng mLatLng = SharedAdapter.getNowLocal(getApplicationContext());
						// The zoom is chosen so the distance from the saved device location to the
						// farthest friend fits the window width.
						float l = zoomToSuitableLevel(mFriendsAddrList, mLatLng);
						
						addFriendMakers(l);
						return;
					} else
						Tips.show("故障，获取信息失败");
				} catch (JSONException e) {
					Tips.show("故障，获取信息失败");
				}
			}

			@Override
			public void onFailure(Throwable arg0, String failureInfo) {
				CommonHelper.closeProgress();
				Tips.show("网络错误，获取信息失败");
			}
		});

	}

	/**
	 * Does nothing for a null or empty list. Otherwise it removes the old friend markers, adds one
	 * marker per entry (online or offline icon) with its list index, centers on the first friend
	 * and applies zoom l. If an exception occurs, the markers added so far stay and no recenter
	 * happens.
	 */
	private void addFriendMakers(float l) {
		if (mFriendsAddrList == null || mFriendsAddrList.size() == 0)
			return;

		if (mFriendsMarkerList == null)
			mFriendsMarkerList = new ArrayList<Marker>();

		for (int i = 0; i < mFriendsMarkerList.size(); i++) {
			Marker maker = (Marker) mFriendsMarkerList.get(i);
			maker.remove();
		}
		mFriendsMarkerList.clear();

		int i = 0;

		try {
			while (i < mFriendsAddrList.size()) {
				Bundle bundle = new Bundle();
				bundle.putInt("flag", FLAG_FRIEND);
				FriendAddr friend = (FriendAddr) mFriendsAddrList.get(i);

				// 增加marker
				LatLng pt = new LatLng(friend.y, friend.x);

				BitmapDescriptor icon = mIcon;
				if (friend.online != 1)
					icon = mIconOffline;
				OverlayOptions oA = new MarkerOptions().position(pt).icon(icon)
						.zIndex(10);
				Marker maker = (Marker) (mBaiduMap.addOverlay(oA));
				// This index is the key the click listener and getSelectedUid use to look the
				// friend up in mFriendsAddrList.
				bundle.putInt("index", i);

				maker.setExtraInfo(bundle);
				mFriendsMarkerList.add(maker);

				i++;
			}
		} catch (Exception e) {
			return;
		}

		FriendAddr frind = (FriendAddr) mFriendsAddrList.get(0);
		MapStatusUpdate u = MapStatusUpdateFactory
				.newLatLng(new LatLng(frind.y, frind.x));
		mBaiduMap.animateMapStatus(u);
		// The zoom is set at once with setMapStatus, while the recenter above is animated.
		MapStatusUpdate uZoom = MapStatusUpdateFactory.zoomTo(l);
		mBaiduMap.setMapStatus(uZoom);
	}

	private BitmapDescriptor mIconOffline = BitmapDescriptorFactory
			.fromResource(R.drawable.car_offline);

	/**
	 * 搜索地点
	 * 
	 * @param curContext
	 *            上下文
	 * @param strKey
	 *            关键字
	 * @param center
	 *            中心点
	 */
	private void searchPoi(Context curContext, String strKey, LatLng center) {

		// Requests the keyword search around center with a 20-second timeout. %f writes six
		// decimals (116.4 becomes "116.400000"), and Uri.encode escapes the keyword so it fits in
		// the path.
		CommonHelper.showProgress(curContext, "正在查询数据", false);

		String strUrl = String
				.format("http://www.server.example:82/baidu/search/lng:%f/lat:%f/key:%s",
						center.longitude, center.latitude, Uri.encode(strKey));

		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(20 * 1000);

		httpClient.get(strUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String data) {
				CommonHelper.closeProgress();

				try {
					JSONObject jsonObject = new JSONObject(data);

					// The response has a "result" boolean plus one object per hit under the keys
					// "0", "1", and so on. The loop runs to length() - 1 because "result" takes
					// one key; for example, {"result":true,"0":{},"1":{}} has length 3, so i runs
					// over 0 and 1.
					boolean isok = jsonObject.getBoolean("result");

					if (isok) {

						if (mPoiList == null)
							mPoiList = new ArrayList<PoiInfo>();

						mPoiList.clear();

						for (int i = 0; i < jsonObject.length() - 1; i++) {
							JSONObject obj = (JSONObject) jsonObject
									.getJSONObject(String.format("%d", i));

							PoiInfo info = new PoiInfo();
							info.address = obj.getString("addr");
							info.name = obj.getString("name");

							JSONObject jobj = obj.getJSONObject("geo");

							info.location = new LatLng(
									jobj.getDouble("lat"),
									jobj.getDouble("lng"));

							mPoiList.add(info);
						}

						// Zero hits shows a tip, one hit recenters on it, and more than one shows
						// the result list. addPoiMakers runs in all three cases, so an empty
						// result also clears the old POI markers.
						if (mPoiList.size() == 0) {
							Tips.show("没有查询到数据");
						} else if (mPoiList.size() == 1) {
							PoiInfo info = (PoiInfo) mPoiList.get(0);

							MapStatusUpdate u = MapStatusUpdateFactory
									.newLatLng(info.location);
							mBaiduMap.animateMapStatus(u);
						} else {
							adpter = new PoiListAdpter(mPoiList);

							listView_poi.setAdapter(adpter);
							listView_poi.setVisibility(View.VISIBLE);

							listView_poi.setOnItemClickListener(PoiSearchActivity.this);
						}
							
						addPoiMakers();
						return;
					} else
						Tips.show("查询数据失败");
				} catch (JSONException e) {
					Tips.show("该关键字查询数据失败");
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				CommonHelper.closeProgress();
				Tips.show("查询数据失败");
			}
		});
	}

	/**
	 * Removes the previous POI markers before it checks the list, so an empty search clears the
	 * map. Each marker gets the pin image with its 1-based number, which matches its row in the
	 * list, and the map centers on the first result. If an exception occurs, the markers added so
	 * far stay.
	 */
	private void addPoiMakers() {
		if (mPoiMarkerList == null)
			mPoiMarkerList = new ArrayList<Marker>();

		for (int i = 0; i < mPoiMarkerList.size(); i++) {
			Marker maker = (Marker) mPoiMarkerList.get(i);
			maker.remove();
		}
		mPoiMarkerList.clear();

		if (mPoiList == null || mPoiList.size() == 0)
			return;

		int i = 0;
		try {
			while (i < mPoiList.size()) {

				Bundle bundle = new Bundle();
				bundle.putInt("flag", FLAG_POI);
				PoiInfo info = (PoiInfo) mPoiList.get(i);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.poi_map_pin);
				// String.valueOf(i + 1) labels the first result "1", so the number drawn on each
				// marker matches its row number in the list.
				BitmapDescriptor icon = BitmapDescriptorFactory
						.fromBitmap(drawTextAtBitmap(bitmap, String.valueOf(i+1)));

				// 增加marker
				OverlayOptions oA = new MarkerOptions()
						.position(info.location).icon(icon)
						.zIndex(10);
				Marker maker = (Marker) (mBaiduMap.addOverlay(oA));
				// The click listener uses this index to find the POI's name in mPoiList.
				bundle.putInt("index", i);

				maker.setExtraInfo(bundle);
				mPoiMarkerList.add(maker);

				i++;
			}
		} catch (Exception e) {
			return;
		}

		PoiInfo frind = (PoiInfo) mPoiList.get(0);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(frind.location);
		mBaiduMap.animateMapStatus(u);
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {		
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// If the geocode fails, the "正在获取地理信息..." placeholder stays, and StartShareActivity then
		// refuses to share.
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			return;
		}

		String addr = "", strText = "";
		addr = result.getAddress();

		// Splits the address into lines of at most 15 characters. A 32-character address becomes
		// 15, 15 and 2 characters on three lines; exactly 30 characters becomes two lines of 15,
		// because the loop stops once 15 or fewer characters remain.
		int MAX_CHAR = 15;

		// 按每行最多 MAX_CHAR 个字符拆分地址
		while (addr.length() > MAX_CHAR) {
			if (strText.length() > 0)
				strText += "\n";
			strText += addr.substring(0, MAX_CHAR);
			addr = addr.substring(MAX_CHAR);
		}

		// A newline is added only when both an earlier line and a remainder exist, so a short
		// address gets no leading line break.
		if (addr.length() > 0 && strText.length() > 0)
			strText += "\n";

		strText += addr;

		mPopSubText.setText(strText);
	}
	
	/**
	 * Copies the pin image into a new ARGB_8888 bitmap and draws str in 16-pixel bold black text
	 * at x = 25 with baseline y = 32. These are raw bitmap pixels, so the text's place on the pin
	 * depends on the decoded size of the pin image.
	 */
	private Bitmap drawTextAtBitmap(Bitmap bitmap, String str){
		int bitmapW=bitmap.getWidth();
		int bitmapH=bitmap.getHeight();
		Bitmap icon = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		Paint textPaint = new Paint();
		//建立画布 ，内容为bitmap
		canvas.drawBitmap(bitmap, 0, 0, textPaint);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(16);
		//设置文字格式
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		//将文字写到画布的指定地方
		canvas.drawText(str, 25, 32, textPaint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return icon;
	}


	/**
	 * Adapter for the result list. It holds the same list object it was given (mPoiList at search
	 * time) and shows each PoiInfo's name and address.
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
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup group) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is passed in; the holder is stored in
			// the view's tag so later calls can skip findViewById.
			if (view == null) {
				view = LayoutInflater.from(PoiSearchActivity.this).inflate(
						R.layout.new_poi_search_item, null);

				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.poi_name);

				holder.addr = (TextView) view.findViewById(R.id.poi_addr);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			PoiInfo info = list.get(position);
			holder.name.setText(info.name);

			holder.addr.setText(info.address);

			return view;

		}

		class ViewHolder {
			TextView name;
			TextView addr;

		}
	}

	// 开启线程 得到 友好的位置和gps信息 从列表里面拼装

	class MyThead extends Thread {

		/**
		 * Parses the "fri_list" intent extra off the UI thread; paeseList then posts marker
		 * creation to the UI thread.
		 */
		@Override
		public void run() {
			super.run();
			String jsn = getIntent().getStringExtra("fri_list");
			paeseList(jsn);
		}

	}

	class MyFrienThead extends Thread {

		@Override
		public void run() {
			super.run();
			Looper.prepare();
			getFriendsAddr();

		}

	}

	/**
	 * Replaces mFriendsAddrList with the entries of the "result" array, turning the boolean
	 * "online" into 1 or 0 and reading the angle from "a". It then posts addFriendMakers with a
	 * fixed zoom of 14 to the UI thread. On a JSON error no markers are added.
	 */
	public void paeseList(String jsonlist) {
		mFriendsAddrList = new ArrayList<FriendAddr>();
		JSONArray jsnary;
		try {
			jsnary = new JSONObject(jsonlist).getJSONArray("result");
			double ltx = 0, lnx = 0, mlag = 0;
			
			for (int i = 0; i < jsnary.length(); i++) {
				JSONObject jf = jsnary.getJSONObject(i);
				FriendAddr friadd = new FriendAddr();
				friadd.uid = jf.getString("uid");
				friadd.x = jf.getDouble("x");
				friadd.y = jf.getDouble("y");
				friadd.online = jf.getBoolean("online") ? 1 : 0;
				friadd.angle = jf.getInt("a");
				System.out.println("cwc" + friadd.uid + friadd.x + friadd.y);

				if (ltx < jf.getDouble("x"))
					ltx = jf.getDouble("x");
				if (lnx < jf.getDouble("x"))
					lnx = jf.getDouble("x");
				if (mlag < jf.getDouble("y"))
					mlag = jf.getDouble("y");

				mFriendsAddrList.add(friadd);
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addFriendMakers(14.0f);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Measures the distance from pt to the farthest friend and the usable width (window width
	 * minus the map_over_view_margin dimension), passes both to Utils.getZoomLevel, and caps the
	 * result at 18, the same zoom initMapView starts with.
	 */
	public float zoomToSuitableLevel(
			ArrayList<FriendAddr> drivers, LatLng pt) {
		
		LatLng farthestCar = getFarestCar(drivers, pt);
		float zoomLevel = Utils.getZoomLevel(
				DistanceUtil.getDistance(pt, farthestCar), Utils
						.getWindowWidth(PoiSearchActivity.this)
						- getResources().getDimensionPixelSize(
								R.dimen.map_over_view_margin));
		
		if(zoomLevel>18)
			zoomLevel = 18;
		return zoomLevel;
	}
	
	/**
	 * Same calculation as the overload above, but the far point is passed in instead of found from
	 * a list.
	 */
	public float zoomToSuitableLevel(
			LatLng farthestCar, LatLng pt) {
		
		float zoomLevel = Utils.getZoomLevel(
				DistanceUtil.getDistance(pt, farthestCar), Utils
						.getWindowWidth(PoiSearchActivity.this)
						- getResources().getDimensionPixelSize(
								R.dimen.map_over_view_margin));
		if(zoomLevel>18)
			zoomLevel = 18;
		return zoomLevel;
	}
	
	/**
	 * Returns the friend farthest from mLatLng. It returns null when the list is null or empty, or
	 * when every distance is 0. Because the comparison is strict, a tie keeps the first friend
	 * found.
	 */
	private LatLng getFarestCar(ArrayList<FriendAddr> drivers, LatLng mLatLng){
		
		LatLng pt = null;
		double farthest = 0;

		if (drivers != null && drivers.size() > 0) {

			for (int i = 0; i < drivers.size(); i++) {
				LatLng mLatLngDriver = new LatLng(drivers.get(i).y, drivers
						.get(i).x);
				double mDistance = DistanceUtil.getDistance(mLatLng,
						mLatLngDriver);

				if (farthest < mDistance) {
					farthest = mDistance;
					pt = mLatLngDriver;
				}
			}
		}
		
		return pt;
	}
}
