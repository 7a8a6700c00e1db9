/*
 * Drives a dashboard fragment that shows driving mileage and time for the current date, the
 * weather at the last saved location, a rescue-call button and a grid of six feature buttons.
 * onCreate builds the button list and opens the preferences, and onCreateView binds the views and
 * starts two AsyncTasks. GetDataTask fetches the driving record over SOAP and passes it to
 * reInitView. GetWeatherTask reads the saved location, calls an HTTP JSON API and records its
 * progress in mGetWeather. The grid's third button has no target activity and instead hands
 * mHandler to InLineSetting, whose message 1 makes switchIco redraw that button from the
 * SETTINGS_LOGINSECRET preference.
 */
package cn.alvato.carbox.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.DiaryInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.car.CarActivity;
import cn.alvato.carbox.ui.car.CarDiaryActivity;
import cn.alvato.carbox.ui.car.new_HistoryActivity;
import cn.alvato.carbox.ui.common.ImageAdapter;
import cn.alvato.carbox.ui.common.MainButtons;
import cn.alvato.carbox.ui.more.InLineSetting;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.map.PoiActivity;
import cn.alvato.map.PoiSearchActivity;
import cn.alvato.user.UserManager;
import cn.alvato.util.NetWorkUtil;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.gl.android.utils.Lg;
import org.gl.android.utils.Tip;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CarNetFragment_new extends Fragment {
	/**
	 * Set by every constructor call and cleared in onDestroy, so getInst returns the most recently
	 * built instance or creates a new one after destruction.
	 */
	private static CarNetFragment_new mInst;
	private TextView mCarNetMile,mCarNetTime;
	private TextView mWetherInfo;
	private ImageView mWetherImg;
	private GridView gv;
	private List<MainButtons> mListCars;
	private TextView mWetherWendu;
	private ProgressBar progressBar1;
	private boolean isYinshen = false;
	public boolean flag=false;
	private FinalHttp finalHttp; 
	private LinearLayout help_call;
	private SharedPreferences mSharedPreferences;
	/**
	 * Holds one of the ERR_ codes below; GetWeatherTask writes it from both its background thread
	 * and the UI thread to tell a missing location apart from an API failure.
	 */
	private int mGetWeather = 0;
	private static final int ERR_OPENAPI_FAIL		= -1;
	private static final int ERR_NULL_GEOPOINT	= -2;
	private static final int ERR_TODO_INIT = 0;
	private static final int ERR_DOING_GET_WEATHER = 1;
	private static final int ERR_OK_GET_WEATHER = 2;
	
	/**
	 * Anonymous HashMap subclass filled by an instance initializer; several weather condition
	 * texts share one drawable, and the keys must match the API's "day" text exactly for an icon
	 * to be shown.
	 */
	final HashMap<String, Integer> mWeatherMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;

		{
			put("晴", R.drawable.a_0);
			put("多云", R.drawable.a_1);
			put("阴", R.drawable.a_2);
			put("阵雨", R.drawable.a_3);
			put("雷阵雨", R.drawable.a_4);
			put("雷雨", R.drawable.a_4);
			put("雷阵雨伴有冰雹", R.drawable.a_5);
			put("雨夹雪", R.drawable.a_6);
			put("小雨", R.drawable.a_7);
			put("中雨", R.drawable.a_7);
			put("大雨", R.drawable.a_7);
			put("小到中雨", R.drawable.a_7);
			put("暴雨", R.drawable.a_8);
			put("大暴雨", R.drawable.a_8);
			put("特大暴雨", R.drawable.a_8);
			put("中到大雨", R.drawable.a_8);
			put("大到暴雨", R.drawable.a_8);
			put("暴雨到大暴雨", R.drawable.a_8);
			put("大暴雨到特大暴雨", R.drawable.a_8);
			put("阵雪", R.drawable.a_9);
			put("小雪", R.drawable.a_10);
			put("中雪", R.drawable.a_10);
			put("小到中雪", R.drawable.a_10);
			put("大雪", R.drawable.a_11);
			put("暴雪", R.drawable.a_11);
			put("中到大雪", R.drawable.a_11);
			put("大到暴雪", R.drawable.a_11);
			put("雾", R.drawable.a_12);
			put("冻雨", R.drawable.a_13);
			put("沙尘暴", R.drawable.a_14);
			put("浮尘", R.drawable.a_14);
			put("扬沙", R.drawable.a_14);
			put("强沙尘暴", R.drawable.a_14);
		}

	};

	public CarNetFragment_new() {

		mInst = this;
		
	}
	
	public static CarNetFragment_new getInst() 
	{
        if(mInst==null)
        	mInst = new CarNetFragment_new();
        return mInst;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("CarFragment", "onCreate");
		super.onCreate(savedInstanceState);
		InitCarButtonList();
	}
	
	private MainButtons getCarButton(String title, int res, Class<?> act) 
	{
		MainButtons button = new MainButtons();
		button.setAct(act);
		button.setRes(res);
		button.setTitle(title);
		return button;
	}
	
	private void InitCarButtonList() 
	{
		mListCars = new ArrayList<MainButtons>();
		// The preferences must be opened here because switchIco and changeLoaclLoginSecretState
		// use mSharedPreferences, so onCreate has to run before either of them.
		mSharedPreferences = getActivity().getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		TypedArray left_menu_icons = getResources().obtainTypedArray(R.array.new_carnet_menu_icons);
		String[] texts = getResources().getStringArray(R.array.new_carnet_menus);
		// Both resource arrays need at least six entries; a missing icon resolves to -1. The order
		// matters because index 2 is the button with a null activity, and the click handler,
		// switchIco and initLoginsecretState all address it by that index.
		mListCars.add(getCarButton(texts[0], left_menu_icons.getResourceId(0, -1), CarActivity.class));
		mListCars.add(getCarButton(texts[1], left_menu_icons.getResourceId(1, -1), new_HistoryActivity.class));
		mListCars.add(getCarButton(texts[2], left_menu_icons.getResourceId(2, -1), null));
		mListCars.add(getCarButton(texts[3], left_menu_icons.getResourceId(3, -1), CarDiaryActivity.class));
		mListCars.add(getCarButton(texts[4], left_menu_icons.getResourceId(4, -1), PoiActivity.class));
		mListCars.add(getCarButton(texts[5], left_menu_icons.getResourceId(5, -1), PoiSearchActivity.class));
		left_menu_icons.recycle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's own root parameters are not resolved
		// against the container.
		View v = inflater.inflate(R.layout.new_carnet_fragment, null);
		mCarNetMile = (TextView) v.findViewById(R.id.carnet_mile);
		mCarNetTime = (TextView) v.findViewById(R.id.carnet_time);
		mWetherInfo = (TextView) v.findViewById(R.id.wether_info);
		mWetherWendu = (TextView) v.findViewById(R.id.wether_wendu);
		mWetherImg = (ImageView) v.findViewById(R.id.wether_img);
		help_call = (LinearLayout) v.findViewById(R.id.help_call);
		progressBar1 = (ProgressBar) v.findViewById(R.id.progressBar1);
		
		mWetherImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Tapping the weather icon reruns the whole weather request; a new task is needed
				// because an AsyncTask instance can run only once.
				new GetWeatherTask().execute();
				
			}
		});
		help_call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPre = getActivity().getSharedPreferences("client_preferences", 0);
				// The rescue number is stored per user under the user name plus "_help" in the
				// same preferences file; a missing or empty value produces a tip instead of a
				// call.
				String phone = sharedPre.getString(UserManager.getInstance().GetUserName()+"_help", null);
				if(phone !=null && !"".equals(phone)){
					CommonHelper.callPhone(getActivity(), phone);
				}else{
					Tip.show("请先在设置里面设置救援电话");
				}
				
			}
		});
		gv = (GridView) v.findViewById(R.id.grid);
		ImageAdapter ia = new ImageAdapter(getActivity(), mListCars);
		gv.setAdapter(ia);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Guards against clicks arriving after the fragment has been detached, when
				// getActivity returns null.
				if (getActivity() == null) {
					return;
				}
				if(mListCars.get(position).getAct()!=null){
					Intent localIntent = new Intent(getActivity(), mListCars.get(position).getAct());
					getActivity().startActivity(localIntent);
					getActivity().overridePendingTransition(R.anim.base_slide_right_in,R.anim.base_slide_right_out);
				}else{
					// The button without a target activity is handled inline, and mHandler is
					// passed along so a message with what == 1 can refresh the button's icon
					// through switchIco.
					InLineSetting init= new InLineSetting();
					init.initInlineCheckBox(getActivity(), mHandler);
				}
			}
			
		});
		new GetDataTask().execute(UserManager.getInstance().GetUserName4Push());
		
		// The progress bar stays visible until GetWeatherTask's onPostExecute hides it, whether
		// the request succeeds or fails.
		progressBar1.setVisibility(View.VISIBLE);
		new GetWeatherTask().execute();
		return v;
	}
	
	/**
	 * Runs a blocking SOAP 1.1 call, so it must be called off the UI thread. strTime is sent as
	 * both in1 and in2, so the requested range starts and ends on the same day. Any failure,
	 * including a response that is not a SoapPrimitive, is caught and yields null.
	 */
	public String getDataByMonth(String strCarid, String strTime) {
		String retStr = null;
		String NAMESPACE = "http://interfaces.framework.vendor.example";
		String URL = String.format("%s", "http://www.vendor.example:8081/services/UserRecorderService");
		String METHOD_NAME = "getRecorder";
		
		try {
			SoapObject mSoapObject = new SoapObject(NAMESPACE, METHOD_NAME);
			mSoapObject.addProperty("in0", strCarid);
			mSoapObject.addProperty("in1", strTime);
			mSoapObject.addProperty("in2", strTime);
			SoapSerializationEnvelope mSoapSerializationEnvelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			mSoapSerializationEnvelope.bodyOut = mSoapObject;
			mSoapSerializationEnvelope.dotNet = false;
			mSoapSerializationEnvelope.setOutputSoapObject(mSoapObject);
			HttpTransportSE mHttpTransportSE = new HttpTransportSE(URL);
			mHttpTransportSE.debug = true;
			mHttpTransportSE.call(null, mSoapSerializationEnvelope);
			SoapPrimitive object1 = (SoapPrimitive) mSoapSerializationEnvelope
					.getResponse();
			retStr = object1.toString();

		} catch (Exception err) {
			err.printStackTrace();
		}
		return retStr;
	}
	
	/**
	 * Calendar.MONTH is zero-based, so 1 is added, and %02d pads single digits: month index 0 and
	 * day 5 produce "-01-05".
	 */
	public static String getDayString(Calendar calender) {
		return String.format("%d-%02d-%02d", calender.get(Calendar.YEAR),
				calender.get(Calendar.MONTH) + 1, calender
						.get(Calendar.DAY_OF_MONTH));
	}
	
	private class GetDataTask extends AsyncTask<String, Void, DiaryInfo>  {

		@Override
		protected DiaryInfo doInBackground(String... params) {
			DiaryInfo mInfo = null;
			String mUserId = params[0];
			Calendar mCalendar = Calendar.getInstance();
			String strMonth = getDayString(mCalendar);
			
			// The parameter is the push user name from onCreateView, passed as the record owner
			// id.
			String data = getDataByMonth(mUserId, strMonth);
			System.out.println("getDataByMonth:" + data);
			if (data != null && data != "") {
				try {
					JSONObject object = new JSONObject(data);
					// A reply containing a "code" key, or one whose "isok" is false, leaves mInfo
					// null. Otherwise the "total" field, itself a JSON string, is parsed by Gson
					// into DiaryInfo. Malformed JSON is swallowed and also returns null.
					if (!object.has("code")) {
						if (object.getBoolean("isok")) {
							Gson gson = new Gson();
							mInfo = gson.fromJson(object.getString("total"),
									DiaryInfo.class);
						} 
					}
				} catch (JSONException e) {
				}
			}
			return mInfo;
		}
		
		@Override
		protected void onPostExecute(DiaryInfo info) {
			// Runs on the UI thread; a null result shows the zero placeholders instead of leaving
			// stale values.
			reInitView(info);
			super.onPostExecute(info);
		}
	}
	

	public void reInitView(DiaryInfo info){
		if (info != null) {
			mCarNetMile.setText(info.getMile()+"");
			// getDriveTime must be a numeric string, because getTime parses it with
			// Double.parseDouble.
			mCarNetTime.setText(getTime(info.getDriveTime()));
		}else{
			mCarNetMile.setText("0km");
			mCarNetTime.setText("0h");
		}
	}
	private class WeatherInfo {
		private String day;
		private String washing;
		private String temprature;
		private String city;
		private boolean ok;
	}
	/**
	 * Returns null when the response is null or empty, or when any step throws, including a
	 * missing "day", "Temperature" or "xc" key. ok is set to true only after all three fields are
	 * read.
	 */
	private WeatherInfo getWeather(int latitude, int longitude) {
		WeatherInfo retInfo = new WeatherInfo();
		retInfo.ok = false;
		try {
			String strUrl = String.format("%sGetWeatherJson/x:%d/y:%d",
					"http://www.vendor.example:82/api/", latitude, longitude);
			Lg.i(this, "getWeather:" + strUrl);
			String result = NetWorkUtil.GetData(strUrl);
			if (result == null || result == "") {
				retInfo = null;
			} else {
				JSONObject json_str = new JSONObject(result);
				retInfo.day = json_str.getString("day");
				retInfo.temprature = json_str.getString("Temperature");
				retInfo.washing = json_str.getString("xc");
				retInfo.ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			retInfo = null;
		}
		return retInfo;
	}
	
	private class GetWeatherTask extends AsyncTask<Integer, Void, WeatherInfo>  {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Accepts a point when either coordinate is positive, so a null point, (0, 0) or a point
		 * with no positive coordinate is rejected and mGetWeather is set to ERR_NULL_GEOPOINT for
		 * onPostExecute to report.
		 */
		boolean checkedLocattionInfo(LatLng mGeoPoint) {
			boolean ok = false;
			if (mGeoPoint != null
					&& (mGeoPoint.longitude > 0 || mGeoPoint.latitude > 0)) {
				ok = true;
			} else {
				Lg.e(this, "GetWeatherTask:doInBackground:位置点信息为空."
						+ mGeoPoint);
				mGetWeather = ERR_NULL_GEOPOINT;
			}
			return ok;
		}

		@Override
		protected WeatherInfo doInBackground(Integer... params) {
			mGetWeather = ERR_DOING_GET_WEATHER;
			LatLng mGeoPoint = SharedAdapter.getNowLocal(getActivity());
			if (!checkedLocattionInfo(mGeoPoint)) {
				return null;
			}

			// the weather service expects degrees scaled by 3600 * 24
			int latitude = (int) (mGeoPoint.longitude * 3600 * 24);
			// With 30 degrees, 30 * 86400 = 2592000; even 180 degrees gives 15552000, which fits
			// in an int.
			int longitude = (int) (mGeoPoint.latitude * 3600 * 24);
			return getWeather(latitude, longitude);
		}

		@Override
		protected void onPostExecute(WeatherInfo info) {
			progressBar1.setVisibility(View.GONE);
			mWetherInfo.setVisibility(View.VISIBLE);
			if (info != null && info.ok) {
				mGetWeather = ERR_OK_GET_WEATHER;
				mWetherImg.clearAnimation();
				mWetherWendu.setText(info.temprature);
				mWetherInfo.setText(info.day + "," + info.washing);
				
				// The lookup is checked first because unboxing a null Integer for setImageResource
				// would throw; unknown conditions keep the current image.
				if (mWeatherMap.containsKey(info.day))
					mWetherImg.setImageResource(mWeatherMap.get(info.day));
			} else {
				// mGetWeather tells the two failures apart: only a rejected location shows a
				// toast, and every other failure is recorded as ERR_OPENAPI_FAIL.
				if (mGetWeather == ERR_NULL_GEOPOINT) {
					mGetWeather = ERR_NULL_GEOPOINT;
					if (getActivity() != null)
						Toast.makeText(getActivity(), "定位失败,无法获取天气信息,请检查网络", Toast.LENGTH_SHORT).show();
				} else {
					mGetWeather = ERR_OPENAPI_FAIL;
				}
				mWetherImg.clearAnimation();
				mWetherInfo.setText("天气更新失败");
			}
			super.onPostExecute(info);
		}
	}
	@Override
	public void onDestroy() {
		mInst = null;
		super.onDestroy();
	}
	/**
	 * Created with the fragment and bound to the thread that constructs it; only what == 1
	 * triggers a redraw, and other messages are ignored.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int num = msg.what;
			if (num == 1)
				switchIco();
		}
	};	
		

		
	/**
	 * The HTTP request is asynchronous, so the returned value is isYinshen as it was before this
	 * call; the updated state only reaches the list and preferences when onSuccess runs later.
	 */
	private boolean initLoginsecretState(){
		int op=3;
		String URL = String.format("http://www.vendor.example:82/api/offline/uid:%s/op:%d",
				CommonHelper.getUserdefinderId(),op);
		 FinalHttp fp = new FinalHttp();
	        fp.get(URL,new AjaxCallBack<String>() {

	            @Override
	            public void onSuccess(String s) {
	                super.onSuccess(s);
	                try {
	                    JSONObject jo = new JSONObject(s);
	                    boolean isok = jo.optBoolean("isok");
	                  
	                    // Only ret values 1 and 2 are accepted when isok is true; any other reply,
	                    // or a parse error, shows the same failure tip and leaves the state
	                    // unchanged.
	                    if(isok && (jo.optInt("ret") == 1||jo.optInt("ret") == 2 )){
		                    	int up= jo.optInt("ret");
		                    	switch (up) {
								case 2:
									((MainButtons) mListCars.get(2)).setRes(R.drawable.new_carnet_unline);
									((MainButtons) mListCars.get(2)).setTitle("让车隐身");
									isYinshen = false;
									break;
								case 1:
									((MainButtons) mListCars.get(2)).setRes(R.drawable.new_carnet_yinshen);
									((MainButtons) mListCars.get(2)).setTitle("让车上线");
									isYinshen = true;
									break;
								default:
									break;
								}
		                    	// Persists the result under the key that switchIco reads, so a
		                    	// later redraw uses the fetched state.
		                    	changeLoaclLoginSecretState(isYinshen);
	                    }else{
	                    	Tip.show("获取隐身状态失败");
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                    Tip.show("获取隐身状态失败");
	                }
	            }
	        });
		return isYinshen;
		
	}
	private void changeLoaclLoginSecretState( boolean isChecked){
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		mEditor.putBoolean("SETTINGS_LOGINSECRET", isChecked);
		// commit writes synchronously, so a switchIco call right after this sees the new value.
		mEditor.commit();
		
	}
	public void switchIco() {
		// Defaults to false when the key was never written, which shows the first of the two icon
		// and title pairs.
		boolean loginSecret = mSharedPreferences.getBoolean("SETTINGS_LOGINSECRET", false);
		if (!loginSecret) {
			mListCars.get(2).setRes(R.drawable.new_carnet_unline);
			mListCars.get(2).setTitle("让车隐身");
		} else {
			mListCars.get(2).setRes(R.drawable.new_carnet_yinshen);
			mListCars.get(2).setTitle("让车上线");
		}
		// A new adapter is set because the list items were changed in place, and the grid needs to
		// rebind its views to show the new icon and title. gv exists only after onCreateView.
		ImageAdapter ia = new ImageAdapter(getActivity(), mListCars);
		gv.setAdapter(ia);
	}

	private String getTime(String time_str){
		double time = Double.parseDouble(time_str);
		String time_s = "";
		// Treats the input as hours: 0.5 becomes "30" plus the minutes suffix, and values below 1
		// are truncated to whole minutes.
		if(time < 1){
			time_s = new StringBuilder("").append(
					(int) (time * 60)).append("分钟").toString();
		}else{
			// Rounds to whole minutes before splitting: 2.75 gives round(165) = 165, then 165 / 60
			// = 2 hours and 165 % 60 = 45 minutes.
			time_s = new StringBuilder("").append(
					(int) (Math.round(time * 60) / 60)).append("小时").append(
					(int) (Math.round(time * 60) % 60)).append("分")
					.toString();
		}
		return time_s;
	}
}
