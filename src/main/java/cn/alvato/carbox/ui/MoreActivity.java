/*
 * Shows the settings list. initSelectbtn fills mListBtn, MyAdapter draws it, and the click
 * listener in onCreate opens a row's activity class or, when it has none, acts on its num or on
 * position 2. getVersion asks the update server for the latest version and passes an arg1 of -1, 0
 * or 1 to mHandler, which keeps it in mUpdateFlag. The reply to the check started in onCreate is
 * recorded silently, while checks started from the update row show the update dialog or a failure
 * tip.
 */
package cn.alvato.carbox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.UserInfo;
import cn.alvato.carbox.ui.car.CarPhoneSetActivity;
import cn.alvato.carbox.ui.common.MainButtons;
import cn.alvato.carbox.ui.more.AboutActivity;
import cn.alvato.carbox.ui.more.GuideActivity;
import cn.alvato.carbox.ui.more.SecendTelActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.friend.common.Tips;
import cn.alvato.user.UserManager;
import cn.alvato.util.VersionUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.gl.android.GlobalVariable;
import org.gl.android.customview.checkbox.SwitchButton;
import org.gl.android.utils.Tip;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends Activity implements
View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;
	private ListView mListView;
	private List<MainButtons> mListBtn;
	private MyAdapter adapter;

	/**
	 * Result of the last version check: -2 until the first reply, then that reply's arg1 (-1
	 * failed, 0 up to date, 1 newer). The update row's click reads it to decide whether to ask
	 * again.
	 */
	private int mUpdateFlag = -2;
	/**
	 * Version shown on row 2: set from the installed version name in initSettingViews and raised
	 * to the server's version when getVersion finds a newer one.
	 */
	double vesion = 0.0;

	// 初始化所有按钮
	private MainButtons initBtn(int res, String txt, Class<?> act, int num) {
		MainButtons mb = new MainButtons();
		mb.setRes(res);
		mb.setTitle(txt);
		mb.setAct(act);
		mb.setNum(num);
		return mb;
	}

	/**
	 * Row order matters: MyAdapter and the click listener treat position 0 as the notice switch
	 * and position 2 as the update check, so new rows must go after index 2. Rows without an
	 * activity class are told apart by num: 1 rescue number, 2 switch account, 3 log off.
	 */
	private void initSelectbtn() {
		mListBtn = new ArrayList<MainButtons>();

		mListBtn.add(initBtn(R.drawable.new_set_notice, "消息提醒", null, 0));
		mListBtn.add(initBtn(R.drawable.new_set_about, "关于",
				AboutActivity.class, 0));
		mListBtn.add(initBtn(R.drawable.new_set_checkup, "检查更新", null, 0));
		mListBtn.add(initBtn(R.drawable.new_set_guide, "使用向导",
				GuideActivity.class, 0));

		mListBtn.add(initBtn(R.drawable.new_set_call, "紧急联系人",
				SecendTelActivity.class, 0));
		// Added only when UserManager's ver is below 3, which shifts later rows by one; the click
		// listener finds those rows by num, not by index.
		if (UserManager.getInstance().ver < 3){
			mListBtn.add(initBtn(R.drawable.set_phone, "安防号码",
					CarPhoneSetActivity.class, 0));
		}
		mListBtn.add(initBtn(R.drawable.new_more_help, "救援电话", null, 1));

		mListBtn.add(initBtn(R.drawable.new_set_switch, "切换账号", null, 2));

		mListBtn.add(initBtn(R.drawable.new_set_zhuxiao, "注销账户", null, 3));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_fragment_more_s);
		GlobalVariable.getInstance().addActivity(this);

		initSettingViews();

		getVersion();
		initSelectbtn();
		mListView = (ListView) findViewById(R.id.listview1);
		findViewById(R.id.back).setOnClickListener(this);
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (null == MoreActivity.this) {
					return;
				}
				if (mListBtn.get(position).getAct() != null) {
					Intent localIntent = new Intent(MoreActivity.this,
							mListBtn.get(position).getAct());
					MoreActivity.this.startActivity(localIntent);
					MoreActivity.this.overridePendingTransition(
							R.anim.base_slide_right_in,
							R.anim.base_slide_right_out);

				} else if (mListBtn.get(position).getNum() == 3) {
					// 注销账户
					if (MoreActivity.this != null) {
						logoffPrompt();
					}
				} else if (mListBtn.get(position).getNum() == 2) {
					// 切换账号
					LeftAndRightActivity.mHandler.sendEmptyMessage(7);
				} else if (mListBtn.get(position).getNum() == 1) {
					// 救援电话
					Intent localIntent = new Intent(MoreActivity.this,
							CarPhoneSetActivity.class);
					localIntent.putExtra("help","");
					MoreActivity.this.startActivity(localIntent);
					MoreActivity.this.overridePendingTransition(
							R.anim.base_slide_right_in,
							R.anim.base_slide_right_out);
				} else if (position == 2) {
					// A value below zero covers both -2 (startup check unanswered) and -1
					// (failed), so ask again behind a progress dialog. If the flag was -1, the new
					// reply prompts at once; if it was still -2, the startup reply is taken
					// silently and the new one prompts.
					if (mUpdateFlag < 0) {
						CommonHelper.showProgress(MoreActivity.this, "获取新版本信息...");
						getVersion();
					} else if (mUpdateFlag == 0) {
						Tip.show("当前版本已经是最新版本，不需要升级");
					} else {
						VersionUtil.checkUpdatesPrompt(MoreActivity.this,
								"http://updates.example:82/app/webroot/files/carbox.apk");
					}
				}
			}
		});
	}

	/*
	 * init preferences values
	 */
	private void initSettingViews() {
		// Init application's preferences
		mSharedPreferences = getSharedPreferences("client_preferences",
				MODE_PRIVATE);
		vesion = CommonHelper.getVersionName(this);
	}

	/**
	 * Logs out, calls deleteByWhere for UserInfo with no condition, then sends 8 to
	 * LeftAndRightActivity.mHandler; reached only from the confirm button of logoffPrompt.
	 */
	private void logoff() {
		// 注销账户，删除本地用户数据
		UserManager.getInstance().logout(this);
		FinalDb db_car = FinalDb.create(this, "carbox.db");
		db_car.deleteByWhere(UserInfo.class, null);
		LeftAndRightActivity.mHandler.sendEmptyMessage(8);
	}

	private void logoffPrompt() {
		// 注销账户提示
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
		localBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		localBuilder.setTitle("注销");
		localBuilder.setMessage("    注销后将会删除账号'"
				+ UserManager.getInstance().GetUserName() + "'下的本地缓存信息");
		localBuilder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logoff();
					}
				});
		localBuilder.setNegativeButton(R.string.cancle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		localBuilder.show();
	}

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mListBtn.size();
		}

		@Override
		public Object getItem(int position) {
			return mListBtn.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup arg2) {
			Holder holder;
			// Inflate and cache the child views only for a fresh row; recycled rows reuse the
			// Holder kept as the tag.
			if (v == null) {
				v = LayoutInflater.from(MoreActivity.this).inflate(
						R.layout.more_btn_item, null);
				holder = new Holder();
				holder.img = (ImageView) v.findViewById(R.id.more_img);
				holder.title = (TextView) v.findViewById(R.id.more_tit);
				holder.swBtn = (SwitchButton) v
						.findViewById(R.id.more_checkeb0);
				holder.num = (TextView) v.findViewById(R.id.versionNum);
				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}
			holder.img.setImageResource(mListBtn.get(position).getRes());
			holder.title.setText(mListBtn.get(position).getTitle());

			// Hide both extras first because a recycled view may come from row 0 or 2; then only
			// row 0 shows the switch and only row 2 the version.
			holder.swBtn.setVisibility(View.GONE);
			holder.num.setVisibility(View.GONE);
			if (position == 0) {
				holder.swBtn.setVisibility(View.VISIBLE);
				holder.num.setVisibility(View.GONE);
			}
			if (position == 2) {
				// Prefer UserManager's vesion when it is positive and differs, e.g. local 1.2 and
				// UserManager 1.3 shows "1.3版"; otherwise the local value.
				if (vesion != UserManager.getInstance().vesion
						&& UserManager.getInstance().vesion > 0) {
					holder.num.setText(UserManager.getInstance().vesion + "版");
				} else {
					holder.num.setText(vesion + "版");
				}
				holder.num.setVisibility(View.VISIBLE);
			}

			// The switch is drawn inverted: checked means sound is off, matching the listener,
			// which stores !checked.
			if (mSharedPreferences.getBoolean("SETTINGS_SOUND_ENABLED", true)) {
				holder.swBtn.setChecked(false);
			} else {
				holder.swBtn.setChecked(true);
			}
			holder.swBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean arg1) {
							// 系统提醒设置
							mEditor = mSharedPreferences.edit();
							// Checking the switch writes false to the notification, sound and
							// vibrate flags; the notification flag is committed on its own.
							mEditor.putBoolean("SETTINGS_NOTIFICATION_ENABLED",
									!arg1);
							mEditor.commit();

							// 声音设置
							mEditor = mSharedPreferences.edit();
							mEditor.putBoolean("SETTINGS_SOUND_ENABLED", !arg1);

							// 震动设置
							mEditor.putBoolean("SETTINGS_VIBRATE_ENABLED", !arg1);
							mEditor.commit();
						}
					});
			return v;
		}

		class Holder {
			private ImageView img;
			private TextView title;
			private TextView num;
			private SwitchButton swBtn;
		}
	}

	/**
	 * 检测升级信息
	 */

	private void getVersion() {
		// Queries the getversion endpoint for this package with a 20000 ms timeout and one retry;
		// the reply becomes a what-1001 message for mHandler.
		String strUrl = String
				.format("%sgetversion/packagename:cn.alvato.carbox",
						"http://updates.example:82/citapi/");
		AsyncHttpClient httpclient = new AsyncHttpClient();
		httpclient.setTimeout(20000);
		httpclient.setMaxRetriesAndTimeout(1, 20000);
		httpclient.get(strUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Message msg = new Message();
				// Start as failure so a false isok or a JSON error leaves arg1 at -1.
				msg.arg1 = -1;
				msg.what = 1001;
				try {
					JSONObject jsonObject = new JSONObject(response);
					boolean bRet = jsonObject.getBoolean("isok");
					if (!bRet) {
						msg.obj = "获取版本失败";
					} else {
						// Versions are compared as doubles, e.g. installed 1.2 and server 1.3 give
						// arg1 1 and store 1.3 in vesion; equal or lower gives 0.
						Double ver = Double.parseDouble(jsonObject
								.getString("version"));
						double appVersion = CommonHelper
								.getVersionName(MoreActivity.this);

						if (appVersion < ver) {
							msg.arg1 = 1;
							vesion = ver;
						} else {
							msg.arg1 = 0;
							msg.obj = "不需要更新";
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					msg.obj = "未知错误，更新失败";
				}
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Message msg = new Message();
				msg.arg1 = -1;
				msg.what = 1001;
				msg.obj = "网络错误，更新失败";
				mHandler.sendMessage(msg);
			}
		});

	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001: {
				CommonHelper.closeProgress();
				switch (msg.arg1) {
				case 0:
					break;

				case 1: { // 有新版本
					// Skipped while mUpdateFlag is still -2, so the check from onCreate never
					// opens the dialog; later checks redraw the list so row 2 shows the new
					// version, then prompt.
					if (mUpdateFlag != -2) {
						if (adapter != null) {
							adapter.notifyDataSetInvalidated();
						}
						VersionUtil
								.checkUpdatesPrompt(MoreActivity.this,
										"http://updates.example:82/app/webroot/files/carbox.apk");
					}
				}
					break;

				case -1: { // 失败
					if (mUpdateFlag != -2) {
						Tips.show("获取版本号失败");
					}
				}
				}
				// Stored after the switch so the checks above still see the previous state.
				mUpdateFlag = msg.arg1;
			}
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

}
