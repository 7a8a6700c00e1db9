/*
 * Main screen with five tab fragments that share one container, switched by a radio group or by a
 * horizontal fling. On each resume it reloads the stored friend rows into grouped, sorted lists
 * held on the App object, and starts a background friend sync that posts message 1001 when it
 * succeeds. It also restarts a location client that stores each fix through SharedAdapter.
 * Push-service broadcasts are shown in a status text view. The static mInst and mHandler let code
 * outside the activity reach it while it is alive; the handler reacts to the codes 1001, 8, 3 and
 * 7.
 */
package cn.alvato.carbox.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.CarBoxApp;
import cn.alvato.carbox.R;
import cn.alvato.carbox.data.Constant;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.common.NestRadioGroup;
import cn.alvato.carbox.ui.fragment.CarFragment_new;
import cn.alvato.carbox.ui.fragment.CarManageFragment_new;
import cn.alvato.carbox.ui.fragment.CarManageFragment_new_s;
import cn.alvato.carbox.ui.fragment.CarNetFragment_new;
import cn.alvato.carbox.ui.fragment.MeFragment_new;
import cn.alvato.carbox.ui.fragment.Shop4sFragment_new;
import cn.alvato.friend.common.App;
import cn.alvato.friend.common.FriendsResult;
import cn.alvato.friend.common.NetWorkUtil;
import cn.alvato.friend.common.TextUtil;
import cn.alvato.friend.common.dbFriendHelper;
import cn.alvato.friend.data.UserManger;
import cn.alvato.user.UserManager;
import cn.alvato.util.FileSys;
import cn.alvato.util.MD5;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gl.android.utils.Lg;

/**
 * The activity is its own gesture listener: dispatchTouchEvent hands every touch event to
 * mGestureDetector before the views see it, so a fling anywhere on screen can change the tab.
 */
