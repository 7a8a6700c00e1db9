/*
 * Acts as the process-wide Application object. It publishes itself through a static reference as
 * soon as its base context is attached, then in onCreate initializes the Baidu map SDK,
 * GlobalVariable, HistoryManager and the shared ImageLoader. It also holds static state shared
 * across the app, such as the location client and its listener. Its static helpers exit the UI
 * through GlobalVariable or send the user back to LoginActivity.
 */
package cn.alvato.carbox;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.provider.SearchRecentSuggestions;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.alvato.carbox.ui.LoginActivity;
import cn.alvato.carbox.util.HistoryManager;
import cn.alvato.friend.common.App;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;
import java.util.Map;

import org.gl.android.GlobalVariable;

public class CarBoxApp extends App {
	public static String currentLocalAddress = "";
	/**
	 * Shared by static code; stopListener stops it, detaches myListener and clears the reference,
	 * so a second call finds null and does nothing.
	 */
	public static LocationClient mLocationClient = null;
	public static BDLocationListener myListener = null;
	public Bitmap bitmap = null;
	public Map<Integer, BitmapDescriptor> mIconMap = new HashMap<Integer, BitmapDescriptor>();

	public static void stopListener() {
		// A client that exists but was never started is left untouched and stays referenced.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			// 取消注册监听函数
			mLocationClient.unRegisterLocationListener(myListener);
			mLocationClient = null;
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// A host may build the manifest's receivers (ChatListener reads getApplication) before onCreate.
		super.attachBaseContext(base);
		// From here on getApplication returns this instance instead of null.
		sMmsApp = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 在使用SDK各组件之前初始化context信息，传入ApplicationContext
		SDKInitializer.initialize(this);
		// 令该Application成为私有的全局变量
		GlobalVariable.applicationContext = this;

		sMmsApp = this;
		Log.d(TAG, "onCreate");
		HistoryManager.setApp(this);
		initImageLoader(getApplicationContext());
	}

	/**
	 * Sets up the single ImageLoader instance: loader threads run at NORM_PRIORITY - 2 (priority
	 * 3), queued loads are served newest first (LIFO), the memory cache keeps one size per image,
	 * and disc cache files are named by MD5 hash.
	 */
	public static void initImageLoader(Context context) {
		// This configuration tuning is custom. You can tune every option, you
		// may tune some of them,
		// or you can create default configuration by
		// ImageLoaderConfiguration.createDefault(this);
		// method.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Returns null if called before attachBaseContext has run.
	 */
	public static synchronized CarBoxApp getApplication() {
		return sMmsApp;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 配置变更不做处理
	}

	@Override
	public void onTerminate() {
		Log.d(TAG, "onTerminate");
		super.onTerminate();
	}

	private static final String TAG = "CarBoxApp";

	private static CarBoxApp sMmsApp = null;

	private TelephonyManager mTelephonyManager;

	private SearchRecentSuggestions mRecentSuggestions;

	/**
	 * Looks the service up on the first call and returns the cached instance afterwards.
	 */
	public TelephonyManager getTelephonyManager() {
		if (mTelephonyManager == null) {
			mTelephonyManager = (TelephonyManager) getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
		}

		return mTelephonyManager;
	}

	public SearchRecentSuggestions getRecentSuggestions() {
		return mRecentSuggestions;
	}

	public static void exit() {
		GlobalVariable.getInstance().AppExit();
	}

	public static void exitToLogin(String message) {
		// When GlobalVariable has no last activity to start the login screen from, this falls back
		// to a plain exit.
		Context activity = GlobalVariable.getInstance().lastActivity();
		if (activity == null)
			GlobalVariable.getInstance().AppExit();
		else
			reLogin(activity);
	}

	/**
	 * GlobalVariable's exit runs first; then LoginActivity is started from the given context with
	 * FLAG_ACTIVITY_CLEAR_TOP, which brings an existing LoginActivity in the task to the front and
	 * finishes the activities above it.
	 */
	public static void reLogin(Context activity) {
		GlobalVariable.getInstance().AppExit();
		Intent i = new Intent();
		i.setClass(activity, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(i);
	}
}
