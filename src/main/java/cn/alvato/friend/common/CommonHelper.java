/*
 * Static helpers for the friend screens, extending the app-wide CommonHelper: network and GPS
 * checks, nickname validation, version lookup, number rounding and parsing, dialog prompts,
 * keyboard hiding and a single shared progress dialog. The progress dialog lives in one static
 * field. showProgress creates it only when none is showing, and closeProgress dismisses and clears
 * it, so each show must be paired with a close before another dialog can appear. The other methods
 * keep no state and use the given Context to reach system services.
 */
package cn.alvato.friend.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cn.alvato.carbox.R;

import com.pinyin4android.PinyinUtil;

import java.math.BigDecimal;

public class CommonHelper extends cn.alvato.carbox.util.CommonHelper {

	/**
	 * 当前显示的进度框，同一时间只显示一个
	 * */

	private static ProgressDialog mProgress;

	public static boolean CheckExternStorage(Context context, int icon_id) {
		
		return false;
	}

	public static boolean CheckExternStorage(Context context, String _msg) {
		
		return false;
	}

	/**
	 * GPS是否开启
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkGPSOpened(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Returns false both when the location service is unavailable and when the GPS provider is
		// turned off.
		return locationManager != null
				&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean checkNetConnection(Context context) {
		return false;
	}

	/**
	 * 网络是否存在
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNetwork(Context context) {

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null and so false; an active network that is not available also
		// gives false.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null) {// 网络不存在
			return false;
		} else {
			if (info.isAvailable()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * 检查网络类型
	 * 
	 * @param context
	 * @return 网络类型名称，无可用网络时返回空字符串
	 */
	public static String checkNetworkType(Context context) {

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();

		// Returns the active network's type name, such as "WIFI" or "MOBILE", or "" when there is
		// no network or it is not available.
		return (info != null && info.isAvailable()) ? info.getTypeName() : "";
	}

	/**
	 * 检测用户昵称 除了由汉字、字母、数字(0-9)和下划线组成 其他字符均不合法
	 * 
	 * @param context
	 *            上下文 主要用于取得汉字的拼音
	 * @param _name
	 * @return
	 */
	public static boolean checkNickName(Context context, String _name) {
		// Null or empty names are invalid.
		if (_name == null || _name.length() <= 0) {
			return false;
		}
		for (int i = 0; i < _name.length(); i++) {
			char _c = _name.charAt(i);
			// A character passes if PinyinUtil gives it a pinyin reading, or if it is an
			// underscore, an ASCII digit or an ASCII letter. The first failing character ends the
			// scan; "ab_9" passes on the ASCII checks alone.
			if (PinyinUtil.toPinyin(context, _c) == null && _c != '_'
					&& !(_c >= '0' && _c <= '9') && !(_c >= 'a' && _c <= 'z')
					&& !(_c >= 'A' && _c <= 'Z')) {
				return false;
			}
		}
		return true;
	}

	public static void clearTopsActivty(Activity activity) {
		
	}

	/**
	 * 关闭进度条
	 */
	public static void closeProgress() {
		try {
			// The null check makes repeated calls harmless. Clearing the field lets the next
			// showProgress create a new dialog, and any dismiss error is only printed.
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取应用版本的名字
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppVersionName(Context context, String _oldVersion) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			String versionName = pi.versionName;

			if (versionName != null) {
				int len = versionName.length();
				if (len > 0) {
					// Appends to the given prefix: "v" with versionName "1.2" gives "v1.2". If the
					// lookup fails or the name is empty, the prefix comes back unchanged.
					_oldVersion += versionName;
				}
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return _oldVersion;
	}

	/**
	 * 取小数2位
	 * 
	 * @param value
	 *            double
	 * @return float
	 */
	public static float getDecimal(double value) {
		float decimal = 0.0f;
		try {
			// new BigDecimal(double) keeps the exact binary value before half-up rounding. So
			// 3.14159 gives 3.14, but 1.005 gives 1.0 because it is stored just below 1.005. NaN
			// or infinity throw here, and the method returns 0.0.
			BigDecimal b = new BigDecimal(value);
			decimal = Float.parseFloat(b.setScale(2, BigDecimal.ROUND_HALF_UP)
					.toString());
		} catch (Exception e) {
		}
		return decimal;
	}

	/**
	 * list底部divider
	 * 
	 * @param context
	 * @return
	 */
	public static View getFooterDividerView(Context context) {
		return ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.listview_footerdivider, null);
	}

	/**
	 * list头部divider
	 * 
	 * @param context
	 * @return
	 */
	public static View getHeadDividerView(Context context, int resourceID) {
		return ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				resourceID, null);
	}

