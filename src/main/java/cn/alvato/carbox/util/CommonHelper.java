/*
 * Static helpers used across the app: starting activities with slide animations, connectivity and
 * GPS checks, package version lookups, one shared progress dialog, JSON and number validation,
 * date parsing, phone calls, a local-database brand lookup for the current user, and mapping
 * numeric codes to Chinese description text. The only shared state is the single ProgressDialog
 * and the single date formatter. showProgress refuses to open a second dialog until closeProgress
 * has cleared the first.
 */
package cn.alvato.carbox.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.CarSettingDataInfo;
import cn.alvato.user.UserManager;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.pinyin4android.PinyinUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.tsz.afinal.FinalDb;

public class CommonHelper {
	/**
	 * Non-null while a dialog opened by showProgress is tracked; closeProgress resets it so that
	 * another dialog can be shown.
	 */
	private static ProgressDialog mProgress;
	/**
	 * Shared by stringToDateTime; its pattern fixes the accepted input: dashes between date parts,
	 * a space, then 24-hour time with seconds.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static boolean CheckExternStorage(Context context, int ExternSpace) {
		return false;
	}

	public static void startActivityByNewIntent(Activity activity, Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(activity, cls);
		activity.startActivity(intent);
		// overridePendingTransition must directly follow startActivity to replace the default
		// transition for this launch. The two Intent-based launchers use the push animations
		// instead.
		activity.overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_right_out);
	}

	public static void startActivityByIntent(Activity activity, Intent intent) {
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
	}
	
	public static void startActivityByIntentForResult(Activity activity,Intent intent,int questCode){
		activity.startActivityForResult(intent, questCode);
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
	}
	
	public static boolean CheckExternStorage(Context context, String Error) {
		return false;
	}

	public static boolean checkGPSOpened(Context context) {
		boolean br = false;
		// Returns false for a null context or a missing location service instead of throwing; it
		// is true only when the GPS provider is enabled.
		if (context != null) {
			LocationManager manager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			if (manager != null) {
				br = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
		}
		return br;
	}

	public static boolean checkNetwork(Context context) {
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// No active network gives null and therefore false. An active network that is not
			// available also falls through to false.
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info == null)
				return false;
			if (info.isAvailable())
				return true;
		}
		return false;
	}

	public static String checkNetworkType(Context context) {
		String br = "";
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null)
			return br;
		if (info.isAvailable())
			br = info.getTypeName();

		return br;
	}

	public static boolean checkNickName(Context context, String nickName) {
		boolean br = false;
		if (nickName != null && nickName.length() > 0) {
			String py;
			for (int i = 0; i < nickName.length(); i++) {
				char str = nickName.charAt(i);
				// A character passes if the pinyin library converts it, or if it is an underscore,
				// an ASCII digit or an ASCII letter. The first failing character returns false, so
				// ab_1 passes on the ASCII rules alone. Null or empty names also return false.
				py = PinyinUtil.toPinyin(context, str);
				if (py == null && str != '_'
						&& !(str >= '0' && str <= '9')
						&& !(str >= 'a' && str <= 'z')
						&& !(str >= 'A' && str <= 'Z')) {
					return br;
				}
			}
			return true;
		}
		return br;
	}

	public static void clearTopsActivty(Activity activity) {
	}

	public static void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				// Clearing the field lets the next showProgress create a new dialog; any exception
				// from dismiss is only logged.
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getAppVersionName(Context context,String key) {
		String versionName = key;
		try
		{
			PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if(pi.versionName==null||pi.versionName.length()<=0){
				return key;
			}
			// Prefixes the version name with key, so key V and version 1.2 give V1.2. A missing
			// version name or a failed lookup returns key alone.
			versionName = key+pi.versionName;
		} catch(Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	public static float getDecimal(double num){
		float result=0;
		try
		{
			// new BigDecimal(double) keeps the exact binary value, so 2.345, stored as 2.34499...,
			// rounds half-up to 2.34, not 2.35. NaN or infinite input makes the constructor throw,
			// which yields 0.
			BigDecimal bdL = new BigDecimal(num);
			BigDecimal one=bdL.setScale(2,BigDecimal.ROUND_HALF_UP);//得到结果

			result=Float.parseFloat(one.toString());
		}
		catch(Exception e)
		{
			result=0;
		}

		return result;
	}

	public static String getPath(Activity activity, Uri contentUri) {

		String[] proj = { MediaStore.Images.Media.DATA };
		@SuppressWarnings("deprecation")
		Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
		activity.startManagingCursor(cursor);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try
		{
			PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A result of 0 signals that the package lookup failed.
			versionCode=pi.versionCode;
		} catch(Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}

		return versionCode;
	}

	public static double getVersionName(Context context) {
		double versionName = 0;
		try{
			PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Parses the whole version name as a double, so 1.5 gives 1.5, but 1.2.3 fails to
			// parse and the method returns 0.
			versionName=Double.parseDouble(pi.versionName);
			
		} catch(Exception e) {
		}
		return versionName;
	}
	
	public static String getPackageName(Context context) {
		String packageName = null;
		try{
			PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			packageName=pi.packageName;
			
		} catch(Exception e) {
		}
		return packageName;
	}


	public static void hideImputMethode(Activity activity){
	    InputMethodManager imm = (InputMethodManager)activity.getSystemService(
	            Context.INPUT_METHOD_SERVICE);
		// Using the decor view's window token hides the keyboard whichever view holds focus.
		// HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static void showListCountHint(final TextView txtCount,
			final int first, final int visible, final int total) {
	}

	public static ProgressDialog showProgress(Context context,
			CharSequence message) {
		// This overload makes the dialog non-cancelable, while the overload without a message
		// shows loading... and allows cancelling.
		return showProgress(context, message, false, null);
	}

	public static ProgressDialog showProgress(Context context) {
		return showProgress(context, "loading...", true, null);
	}

	public static ProgressDialog showProgress(Context context,
			CharSequence message, DialogInterface.OnCancelListener listener) {
		return showProgress(context, message, true, listener);
	}

	public static ProgressDialog showProgress(Context context,
			CharSequence message, boolean cancelable, DialogInterface.OnCancelListener listener) {
		// While a dialog is still tracked, no new one is shown and null is returned. Callers must
		// allow for null, and the existing dialog keeps its own message.
		if (mProgress != null) {
			return null;
		}
		mProgress = new ProgressDialog(context);
		mProgress.setMessage(message);
		mProgress.setIndeterminate(false);
		mProgress.setCancelable(cancelable);
		mProgress.setOnCancelListener(listener);
		mProgress.show();
		return mProgress;
	}

	public static ProgressDialog showProgress(Context context,
			CharSequence message, boolean cancelable) {
		return showProgress(context, message, cancelable, null);
	}

	public static void startGPSSetting(Context context) {
		Intent i = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		context.startActivity(i);
	}

	public static boolean isNumber(final String data) {
		try {
			// Round trip through long: only text equal to the printed long passes. So 123 and -7
			// pass, while 0123, +5, padded text and values outside long range fail. Null makes
			// parseLong throw NumberFormatException, which returns false.
			if (String.valueOf(Long.parseLong(data)).equalsIgnoreCase(data)) {
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return false;
	}

	public static String getPhoneNumber(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number may return null or an empty string when the number is not available on
		// the device.
		String phoneNumber = telephonyManager.getLine1Number();
		return phoneNumber;
	}

	public static int getApiLevel() {
		return android.os.Build.VERSION.SDK_INT;
	}

	public static String getUUID() {
		// A random UUID in the standard 36-character hyphenated form; the value is also written to
		// the debug log.
		UUID uuid = UUID.randomUUID();
		String uuidString = uuid.toString();
		Log.d("debug", "----->UUID" + uuid);
		return uuidString;
	}

	public static boolean isGoodJson(String json) {
		if (json != null) {
			Log.d("json", json);
			json = json.trim();
			if (!TextUtils.isEmpty(json)) {
				// Only text that starts with { or [ after trimming reaches the parser, so a bare
				// number or string is rejected. For example, "  [1,2] " passes, while "abc" fails
				// without being parsed.
				if (json != null
						&& (json.startsWith("{") || json.startsWith("["))) {
					try {
						JsonParser parser = new JsonParser();
						parser.parse(json);
						return true;
					} catch (JsonParseException e) {
						return false;
					}
				}
			}
		}
		return false;
	}

	public static Date stringToDateTime(String strDate) {
		try {
			if (strDate != null) {
				// Parses with the shared formatter; null input or a ParseException returns null.
				Date d = sdf.parse(strDate);
				return d;
			}
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	//拨打电话，无拨号权限或拨打失败时提示
	public static void callPhone(Context context, String phoneNumber) {
		if (context != null) {
			// Any result other than 0, the value of PERMISSION_GRANTED, shows a toast instead of
			// calling. A toast duration of 0 is LENGTH_SHORT.
			if (context.checkCallingOrSelfPermission("android.permission.CALL_PHONE") != 0) {
				Toast.makeText(context, "为了提供更好的服务，请您始终允许该程序拨打电话。", 0).show();
			}else {
				try {
					// ACTION_CALL places the call directly rather than opening the dialer; a
					// failure to start it shows the same prompt.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.fromParts("tel", phoneNumber, null));
					context.startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(context, "为了提供更好的服务，请始终允许该程序拨打电话。", 0)
							.show();
				}
			}
		}
	}
	
	public static String getUserBrand(Context context){
		// Returns the brand from the first CarSettingDataInfo row in carbox.db for the current
		// user, or an empty string when no row exists. String.valueOf turns a null user name into
		// the text null before it is quoted.
		FinalDb db = FinalDb.create(context, "carbox.db");
		// escape single quotes so the user id cannot break out of the SQL literal
		String userId = String.valueOf(UserManager.getInstance().GetUserName4Push()).replace("'", "''");
		List<CarSettingDataInfo> carSettingList = db.findAllByWhere(
				CarSettingDataInfo.class, "userid='"
						+ userId + "'");
		if(carSettingList!=null&&carSettingList.size()>0){
			return carSettingList.get(0).getBrand();
		}else {
			return "";
		}
	}
	
	public static String getUserdefinderId(){
		String did = UserManager.getInstance().GetUserName4Push();
		return did;
	}
	
	public static void sendUserInfoChageBoradcast(Context context) {
		Intent intent = new Intent();
		// Implicit broadcast: receivers registered for this action are told that user info
		// changed.
		intent.setAction("cn.alvato.USER_CHANGE");
		context.sendBroadcast(intent);
	}
	
	public static String getCodeDes(int code){
		String des = "";
		// Matches exact values only. A code not listed, such as 0 or 3, is not split into parts
		// and returns an empty string.
		switch (code) {
		case 1:
			des = "断开油路";
			break;
		case 2:
			des = "闭合油路";
			break;
		case 4:
			des = "落锁";
			break;
		case 8:
			des = "解锁";
			break;
		case 12:
			des = "查询状态";
			break;
		case 16:
			des = "寻车";
			break;
		case 256:
			des = "开尾箱";
			break;
		case 64:
			des = "升窗";
			break;
		case 128:
			des = "降窗";
			break;
		case 1024:
			des = "行车锁定";
			break;
		case 2048:
			des = "解除锁定";
			break;
		case 4096:
			des = "开灯";
			break;
		case 8192:
			des = "关灯";
			break;
		case 16384:
			des = "维修模式";
			break;
		case 32768:
			des = "工作模式";
			break;
		case 65536:
			des = "自动升窗";
			break;
		case 131072:
			des = "取消自动升窗";
			break;
		default:
			break;
		}
		return des;
	}
}
