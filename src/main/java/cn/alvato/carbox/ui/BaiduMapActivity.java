/*
 * Shows one location, passed in as a MapInfo parcel, on a Baidu map. Depending on the MapInfo
 * flag, it either places a car marker there for viewing or hands the point straight to Baidu Map
 * navigation. Tapping the marker starts an asynchronous reverse geocode and pins a popup at the
 * marker. The geocoder callback later fills the popup and the address bar with the wrapped
 * address. The popup's buttons either navigate to the marker or pack its coordinates and address
 * into a MapInfo, which is returned to the caller for a pick request or passed to MessageActivity
 * otherwise.
 */
package cn.alvato.carbox.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.alvato.carbox.CarBoxApp;
import cn.alvato.carbox.R;
import cn.alvato.carbox.data.MapInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.car.LongClickAbleMapActivity;
import cn.alvato.friend.ui.MessageActivity;
import cn.alvato.user.UserManager;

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
import com.baidu.mapapi.map.MyLocationData;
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

import org.gl.android.utils.Tip;

public class BaiduMapActivity extends LongClickAbleMapActivity implements
		View.OnClickListener, OnGetGeoCoderResultListener {
	
	/**
	 * Intent extra key under which the MapInfo is read on start and also put into the outgoing
	 * intent.
	 */
	public static final String DATA_MAPINFO = "DATA_MAPINFO";
	/**
	 * Extra read by StartShareActivity: REQUESTCODE_POI_PICK returns the point as a result, and
	 * any other value opens MessageActivity.
	 */
	public static final String KEY_REQUESTCODE = "requestCode";
	public static final int REQUESTCODE_POI_PICK = 199;
	public static final int REQUESTCODE_POI_SEND = 299;

	public static final int STYLE_LOOK_WINDOWS = 0; // 查看的样式
	public static final int STYLE_NAV = 1; // 导航的样式

	
	MapInfo mMapinfo;
	MapView m_mapView = null;
	private BaiduMap mBaiduMap = null;
	private TextView m_title;
	private ImageButton m_btnCar;
	/**
	 * Created lazily by lookGeoPoint and then reused. onClick and StartShareActivity read its
	 * position, so the popup buttons depend on it existing.
	 */
	private Marker mCarMarker = null;
	
	private TextView mPopText;
	private View mPopuView;
	/**
	 * Holds the geocoded address. Its placeholder "加载地址..." is compared in StartShareActivity to
	 * tell whether the lookup has finished.
	 */
	private TextView mPopUid;

	public MyLocationListenner myListener = new MyLocationListenner();

	LocationClient mLocClient;
	boolean isRequest = false;// 是否手动触发请求定位
	boolean isFirstLoc = true;// 是否首次定位
	private View viewCache = null;
	private LatLng geoPt;
	private TextView tv_address;
	private GeoCoder mSearch;
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {

		// The MapInfo is read before super.onCreate so that the theme and the no-title feature can
		// be applied before the content is set. On the missing-data path, super.onCreate is still
		// called before finish, because an Activity must call through to it.
		mMapinfo = (MapInfo) getIntent().getParcelableExtra(DATA_MAPINFO);
		if(mMapinfo==null){
			Tip.show("无效的地图数据");
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		// Only the viewing style changes the theme, choosing Holo Light on API 14 and above. Every
		// branch hides the title bar.
		switch (mMapinfo.getFlag()) {
		case STYLE_LOOK_WINDOWS:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				this.setTheme(android.R.style.Theme_Holo_Light);
			} else {
				this.setTheme(android.R.style.Theme_Light);
			}

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			break;
		case STYLE_NAV:
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			break;
		default:
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			break;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidu_map);

		m_mapView = (MapView) findViewById(R.id.car_mapview);
		mBaiduMap = m_mapView.getMap();
		// Zoom 20 is applied to the current status first. The target is set separately below, so
		// the view ends at that zoom centred on the point.
		MapStatus ms = new MapStatus.Builder(mBaiduMap.getMapStatus()).zoom(20).build();
		MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
		mBaiduMap.setMapStatus(u);
		mSearch =  GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
		
		// Tapping the map anywhere other than a marker closes the popup.
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
	
				return false;
			}
			
			@Override
			public void onMapClick(LatLng arg0) {
		
				m_mapView.removeView(mPopuView);
			}
		});
		
		// initView must run before any marker click, because the click listener attaches
		// mPopuView.
		initView();
		mBaiduMap
				.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
					
					@Override
					public boolean onMarkerClick(Marker marker) {
						// The geocode answer arrives later in onGetReverseGeoCodeResult and
						// replaces the popup text after the popup is already shown.
						mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(marker.getPosition()));
         
						MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
						builder.position(marker.getPosition());
                        builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
                        // The one popup view is removed before it is added, since a ViewGroup
                        // refuses a child that already has a parent. Returning true consumes the
                        // click.
                        m_mapView.removeView(mPopuView);
                        m_mapView.addView(mPopuView, builder.build());
						return true;
					}
				});
		
		tv_address = (TextView) findViewById(R.id.address);
		
		// If building the LatLng or moving the camera throws, onCreate stops here, and neither the
		// marker nor navigation is set up.
		LatLng initgeoPt;
		try {
			initgeoPt = new LatLng(mMapinfo.getLat(),
					mMapinfo.getLon());
			MapStatus mapStatus = new MapStatus.Builder(mBaiduMap.getMapStatus()).target(initgeoPt).build();
			u = MapStatusUpdateFactory.newMapStatus(mapStatus);
			mBaiduMap.setMapStatus(u);
		} catch (Exception e) {
			return;
		}
		switch (mMapinfo.getFlag()) {

		case STYLE_LOOK_WINDOWS:
			lookGeoPoint(initgeoPt);
			break;

		// Navigation mode places no marker and passes the point directly to callNav.
		case STYLE_NAV:
			Tip.show("正在定位起始位置");
			tv_address.setText("正在定位起始位置");
			MapInfo info = getIntent().getParcelableExtra(DATA_MAPINFO);
			if (info != null) {
				callNav(new LatLng(info.getLat(), info.getLon()));
			} else {
				Tip.show("位置错误，启动导航失败");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Places the single car marker at the point, or moves it there. It uses the icon cached under
	 * key -1 in the application's mIconMap. The first call loads the car_offline drawable by name
	 * and stores it under that key.
	 */
	private void lookGeoPoint(LatLng paramGeoPoint) {
		if (this.m_mapView == null) {
			return;
		}

		BitmapDescriptor icon = CarBoxApp.getApplication().mIconMap
				.get(-1);
		if (icon == null) {
			int resID = getResources().getIdentifier("car_offline", "drawable",
					"cn.alvato.carbox");
			icon = BitmapDescriptorFactory.fromResource(resID);
			CarBoxApp.getApplication().mIconMap.put(-1,
					icon);
		}

		// zIndex 9 is set only when the marker is created. Later calls only update its icon and
		// position.
		if (mCarMarker == null) {
			OverlayOptions ooA = new MarkerOptions().position(paramGeoPoint).icon(icon).zIndex(9);
			mCarMarker = (Marker) mBaiduMap.addOverlay(ooA);
		}
		mCarMarker.setIcon(icon);
		mCarMarker.setPosition(paramGeoPoint);
	}
	

	/**
	 * Inflates the marker popup once, and each marker click re-adds that same view. Its bubble
	 * text starts as the placeholder that StartShareActivity treats as "address not loaded yet".
	 */
	private void initView() {
		mPopuView = getLayoutInflater().inflate(R.layout.map_popup_nv_send, null);
		mPopuView.findViewById(R.id.map_nav).setOnClickListener(this);
		mPopuView.findViewById(R.id.map_share).setOnClickListener(this);
		mPopText = (TextView) mPopuView.findViewById(R.id.map_bubbleTitle);
		mPopUid = (TextView) mPopuView.findViewById(R.id.map_bubbleText);
		mPopUid.setText("加载地址...");
	}

	/**
	 * Starts Baidu location updates every 1000 ms in bd09ll coordinates and delivers them to
	 * myListener. onDestroy stops the client if it was started.
	 */
	private void initLocation() {
		MapView m_mapView = this.m_mapView;
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.map_share:
			StartShareActivity();
			break;
		case R.id.map_nav:
			// Navigation goes to the car marker's position, so the popup has to have been opened
			// from that marker.
			callNav(mCarMarker.getPosition());
			break;

		default:
			break;
		}

	}

	/**
	 * Overrides the parent hook with a no-op. Addresses on this screen come from mSearch's reverse
	 * geocode instead.
	 */
	@Override
	public void SearchGeoAddr(LatLng pt, Handler hd) {
		return;
	}

	@Override
	public void StartShareActivity() {
		// The marker is encoded as "longitude,latitude", longitude first, for example
		// "116.4,39.9".
		String geo = mCarMarker.getPosition().longitude + "," + mCarMarker.getPosition().latitude;
		String addr = mPopUid.getText().toString();
		Intent intent = new Intent();
		MapInfo mp = new MapInfo();
		mp.setAddre(addr);
		mp.setGps(geo);
		intent.putExtra(BaiduMapActivity.DATA_MAPINFO, mp);
		// A pick request returns the point at once, even while the address is still the
		// placeholder. Sharing waits until the geocode has replaced the placeholder.
		if (getIntent().getIntExtra(KEY_REQUESTCODE, 0) == REQUESTCODE_POI_PICK) {
			setResult(RESULT_OK, intent);
			finish();
		} else if(!TextUtils.isEmpty(geo) && !"加载地址...".equals(addr)){
			
	    // The current user name, when present, is passed as both carid and carname, together with
	    // the address and the coordinates.
	    String uid =  UserManager.getInstance().GetUserName();
		intent.setClass(this,MessageActivity.class);
		if(uid!=null){	
			 intent.putExtra("carid", uid);
			 intent.putExtra("carname", uid);
		   }
		intent.putExtra("KEY_GPS_ADDR", addr);
		intent.putExtra("KEY_GPS_COOR", geo);
		startActivity(intent);
		}else{
		  Tip.show("正在搜索位置信息,请稍后重试");	
		}
	}

	/**
	 * Asks for one extra fix. mLocClient is created only in initLocation, so initLocation has to
	 * have run first.
	 */
	public void requestLocClick() {
		isRequest = true;
		mLocClient.requestLocation();
	}

	/**
	 * Pushes each fix into the map's my-location layer, with the fix radius as accuracy and a
	 * fixed direction of 100. Only the first fix also pans the map, so later fixes move the dot
	 * without moving the view.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null || m_mapView == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);

			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	protected void onDestroy() {
		// Location is stopped only if it was started. The null checks cover the early finish in
		// onCreate, where none of these objects were created.
		super.onDestroy();
		// 退出时销毁定位
		if (mLocClient != null && mLocClient.isStarted()) {
			mLocClient.stop();
		}
		if (mSearch != null)
			mSearch.destroy();
		// 销毁地图
		if (m_mapView != null)
			m_mapView.onDestroy();
		
	}

	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
		
	}

	/**
	 * A null or failed result leaves the popup showing its placeholder.
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null
                || result.error != SearchResult.ERRORNO.NO_ERROR) {
           return;
        }
        // Splits the address into lines of 15 characters. A 35-character address becomes
        // characters 0–14, 15–29 and 30–34 on three lines. An address of 15 characters or fewer
        // skips the loop and stays on one line with no newline.
        String title = "";
        String addr = result.getAddress();
        int max = 15;
        while (addr.length() > max) {
            if (title.length() > 0)
                title += "\n";
            title = title + addr.substring(0, max);
            addr = addr.substring(max);
        }
        if (addr.length() > 0 && title.length() > 0)
        {
            title += "\n";
        }
        title += addr;
        mPopUid.setText(title);
        tv_address.setText("位置："+title);
		
	}
	
	/**
	 * Builds a navigation request from the point returned by SharedAdapter.getNowLocal to toPt and
	 * opens it in Baidu Map. If the SDK throws BaiduMapAppNotSupportNaviException, a dialog offers
	 * to fetch the latest app through getLatestBaiduMapApp.
	 */
	protected void callNav(LatLng toPt) {
    	// 构建 导航参数
    	LatLng pt1 = SharedAdapter.getNowLocal(this);
    	NaviPara para = new NaviPara();
    	para.startPoint = pt1;
    	para.startName = "从这里开始";
    	para.endPoint = toPt;
    	para.endName = "到这里结束";
    	try {
			BaiduMapNavigation.openBaiduMapNavi(para, BaiduMapActivity.this);
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
		        builder.setTitle("提示");
		        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		                BaiduMapNavigation.getLatestBaiduMapApp(BaiduMapActivity.this);
		            }
		        });
		        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        });
		        builder.create().show();
		}
    }

}