	/**
	 * Needs a Uri that resolves to at least one row with an image DATA column. The path comes from
	 * the first row, and the activity manages the cursor.
	 */
	public static String getPath(Activity activity, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		activity.startManagingCursor(cursor);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * 获取当前应用的版本
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {

		int versionCode = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// Stays 0 if the package lookup fails.
			versionCode = pi.versionCode;

		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionCode;
	}

	/**
	 * 获取当前应用的版本名字
	 * 
	 * @param context
	 * @return
	 */
	public static double getVersionName(Context context) {
		double d = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// Only version names that parse as a double survive: "1.2" gives 1.2, while "1.2.3" or
			// a null name throws and yields 0.
			d = Double.parseDouble(pi.versionName);
		} catch (Exception e) {
		}
		return d;
	}

	/**
	 * 隐藏Imputmethode 软键盘
	 * 
	 * @param activity
	 */
	public static void hideImputMethode(Activity activity) {
		((InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(activity.getWindow().getDecorView()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 弹出gps开启
	 * 
	 * @param context
	 */
	public static void openGPSPrompt(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.map_gps_setting);
		builder.setMessage(context.getResources().getString(
				R.string.map_check_gpsopened));
		// The positive button opens the system location settings before closing the prompt; the
		// negative button just cancels it.
		builder.setPositiveButton(R.string.map_gps_setting,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CommonHelper.startGPSSetting(context);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * 列表的数量显示 样式
	 */
	public static void showListCountHint(TextView tv_hint, int ll_hint,
			int count, int loadmoreViewID) {
		
	}

	/**
	 * 展示加载层
	 */
	public static ProgressDialog showProgress(Context c) {
		// All overloads funnel into the four-argument form, with back-key cancelling allowed.
		ProgressDialog p = showProgress(c, c.getString(R.string.tip_loading),
				true, null);
		return p;
	}

	/**
	 * 展示加载层
	 */
	public static ProgressDialog showProgress(Context c, CharSequence message) {
		ProgressDialog p = showProgress(c, message, true, null);
		return p;
	}

	/**
	 * 展示加载层
	 * 
	 * @param c
	 *            上下文
	 * @param message
	 *            提示信息
	 * @param oc
	 *            取消监听器，按返回键取消时用到
	 * @return
	 */
	public static ProgressDialog showProgress(Context c, CharSequence message,
			OnCancelListener oc) {
		ProgressDialog p = showProgress(c, message, true, oc);
		return p;
	}

	/**
	 * 展示加载层
	 * 
	 * @param c
	 *            上下文
	 * @param message
	 *            提示信息
	 * @param cancel
	 *            是否可以按back返回键取消进度条
	 * @param oc
	 *            取消监听器，按返回键取消时用到
	 * @return 已有加载层在显示时返回null
	 */
	public static ProgressDialog showProgress(Context c, CharSequence message,
			boolean cancel, OnCancelListener oc) {

		// Only one dialog can be shown. While another is up, the call returns null and its message
		// and listener are ignored.
		if (mProgress == null) {
			mProgress = new ProgressDialog(c);
			mProgress.setMessage(message);
			mProgress.setIndeterminate(false);
			mProgress.setCancelable(cancel);
			// With cancel true, pressing back dismisses the dialog and calls oc, but mProgress
			// stays set. closeProgress must still run before another dialog can be shown.
			mProgress.setOnCancelListener(oc);
			mProgress.show();
			return mProgress;
		} else {
			return null;
		}

	}

	/***
	 * 跳转到gps 设置页面
	 */
	public static void startGPSSetting(Context context) {
		context.startActivity(new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * 判断是否为整数
	 * 
	 * @param str
	 *            传入的字符串
	 * @return 是整数返回true,否则返回false
	 */
	public static boolean isNumber(String str) {
		try {
			Long str1 = Long.parseLong(str);
			// The round-trip check rejects text that parseLong accepts but prints differently:
			// "-12" passes, while "007" and "+5" fail. Text outside the long range, and null, fail
			// through the caught NumberFormatException.
			if (String.valueOf(str1).equalsIgnoreCase(str)) {
				return true;
			}
		} catch (NumberFormatException e) {

		}
		return false;
	}
	
	/**
	 * 获取手机号码
	 * @param context 上下文
	 * @return
	 */
	public static String getPhoneNumber(Context context){
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tel = tm.getLine1Number();
		return tel;
	}
	
	/**
	 * Uses the focused view's window token, so the activity must have a focused view when this is
	 * called.
	 */
	public static void hideSoftInputKeyBoard(Activity activity) {
		((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
