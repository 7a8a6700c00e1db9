/*
 * Shows the shop from the stored shop info as one marker on a Baidu map, with a popup bubble that
 * holds its address. onCreate reads the name, address and coordinate from one Shop4sInfo, fills
 * the title and bubble, then parses the coordinate into mPt, adds mMarker there and centres the
 * map. Tapping the marker attaches the bubble at the marker's position, and tapping the map
 * removes it. The bubble's buttons either navigate to mPt or pass the address and coordinate to
 * MessageActivity. Each lifecycle callback passes pause, resume and destroy on to the MapView.
 */
package cn.alvato.carbox.ui.shop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.data.Shop4sInfo;
import cn.alvato.carbox.ui.car.LongClickAbleMapActivity;
import cn.alvato.friend.ui.MessageActivity;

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

public class AddressActivity extends LongClickAbleMapActivity implements View.OnClickListener {

	MapView m_mapView = null;
	BaiduMap mBaiduMap = null;
	
    private String mShop4sName;
    private String mAddress;
    
    private LatLng mPt;
    
    Marker mMarker;
    
    private View mPopuView;
    private TextView mPopText;
    
    /**
     * Built when the activity object is constructed and used as the icon of the one marker added
     * in onCreate.
     */
    BitmapDescriptor	bdA = BitmapDescriptorFactory.fromResource(R.drawable.marker_4s);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.car);

		// One snapshot of the shop info supplies the title, the bubble text and the marker
		// position.
		Shop4sInfo sho = SharedAdapter.getInstance(this).getShopInfo(this);
		mShop4sName = sho.getShopNickName();

		m_mapView = (MapView) findViewById(R.id.car_mapview);
		mBaiduMap = m_mapView.getMap();
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener(){

			@Override
			public void onMapClick(LatLng latLng) {
				m_mapView.removeView(mPopuView);
			}

			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				// Returning false leaves POI taps unhandled, so they do not open the bubble.
				return false;
			}});
		
		mAddress = sho.getAddress();

		// Must run after mAddress is assigned, because setupView wraps that text into the bubble.
		setupView();
		
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@SuppressLint("NewApi")
			public boolean onMarkerClick(Marker marker) {
				MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
				builder.position(marker.getPosition());
				// mapMode pins the bubble to the geographic position, so it moves with the map
				// when panned.
				builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				// The bubble is detached before it is added, because adding a view that already
				// has a parent throws.
				m_mapView.removeView(mPopuView);
				m_mapView.addView(mPopuView, builder.build());
				// True consumes the tap so the map does not handle it as well.
				return true;
			}
		});
		
		TextView title = (TextView) findViewById(R.id.car_view_title);
		title.setText(mShop4sName);

		CheckBox checkbox_statllite = (CheckBox) findViewById(R.id.checkBox_satellite);
		checkbox_statllite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (m_mapView != null) {
					m_mapView.getMap().setMapType(isChecked ? 
							BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
				}
			}
		});

		// 坐标格式为“经度,纬度”
		String coord = sho.getShopCoordinate();
		// These checks return before mPt and mMarker are set, so the refresh, navigate and share
		// handlers then see a null point or marker.
		if (coord == null) {
			Toast.makeText(this, "标注的地理位置有问题，请联系示例公司工作人员", Toast.LENGTH_SHORT).show();
			return;
		}
		String[] coor = coord.split(",");
		if (coor.length != 2) {
			Toast.makeText(this, "标注的地理位置有问题，请联系示例公司工作人员", Toast.LENGTH_SHORT).show();
			return;
		}
		// The stored string is "longitude,latitude" but LatLng takes latitude first, so the two
		// parts are swapped here. A part that is not a number is reported like the checks above.
		try {
			mPt = new LatLng(Double.parseDouble(coor[1]), Double.parseDouble(coor[0]));
		} catch (NumberFormatException e) {
			Toast.makeText(this, "标注的地理位置有问题，请联系示例公司工作人员", Toast.LENGTH_SHORT).show();
			return;
		}

		// addOverlay returns the generic overlay type, so the result is cast to keep the Marker
		// whose position sharing reads later.
		OverlayOptions ooA = new MarkerOptions().position(mPt).icon(bdA).zIndex(9);
		mMarker = (Marker) mBaiduMap.addOverlay(ooA);
		
		// Recentres on the shop point. The refresh button repeats this step.
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mPt);
        mBaiduMap.setMapStatus(u);
		
	}
	
	@Override
	protected void onPause() {
		Log.d("CarView", "onPause");
		// The MapView is paused before super.onPause and resumed before super.onResume.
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
		if (m_mapView != null) {
			m_mapView.onDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		Log.d("CarView", "onResume");
		m_mapView.onResume();
		super.onResume();
	}

	private void setupView() {
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		ImageButton btnCar = (ImageButton) findViewById(R.id.car_refresh_btn);
		btnCar.setOnClickListener(this);

		// 泡泡界面
		mPopuView = getLayoutInflater().inflate(R.layout.map_popup_nv_send, null);
		mPopuView.findViewById(R.id.map_nav).setOnClickListener(this);
		mPopuView.findViewById(R.id.map_share).setOnClickListener(this);
		mPopText = (TextView) mPopuView.findViewById(R.id.map_bubbleTitle);
		if (mAddress != null) {
			// 地址每12个字符换一行
			String tmp = "";
			String left = mAddress;
			// Cuts the address into 12-character lines, for example 30 characters give 12,
			// newline, 12, newline, 6. Text of at most 12 characters is left as is.
			while (left.length() > 12) {
				if (tmp.length() > 0) {
					tmp += "\n";
				}
				tmp += left.substring(0, 12);
				left = left.substring(12);
			}
			// After the loop, left is 1 to 12 characters long unless the address was empty. The
			// newline separates this last piece from the lines already built.
			if (left.length() > 0 && tmp.length() > 0) {
				tmp += "\n";
			}
			tmp += left;
			mPopText.setText(tmp);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
			
		case R.id.car_refresh_btn:
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mPt);
	        mBaiduMap.setMapStatus(u);
			break;
			
		case R.id.map_share:
			StartShareActivity();
			break;
			
		case R.id.map_nav:
			navi(mPt);
			break;

		default:
			break;
		}
	}

	@Override
	public void SearchGeoAddr(LatLng pt, Handler hd) {
	}

	@Override
	public void StartShareActivity() {
		// The shared text is the bubble text, so it keeps the newlines added by setupView. The
		// coordinate is rebuilt in the same longitude-first order as the stored string.
		String strAddr = mPopText.getText().toString();
		String strGeo = mMarker.getPosition().longitude + "," + mMarker.getPosition().latitude;
		
		Intent intent = new Intent(this, MessageActivity.class);
		intent.putExtra("KEY_GPS_ADDR", strAddr);
		intent.putExtra("KEY_GPS_COOR", strGeo);
		startActivity(intent);
	}
}