public class LeftAndRightActivity extends BaseActivity implements 
			View.OnClickListener,NestRadioGroup.OnCheckedChangeListener,View.OnTouchListener,GestureDetector.OnGestureListener{
	/**
	 * Assigned at the end of onCreate and cleared first in onDestroy, so getInstance returns null
	 * before creation and after destruction.
	 */
	private static LeftAndRightActivity mInst;
	public static synchronized LeftAndRightActivity getInstance() {
		return mInst;
	}
	private NestRadioGroup mRadioGroup;
	/**
	 * Filled by initRadioBtn in the same order as mFragments, so an index from onFling selects
	 * both the fragment and its button.
	 */
	private List<RadioButton> mRadioBtnList;
	
	/**
	 * Fragment信息
	 * */
	public class FragmentInfo{
		private Fragment frag;
		private String title;
		public Fragment getFrag() {
			return frag;
		}
		public void setFrag(Fragment frag) {
			this.frag = frag;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
	}
	/**
	 * Fragment列表
	 * */
	private List<FragmentInfo> mFragments=new ArrayList<FragmentInfo>();

	/**
	 * Appends five entries whose list index is the tab position used by switchContent,
	 * onCheckedChanged and onFling. Callers clear mFragments first; otherwise the list would hold
	 * ten entries and positions 5 to 9 would never be shown.
	 */
	private void InitFragMents(){
		FragmentInfo fragInfo=new FragmentInfo();
		fragInfo.setFrag(CarFragment_new.getInst());
		fragInfo.setTitle("爱车相关");
		mFragments.add(fragInfo);
		
		fragInfo=new FragmentInfo();
		fragInfo.setFrag(CarNetFragment_new.getInst());
		fragInfo.setTitle("车联网");
		mFragments.add(fragInfo);
		
		fragInfo=new FragmentInfo();
		fragInfo.setFrag(Shop4sFragment_new.getInst());
		fragInfo.setTitle("4S店信息");
		mFragments.add(fragInfo);
		
		fragInfo=new FragmentInfo();
		// The fourth tab depends on the version: a ver of 31 selects CarManageFragment_new, and
		// any other value, such as 3, selects CarManageFragment_new_s.
		if(UserManager.getInstance().ver==31){
			fragInfo.setFrag(CarManageFragment_new.getInst());
		}else{
			fragInfo.setFrag(CarManageFragment_new_s.getInst());
		}
		fragInfo.setTitle("车控");
		mFragments.add(fragInfo);
		
		fragInfo=new FragmentInfo();
		fragInfo.setFrag(MeFragment_new.getInst());
		fragInfo.setTitle("我的");
		mFragments.add(fragInfo);
	}

	@Override
	public void onDestroy() {
		// The static instance, receiver, fragment list, friend cursor and location client are
		// released before super.onDestroy.
		LeftAndRightActivity.mInst=null;
		if(m_cursor!=null) m_cursor.close();
		Log.d("bugs", "onDestroy ");
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(br);
		mFragments.clear();
		// Static, so it stops the one client shared by every instance.
		LeftAndRightActivity.stopListener();
		super.onDestroy();
	}

	private App app;
	
	private dbFriendHelper m_db;
	private Cursor m_cursor;
	/**
	 * True when the shop tab is visible, and flagss when the car-control tab is; reSetMenuBar sets
	 * both and onFling reads them to skip hidden tabs.
	 */
	private boolean flag;
	private boolean flagss;
	@Override
	public void onResume(){
		// A user flag of 1 shows the renewal toast each time the screen resumes.
		if( UserManager.getInstance().GetUserInfo()!=null && UserManager.getInstance().GetUserInfo().getFlag()==1 ){
			Toast.makeText(this,"您的账号已过期，为了更好的服务，请续费充值。"
					, Toast.LENGTH_LONG).show();
		}
		// The network sync runs off the main thread; the UI reloads only when the sync reports
		// success, through handler message 1001.
		new Thread(new JustUpdate()).start();
		// The previous cursor is closed before the field is replaced, so each resume holds only
		// one open cursor.
		if(m_cursor!=null) m_cursor.close();
		// Rows already stored are shown at once; the background sync may refresh them later.
		m_cursor = m_db.selectAll(UserManger.getInstance().getID());
		getMyFriends(m_cursor);
		initLocation();
		super.onResume();
	}
	/**
	 * Sets the tabs for the user now logged in: onCreate calls it with the list still empty, a
	 * later login first removes the previous user's fragments.
	 */
	public void reSetMenuBar(){
		// Detaches the previous user's fragments. executePendingTransactions below runs these
		// removals before the list is rebuilt, so the isAdded checks that follow see the current
		// state.
		for(int i=0;i<mFragments.size();i++){
			getSupportFragmentManager().beginTransaction().remove(mFragments.get(i).getFrag()).commitAllowingStateLoss();
		}
		getSupportFragmentManager().executePendingTransactions();
		mFragments.clear();
		InitFragMents();
		FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
		// Any fragment in the new list that is still attached, for example an instance getInst
		// handed out before, is removed so the add pass below can attach it to content_frame
		// again.
		for(int i=0;i<mFragments.size();i++){
			try {
				if(mFragments.get(i).getFrag().isAdded()){
					ft1.remove(mFragments.get(i).getFrag()).addToBackStack(null);
					getSupportFragmentManager().executePendingTransactions();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ft1.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Each fragment is added hidden; switchContent(0) then shows only the first tab.
		for(int i=0;i<mFragments.size();i++){
			try {
				if(!mFragments.get(i).getFrag().isAdded()){
					ft.add(R.id.content_frame, mFragments.get(i).getFrag()).addToBackStack(null);
					ft.hide(mFragments.get(i).getFrag());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ft.commitAllowingStateLoss();
		this.mRadioGroup=(NestRadioGroup)findViewById(R.id.gl_index_radioGroup);
		this.mRadioGroup.setOnCheckedChangeListener(this);
		switchContent(0);
		String ff=SharedAdapter.getInstance(this).getShopInfo(this).getShopId();
		// The shop tab is shown only when the shop id is all digits: "1024" shows it, "10a4" hides
		// it.
		if(match(ff)){
			findViewById(R.id.shop_radio).setVisibility(View.VISIBLE);
			flag=true;
		}else{
			flag=false;
			findViewById(R.id.shop_radio).setVisibility(View.GONE);
		}
		// Version 3 or higher shows the car-control tab; the fourth fragment is still added either
		// way.
		if(UserManager.getInstance().ver>=3){
			flagss=true;
			findViewById(R.id.car_manage_radio).setVisibility(View.VISIBLE);
		}else{
			flagss=false;
			findViewById(R.id.car_manage_radio).setVisibility(View.GONE);
		}
		((RadioButton)findViewById(R.id.gl_index_radio0)).setChecked(true);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("bugs", "activity onCreate");
    	super.onCreate(savedInstanceState);
		// With no user name in memory, the user is loaded from the database before any tab reads
		// it.
		if( UserManager.getInstance().GetUserName().length()==0 ){
			UserManager.getInstance().GetUserFromDb(LeftAndRightActivity.this);
		}
    	app = (App)this.getApplication();
    	m_db = new dbFriendHelper(this);
		setContentView(R.layout.new_content_frame);
		// Created before reSetMenuBar and any touch, since dispatchTouchEvent uses it
		// unconditionally.
		mGestureDetector=new GestureDetector(this);
		reSetMenuBar();
		this.initRadioBtn();
		// Created on the main thread, so messages posted from JustUpdate are handled there. 1001
		// reloads friends, 8 opens the login screen, 3 shows the exit dialog and 7 returns to
		// login through CarBoxApp.
		LeftAndRightActivity.mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1001:
					if(m_cursor!=null) m_cursor.close();
					m_cursor = m_db.selectAll(UserManger.getInstance().getID());
					getMyFriends(m_cursor);
					break;
					case 8:
						Intent intent = new Intent();
						intent.setClass(LeftAndRightActivity.this, LoginActivity.class);
						startActivity(intent);
						break;
					case 3: 
						exitSystemPrompt();
						break;
					case 7: 
						CarBoxApp.exitToLogin("switch");
						break;
				}
				super.handleMessage(msg);
			}
		};
		LeftAndRightActivity.mInst=this;

        tv_xmpp_message = (TextView) findViewById(R.id.tv_xmpp_message);
        IntentFilter mIntentFilter = new IntentFilter("org.androidpn.client.DISCONNECT");
        mIntentFilter.addAction("org.androidpn.client.AUTHENTICATED");
        mIntentFilter.addAction("org.androidpn.client.CONNECTING");
        mIntentFilter.addAction("org.androidpn.client.CONNECERR");
        mIntentFilter.addAction("cn.alvato.USER_FACE_CHANGE");
        // Only senders that hold Constant.PERMISSION_BROADCAST can deliver these actions.
        registerReceiver(br, mIntentFilter, Constant.PERMISSION_BROADCAST, null);
        //register base broadcast
	}
    TextView tv_xmpp_message;
    /**
     * Connection actions drive the status text: disconnect, connecting and error show it, and
     * authenticated hides it. The face-change action copies the image given in the "path" extra.
     */
    BroadcastReceiver br = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Lg.i(this, "action = " + intent.getAction());
            if ("org.androidpn.client.DISCONNECT".equals(intent.getAction())) {
                showTip(context, "消息服务器失去连接", android.R.anim.fade_in, false);
            } else if ("org.androidpn.client.AUTHENTICATED".equals(intent.getAction())) {
                showTip(context, "消息服务器登陆成功", android.R.anim.fade_out, true);
            } else if ("org.androidpn.client.CONNECTING".equals(intent.getAction())) {
                showTip(context, "正在连接消息服务器", android.R.anim.fade_in, false);
            }else if ("org.androidpn.client.CONNECERR".equals(intent.getAction())) {
            	String str = "抱歉.碰到错误断开连接,请等待重连,或者退出重登:";
            	// A non-empty "message" extra is appended to the error text.
            	if(!TextUtils.isEmpty(intent.getStringExtra("message"))) { str += intent.getStringExtra("message");}
            	showTip(context, str, android.R.anim.fade_in, false);
            } else if ("cn.alvato.USER_FACE_CHANGE".equals(intent.getAction())) {
                // The new face replaces the one cached under the friend screens' face URL.
                FileSys.copyFile(intent.getStringExtra("path"), FileSys.GetFaceDir()
                        + MD5.MD5(NetWorkUtil.GetFaceUrl(UserManger.getInstance().getID())) + ".jpg", true);
            }
        }

        /**
         * 受消息服务器状态改变影响，提示状态
         * 
         * @param context
         * @param notice
         * @param animResource
         * @param dismiss
         */
        private void showTip(Context context, String notice, int animResource, boolean dismiss) {
            // The null check covers broadcasts that arrive before the view is found.
            if (tv_xmpp_message != null) {
                tv_xmpp_message.setText(notice);
                tv_xmpp_message.setAnimation(AnimationUtils.loadAnimation(context, animResource));
                // dismiss true hides the bar (used for a successful login); false keeps the notice
                // on screen.
                tv_xmpp_message.setVisibility(dismiss ? View.GONE : View.VISIBLE);
            }
        }
    };
	/**
	 * Button order 0 to 4 must match the fragment order from InitFragMents.
	 */
	private void initRadioBtn() {
		mRadioBtnList=new ArrayList<RadioButton>();
		mRadioBtnList.add((RadioButton)findViewById(R.id.gl_index_radio0));
		mRadioBtnList.add((RadioButton)findViewById(R.id.gl_index_radio1));
		mRadioBtnList.add((RadioButton)findViewById(R.id.gl_index_radio2));
		mRadioBtnList.add((RadioButton)findViewById(R.id.gl_index_radio3));
		mRadioBtnList.add((RadioButton)findViewById(R.id.gl_index_radio4));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	/**
	 * Reached through handler message 3 from the back key. The first button sends the app to the
	 * home screen and leaves it running; the second, labelled confirm, calls CarBoxApp.exit.
	 */
	private void exitSystemPrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(LeftAndRightActivity.this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.exit);
		builder.setMessage(R.string.exit_4s);
		builder.setPositiveButton(R.string.gotodesktop,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						strartActivityToHomeDesktop();
					} 
				});
		builder.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CarBoxApp.exit();
					}
				});
		builder.show();
	}

	/**
	 * 返回home屏幕
	 * */
	private void strartActivityToHomeDesktop() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		// NEW_TASK is needed to launch the launcher's home activity as a separate task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity( i );
	}
	
	/**
	 * A position at or past the list size does nothing. Every other fragment is hidden and the
	 * chosen one shown in a single transaction, so exactly one tab is visible. The slide direction
	 * follows isOnBackFragment: false slides in from the right.
	 */
	public void switchContent(final int pos){
		if(pos<mFragments.size()){
			Fragment fragment =mFragments.get(pos).getFrag();
			FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
			if(!isOnBackFragment){
				transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out);
			}else{
				transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_right_out);
			}
			for(int i=0;i<mFragments.size();i++){
				if(i!=pos){
					transaction.hide(mFragments.get(i).getFrag());
				}
			}
			transaction.show(fragment);
			// commitAllowingStateLoss lets a tab switch happen even after the activity state is
			// saved, for example from a late fling.
			transaction.commitAllowingStateLoss();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and only requests garbage collection.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			System.gc();
			return true;
		}else
		if (keyCode == KeyEvent.KEYCODE_BACK){
			LeftAndRightActivity.mHandler.sendEmptyMessage(3);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean isOnBackFragment=false;
	private int lastCheckId=R.id.gl_index_radio0;
	public void onCheckedChanged(NestRadioGroup group, int checkedId) {
		// Direction comes from comparing resource ids: with radio2 last checked and radio0 checked
		// now, the id shrinks and the switch animates as a move back.
		isOnBackFragment=(lastCheckId>checkedId);
		lastCheckId=checkedId;
		switch (checkedId) {
		case R.id.gl_index_radio0:
			switchContent(0);
			// chekeId keeps the tab index for onFling. The default case shows tab 0 but leaves
			// chekeId unchanged.
			chekeId=0;
			break;
		case R.id.gl_index_radio1:
			switchContent(1);
			chekeId=1;
			break;
		case R.id.gl_index_radio2:
			switchContent(2);
			chekeId=2;
			break;
		case R.id.gl_index_radio3:
			switchContent(3);
			chekeId=3;
			break;
		case R.id.gl_index_radio4:
			switchContent(4);
			chekeId=4;
			break;
		default:
			switchContent(0);
		}
	}
	/**is sync*/
	private boolean UpdateFriends(){
		List<FriendsResult>	m_data = new ArrayList<FriendsResult>();
		int uid;
		// 更新两种用户的好友列表
		String username = UserManager.getInstance().GetUserName();
		String user4sname = UserManager.getInstance().GetUserName4Push();
		// Synced under the push user's id, the key the rows are saved and read under. With
		// neither name present there is nothing to sync.
		if( !TextUtils.isEmpty(username) || !TextUtils.isEmpty(user4sname) )
			uid = UserManger.getInstance().getID();
		else
			return false;
		
		int lastTime = m_db.getLastUpdateTime(uid);
		
		boolean result = NetWorkUtil.GetFriends(uid, m_data, lastTime);
		if( result ) 
			m_db.saveAll(UserManger.getInstance().getID(), m_data);
		return result;
	}

//添加好友的显示
	private TextUtil mTextUtil = new TextUtil();
	/**
	 * Clears and rebuilds the five friend collections on App from columns 2 (uid) and 3 (name).
	 * Each friend lands in mMyFriendsResults and in one group: the upper-cased first letter of its
	 * pinyin, or "#" when the pinyin is empty or does not start with a letter.
	 */
	private void getMyFriends(Cursor myCursor) {

		app.mMyFriendsResults.clear();
		app.mMyFriendsFirstName.clear();
		app.mMyFriendsGroupByFirstName.clear();
		app.mMyFriendsFirstNamePosition.clear();
		app.mMyFriendsPosition.clear();

		try {
			while (myCursor.moveToNext()) {
				myCursor.getString(3);
				FriendsResult result = new FriendsResult();
				result.setUid(myCursor.getInt(2));
				result.setName(myCursor.getString(3));
 				result.setName_pinyin(mTextUtil.getStringPinYin(result.getName()));  
 				// name_first is set only when pinyin is non-empty; without it the friend goes
 				// under "#".
 				if(!TextUtils.isEmpty(result.getName_pinyin())){
 					result.setName_first(result.getName_pinyin().substring(0,1).toUpperCase()); 
 				}
				app.mMyFriendsResults.add(result);
				if(result.getName_first() != null && result.getName_first().matches("^[a-z,A-Z].*$")){
					if (app.mMyFriendsFirstName.contains(result.getName_first())) {
						app.mMyFriendsGroupByFirstName.get(result.getName_first()).add(result);
					} else {
						app.mMyFriendsFirstName.add(result.getName_first());
						List<FriendsResult> m_data = new ArrayList<FriendsResult>();
						m_data.add(result);
						app.mMyFriendsGroupByFirstName.put(result.getName_first(), m_data);
					}
				}else{
					if (app.mMyFriendsFirstName.contains("#")) {
						app.mMyFriendsGroupByFirstName.get("#").add(result);
					} else {
						app.mMyFriendsFirstName.add("#");
						List<FriendsResult> m_data = new ArrayList<FriendsResult>();
						m_data.add(result);
						app.mMyFriendsGroupByFirstName.put("#", m_data);
					}
				}
			}
			// String order puts "#" before letters. With groups "#" of 1, "A" of 2 and "C" of 3,
			// the start positions become 0, 1 and 3 in both the map and mMyFriendsPosition.
			Collections.sort(app.mMyFriendsFirstName);
			int position = 0;
			for (int i = 0; i < app.mMyFriendsFirstName.size(); i++) {
				app.mMyFriendsFirstNamePosition.put(app.mMyFriendsFirstName.get(i), position);
				app.mMyFriendsPosition.add(position);
				position = position
						+ app.mMyFriendsGroupByFirstName.get(app.mMyFriendsFirstName.get(i)).size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs on a plain thread and touches only the database and network; the UI refresh goes
	 * through mHandler.
	 */
	public class JustUpdate implements Runnable {//同步好友列表，有更新时通知刷新

		@Override
		public void run() {
			boolean bret = UpdateFriends();
			if( bret ) {
				LeftAndRightActivity.mHandler.sendEmptyMessage(1001);
			}
		}
		
	}
	public boolean match(String input){
	    String regex="^[0-9]*$";
	    Pattern pattern=Pattern.compile(regex);
	    Matcher matcher=pattern.matcher(input);
	    // The pattern is anchored at both ends, so find succeeds only when the whole input is
	    // digits.
	    return matcher.find();
	}
	/**
	 * Assigned in onCreate; other classes and JustUpdate post to it, so it must exist before the
	 * first resume starts the sync.
	 */
	public static Handler mHandler;
	private int chekeId=0;
	public void ShowMenu() {
	}
	
	public void ShowSecondaryMenu() {
	}
	private GestureDetector mGestureDetector;
	/**
	 * 最小距离
	 * */
	private int verticalMinDistance=60;
	/**
	 * 最小速度
	 * */
	private int minVelocity=80;
	public boolean onDown(MotionEvent e) {
		return false;
	}
	/**
	 * A leftward fling moves forward and a rightward one moves back, skipping hidden tabs.
	 * Forward: with the shop hidden and car control shown, 1 goes to 3; with shop shown and car
	 * control hidden, 2 goes to 4; with both hidden, 1 goes to 4. Back mirrors these: 3 to 1, 4 to
	 * 2 and 4 to 1. A fling from x 300 to x 200 at 500 px/s counts as forward.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		 if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
				if(chekeId<mRadioBtnList.size()-1){
					//跳过隐藏的标签页
					if((!flag&&chekeId==1&&flagss)||(flag&&!flagss&&chekeId==2)){
						chekeId=chekeId+2;
					}else if(!flagss&&!flag&&chekeId==1){
						chekeId=chekeId+3;
					}
					else{
						chekeId++;
					}
					isOnBackFragment=false;
					switchContent(chekeId);
				// Checking the button also fires onCheckedChanged, which switches to the same
				// index again.
				this.mRadioBtnList.get(chekeId).setChecked(true);
				}
			  } else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
					if(chekeId>0){
						if(!flag&&chekeId==3&&flagss){
							chekeId=chekeId-2;
						}else if(flag&&!flagss&&chekeId==4){
							chekeId=chekeId-2;
						}else if(!flag&&!flagss&&chekeId==4){
							chekeId=chekeId-3;
						}
						else{
							chekeId--;
						}
						isOnBackFragment=true;
						switchContent(chekeId);
					this.mRadioBtnList.get(chekeId).setChecked(true);
					}
					}
		return false;
	}
	public void onLongPress(MotionEvent e) {
		
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	public void onShowPress(MotionEvent e) {
		
	}
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	public boolean onTouch(View v, MotionEvent event) {
		return this.mGestureDetector.onTouchEvent(event);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
        return this.mGestureDetector.onTouchEvent(event);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		this.mGestureDetector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
        // Always reports the event as consumed, whatever the views returned.
        return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On a configuration change every attached fragment is detached. Each removal is executed
		// immediately; reSetMenuBar then adds the tabs again.
		for(int i=0;i<mFragments.size();i++){
			try {
				if(mFragments.get(i).getFrag().isAdded()){
					getSupportFragmentManager().beginTransaction().remove(mFragments.get(i).getFrag()).addToBackStack(null).commit();
					getSupportFragmentManager().executePendingTransactions();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		reSetMenuBar();
	}
	 /**
	  * Static so stopListener can be static and be called from onDestroy.
	  */
	 public static LocationClient mLocationClient = null;
	 public static BDLocationListener myListener = null;
	    
	    public class MyLocationListenner implements BDLocationListener {
					
					@Override
					public void onReceiveLocation(BDLocation location) {
						if (location == null)
							return;
						// For these four location types the client is stopped and no position is
						// stored; any other type stores the latitude and longitude.
						if( location.getLocType() == 63 ||
								location.getLocType() == 68 ||
								location.getLocType() == 67 ||
								location.getLocType() == 167) {
							if(mLocationClient != null  && mLocationClient.isStarted() ) {
								mLocationClient.stop();
							}
						}
						else {
							SharedAdapter.setNowLocal(getApplicationContext(), new LatLng(location.getLatitude(),
									location.getLongitude()));
						}
					}

					@Override
					public void onReceivePoi(BDLocation poiLocation) {
						
					}
	    }
	    public void initLocation(){
			     // Stops any earlier client first, so each resume leaves only one running.
			     stopListener();
			     myListener = new MyLocationListenner();
			    //通过LocationClientOption设置LocationClient相关参数
		        LocationClientOption option = new LocationClientOption();
		        mLocationClient = new LocationClient(this);
		        mLocationClient.registerLocationListener(myListener);
		        option.setOpenGps(true); // 打开gps
		        option.setCoorType("bd09ll"); // 设置坐标类型
		        // Requests a fix every 5000 ms. A new client is created on every resume;
		        // the previous client is stopped first through stopListener.
		        option.setScanSpan(5000);
		        mLocationClient.setLocOption(option);
		        mLocationClient.start();
	    }
		public static void stopListener()
		{
			// A client that exists but is not started is left as it is; a started one is stopped,
			// its listener unregistered and the field cleared.
			if( mLocationClient != null  && mLocationClient.isStarted() ) {
				mLocationClient.stop();
				mLocationClient.unRegisterLocationListener(myListener);
				mLocationClient = null;
			}
		}

}
