/*
 * Shows one car's dashboard: owner, plate, next maintenance date and mileage, current mileage, car
 * photo, and a grid of action buttons with unread badges. onAttach opens the local database,
 * registers three broadcast receivers and creates the task executor. onCreate builds the button
 * list, and onCreateView binds the views and calls initData, so all three must run in that order
 * before any handler branch touches views or mListCars. Network results come back from worker
 * runnables, HTTP callbacks and receivers as messages to mHandler, which updates views, rewrites
 * the local cache and reports each queued task's end with runOver. Lock state and notice badges
 * live in mIsLock and mListCars and are redrawn by replacing the grid adapter.
 */
package cn.alvato.carbox.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.BannerInfo;
import cn.alvato.carbox.data.CarInfoSettingBy4s;
import cn.alvato.carbox.data.CarMaintainDataInfo;
import cn.alvato.carbox.data.CarManageInfo;
import cn.alvato.carbox.data.CarSettingDataInfo;
import cn.alvato.carbox.data.Constant;
import cn.alvato.carbox.data.ChatListener;
import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.data.SubMsgInfo;
import cn.alvato.carbox.ui.car.CarMaintainActivity;
import cn.alvato.carbox.ui.car.CarSettingActivity_new;
import cn.alvato.carbox.ui.car.ObdActivity;
import cn.alvato.carbox.ui.car.ScanActivity;
import cn.alvato.carbox.ui.common.DragGridView;
import cn.alvato.carbox.ui.common.ImageAdapter;
import cn.alvato.carbox.ui.common.MainButtons;
import cn.alvato.carbox.ui.message.ChatActivity;
import cn.alvato.carbox.ui.message.NoticeCondition;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.carbox.util.SoapRequest;
import cn.alvato.carbox.util.TimeRender;
import cn.alvato.friend.common.ImageLoaders;
import cn.alvato.friend.common.Tips;
import cn.alvato.user.UserManager;
import cn.alvato.util.FaceLoader;
import cn.alvato.util.NetWorkUtil;
import cn.alvato.util.SingleExecutor;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.gl.android.GlobalVariable;
import org.gl.android.utils.Dateutil;
import org.gl.android.utils.Lg;
import org.gl.android.utils.Tip;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

@SuppressLint("HandlerLeak")
public class CarFragment_new extends Fragment {
	/**
	 * Number dialed by phone navigation; static, so it is shared by every instance, and call()
	 * overwrites it with the server's phone field on success.
	 */
	protected static String TELL_NAV = "01000000000";
	private DragGridView gv;
	private TextView mUserID;// 车主
	private TextView mPlate;// 车牌号
	private TextView mTxtByrq;// 保养到期日期
	private TextView mTxtBylc;// 保养里程
	private TextView mTextMile;// 当前里程
	private ImageLoaders imgLoad;
	private ImageView car_face;
	private FinalDb mFinalDb;
	/**
	 * Toggled by handler branches 10017 and 10012 and set outright by 10018; decides which lock
	 * icon is shown and whether lockCar locks or unlocks.
	 */
	private boolean mIsLock;// 是否是上锁状态
	/**
	 * Holds the most recently constructed instance; the constructor sets it and onDestroy clears
	 * it.
	 */
	private static CarFragment_new mInst;
	private NewMsgReceiver mNewMsgReceiver;
	ImageLoaders img = new ImageLoaders(getActivity());
	
	/**
	 * Creates an instance only when none is held; because the constructor also stores itself here,
	 * an instance created by the framework replaces this one.
	 */
	public static CarFragment_new getInst() {
		if (mInst==null)
		{
			mInst=new CarFragment_new();
		}
		return mInst;
	}

	public CarFragment_new(){
		super();
		mInst = this;
	}

	// 主消息
	private MainMsgInfo mMainMsgInfo = new MainMsgInfo();
	// 4s店提醒消息
	private MainMsgInfo mNoticeMsgInfo = new MainMsgInfo();
	/* 用来存放电池提示和其它提示的数目和消息id */
	private int duanDian_num=0;
	private int notice_num=0;
	private String duanDian_list="";
	private String notice_list="";
	
	/**
	 * Last uuid returned by call() or sendOpCode(); sendOpCode also stores it with the command
	 * through saveCode.
	 */
	private String uuid="";
	
	boolean canscoll = false;
	List<BannerInfo> mBannerList = new ArrayList<BannerInfo>();
	boolean mbClickViewPager = false;
	
	private UserChangedReceiver mUserChangedReceiver;
	private UserCarFaceChangedReceiver uccr;
	@Override
	public void onDetach() {
		Log.d("bugs","MessageFragmentonDetach");
        getActivity().unregisterReceiver(mNewMsgReceiver);
        getActivity().unregisterReceiver(mUserChangedReceiver);
        getActivity().unregisterReceiver(uccr);
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		getMsgList();
	};

	@Override
	public void onAttach(Activity activity) {
		Log.d("bugs","onAttachonAttach");
		super.onAttach(activity);
		Log.d("MessageFragment","onAttach");
		// The database is opened here, before onCreateView, because initData reads the cache as
		// soon as the views exist.
		mFinalDb = FinalDb.create(activity, "carbox.db");
		mNewMsgReceiver = new NewMsgReceiver();
		// Registers with a permission string, so only broadcasters holding
		// Constant.PERMISSION_BROADCAST reach mNewMsgReceiver.
		registerNotificationReceiver();
		imgLoad=new ImageLoaders(getActivity());
		
		mUserChangedReceiver = new UserChangedReceiver();
		registerUserChangedReceiver();
		
		uccr=new UserCarFaceChangedReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("cn.alvato.USER_CAR_FACE_CHANGE");
		getActivity().registerReceiver(uccr, filter);
		
	        DisplayMetrics dm = new DisplayMetrics();    
	        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);    
	       
