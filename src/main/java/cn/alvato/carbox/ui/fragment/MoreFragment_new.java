/*
 * Shows a settings list of nine entries and acts on taps: entries with an activity class open it,
 * and the rest are dispatched by list position to the logoff prompt, the account switch, the
 * rescue number screen or the update check. The update check is an asynchronous HTTP request whose
 * result comes back as message 1001 to mHandler, which records it in mUpdateFlag. The first
 * automatic check after the view is created stays silent, and later checks started by a tap show
 * tips or the update prompt. The static mInst holds the most recently constructed instance.
 */
package cn.alvato.carbox.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.UserInfo;
import cn.alvato.carbox.ui.LeftAndRightActivity;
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

import org.gl.android.customview.checkbox.SwitchButton;
import org.gl.android.utils.Tip;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment_new extends Fragment implements View.OnClickListener {
	/**
	 * Set by the constructor and cleared in onDestroy only while it still refers to this instance,
	 * so a newer instance is not lost when an older one is destroyed.
	 */
	private static MoreFragment_new mInst;
	private ListView mListView;
	private MyAdapter adapter;
	private List<MainButtons> mListBtn;
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;
	View v;
	/**
	 * -2 until the first version response arrives, then the last result code: -1 failure, 0 up to
	 * date, 1 different version on the server.
	 */
	private int mUpdateFlag = -2;
	/**
	 * Installed version name read as a double; getVersion overwrites it with the server version
	 * when the two differ.
	 */
	double vesion = 0;

	public static MoreFragment_new getInst() {
		if (mInst == null)
			mInst = new MoreFragment_new();
		return mInst;
	}

	public MoreFragment_new() {
		mInst = this;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		if (mInst == this)
			mInst = null;
		super.onDestroy();
	}

	private MainButtons initBtn(int res, String txt, Class<?> act) {
		MainButtons mb = new MainButtons();
		mb.setRes(res);
		mb.setTitle(txt);
		mb.setAct(act);
		return mb;
	}

	/**
	 * The order is fixed because the click listener and the adapter test raw positions: 0
	 * notification switch, 2 update check, 6 rescue, 7 switch account, 8 logoff.
	 */
	private void initSelectbtn() {
		mListBtn = new ArrayList<MainButtons>();
		mListBtn.add(initBtn(R.drawable.new_set_notice, "消息提醒", null));
		mListBtn.add(initBtn(R.drawable.new_set_about, "关于", AboutActivity.class));
		mListBtn.add(initBtn(R.drawable.new_set_checkup, "检查更新", null));
		mListBtn.add(initBtn(R.drawable.new_set_guide, "使用向导", GuideActivity.class));
		mListBtn.add(initBtn(R.drawable.new_set_call, "紧急联系人", SecendTelActivity.class));
		mListBtn.add(initBtn(R.drawable.set_phone, "安防号码", CarPhoneSetActivity.class));
		mListBtn.add(initBtn(R.drawable.new_more_help, "救援电话", null));
		mListBtn.add(initBtn(R.drawable.new_set_switch, "切换账号", null));
		mListBtn.add(initBtn(R.drawable.new_set_zhuxiao, "注销账户", null));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.new_fragment_more, null);
		v.setOnClickListener(this);

		// Must run before the adapter binds rows, because getView reads mSharedPreferences and
		// vesion.
		initSettingViews(v);

		// Automatic check on view creation; since mUpdateFlag is still -2, the handler shows no
		// tip or prompt for this result.
		getVersion();

		initSelectbtn();
		mListView = (ListView) v.findViewById(R.id.listview1);
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		mListView.setVerticalScrollBarEnabled(false); // 去掉滚动条用的
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (getActivity() != null) {
					if (mListBtn.get(position).getAct() != null) {
						Intent localIntent = new Intent(getActivity(), mListBtn.get(position).getAct());
						getActivity().startActivity(localIntent);
						getActivity().overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_right_out);
					} else {
						// Only entries without an activity class reach here; position 0 has no
						// branch, so tapping the notification row itself does nothing and only its
						// switch acts.
						if (position == 8) {// 注销
							if (getActivity() != null)
								logoffPrompt();
						} else if (position == 7) {// 切换账号
							// Switching accounts is left to LeftAndRightActivity's static handler,
							// signalled with what = 7.
							LeftAndRightActivity.mHandler.sendEmptyMessage(7);
						} else if (position == 6) {// 救援
							Intent localIntent = new Intent(getActivity(), CarPhoneSetActivity.class);
							// Opens the same screen as the security number entry, but with a
							// "help" extra; only the key matters here, since its value is empty.
							localIntent.putExtra("help", "");
							getActivity().startActivity(localIntent);
							getActivity().overridePendingTransition(R.anim.base_slide_right_in,
									R.anim.base_slide_right_out);
						} else if (position == 2) {// 检查更新
							// Below zero means no result yet or a failed check, so the version is
							// queried again with a progress dialog, which the handler closes.
							if (mUpdateFlag < 0) {
								CommonHelper.showProgress(getActivity(), "获取新版本信息...");
								getVersion();
							} else if (mUpdateFlag == 0) {
								Tip.show("当前版本已经是最新版本，不需要升级");
							} else {
								VersionUtil.checkUpdatesPrompt(getActivity(),
										"http://updates.example:82/app/webroot/files/carbox.apk");
							}
						}
					}
				}
			}
		});

		return v;
	}

	/**
	 * 初始化配置信息
	 * 
	 * @param v
	 */
	private void initSettingViews(View v) {
		mSharedPreferences = getActivity().getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		vesion = CommonHelper.getVersionName(getActivity());
	}

	/**
	 * Order: log out, delete every UserInfo row (a null condition matches all), then send message
	 * 8 so the host activity returns to login.
	 */
	private void logoff() {
		UserManager.getInstance().logout(getActivity());// 注销
		FinalDb db = FinalDb.create(getActivity(), "carbox.db");
		db.deleteByWhere(UserInfo.class, null);// 清除数据
		LeftAndRightActivity.mHandler.sendEmptyMessage(8);// 注销回到登陆页面
	}

	private void logoffPrompt() {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity());
		localBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		localBuilder.setTitle("注销");
		// The message includes the current user name so the user sees which account's local data
		// will be removed.
		localBuilder.setMessage("    注销后将会删除账号'" + UserManager.getInstance().GetUserName() + "'下的本地缓存信息");
		localBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface param1DialogInterface, int param1Int) {
				logoff();
			}
		});
		localBuilder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface param1DialogInterface, int param1Int) {
				param1DialogInterface.dismiss();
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
		public long getItemId(int position) {
			// Every row reports id 0; clicks are told apart by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.more_btn_item, null);
				holder = new Holder();
				holder.img = (ImageView) convertView.findViewById(R.id.more_img);
				holder.title = (TextView) convertView.findViewById(R.id.more_tit);
				holder.swBtn = (SwitchButton) convertView.findViewById(R.id.more_checkeb0);
				holder.num = (TextView) convertView.findViewById(R.id.versionNum);// 版本号
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.img.setImageResource(mListBtn.get(position).getRes());
			holder.title.setText(mListBtn.get(position).getTitle());
			// Visibility is set on every bind because rows are recycled; otherwise a reused row
			// could keep the switch or the version label from another position.
			if (position == 0) {
				holder.swBtn.setVisibility(View.VISIBLE);
				holder.num.setVisibility(View.GONE);
			} else {
				holder.swBtn.setVisibility(View.GONE);
				holder.num.setVisibility(View.GONE);
			}
			if (position == 2) {
				// Prefers UserManager's version when it is positive and differs from vesion.
				// Example: vesion 1.2 and UserManager 1.3 shows "1.3版"; with UserManager 0 it
				// shows "1.2版".
				if (vesion != UserManager.getInstance().vesion && UserManager.getInstance().vesion > 0) {
					holder.num.setText(UserManager.getInstance().vesion + "版");
				} else {
					holder.num.setText(vesion + "版");
				}
				holder.num.setVisibility(View.VISIBLE);
			}
			// A new listener is attached on each bind. The stored flags are the inverse of the
			// switch, so checking it writes false for notification, sound and vibrate, and
			// unchecking writes true.
			holder.swBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mEditor = mSharedPreferences.edit();// 获得编辑器
					mEditor.putBoolean("SETTINGS_NOTIFICATION_ENABLED", !isChecked);
					mEditor.commit();// 提交编辑器

					mEditor = mSharedPreferences.edit();// 获得编辑器
					mEditor.putBoolean("SETTINGS_SOUND_ENABLED", !isChecked);
					mEditor.putBoolean("SETTINGS_VIBRATE_ENABLED", !isChecked);
					mEditor.commit();// 提交编辑器
				}
			});
			return convertView;
		}

		class Holder {
			private ImageView img;
			private TextView title;
			private TextView num;
			private SwitchButton swBtn;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				// Closed for every result, whether or not a progress dialog was shown.
				CommonHelper.closeProgress();
				switch (msg.arg1) {
				case -1:
					// The -2 guard is what keeps the automatic check at view creation from showing
					// a failure tip or the update prompt.
					if (mUpdateFlag != -2) {
						Tips.show("获取版本号失败");
					}
					break;
				case 0:// 不需要升级
					break;
				case 1:// 需要升级
					if (mUpdateFlag != -2) {
						if (adapter != null) {
							// Redraws the rows so the update entry's label picks up the new
							// version held in vesion.
							adapter.notifyDataSetInvalidated();
						}
						VersionUtil.checkUpdatesPrompt(getActivity(),
								"http://updates.example:82/app/webroot/files/carbox.apk");
					}
					break;
				}
				// Recorded after the switch, so the guards above still see the state from before
				// this response.
				mUpdateFlag = msg.arg1;
				break;
			}
		}
	};

	/**
	 * Requests the server's version with a 20-second timeout and one retry. Both callbacks post a
	 * 1001 message to mHandler, with arg1 set to -1, 0 or 1.
	 */
	private void getVersion() {
		String strUrl = String
				.format("%sgetversion/packagename:cn.alvato.carbox", "http://updates.example:82/citapi/");
		final Activity activity = getActivity();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(1000 * 20);
		client.setMaxRetriesAndTimeout(1, 1000 * 20);

		client.get(strUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String strContent) {
				Message msg = new Message();
				// Defaults to failure, so an isok of false or a JSON error both report -1.
				msg.arg1 = -1;
				msg.what = 1001;
				try {
					JSONObject jsonObject = new JSONObject(strContent);
					boolean bRet = jsonObject.getBoolean("isok");
					if (!bRet) {
						msg.obj = "获取版本失败";
					} else {
						Double ver = Double.parseDouble(jsonObject.getString("version"));
						double dAppcode = CommonHelper.getVersionName(activity);
						// Any inequality counts as an update. With a local 1.2, a server 1.1 also
						// gives arg1 = 1 and replaces vesion with 1.1.
						if (dAppcode != ver) {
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
			public void onFailure(Throwable arg0, String arg1) {
				// Network failures use the same -1 code as server errors, so the handler treats
				// them alike.
				Message msg = new Message();
				msg.arg1 = -1;
				msg.what = 1001;
				msg.obj = "网络错误，更新失败";
				mHandler.sendMessage(msg);
				return;
			}

		});
	}

	@Override
	public void onClick(View v) {
		// Only a clicked view with id button1 opens the logoff prompt; clicks on any other id are
		// ignored.
		switch (v.getId()) {
		case R.id.button1:
			if (getActivity() != null) {
				logoffPrompt();
			}
			break;
		default:
			break;
		}

	}
}
