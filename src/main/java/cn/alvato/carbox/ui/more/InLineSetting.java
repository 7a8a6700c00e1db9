/*
 * Keeps a vehicle hidden flag in step between the server and the local client_preferences store,
 * and lets the user flip it. initInlineCheckBox opens the preferences and saves the context and
 * handler as pending values. It then calls initLoginsecretState, which asks the server for the
 * state with op 3, stores the answer locally and, if the context is a live Activity, opens a
 * confirmation dialog. showInlineDialog sends the opposite of the stored flag; on success it
 * inverts the stored flag and sends message 1 to the handler. initInlineCheckBox has to run first,
 * because every later path reads mSharedPreferences.
 */
package cn.alvato.carbox.ui.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.CheckBox;

import cn.alvato.carbox.R;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.user.UserManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.gl.android.GlobalVariable;
import org.gl.android.utils.Lg;
import org.gl.android.utils.Tip;
import org.json.JSONObject;

public class InLineSetting {
	SharedPreferences mSharedPreferences;
	private CheckBox gl_more_checkeb_loginsecret;
	/**
	 * Passes the context and handler from initInlineCheckBox to the next status query. They are
	 * used once and then cleared.
	 */
	private Context mPendingContext;
	private Handler mPendingHandler;

	public void initLoginsecretState() {
		// The pending pair is copied into finals for the callback and the fields are cleared. A
		// later direct call with nothing pending still fetches and stores the state but opens no
		// dialog.
		final Context pendingContext = mPendingContext;
		final Handler pendingHandler = mPendingHandler;
		mPendingContext = null;
		mPendingHandler = null;
		int op = 3;
		final String URL = String.format(
				"http://www.carbox-api.example:82/citapi/offline/uid:%s/op:%d",
				CommonHelper.getUserdefinderId(), op);
		AsyncHttpClient client = new AsyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(
				GlobalVariable.applicationContext);
		client.setCookieStore(myCookieStore);

		int timeOutConnection = 20 * 1000;
		client.setTimeout(timeOutConnection);
		// One retry, and each attempt is limited to 20,000 ms.
		client.setMaxRetriesAndTimeout(1, timeOutConnection);
		client.get(URL, new AsyncHttpResponseHandler() {
			public void onSuccess(String response) {
				try {
					JSONObject jo = new JSONObject(response);
					// Only isok true with ret 1 or ret 2 gets past this check. Anything else,
					// including a missing ret that optInt reads as 0, shows the failure tip.
					if (jo.optBoolean("isok")
							&& (jo.optInt("ret") == 1 || jo.optInt("ret") == 2)) {
						boolean isChecked = false;
						int ret = jo.optInt("ret");
						if (ret == 2)
							isChecked = false;
						else if (ret == 1) {
							isChecked = true;
							Tip.show("您的爱车现在处于隐身状态，当前车辆行踪不可见");
						} else {
							Tip.show("位置的隐身状态:" + ret);
							return;
						}
						changeLoaclLoginSecretState(isChecked);
						// The dialog needs a window, so it is opened only for an Activity that is
						// not finishing.
						if (pendingContext instanceof Activity && !((Activity) pendingContext).isFinishing())
							showInlineDialog(pendingContext, pendingHandler);
						
					} else {
						Tip.show("获取隐身状态失败,请重试!");
					}

				} catch (Exception e) {
					e.printStackTrace();
					Tip.show("获取隐身状态失败,请重试!");
				}
			}

			public void onFailure(Throwable e, String response) {
				Tip.show("获取隐身状态失败,请重试!");
			}
		});
	}

	private void changeLoaclLoginSecretState(boolean isChecked) {
		SharedPreferences.Editor mEditor = mSharedPreferences.edit();
		mEditor.putBoolean("SETTINGS_LOGINSECRET", isChecked);
		// commit blocks until the value is written to disk.
		mEditor.commit();
	}

	private void setButtonState(boolean isInline) {
		gl_more_checkeb_loginsecret
				.setBackgroundResource(isInline ? R.drawable.inline_c
						: R.drawable.inline);
	}

	public void initInlineCheckBox(final Context context, final Handler mHandler) {
		mSharedPreferences = context.getSharedPreferences(
				"client_preferences", Context.MODE_PRIVATE);

		mSharedPreferences.getBoolean("SETTINGS_LOGINSECRET", false);

		mPendingContext = context;
		mPendingHandler = mHandler;
		initLoginsecretState();
	}

	private void showInlineDialog(final Context context, final Handler mHandler) {
		// The dialog offers the opposite of the stored flag. A stored true sends op 2 and a stored
		// false sends op 1.
		final boolean isChecked = mSharedPreferences.getBoolean(
				"SETTINGS_LOGINSECRET", false);
		Lg.i(this, "预设隐身模式" + !isChecked);
		int op = 1;
		String s = "开启车辆隐身功能，您的爱车行踪将不可见";
		if (isChecked) {
			op = 2;// 关闭隐身
			s = "关闭车辆隐身功能，您的爱车行踪将恢复正常";
		} else {
			op = 1;// 开启隐身
			s = "开启车辆隐身功能，您的爱车行踪将不可见";
		}
		final String URL = String.format(
				"http://www.carbox-api.example:82/citapi/offline/uid:%s/op:%d",
				CommonHelper.getUserdefinderId(), op);
		new AlertDialog.Builder(context)
				.setTitle("车辆行踪设置")
				.setMessage(s)// 介绍
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Records the user's choice on the shared UserManager: true when the user
						// confirms, false when the negative button cancels.
						UserManager.getInstance().flag = true;
						FinalHttp fh = new FinalHttp(); // 创建请求实例。
						fh.get(URL,// 请求某个链接地址
								new AjaxCallBack<String>() {
									@Override
									public void onSuccess(String t) {
										super.onSuccess(t);
										try {
											JSONObject jo = new JSONObject(t);
											if (jo.optBoolean("isok")) {
												// 服务器隐身标记修改成功
												changeLoaclLoginSecretState(isChecked ? false
														: true);
												mHandler.sendEmptyMessage(1);
												if (!isChecked) {
													Tip.show("您的爱车隐身功能开启,行车轨迹不会被记录");
												} else {
													Tip.show("爱车行踪将恢复正常");
												}
											} else
												Tip.show("切换隐身模式失败!请重试");
										} catch (Exception e) {
											e.printStackTrace();
											Tip.show("网络异常，切换隐身模式失败"
													+ e.getMessage());
										}
									}

									@Override
									public void onFailure(Throwable t,
											String strMsg) {
										super.onFailure(t, strMsg);
										Tip.show("切换隐身模式失败");
									}
								});
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						UserManager.getInstance().flag = false;
						dialog.cancel();
					}
				}).show();
	}

}
