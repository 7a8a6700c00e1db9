/*
 * Base class for activities whose layout contains a MapView with id car_mapview. Each time content
 * is set, it attaches a long-press listener that passes the pressed point and mSearchHandler to
 * the subclass's SearchGeoAddr. navi() starts turn-by-turn navigation from the saved current
 * location to a point, and offers to fetch the map app when navigation is not supported.
 */
package cn.alvato.carbox.ui.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.SharedAdapter;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;

/**
 * Base of the map screens (layouts with the MapView car_mapview): a long press on the map asks
 * the subclass for the address of that point (SearchGeoAddr); navi starts navigation to a point.
 */
public abstract class LongClickAbleMapActivity extends Activity {

	/**
	 * Created when the activity is constructed, on the main thread, so work posted to it by
	 * SearchGeoAddr runs on the UI thread.
	 */
	protected Handler mSearchHandler = new Handler();

	/**
	 * 长按地图上的点, 查询该点的地址
	 */
	public abstract void SearchGeoAddr(LatLng pt, Handler handler);

	/**
	 * 分享位置
	 */
	public abstract void StartShareActivity();

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// onContentChanged runs after every setContentView. The listener is attached only when the
		// view with this id exists and is a MapView; otherwise long presses do nothing.
		View view = findViewById(R.id.car_mapview);
		if (view instanceof MapView) {
			((MapView) view).getMap().setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng pt) {
					SearchGeoAddr(pt, mSearchHandler);
				}
			});
		}
	}

	/**
	 * 从当前位置导航到pt
	 */
	protected void navi(LatLng pt) {
		NaviPara para = new NaviPara();
		// The start point is whatever location SharedAdapter last stored, not a fresh fix.
		para.startPoint = SharedAdapter.getNowLocal(this);
		para.startName = "从这里开始";
		para.endPoint = pt;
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
					BaiduMapNavigation.getLatestBaiduMapApp(LongClickAbleMapActivity.this);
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