		// Created here so initData, which runs later from onCreateView, can queue its five tasks
		// on it.
		mSingleExecutor=new SingleExecutor();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("CarFragment","onCreate");
		super.onCreate(savedInstanceState);
		// Builds mListCars before any view exists; getMsgList and the handler index into this list
		// by position.
		InitCarButtonList();
	}
	
	/**
	 * A null act marks a button handled by position in the grid click listener instead of by
	 * launching an activity.
	 */
	private MainButtons getCarButton(String title,int res,Class<?> act,int num){
		MainButtons button=new MainButtons();
		button.setAct(act);
		button.setRes(res);
		button.setTitle(title);
		button.setNum(num);
		return button;
	}
	private List<MainButtons> mListCars;
	
	/**
	 * For ver other than 3 the grid has six buttons: texts[1] and texts[2] with activities, then
	 * texts[5], texts[0], texts[3], texts[4] at positions 2 to 5. For ver 3 only the last four
	 * remain, at positions 0 to 3. The lock icon and badge positions used elsewhere (1, 2, 3
	 * versus 3, 4, 5) depend on this exact order.
	 */
	private void InitCarButtonList(){
		mListCars=new ArrayList<MainButtons>();
		TypedArray left_menu_icons = getResources().obtainTypedArray(R.array.new_car_menu_icons);
		String[] texts = getResources().getStringArray(R.array.new_car_menus);
		if (UserManager.getInstance().ver!=3) 
		{
			mListCars.add(getCarButton(texts[1], left_menu_icons.getResourceId(1, -1), ScanActivity.class,0));			
			mListCars.add(getCarButton(texts[2], left_menu_icons.getResourceId(2, -1), ObdActivity.class,0));			
		}
		mListCars.add(getCarButton(texts[5], left_menu_icons.getResourceId(5, -1), null,0));			
		mListCars.add(getCarButton(texts[0], left_menu_icons.getResourceId(0, -1), null,0));			
		mListCars.add(getCarButton(texts[3], left_menu_icons.getResourceId(3, -1), null,0));			
		mListCars.add(getCarButton(texts[4], left_menu_icons.getResourceId(4, -1), null,0));			
		// A TypedArray must be recycled after its resource ids have been read.
		left_menu_icons.recycle();
	}
	
	/**
	 * Shows cached maintenance data first, then queues five network tasks in this order.
	 * GetCarMaintainTaskRunnable is last, and its handler branch is the one that sets
	 * mIsGetAllData. doTask starts the queue only when the network is available.
	 */
	private void initData(){
		refreshCarMaintain();
		mSingleExecutor.addTask(new GetBylcTaskRunnable());
		mSingleExecutor.addTask(new getLockStatus());
		mSingleExecutor.addTask(new GetCarSettingTaskRunnable());
		mSingleExecutor.addTask(new GetCarSettingBy4STaskRunnable());
		mSingleExecutor.addTask(new GetCarMaintainTaskRunnable());
		doTask();
		getMsgList();
	}
	
	/**
	 * For ver 3 and above the cached opCode is decoded locally through change(), which posts 10018
	 * without any request. Older versions start a SoapRequest with request code 1018 that reports
	 * to mHandler.
	 */
	private void getCarLockStatus()
	{
		if (UserManager.getInstance().ver>=3) {
			change(UserManager.getInstance().opCode);
		}
		else {
			new SoapRequest(mHandler, 1018, UserManager.getInstance().GetUserName()).start();	
		}
	}
	/**
	 * Fetches the car status; only a response with isok true and a code field reaches change(). A
	 * missing isok counts as false through optBoolean and shows the failure tip, as do unparsable
	 * JSON and HTTP failure.
	 */
	public void getOpCode(){
		String URL = String.format("http://www.vendor.example:82/citapi/carStatus/uid:%s", UserManager.getInstance().GetUserName());
		AsyncHttpClient client = new AsyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(GlobalVariable.applicationContext);
		client.setCookieStore(myCookieStore);
		// 20-second timeout with one retry; the same settings are used by call() and sendOpCode().
		client.setTimeout(20000);
		client.setMaxRetriesAndTimeout(1, 20000);
		client.get(URL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean isok=jo.optBoolean("isok");
					if (isok) {
						if (jo.has("code")) {
							int code=jo.optInt("code");
							change(code);
						}
					} else {
						Tip.show("获取车辆状态失败");
					}
                } catch (Exception e) {
                    e.printStackTrace();
                    Tip.show("获取车辆状态失败");
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
            	Tip.show("获取车辆状态失败");
            }
        });
	}
	private SingleExecutor mSingleExecutor;
	private boolean mIsNetwork=false;
	/**
	 * Records whether the queue was started; if not, onHiddenChanged starts it later, once the
	 * fragment is shown and the network check passes.
	 */
	private void doTask(){
		if (CommonHelper.checkNetwork(getActivity())) 
		{
			mIsNetwork=true;
			mSingleExecutor.runTask();
		}
		else
		{
			mIsNetwork=false;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 // Inflated without a parent; the binding in findViewById must precede initData, because
		 // initData writes to the bound text views.
		 View v = inflater.inflate(R.layout.new_carfragment, null);
		FaceLoader.Init(BitmapFactory.decodeResource(getResources(), R.drawable.new_car_face),
				"/citface/");
		findViewById(v);
		// The owner field shows the raw user name, while the database queries in this class key on
		// GetUserName4Push().
		mUserID.setText(UserManager.getInstance().GetUserName());
		initData();
		gv.setAdapter(new ImageAdapter(getActivity(),mListCars));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Buttons with an activity launch it with a slide animation. The rest are
				// dispatched by position according to the ver layout built in InitCarButtonList.
				// With ver 3, phone navigation dials the stored TELL_NAV directly; otherwise
				// call() first fetches the number from the server.
				if(getActivity()!=null){
					if(mListCars.get(position).getAct()!=null){
						Intent localIntent=new Intent(getActivity(),mListCars.get(position).getAct());
						getActivity().startActivity(localIntent);
						getActivity().overridePendingTransition(R.anim.base_slide_right_in,R.anim.base_slide_right_out);
					}else{
							if (UserManager.getInstance().ver==3) {
								if (position==2) 
								{
									toNoticeActivty(true);//断电提示
								}
								else if (position==3) 
								{
									toNoticeActivty(false);//其它提示
								}
								else if (position==0) //电话导航
								{
									CommonHelper.callPhone(getActivity(),TELL_NAV);
								}
								else if(position==1) //锁车
								{
									lockCar();
								}
							}
							else {
								 if (position==4) //断电提示
								{
									toNoticeActivty(true);
								}
								else if (position==5) //其它提示
								{
									toNoticeActivty(false);
								}
								else if (position==2) 
								{
									call();  //电话导航
								}
								else if(position==3)
								{
									lockCar();
								}
							}
						}
					
				}
			}
		});
		//车牌号
		v.findViewById(R.id.plate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Settings open only after mIsGetAllData is true, which happens only when the
				// maintenance task reports back; until then a toast asks the user to retry.
				if (!mIsGetAllData) {
					Toast.makeText(getActivity(), "数据还未加载完成，请稍后重试", 0).show();
					return;
				}
				Intent intent = new Intent();
				intent.setClass(CarFragment_new.this.getActivity(), CarSettingActivity_new.class);
				startActivityForResult(intent, RES_SETTING);
			}
		});
		//用户名
		v.findViewById(R.id.user_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!mIsGetAllData) {
					Toast.makeText(getActivity(), "数据还未加载完成，请稍后重试", 0).show();
					return;
				}
				Intent intent = new Intent();
				intent.setClass(CarFragment_new.this.getActivity(), CarSettingActivity_new.class);
				startActivityForResult(intent, RES_SETTING);
			}
		});
		//保养时间
		v.findViewById(R.id.time_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toSettingActivity();
			}
		});
		//保养公里数
		v.findViewById(R.id.milege_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toSettingActivity();
			}
		});
		//当前公里数
		v.findViewById(R.id.mile_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toSettingActivity();
			}
		});
		// The car photo URL is derived from the user name and drawn through the rounded-image
		// loader.
		imgLoad.DisplayRountImage(NetWorkUtil.GetCarFaceUrl(UserManager.getInstance().GetUserName()), car_face);
		return v;
	}

	/*
	 * 打电话方法
	 */
	public void call(){
		final String URL = "http://www.vendor.example:82/citapi/getCallcenter";
		
		// The message is obtained up front and completed inside whichever callback fires, so
		// exactly one of them sends it.
		final Message msg = mHandler.obtainMessage();
		msg.what = 10019;
		AsyncHttpClient client = new AsyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(GlobalVariable.applicationContext);
		client.setCookieStore(myCookieStore);
		client.setTimeout(20000);
		client.setMaxRetriesAndTimeout(1, 20000);
		client.get(URL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
			        boolean isok=jo.optBoolean("isok");
					if (isok) {
						msg.obj=1;
						uuid=jo.optString("uuid");
						// getString throws if phone is absent; the catch then reports -1, although
						// uuid has already been replaced.
						TELL_NAV=jo.getString("phone");
					} else {
						msg.obj=-1;
					}
					mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.obj=-1;
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
            	   msg.obj=-1;
                  mHandler.sendMessage(msg);
            }
        });
	}
	
	/**
	 * Binds every view field used by the handler; the car-photo click applies the same loaded-data
	 * gate as the plate and owner fields.
	 */
	public void findViewById(View v) {
		gv = (DragGridView) v.findViewById(R.id.grid);
		mUserID = (TextView) v.findViewById(R.id.user_id);
		mPlate = (TextView) v.findViewById(R.id.plate);
		mTxtBylc = (TextView) v.findViewById(R.id.txtbylc);
		mTxtByrq = (TextView) v.findViewById(R.id.txtbyrq);

		mTextMile = (TextView) v.findViewById(R.id.now_milege);
		car_face=(ImageView) v.findViewById(R.id.car_face);
		
		car_face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!mIsGetAllData) {
					Toast.makeText(getActivity(), "数据还未加载完成，请稍后重试", 0).show();
					return;
				}
				Intent intent = new Intent();
				intent.setClass(CarFragment_new.this.getActivity(), CarSettingActivity_new.class);
				startActivityForResult(intent, RES_SETTING);
			}
		});
	}

	/**
	 * Request codes are matched in onActivityResult; the EVENT codes are msg.what values sent from
	 * the worker runnables, and each carries a status in arg1.
	 */
	private final int RES_SETTING = 1001;
	private final int RES_MAINTAIN = 2001;
	private final int RES_OBD = 3001;
	private boolean mIsGetAllData=false;
	private final int EVENT_GET_BYLC = 10002;
	private final int EVENT_GET_CARSETTING = 10003;
	private final int EVENT_GET_CARMAINTAIN = 10004;
	
	/**
	 * Opens the maintenance screen; its result is handled in onActivityResult under RES_MAINTAIN
	 * and reloads the cached maintenance figures.
	 */
	public void toSettingActivity() {
		if (!mIsGetAllData) {
			Toast.makeText(getActivity(), "数据还未加载完成，请稍后重试", 0).show();
			return;
		}
		Intent intent = new Intent();
			intent.setClass(CarFragment_new.this.getActivity(),	CarMaintainActivity.class);
			startActivityForResult(intent, RES_MAINTAIN);
	}
	
	/**
	 * Redraws the car photo from the file path in the "path" extra. The path must decode to a
	 * bitmap, since the result goes straight into getRoundedCornerBitmap with ratio 2, which turns
	 * the image into an ellipse.
	 */
	public class UserCarFaceChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 根据本地图片的路径,获取本地图片
			String path = intent.getStringExtra("path");// 图片路径
			Bitmap bmpDefaultPic=null;
			if (bmpDefaultPic==null) {
				bmpDefaultPic=BitmapFactory.decodeFile(path, null);
			}
			car_face.setImageBitmap(getRoundedCornerBitmap(bmpDefaultPic, 2f));
		}
	}

	/**
	 * On a user switch, the loaded-data gate is closed again and every task is re-queued for the
	 * new user.
	 */
	public class UserChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mIsGetAllData = false;
			initData();
		}
	}

	/**
	 * Single dispatcher for all asynchronous results: EVENT_* from the worker runnables, 10017
	 * from the SOAP lock request, 10018 from change(), 10012 from sendOpCode() and 10019 from
	 * call().
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 -1 means no data or unparsable JSON, and 0 means the server answered with a
			// code field. With 0 an existing cached row is kept; without one, an empty record is
			// saved. 1 carries the JSON to parse.
			case EVENT_GET_BYLC:{
				CarInfoSettingBy4s info4s=new CarInfoSettingBy4s();
				switch (msg.arg1) {
				case -1:
					mSingleExecutor.runOver(false);
					return;
				case 0:
					if (mFinalDb.findAllByWhere(CarInfoSettingBy4s.class, "userid='" + UserManager.getInstance().GetUserName4Push() + "'").size() > 0) {
						mSingleExecutor.runOver(true);
						return;
					}
					break;
				case 1:
					info4s = new Gson().fromJson((String)msg.obj, CarInfoSettingBy4s.class);
	            break;
					}
				
				// The userid is forced to the current user before the delete-then-save, so the
				// cache holds one row per user for this record type.
				info4s.setUserid(UserManager.getInstance().GetUserName4Push());
				mFinalDb.deleteByWhere(CarInfoSettingBy4s.class,	 "userid='"+info4s.getUserid() +"'");
				mFinalDb.save(info4s);
				
				mSingleExecutor.runOver(true);
		}break;
			// Two tasks share this event. GetCarSettingTaskRunnable uses arg1 101 for its cached
			// row, 1 for data, 0 for a server code and -1 for failure.
			// GetCarSettingBy4STaskRunnable uses 3, 2, 4 and -1.
			case EVENT_GET_CARSETTING:
			{
				CarSettingDataInfo mCarInfoSettingBy4s=null;
				switch (msg.arg1) {
				case -1:
					mSingleExecutor.runOver(false);
					break;
				case 0:
            		mPlate.setText("点击设置");
    				mSingleExecutor.runOver(true);
					break;
				case 1:
					mCarInfoSettingBy4s = new Gson().fromJson((String)msg.obj, CarSettingDataInfo.class);
					String no=mCarInfoSettingBy4s.getLicenseNo();
					// Only a seven-character licence number is shown and cached; other lengths
					// leave the plate text as it is, but the step still counts as a success.
					if(no.length()==7){
						mPlate.setText(no);
						mFinalDb.deleteByWhere(CarSettingDataInfo.class,"userid="+sqlLiteral(mCarInfoSettingBy4s.getUserid()));
						mFinalDb.save(mCarInfoSettingBy4s);
					}
					mSingleExecutor.runOver(true);
					break;
				case 2:
            		mPlate.setText("点击设置");
    				mSingleExecutor.runOver(true);
					break;
				// The 4s result is used only when no user setting is cached. Its JSON fields
				// plate, brand, carName, seriesName, displacement and engineNo are copied into a
				// fresh CarSettingDataInfo with an empty car id.
				case 3:
					mCarInfoSettingBy4s = new CarSettingDataInfo();
					List<CarSettingDataInfo> list = mFinalDb.findAllByWhere(CarSettingDataInfo.class, "userid='"+UserManager.getInstance().GetUserName4Push()+"'");
					if(list.size()>0){
						mPlate.setText(list.get(0).getLicenseNo());
	            		mSingleExecutor.runOver(true);
	            		break;
					}
					String no4s="";
					try {
						JSONObject jo=new JSONObject((String)msg.obj);
						no4s=jo.optString("plate");
						mCarInfoSettingBy4s.setUserid(UserManager.getInstance().GetUserName4Push());
						mCarInfoSettingBy4s.setBrand(jo.optString("brand"));
						mCarInfoSettingBy4s.setCarId("");
						mCarInfoSettingBy4s.setCarStyle(jo.optString("carName"));
						mCarInfoSettingBy4s.setCarType(jo.optString("seriesName"));
						mCarInfoSettingBy4s.setDisplacement(jo.optString("displacement"));
						mCarInfoSettingBy4s.setEngineNo(jo.optString("engineNo"));
						mCarInfoSettingBy4s.setLicenseNo(no4s);
						
						if(no4s.length()==7){
							mPlate.setText(no4s);
							mFinalDb.deleteByWhere(CarSettingDataInfo.class,"userid='"+mCarInfoSettingBy4s.getUserid()+"'");
							mFinalDb.save(mCarInfoSettingBy4s);
						}
						mSingleExecutor.runOver(true);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Cached record posted by GetCarSettingTaskRunnable before its network fetch, so
				// the plate appears at once.
				case 101:
					CarSettingDataInfo cinfo=(CarSettingDataInfo)msg.obj;
					mPlate.setText(cinfo.getLicenseNo());
					mSingleExecutor.runOver(false);
					break;
				case 4:
					mSingleExecutor.runOver(false);
					break;
				}
			}break;
				// Every branch here sets mIsGetAllData to true, which opens the settings and
				// maintenance screens. -1 and 0 show the "click to set" placeholder in both
				// fields.
				case EVENT_GET_CARMAINTAIN:{
					switch (msg.arg1) {
		        case -1:
		        	mSingleExecutor.runOver(false);
		        	mTxtByrq.setText("点击设置");
		    		mTxtBylc.setText("点击设置");
		    		mIsGetAllData = true;
		            break;
				case 0:
		    		mSingleExecutor.runOver(true);
		    		mTxtByrq.setText("点击设置");
		    		mTxtBylc.setText("点击设置");
		    		mIsGetAllData = true;
					break;
				case 1:
					// The parsed record replaces the cached one before checkMaintain runs, because
					// checkMaintain reads the cache, not this object.
					CarMaintainDataInfo info = new Gson().fromJson((String)msg.obj, CarMaintainDataInfo.class);
					mFinalDb.deleteByWhere(CarMaintainDataInfo.class, "userid="+sqlLiteral(info.getUserid()));
					mFinalDb.save(info);
					checkMaintain();
					if (!TextUtils.isEmpty(info.getNextTime())) {
			            mTxtByrq.setText(info.getNextTime());
		        	}
		        	else {
		        		mTxtByrq.setText("点击设置");
		        	}
					
					mTxtBylc.setText(String.valueOf(info.getNextMile()) + "KM");
					mSingleExecutor.runOver(true);
					mIsGetAllData = true;
					break;
				}
				}break;
			// Result of the SOAP lock command, which must be an Integer. A non-negative value
			// flips mIsLock and swaps the icon at the lock position, 1 for ver 3 and 3 otherwise.
			// A fresh adapter is set so the grid redraws.
			case 10017://锁车
				int result=(Integer)msg.obj;
				if (getActivity()!=null) 
				{
					CommonHelper.closeProgress();
					if(result>-1)
					{
						Toast.makeText(getActivity(), "操作成功", 0).show();
						mIsLock=!mIsLock;
						if (mIsLock)
						{
							if (UserManager.getInstance().ver==3) 
							{
								mListCars.get(1).setRes(R.drawable.car_lock_car);	
							} else {
								mListCars.get(3).setRes(R.drawable.car_lock_car);
							}
							
						} else {
							if (UserManager.getInstance().ver==3) 
							{
								mListCars.get(1).setRes(R.drawable.car_lock_car_n);
							} else {
								mListCars.get(3).setRes(R.drawable.car_lock_car_n);
							}
							
						}
						gv.setAdapter(new ImageAdapter(getActivity(),mListCars));
					}else {
						Toast.makeText(getActivity(), "操作失败", 0).show();
					}
					
				}
				break;
			// Posted by change(). 0 means unlocked, any other non-negative value means locked, and
			// -1 shows an error toast. runOver(true) is called in every case, including calls of
			// change() from outside the queue.
			case 10018://检测锁车状态
					int iResult=(Integer)msg.obj;
					if(iResult>-1)
					{
						mIsLock=iResult==0?false:true;
						if (mIsLock)
						{
							if (UserManager.getInstance().ver==3) 
							{
								mListCars.get(1).setRes(R.drawable.car_lock_car);	
							} else {
								mListCars.get(3).setRes(R.drawable.car_lock_car);
							}
							
						} else {
							if (UserManager.getInstance().ver==3) 
							{
								mListCars.get(1).setRes(R.drawable.car_lock_car_n);
							} else {
								mListCars.get(3).setRes(R.drawable.car_lock_car_n);
							}
							
						}
						gv.setAdapter(new ImageAdapter(getActivity(),mListCars));
					}
					else {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "获取锁车状态失败", 0).show();
						}
					}
					mSingleExecutor.runOver(true);
				break;
			// Posted by sendOpCode(). Only obj 1 flips the lock state and icon; -1 only closes the
			// progress dialog, which sendOpCode's callback may already have closed.
			case 10012:
				
				CommonHelper.closeProgress();
				int op=(Integer)msg.obj;
				if (op==1) {
					if (mIsLock==false) {
						if(UserManager.getInstance().ver==3){
							mListCars.get(1).setRes(R.drawable.car_lock_car);
						}else{
							mListCars.get(3).setRes(R.drawable.car_lock_car);
						}
						mIsLock = !mIsLock;
					} else if (mIsLock==true) {
						if(UserManager.getInstance().ver==3){
							mListCars.get(1).setRes(R.drawable.car_lock_car_n);
						}else{
							mListCars.get(3).setRes(R.drawable.car_lock_car_n);
						}
						mIsLock = !mIsLock;
					}
					gv.setAdapter(new ImageAdapter(getActivity(),mListCars));
				}
				break;
			case 10019:
				CommonHelper.callPhone(getActivity(),TELL_NAV);
				break;
			}
		}
	};
	
	/**
	 * For ver 3 and above, op 6 is sent with s 1 to lock when unlocked and s 0 to unlock. Older
	 * versions need a security phone stored under the user name; without one the user is told to
	 * set it and nothing is sent.
	 */
	public void lockCar(){
		if (UserManager.getInstance().ver>= 3) {
			if (!mIsLock){
				sendOpCode(6, 0x1);
			}else {
				sendOpCode(6,0x0);
			}
		} else {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sharedPre = getActivity().getSharedPreferences("client_preferences", 0);
		String phone=sharedPre.getString(UserManager.getInstance().GetUserName(), null);
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(getActivity(), "请在设置里面设置自己的安防电话", Toast.LENGTH_LONG).show();
			return;
		}
		SharedAdapter.getInstance(getActivity()).registerLockCarPhone(getActivity(), phone);
		boolean bLockType=false;
		if (!mIsLock) {
			bLockType=true;
		}
		if (bLockType) {
			CommonHelper.showProgress(getActivity(),"正在锁车");
		} else {
			CommonHelper.showProgress(getActivity(),"正在解锁");
		}
		// bLockType true requests a lock; the outcome is applied by the handler's 10017 branch.
		new SoapRequest(mHandler, 1017, UserManager.getInstance().GetUserName(),phone,bLockType).start();
	}
	}
	
	/**
	 * Sends an operation with its state for the user-defined id. On success the command is
	 * recorded by saveCode and 10012 is posted with obj 1; any failure posts -1 and shows a tip.
	 */
	public void sendOpCode(final int op,final int s) {
		CommonHelper.showProgress(getActivity(), "发送指令...", true);
		String URL = String.format("http://www.vendor.example:82/citapi/carManage/uid:%s/op:%d/s:%d", CommonHelper.getUserdefinderId(),op, s);
		final Message msg = mHandler.obtainMessage();
		msg.what = 10012;
		AsyncHttpClient client = new AsyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(GlobalVariable.applicationContext);
		client.setCookieStore(myCookieStore);
		client.setTimeout(20000);
		client.setMaxRetriesAndTimeout(1, 20000);
		client.get(URL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean isok = jo.optBoolean("isok");
					if (isok) {
						CommonHelper.closeProgress();
						msg.obj = 1;
						uuid=jo.optString("uuid");
						saveCode(op, s, uuid);
					} else {
						msg.obj = -1;
						Tip.show("发送指令失败");
					}
					mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.obj = -1;
                    Tip.show("发送指令失败");
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                msg.obj = -1;
                Tip.show("发送指令失败");
            	mHandler.sendMessage(msg);
            }
        });
		
	}

	/**
	 * Fills the fields only from the cache. Current mileage is the cached currentMile plus the 4s
	 * mileage minus currentMile4s. For example, 12000 + (15500 − 15000) gives "12500KM". A result
	 * of zero or less falls back to the 4s mileage itself.
	 */
	private void refreshCarMaintain() {
		List<CarMaintainDataInfo> ls = mFinalDb.findAllByWhere(CarMaintainDataInfo.class, "userid='" + UserManager.getInstance().GetUserName4Push() + "'");
		List<CarInfoSettingBy4s> ls2 = mFinalDb.findAllByWhere(CarInfoSettingBy4s.class, "userid='" + UserManager.getInstance().GetUserName4Push() + "'");
		if (ls != null && ls.size() > 0) {
			mTxtByrq.setText(ls.get(0).getNextTime());
			mTxtBylc.setText(String.valueOf(ls.get(0).getNextMile()) + "km");
			if (ls2 != null && ls2.size() > 0) {
			int CurrentMile = ls.get(0).getCurrentMile();
			int offset = ls2.get(0).getMileage()-ls.get(0).getCurrentMile4s();
			CurrentMile+=offset;
			if (CurrentMile>0) {
				mTextMile.setText(CurrentMile+"KM");	
			}else {
				mTextMile.setText((ls2.get(0).getMileage()!=0?ls2.get(0).getMileage():0)+"KM");
			}
			}
		}
	}

	/**
	 * Re-reads the cached plate after the settings screen returns OK; with no row the plate text
	 * is left unchanged.
	 */
	private void refreshPlate() {
		List<CarSettingDataInfo> car_info = new ArrayList<CarSettingDataInfo>();
		car_info = mFinalDb.findAllByWhere(CarSettingDataInfo.class, "userid='"+UserManager.getInstance().GetUserName4Push()+"'");
		if (car_info.size() > 0) {
			mPlate.setText(car_info.get(0).getLicenseNo());
		}
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden&&!mIsNetwork) {
			if (CommonHelper.checkNetwork(getActivity())) 
			{
				mIsNetwork=true;
				mSingleExecutor.runTask();
			}
		}
		super.onHiddenChanged(hidden);
	};
	/**
	 * Queue wrapper so the lock-status query runs in its turn with the other tasks.
	 */
	public class getLockStatus implements Runnable {
		@Override
		public void run() {
			getCarLockStatus();
		}
	};
	
	/**
	 * Runs on the executor. A null response waits one second and reports -1. A JSON object
	 * containing "code" is treated as a server error (arg1 0). Any other object is passed through
	 * as a string (arg1 1). The message is preset to -1, so a parse error reports failure.
	 */
	private class GetBylcTaskRunnable implements Runnable {
		@Override
		public void run() {
			String strUrl = String.format("%scmd=%d&identifier=%s", "http://www.vendor.example:8081/api.action?",
					3007,UserManager.getInstance().GetUserName4Push());
			String data = NetWorkUtil.GetData(strUrl);
			Message msg=new Message();
			msg.what=EVENT_GET_BYLC;
			msg.obj=null;
			msg.arg1=-1;
			if (data == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.sendMessage(msg);
				return;
			}
			JSONObject ob;
			boolean bOk=true;
			try 
			{
				ob = new JSONObject(data);
				if (ob.has("code")) {
					bOk=false;
				}
				if (bOk)
				{
					msg.obj=data;	
					msg.arg1=1;
					mHandler.sendMessage(msg);
				} 
				else 
				{
					msg.arg1=0;
					mHandler.sendMessage(msg);
				}
			} 
			catch (JSONException e) 
			{
				mHandler.sendMessage(msg);
			}
				
		}

	}
	
	/**
	 * Same protocol for the maintenance record. On a server error, the reason field is sent; if
	 * reason is missing, getString throws and the catch reports -1 instead of 0.
	 */
	private class GetCarMaintainTaskRunnable implements Runnable {
		@Override
		public void run() {
			String strUrl = String.format("%scmd=%d&userid=%s", "http://www.vendor.example:8081/api.action?", 3003,UserManager.getInstance().GetUserName4Push());
			String data = NetWorkUtil.GetData(strUrl);
			if (data == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg=new Message();
				msg.what=EVENT_GET_CARMAINTAIN;
			    msg.arg1=-1;
			    msg.obj=null;
			    mHandler.sendMessage(msg);
			    return;
			}
			JSONObject ob;
			boolean bOk=true;
			try 
			{
				ob = new JSONObject(data);
				if (ob.has("code")) {
					bOk=false;
				}
				if (bOk)
				{
					Message msg=new Message();
					msg.what=EVENT_GET_CARMAINTAIN;
					msg.arg1=1;
					msg.obj=data;
					mHandler.sendMessage(msg);
				} 
				else 
				{
					Message msg=new Message();
					msg.arg1=0;
					msg.what=EVENT_GET_CARMAINTAIN;
					msg.obj=ob.getString("reason");
					mHandler.sendMessage(msg);
				}
			} 
			catch (JSONException e) 
			{
				Message msg=new Message();
				msg.what=EVENT_GET_CARMAINTAIN;
				msg.arg1=-1;
				msg.obj=null;
				mHandler.sendMessage(msg);
			}
			
		}

	}
	/**
	 * Same request as GetBylcTaskRunnable, but reported under EVENT_GET_CARSETTING with arg1 3, 2
	 * and 4, so the handler treats the response as 4s car data.
	 */
	private class GetCarSettingBy4STaskRunnable implements Runnable {
		@Override
		public void run() {
			String strUrl = String.format("%scmd=%d&identifier=%s","http://www.vendor.example:8081/api.action?", 3007,UserManager.getInstance().GetUserName4Push());
			String data = NetWorkUtil.GetData(strUrl);
			if (data == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg=new Message();
				msg.what=EVENT_GET_CARSETTING;
				msg.arg1=-1;
				msg.obj=null;
				mHandler.sendMessage(msg);
				return;
			}
			JSONObject ob;
			boolean bOk=true;
			try 
			{
				ob = new JSONObject(data);
				if (ob.has("code")) {
					bOk=false;
				}
				if (bOk)
				{
					Message msg=new Message();
					msg.what=EVENT_GET_CARSETTING;
					msg.arg1=3;
					msg.obj=data;
					mHandler.sendMessage(msg);
				} 
				else 
				{
					Message msg=new Message();
					msg.arg1=2;
					msg.what=EVENT_GET_CARSETTING;
					msg.obj=ob.getString("reason");
					mHandler.sendMessage(msg);
				}
			} 
			catch (JSONException e) 
			{
				Message msg=new Message();
				msg.what=EVENT_GET_CARSETTING;
				msg.arg1=4;
				msg.obj=null;
				mHandler.sendMessage(msg);
			}
				
			}
		
		}
	
	/**
	 * Posts any cached car setting first as 101 so the plate shows at once, then fetches the
	 * user's setting and posts 1, 0 or -1.
	 */
	private class GetCarSettingTaskRunnable implements Runnable {
		 
		
		@Override
		public void run() {
			List<CarSettingDataInfo> car_info = new ArrayList<CarSettingDataInfo>();
			car_info = mFinalDb.findAllByWhere(CarSettingDataInfo.class, "userid='"+UserManager.getInstance().GetUserName4Push()+"'");
			if (car_info.size() > 0) {
				Message msg=new Message();
				msg.what=EVENT_GET_CARSETTING;
				msg.arg1=101;
				msg.obj=car_info.get(0);
		        mHandler.sendMessage(msg);	
			}
			
			String strUrl = String.format("%scmd=%d&userid=%s","http://www.vendor.example:8081/api.action?", 3010,UserManager.getInstance().GetUserName4Push());
			String data = NetWorkUtil.GetData(strUrl);
			if (data == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg=new Message();
				msg.what=EVENT_GET_CARSETTING;
				msg.arg1=-1;
				msg.obj=null;
				mHandler.sendMessage(msg);
				return;
			}
			JSONObject ob;
			boolean bOk=true;
			try 
			{
				ob = new JSONObject(data);
				if (ob.has("code")) {
					bOk=false;
				}
				if (bOk)
				{
					Message msg=new Message();
					msg.what=EVENT_GET_CARSETTING;
					msg.arg1=1;
					msg.obj=data;
					mHandler.sendMessage(msg);
				} 
				else 
				{
					Message msg=new Message();
					msg.arg1=0;
					msg.what=EVENT_GET_CARSETTING;
					msg.obj=ob.getString("reason");
					mHandler.sendMessage(msg);
				}
			} 
			catch (JSONException e) 
			{
				Message msg=new Message();
				msg.what=EVENT_GET_CARSETTING;
				msg.arg1=-1;
				msg.obj=null;
				mHandler.sendMessage(msg);
			}
				
			}

		}

	/**
	 * Each stored date is checked with Dateutil.before and its own day offset, and a true result
	 * adds a notice with its own msgFlag. The mileage notice uses the same derived mileage as
	 * refreshCarMaintain and fires within 200 of nextMile. For example, 19850 ≥ 20000 − 200 adds
	 * one. Badges are recounted only when some notice was added.
	 */
	private void checkMaintain() {
		boolean bNotice = false;
		List<CarMaintainDataInfo> maintainls = mFinalDb.findAllByWhere(CarMaintainDataInfo.class,	"userid='"+UserManager.getInstance().GetUserName4Push()+"'");
		if (maintainls!=null&&maintainls.size()!=0) 
		{
			CarMaintainDataInfo minfo = maintainls.get(0);
			// 0,保养到期
            if (Dateutil.before(minfo.getNextTime(), -5)) {
                	addNotice("您的下次保养时间已经到期："+minfo.getNextTime(),"maintained_Auto");
                	bNotice = true;
			}
            // 1,年检到期
            if (Dateutil.before(minfo.getNjDate(), -15)) {
                	addNotice("您的车辆年检已经到期："+minfo.getNjDate(),"examined_Auto");
                	bNotice = true;
			}
            // 2,续保到期
            if (Dateutil.before(minfo.getXbDate(), -15)) {
                	addNotice("您的车辆续保已经到期："+minfo.getXbDate(),"guarantee_Auto");
                	bNotice = true;
			}
            // 3,驾照年审到期
            if (Dateutil.before(minfo.getJznjDate(), -60)) {
                	addNotice("您的驾照年审已经到期："+minfo.getJznjDate(),"drivinglicense_time");
                	bNotice = true;
			}
            // 4,驾照更换到期
            if (Dateutil.before(minfo.getJzghDate(), -30)) {
	            	addNotice("您的驾照更换已经到期："+minfo.getJzghDate(),"drivinglicense_replace");
	            	bNotice = true;
			}
            // 5,保养里程到期
            List<CarInfoSettingBy4s> info4sls = mFinalDb.findAllByWhere(CarInfoSettingBy4s.class,	"userid='"+UserManager.getInstance().GetUserName4Push()+"'");
    		if(info4sls!=null&&info4sls.size()!=0){
    			CarInfoSettingBy4s cinfo=info4sls.get(0);
    			int CurrentMile = minfo.getCurrentMile();
    			int offset = cinfo.getMileage()-minfo.getCurrentMile4s();
    			CurrentMile+=offset;
    			if (CurrentMile>0) {
    				mTextMile.setText(CurrentMile+"KM");	
    			}else {
    				mTextMile.setText(cinfo.getMileage()+"KM");
    			}
    			if ((minfo.getCurrentMile()+cinfo.getMileage()-minfo.getCurrentMile4s())>=(minfo.getNextMile()- 200))
    	        {
    					addNotice("您的下次保养里程已经到期："+minfo.getNextMile(),"maintained_mileage_Auto");
    					bNotice = true;
    	        }
    			if (bNotice) 
    			{
    				getMsgList();
    				// The notice flag is stored only in this branch, where a 4s record exists;
    				// without one, only the recount happens.
    				NoticeCondition.storeNoticeFlag(getActivity());
    			}
    		}
    		else
    		{
    			if (bNotice) 
    			{
    				getMsgList();
    			}
    		}
        }
        
	}
	
	/**
	 * Skips the notice when the stored maintain-notice time is today. Otherwise it saves an unread
	 * type-5 message with msgId "<user>_5", which is the shape getMsgList counts. The body time
	 * falls back to today's date when none is stored.
	 */
	private void addNotice(String notice,String msgFlag) {
		String time = SharedAdapter.getInstance(getActivity()).getMaintainNotice(getActivity());
		if(Dateutil.IsSameDay(time)){
			Lg.i(this, "addNotice:检查到上次通知的日期和今天是一天,忽略通知");
		}else{
			if(TextUtils.isEmpty(time)){
				time = TimeRender.getDate();
			}
			SubMsgInfo subInfo = new SubMsgInfo();
	        JSONObject subJson = new JSONObject();
	        try {
				subJson.put("msgFlag", msgFlag);
				subJson.put("content", notice);
				subJson.put("time", time);
				subJson.put("coordinate", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			subInfo.setMsgBody(subJson.toString());
			subInfo.setMsgId(UserManager.getInstance().GetUserName4Push()+"_"+5); 
			subInfo.setMsgTime(TimeRender.getDate());
			subInfo.setMsgUnreadFlag("1");
			subInfo.setMsgType("5");
			subInfo.setShopUid(SharedAdapter.getInstance(getActivity()).getShopInfo(getActivity()).getShopId());
			subInfo.setUserId(UserManager.getInstance().GetUserName4Push());
			mFinalDb.save(subInfo);
		}
	}
	
	/**
	 * flag true marks every unread message whose body has msgFlag takeBattery as read; false marks
	 * the ids in notice_list. Then ChatActivity opens on the notice thread, using mNoticeMsgInfo
	 * as set up by getMsgList.
	 */
	public void toNoticeActivty(boolean flag) {
		ContentValues values = new ContentValues();
		values.put("msgUnreadFlag", "0");
		SubMsgInfo subInfo = new SubMsgInfo();
		if (flag) 
		{
			mFinalDb.update(subInfo," msgUnreadFlag='1' and msgBody like '%msgFlag\":\"takeBattery\"%'", values);
			duanDian_num=0;
		}
		else
		{
			mFinalDb.update(subInfo," id in ("+notice_list+")", values);
			notice_num=0;
		}
		Intent intent = new Intent();
		intent.setClass(getActivity(), ChatActivity.class);
		ChatListener.SetChatting(UserManager.getInstance().GetUserName4Push()+"_"+mNoticeMsgInfo.getMsgType());
		intent.putExtra("msg", mNoticeMsgInfo);
		if (flag)
		{
			intent.putExtra("flag", 1);//是取电提醒
		} else {
			intent.putExtra("flag", 0);//不是取电提醒
		}
		CommonHelper.startActivityByIntent(getActivity(), intent);
	}

	/**
	 * Counts unread type-0 messages for the main entry. Notices are the unread type-7 rows with
	 * msgId "<user>_7" plus the unread type-5 rows with "<user>_5". Those whose body has msgFlag
	 * takeBattery form the power-off badge and the rest the other badge. For example, 5 unread
	 * with 2 takeBattery show 2 and 3.
	 */
	private void getMsgList(){
		mMainMsgInfo.init();
		mMainMsgInfo.setMsgType("0");
		mMainMsgInfo.setUserId(UserManager.getInstance().GetUserName4Push());
		List<SubMsgInfo> subList = mFinalDb.findAllByWhere(SubMsgInfo.class,//查4s店未读消息数
				"msgUnreadFlag='1' and msgType='0'"+
				" and msgId='"+UserManager.getInstance()
				.GetUserName4Push() +"'");	
		mMainMsgInfo.setMsgUnreadCount(String.valueOf(subList.size()));
		mFinalDb.findAllByWhere(SubMsgInfo.class,"  msgType='0'"+
				" and msgId='"+UserManager.getInstance()
				.GetUserName4Push() +"'");	
		
		mNoticeMsgInfo.init();
		mNoticeMsgInfo.setMsgType("5");
		mNoticeMsgInfo.setUserId(UserManager.getInstance().GetUserName4Push());
		
		List<SubMsgInfo> subList2 = mFinalDb.findAllByWhere(SubMsgInfo.class,
				" (msgUnreadFlag='1'and msgType = '7' and msgId='"+UserManager.getInstance().GetUserName4Push()+"_7')"+
				" or ( msgUnreadFlag='1'and msgId='"+UserManager.getInstance().GetUserName4Push()+"_5' and  msgType='5') "
				);
		List<SubMsgInfo> subList_dd = mFinalDb.findAllByWhere(SubMsgInfo.class,
				" (msgUnreadFlag='1'and msgType = '7' and msgId='"+UserManager.getInstance().GetUserName4Push()+"_7' and msgBody like '%msgFlag\":\"takeBattery\"%')"+
						" or ( msgUnreadFlag='1'and msgId='"+UserManager.getInstance().GetUserName4Push()+"_5' and  msgType='5' and msgBody like '%msgFlag\":\"takeBattery\"%')"
				);
		duanDian_num=subList_dd.size();
		notice_num=subList2.size()-subList_dd.size();
		getIdList(subList2);
		// Badge positions follow the layout from InitCarButtonList: 2 and 3 for ver 3, 4 and 5
		// otherwise.
		if(UserManager.getInstance().ver==3){
			mListCars.get(2).setNum(duanDian_num);
			mListCars.get(3).setNum(notice_num);
		}else{
			mListCars.get(4).setNum(duanDian_num);
			mListCars.get(5).setNum(notice_num);
		}
		
		gv.setAdapter(new ImageAdapter(getActivity(),mListCars));
	}
	/*
	 * 判断哪个是提醒消息哪个是电池提示消息，并把这两个分别存起来
	 */
	public void getIdList(List<SubMsgInfo> subList) {
		notice_list="";
		duanDian_list="";
		for (int i = 0; i < subList.size(); i++) {
			try {
				String data = subList.get(i).getMsgBody();
				JSONObject json = new JSONObject(data);
				if (json.has("msgFlag")) {
					String flag = json.getString("msgFlag");
					if (!"takeBattery".equals(flag)) {
						notice_list += subList.get(i).getId() + ",";
					} else {
						duanDian_list += subList.get(i).getId() + ",";
					}
				} else {
					notice_list += subList.get(i).getId() + ",";
				}
			}catch (Exception e){
				ContentValues values = new ContentValues();
				values.put("msgUnreadFlag", "0");
				if(mFinalDb != null && subList.get(i) != null && subList.get(i).getId() != null)
				mFinalDb.update(subList.get(i), "id = " + subList.get(i).getId(), values);
			}
		}
		// Drops the trailing comma, turning "3,7," into "3,7" for the SQL IN list.
		if (notice_list.length() > 0) {
			notice_list = notice_list.trim().substring(0,
					notice_list.lastIndexOf(","));
		}
		if (duanDian_list.length() > 0) {
			duanDian_list = duanDian_list.trim().substring(0,
					duanDian_list.lastIndexOf(","));
		}
	}

	/**
	 * The MANAGE action carries JSON with opCode2 as the status code, plus time, tmpInt and
	 * opCode1. Messages older than UserManager's codeTime are ignored. The MESSAGE action only
	 * triggers a recount.
	 */
	public class NewMsgReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("cn.alvato.carbox.BROADCAST_NEW_MANAGE".equals(action)) {
				String msgBody = intent.getStringExtra("NOTIFICATION_MESSAGE");
				intent.getStringExtra("UUID");
				if (msgBody!=null&&msgBody!="") {
					try {
						JSONObject json = new JSONObject(msgBody);
						int code=json.getInt("opCode2");
						int time=json.getInt("time");
						if (time>=UserManager.getInstance().codeTime) {
							int tempInt = json.getInt("tmpInt");
							int opcode=json.getInt("opCode1");
							// For opCode1 1024 or 2048, the top two bits of the status code choose
							// the tip. A value of 2 means a failure described by tmpInt; 1 means
							// success, with a generic text when CommonHelper.getCodeDes gives an
							// empty string.
							if(opcode==1<<10||opcode==1<<11){
								if (((code>>30)&3)==2) {
									switch (tempInt){
									case 2:
										Tip.show("网络故障,【"+CommonHelper.getCodeDes(opcode)+"】失败");
										break;				
									case 3:
										break;
									case 4:
										Tip.show("网络错误，执行【"+CommonHelper.getCodeDes(opcode)+"】指令超时");
										break;
									case 5:
										Tip.show("硬件正忙，执行【"+CommonHelper.getCodeDes(opcode)+"】指令超时");
										break;
									case 1:
										Tip.show("车辆正在行驶,【"+CommonHelper.getCodeDes(opcode)+"】失败");
										break;
									case 6:
										Tip.show("设备处于维修模式，【"+CommonHelper.getCodeDes(opcode)+"】指令禁止执行，唤醒请发【工作模式】指令");
										break;
									default:
										Tip.show("未知错误,【"+CommonHelper.getCodeDes(opcode)+"】失败");
										break;
									}
								} else if(((code>>30)&3)==1) {
									if("".equals(CommonHelper.getCodeDes(opcode))){
										Tip.show("执行指令成功");
									}else{
										Tip.show("【"+CommonHelper.getCodeDes(opcode)+"】成功");	
									}
								}
							}
							// Any tmpInt other than 3 stores the status code and refreshes the
							// lock icon through change(); a malformed payload posts a lock-status
							// failure.
							if (tempInt!=3) {
								UserManager.getInstance().opCode=code;		
								change(code);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						change(-1);
					}
				}
			}
			else if("cn.alvato.carbox.BROADCAST_NEW_MESSAGE".equals(action)) {
				getMsgList();
			}
		}
		
	};
	
	@Override
	public void onDestroy() {
		mInst=null;
		super.onDestroy();
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RES_SETTING:// 车辆设置界面,返回
			if (-1 == resultCode) {
				refreshPlate();
			}
			break;

		case RES_MAINTAIN:// 车辆保养界面,返回
			if (-1 == resultCode) {
				refreshCarMaintain();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void registerNotificationReceiver() {
		IntentFilter filter = new IntentFilter();
        filter.addAction("cn.alvato.carbox.BROADCAST_NEW_MESSAGE");  
        filter.addAction("cn.alvato.carbox.BROADCAST_NEW_MANAGE");
        getActivity().registerReceiver(mNewMsgReceiver, filter, Constant.PERMISSION_BROADCAST, null);
	}
	private void registerUserChangedReceiver() {	
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.alvato.USER_CHANGE");
		getActivity().registerReceiver(mUserChangedReceiver, filter); 
	}
	/**
	 * Draws an opaque rounded rectangle, then draws the source with SRC_IN, so only pixels inside
	 * the shape survive on a transparent ARGB_8888 canvas. The radii are width/ratio and
	 * height/ratio, so ratio 2 on 120x80 gives radii 60 and 40, a full ellipse.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float ratio) {
		
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),	
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, bitmap.getWidth() / ratio,
				bitmap.getHeight() / ratio, paint);
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	
	/**
	 * Serializes the list with Gson, logs it, shows it in a tip and uploads it on a new thread,
	 * because putFile blocks on the network.
	 */
	public void sendJson(List<SubMsgInfo> subList_dd){
		Gson gson = new Gson();
		String json = gson.toJson(subList_dd).toString();
		System.out.println("gwt" + json);
		Tips.show(json);
		new Thread(new myThread(json)).start();
	}
	 
	// 使用Ksoap来上传数据;
	 public String putFile(String data) {
	  String s = null;
	  final String NAMESPACE = "http://interfaces.framework.alvato.com";  
	  final String URL = String.format("%s",
	  "http://192.168.0.153:8080/shopHttp/services/UserRecorderService");
	  final String METHOD_NAME = "putFile";
	  try {
	   SoapObject soapObject = new SoapObject(NAMESPACE, METHOD_NAME);
	   soapObject.addProperty("in0", data);
	   SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
	     SoapEnvelope.VER11);
	   envelope.bodyOut = soapObject;
	   envelope.dotNet = false;
	   envelope.setOutputSoapObject(soapObject);
	   HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
	   androidHttpTransport.debug = true;
	   androidHttpTransport.call(null, envelope);
	    SoapPrimitive soapPrimitive=(SoapPrimitive)envelope.getResponse();
	   s = soapPrimitive.toString();
	  } catch (Exception e) {
	   e.printStackTrace();
	  }
	  return s;
	 }
	 
	 /**
	  * Used only as the Runnable of a new Thread, so it calls putFile on that thread.
	  */
	 class myThread extends Thread{

		private String json;
	
		public myThread(String json){
		this.json=json;
		}
	
		@Override 
		public void run() {
		super.run();
		CarFragment_new.this.putFile(json);
		}
		 
		 
	 }
	 
	 /**
	  * Quotes and escapes a value for SQL, doubling embedded quotes; String.valueOf turns null
	  * into the text null. For example, ab'c becomes 'ab''c'.
	  */
	 private static String sqlLiteral(String value) {
		 return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	 }
	 
	 /**
	  * Returns bit op−1 of code as 0 or 1. For op 14, op_n is 8192, and code 8193 gives (8193 &
	  * 8192)/8192 = 1.
	  */
	 public int change_x(int code,int op){
			int op_n=(int) Math.pow(2,op-1);
			return (code & op_n)/op_n;
		}
	 
		/**
		 * Caches the status code, then posts 10018 with 1 when bit 14 (value 8192) is set, 0 when
		 * it is clear, and -1 when code is -1.
		 */
		public void change(int code) {
			CommonHelper.closeProgress();
			Message msg = mHandler.obtainMessage();
			msg.what = 10018;
			if (code == -1) {
				msg.obj = -1;
			} else {
				UserManager.getInstance().opCode=code;
				int lock = change_x(code, 14);
				if (lock == 1) {
					msg.obj = 1;
				} else {
					msg.obj = 0;
				}
			}
			mHandler.sendMessage(msg);
		}
		
		/**
		 * Sends the operation only when the typed text equals the expected literal; both outcomes
		 * close the dialog.
		 */
		public void alertDialog(final int op ,final int s){
 		   AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity());
 		   View v = LayoutInflater.from(getActivity()).inflate( R.layout.input, null);
 		   localBuilder.setView(v);
 		   ImageButton confirm =  (ImageButton) v.findViewById(R.id.confirm);
 		   ImageButton cancel =  (ImageButton) v.findViewById(R.id.cancel);
 		   final EditText pwdEdit = (EditText) v.findViewById(R.id.pwd);
 		   final Dialog dialog =  localBuilder.show();
 		   confirm.setOnClickListener(new View.OnClickListener() {
	               @Override
					public void onClick(View arg0) {
						if (pwdEdit.getText().toString().equals("1234") ) {
							sendOpCode(op, s);	
							dialog.dismiss();
						}
						else {
							Tips.show("密码错误");
							dialog.dismiss();
						}
					}	 
 		   });
 		   cancel.setOnClickListener(new View.OnClickListener() {
	              @Override
					public void onClick(View arg0) {
					dialog.dismiss();
					}
						
 		   });
 	   }
		
		/**
		 * Records a sent command as i × 4^(op−1), where i is 1 for a non-zero s and 2 for zero.
		 * For the lock operation 6 this gives 1024 to lock and 2048 to unlock, the same opCode1
		 * values NewMsgReceiver checks.
		 */
		public void saveCode (int code,int s,String guid){
			CarManageInfo info = new CarManageInfo();
			int i = 0;
			if (s==0) {
				i = 2;
			}else {
				i = 1;
			}
			info.setCode(i*(int) Math.pow(4,code-1));
			info.setMsgId(guid);
			info.setUid(UserManager.getInstance().GetUserName());
			Calendar c = Calendar.getInstance();
			info.setSendTime(getDayString(c));	
			mFinalDb.save(info);
		}
		
		    /**
		     * Formats as month, day and time, two digits each. Calendar months start at 0, so
		     * MONTH index 2 prints as 03.
		     */
		    public static String getDayString(Calendar calender){
		        return String.format("%02d月%02d %02d:%02d:%02d",
		        		calender.get(Calendar.MONTH)+1,
		        		calender.get(Calendar.DAY_OF_MONTH),                	
		        		calender.get(Calendar.HOUR_OF_DAY),
		        		calender.get(Calendar.MINUTE),
		        		calender.get(Calendar.SECOND));
		    }
	 
}
