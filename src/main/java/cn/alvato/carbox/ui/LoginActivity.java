/*
 * Runs the login screen. The user types or picks an account and password, or uses the guest
 * button, and the screen hands them to UserManager.requestLogin; success comes back through
 * onLoginOk. Each step after that goes through mHandler. Message 6 saves the user and requests
 * shop info over HTTP, and message 7 registers that info, opens or refreshes LeftAndRightActivity,
 * closes this screen and logs into the chat server. The fields can also be filled from users
 * stored in a local database (shown in a drop-down popup) or from a code scanned by
 * CameraTestActivity, which getUserNameByCode turns into an account and password.
 */
package cn.alvato.carbox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.CarBoxApp;
import cn.alvato.carbox.R;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.data.Shop4sInfo;
import cn.alvato.carbox.data.UserInfo;
import cn.alvato.carbox.ui.more.GuideActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.chat.service.ChatServerUtil;
import cn.alvato.user.UserManager;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalDb;

import org.gl.android.utils.AndroidUtil;
import org.gl.android.utils.Tip;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener {
	/**
	 * Fixed guest credentials that the guest button passes to login(String, String).
	 */
	public static final String ACCTOUNT_YOUKE = "10753";
	static final String PASSWORD_YOUKE = "123456";
	public static final String BUNDLE_DATA_LOGE_MODE = "Bundle-data-loge-mode";

	public static final int LOGE_MODE_FORE_SHOW = 1;
	public static final int LOGE_MODE_AUTO = 2;
	/**
	 * Set once a scan result arrives, so that onResume no longer calls setupLoginView and the
	 * scanned account and password are not overwritten by the saved user's.
	 */
	private boolean flag_sao = false;

	protected View listView;

	private Button login;
	private EditText pwdText;

	private EditText accountText;
	private CheckBox m_rememberPwd;
	private String m_account;
	private String m_password;
	public static final int DIALOG_NETSET = 10;
	/**
	 * Builder for the network-settings dialog, created on the first onCreateDialog call and reused
	 * afterwards.
	 */
	AlertDialog.Builder dialog;

	/**
	 * Returns true when the whole string is digits, because the pattern is anchored at both ends;
	 * for example "1234567" gives true and "12a4567" gives false. Since the pattern uses "*", an
	 * empty string also matches.
	 */
	public boolean match(String strs) {
		String regEx = "^[0-9]*$";
		Pattern patten = Pattern.compile(regEx);
		Matcher match = patten.matcher(strs);
		return match.find();
	}

	/**
	 * Moves network and login results onto the thread that built this activity. The message codes
	 * are 6 for login success, 7 for the shop-info result (arg1 1 with JSON in obj, otherwise
	 * error text in obj) and 10005 for a decoded scan with the account string in obj.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				// Stores the logged-in user first, then starts the shop-info request; its reply
				// arrives later as message 7.
				UserManager.getInstance().SaveLoginUser(LoginActivity.this);
				get4sInfo();
				break;
			case 7:
				CommonHelper.closeProgress();
				if (msg.arg1 == 1) {
					Gson gson = new Gson();
					String responseData = (String) msg.obj;
					Shop4sInfo sharedData = gson.fromJson(responseData,
							Shop4sInfo.class);
					sharedData.setSparkAccount(sharedData.getSparkAccount());
					SharedAdapter.getInstance(LoginActivity.this)
							.registerShopInfo(LoginActivity.this, sharedData);

					// When the main activity is not running yet it is started. Otherwise its menu
					// bar is reset and a USER_CHANGE broadcast is sent so that receivers can react
					// to the new user.
					if (LeftAndRightActivity.getInstance() == null) {
						Intent loginIntent = new Intent(LoginActivity.this,
								LeftAndRightActivity.class);
						startActivity(loginIntent);
					} else {
						LeftAndRightActivity.getInstance().reSetMenuBar();
						Intent intent = new Intent();
						intent.setAction("cn.alvato.USER_CHANGE");
						LoginActivity.this.sendBroadcast(intent);
					}
					finish();
					// Applies the slide animation to this activity's exit.
					overridePendingTransition(R.anim.base_slide_right_in,
							R.anim.base_slide_right_out);
					finish();
					ChatServerUtil mChatServerUtil = ChatServerUtil
							.getInstance(getApplication());
					System.out.println("/////vv"
							+ UserManager.getInstance().GetUserName4Push());
					// Chat login uses the push user name and the stored password. An exception is
					// only shown as a tip, and the shop info stays registered.
					try {
						mChatServerUtil.login(UserManager.getInstance()
								.GetUserName4Push(), UserManager.getInstance()
								.GetPass());
					} catch (Exception e) {
						Tip.show(e.getMessage());
						e.printStackTrace();
					}
				} else {
					// Failure path: obj holds one of the error texts set in get4sInfo.
					Toast.makeText(LoginActivity.this, (String) msg.obj,
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			case 10005:
				// The account is the whole code and the password is its last six characters. The
				// decoded codes from getUserNameByCode are nine characters long, so the substring
				// always has room.
				String code = (String) msg.obj;
				accountText.setText(code + "");
				pwdText.setText(code.substring(code.length() - 6));
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Sends a GET request with command 1000 and the push user name as identifier, then reports the
	 * result as message 7. A JSON body that has a "code" key counts as failure, and so does a null
	 * body or one that does not parse. Any other JSON body is passed on as the shop data. The
	 * progress dialog opened here is closed when message 7 is handled.
	 */
	private void get4sInfo() {
		CommonHelper.showProgress(LoginActivity.this, "正在获取4S店信息", false);
		String url = String
				.format("%scmd=%d&identifier=%s", "http://www.vendor.example:8081/api.action?",
						1000,
						UserManager.getInstance().GetUserName4Push());
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Message msg = new Message();
				// Starts from failure (arg1 -1); only a parsed body without "code" changes it to
				// 1.
				msg.arg1 = -1;
				msg.what = 7;
				msg.obj = "获取4S店信息失败。";
				if (response != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response);
						if (jsonObject.has("code")) {
							msg.obj = "获取4S店信息失败。";
						} else {
							msg.obj = response;
							msg.arg1 = 1;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						msg.obj = "未知错误，获取4S店信息失败";
					}
				}
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				Log.d("onFailure11111", "onFailure");
				Message msg = new Message();
				msg.arg1 = -1;
				msg.what = 7;
				msg.obj = "网络错误，获取4S店信息失败";
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Copies both fields into m_account and m_password. Returns -1 and shows one generic
	 * input-error toast when either is empty, otherwise 0. Only whether error is non-null matters;
	 * the joined text is never shown.
	 */
	public int CheckLoginInfo() {
		m_account = accountText.getText().toString();
		m_password = pwdText.getText().toString();
		String error = null;
		if ((null == (m_account)) || (0 == (m_account.length()))) {
			error = getResources().getString(R.string.main_account);
		}
		if ((null == (m_password)) || (0 == (m_password.length()))) {
			error = error
					+ ","
					+ getResources().getString(R.string.main_pwd);
		}
		if (null != error) {
			Toast.makeText(LoginActivity.this,
					getResources().getString(R.string.main_prompt_login_inputError),
					Toast.LENGTH_SHORT).show();
			return -1;
		}
		return 0;
	}

	public void checkNetPrompt() {
		// The loop runs exactly once and shows the network-settings dialog.
		for (int i = 0; i < 1; i++) {
			onCreateDialog(DIALOG_NETSET).show();
		}
	}

	/**
	 * Login with the typed fields. Nothing is sent when a field is empty. With no network the
	 * settings dialog is shown instead of a request. Otherwise the keyboard is hidden and a
	 * progress dialog opened; its cancel listener is empty, so cancelling does not stop the
	 * request. The remember-password checkbox state is passed along.
	 */
	public void login() {
		if (CheckLoginInfo() == 0) {
			if (!CommonHelper.checkNetwork(this)) {
				onCreateDialog(DIALOG_NETSET).show();
			} else {
				CommonHelper.hideImputMethode(this);
				CommonHelper.showProgress(
						LoginActivity.this,
						getResources().getString(R.string.main_logining),
						new OnCancelListener() {
							@Override
							public void onCancel(
									DialogInterface paramDialogInterface) {
							}
						});
				UserManager.getInstance().requestLogin(
						accountText.getText().toString(),
						pwdText.getText().toString(),
						m_rememberPwd.isChecked(), this);
			}
		}
	}

	/**
	 * Same flow as login() for given credentials, used by the guest button. It shows the
	 * input-error toast on empty values and always passes false for remember-password, whatever
	 * the checkbox shows.
	 */
	public void login(final String username, final String pass) {
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pass)) {
			Toast.makeText(LoginActivity.this,
					getResources().getString(R.string.main_prompt_login_inputError),
					Toast.LENGTH_SHORT).show();
		} else {
			if (!CommonHelper.checkNetwork(this)) {
				onCreateDialog(DIALOG_NETSET).show();
			} else {
				CommonHelper.hideImputMethode(this);
				CommonHelper.showProgress(
						LoginActivity.this,
						getResources().getString(R.string.main_logining),
						new OnCancelListener() {
							@Override
							public void onCancel(
									DialogInterface paramDialogInterface) {
							}
						});

				UserManager.getInstance().requestLogin(username, pass, false,
						this);
			}
		}
	}

	/** 登录成功后调用 */
	public void onLoginOk() {
		// Only posts message 6, so the save and the shop-info request run on the handler's thread
		// whichever thread calls this.
		mHandler.sendEmptyMessage(6);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_login_login:
			// The guest flag is set before each login so that later code can tell guest sessions
			// from normal ones.
			AndroidUtil.setIsYOUKE(false);
			login();
			break;
		case R.id.main_login_login_youke:
			AndroidUtil.setIsYOUKE(true);
			login(ACCTOUNT_YOUKE, PASSWORD_YOUKE);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		// On first use the guide screen is opened on top of the login screen.
		if (AndroidUtil.isFirstUseApp()) {
			CommonHelper.startActivityByNewIntent(this, GuideActivity.class);
		}
		setupViews();
		if (!CommonHelper.checkNetwork(this)) {
			checkNetPrompt();
		}
		initData();
		initView();
		// The reason for the last forced logout is read from shared preferences under the current
		// user id. The values "true", "dis", "server" and "loginfail" each show their own dialog,
		// and any other value shows none.
		if (AndroidUtil.getValueFromSharePreferences("islogoutbykickoffline",
				CommonHelper.getUserdefinderId()).equals("true")) {
			AndroidUtil.genForceDialog(this, "您的账号在其它地方登陆,您被迫下线",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else if (AndroidUtil.getValueFromSharePreferences(
				"islogoutbykickoffline", CommonHelper.getUserdefinderId())
				.equals("dis")) {
			AndroidUtil.genForceDialog(this, "发生连接错误,已经断线",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
		} else if (AndroidUtil.getValueFromSharePreferences(
				"islogoutbykickoffline", CommonHelper.getUserdefinderId())
				.equals("server")) {
			AndroidUtil.genForceDialog(this, "服务器已经关闭",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
		} else if (AndroidUtil.getValueFromSharePreferences(
				"islogoutbykickoffline", CommonHelper.getUserdefinderId())
				.equals("loginfail")) {
			AndroidUtil.genForceDialog(this, "消息服务器登陆失败.请重新登陆",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		// Resets the stored reason to "false", so each logout dialog appears on one launch only.
		AndroidUtil.saveToSharePreferences("islogoutbykickoffline",
				CommonHelper.getUserdefinderId(), "false");
		// The scan button opens CameraTestActivity with request code 1; its result is handled in
		// onActivityResult.
		findViewById(R.id.sao).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, CameraTestActivity.class);
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The builder is made only on the first call. Each call still returns a new dialog from
		// create(), so checkNetPrompt and both login methods can show it again.
		if (id == DIALOG_NETSET && dialog == null) {
			dialog = new AlertDialog.Builder(this);
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.setTitle(R.string.main_net_setting);
			dialog.setMessage(R.string.main_net_prompt);
			dialog.setPositiveButton(R.string.main_net_setting,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialogInterface, int which) {
							// Opens the wireless settings screen, then closes the dialog.
							settingPage();
							dialogInterface.cancel();
						}
					});
			dialog.setNegativeButton(R.string.cancle,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialogInterface, int which) {
							dialogInterface.cancel();
						}
					});
		}
		return dialog.create();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows an exit confirmation instead of closing the screen, and returns true so the
		// default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitSystemPrompt();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-null returned intent is treated as a scan result, whatever the request or result
		// code. Its "Code" extra is trimmed and decoded into the login fields.
		if (data != null) {
			String code = data.getStringExtra("Code");
			flag_sao = true;
			getUserNameByCode(code.trim());
		}
	}

	private void exitSystemPrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.exit);
		builder.setMessage(R.string.exit_4s);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						// Calls the application's exit routine, then brings up the home screen in
						// a new task.
						CarBoxApp.exit();
						Intent autoRunIntent = new Intent("android.intent.action.MAIN");
						autoRunIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						autoRunIntent.addCategory(Intent.CATEGORY_HOME);
						startActivity(autoRunIntent);
					}
				});
		builder.setNegativeButton(R.string.cancle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						dialogInterface.dismiss();
					}
				});
		builder.show();
	}

	private void exitSystem() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refills the fields from UserManager every time the screen resumes, unless a scan already
		// filled them.
		if (!flag_sao) {
			setupLoginView();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void settingPage() {
		Intent intent = null;
		intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		startActivity(intent);
	}

	public void setupLoginView() {
		// The account is filled only when UserManager has a user name, and the password only when
		// remember-password is on for that user.
		if (UserManager.getInstance().GetUserName() != "") {
			accountText.setText(UserManager.getInstance().GetUserName());
			if (UserManager.getInstance().isRememberPwd()) {
				pwdText.setText(UserManager.getInstance().GetPass());
			}
		}
	}

	public void setupViews() {
		login = (Button) findViewById(R.id.main_login_login);
		pwdText = (EditText) findViewById(R.id.main_login_pwd);
		accountText = (EditText) findViewById(R.id.main_login_account);
		m_rememberPwd = (CheckBox) findViewById(R.id.main_login_checkbox);

		login.setOnClickListener(this);
		findViewById(R.id.main_login_login_youke).setOnClickListener(this);
		accountText
				.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View paramView,
							boolean paramBoolean) {
					}
				});
		// The focus and text watchers do nothing except afterTextChanged.
		accountText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Emptying the account field also clears the password, so a password is not left
				// behind without its account.
				if (arg0 == null || !(arg0.toString().length() > 0))
					pwdText.getText().clear();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touching the screen outside an input field hides the soft keyboard. The event is then
		// passed on as usual.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	private EditText et_name;
	private View ib_spinner;// 下拉的箭头
	private PopupWindow pop;
	private MyAdapter adapter;
	/**
	 * Users loaded from the local database; left null when there are none or loading fails.
	 */
	private ArrayList<UserInfo> qqName;

	/**
	 * Reads every UserInfo row from carbox.db. Any exception is swallowed and leaves qqName null,
	 * which hides the drop-down arrow in initView.
	 */
	private void initData() {
		try {
			FinalDb finalDb = FinalDb.create(this, "carbox.db", false);
			List<UserInfo> o = finalDb.findAll(UserInfo.class);
			if (o != null && o.size() > 0) {
				qqName = (ArrayList<UserInfo>) o;
			}

		} catch (Exception e) {
		}
	}

	private void initView() {
		et_name = accountText;
		ib_spinner = findViewById(R.id.ib_spinner);
		// The last stored user is the default. Its password is filled only when its remember flag
		// is the string "1". With no stored users the arrow is hidden, so MyAdapter is never built
		// over a null list.
		if (qqName != null && qqName.size() > 0) {
			et_name.setText(qqName.get(qqName.size() - 1).getUserName());
			if (qqName.get(qqName.size() - 1).getRemPass().equals("1"))
				pwdText.setText(qqName.get(qqName.size() - 1).getUserPass());
		} else {
			ib_spinner.setVisibility(View.GONE);
		}
		ib_spinner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListView listView = new ListView(getApplicationContext());// 用listview构建popwindow
				listView.setCacheColorHint(Color.TRANSPARENT);// 设置listview背景色,设置透明
				listView.setVerticalScrollBarEnabled(false);// 隐藏listview滚动条
				listView.setBackgroundResource(R.drawable.gl_sel_btn_blue);
				adapter = new MyAdapter();
				listView.setAdapter(adapter);
				// The popup is as wide as the account field and focusable. With the transparent
				// background drawable set below, a touch outside it dismisses it.
				pop = new PopupWindow(listView, et_name.getWidth(),
						LayoutParams.WRAP_CONTENT, true);
				pop.setBackgroundDrawable(new ColorDrawable(
						Color.TRANSPARENT));
				// Drops the list 12 dp below the account field.
				pop.showAsDropDown(et_name, 0, AndroidUtil.dipToPx(12));
			}
		});
	}

	/**
	 * Asks the server for the latest app version and reports to the caller's handler as message
	 * 1001. arg1 is 1 when the server version differs from the local one, and the new value is
	 * stored in UserManager.vesion. It is 0 when they are equal and -1 on any failure, with the
	 * text in obj. Versions are compared as doubles, so 1.2 against 1.3 gives arg1 1.
	 */
	static void getVersion(final Context context, final Handler mHandler) {
		String url = String.format("%sgetversion/packagename:cn.alvato.carbox", "http://www.vendor.example:82/api/");
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		// One retry, with the same 20-second timeout.
		client.setMaxRetriesAndTimeout(1, 20000);
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Message msg = new Message();
				msg.arg1 = -1;
				msg.what = 1001;

				try {
					JSONObject jsonObject = new JSONObject(response);
					boolean isOk = jsonObject.getBoolean("isok");
					if (!isOk) {
						msg.obj = "获取版本失败";
					} else {
						Double ver = Double.parseDouble(jsonObject.getString("version"));
						double versionName = CommonHelper.getVersionName(context);
						if (versionName != ver.doubleValue()) {
							msg.arg1 = 1;
							UserManager.getInstance().vesion = ver;
						} else {
							msg.arg1 = 0;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					msg.arg1 = -1;
					msg.obj = "未知错误，更新失败";
				}
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				Message msg = new Message();
				msg.arg1 = -1;
				msg.what = 1001;
				msg.obj = "网络错误，更新失败";
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Lists stored users in the drop-down, reading qqName directly so it always matches the loaded
	 * list.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return qqName.size();
		}

		@Override
		public Object getItem(int position) {
			return qqName.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Inflates a new row on every call; convertView is not reused.
			View view = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.item_spinner, parent, false);
			view.setBackgroundResource(R.drawable.share_color_tranwhite_tranwhite_s);
			TextView tv_name = (TextView) view.findViewById(android.R.id.text1);
			tv_name.setCompoundDrawables(null, null, null, getResources()
					.getDrawable(R.drawable.xuxian));
			tv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			tv_name.setText(qqName.get(position).getUserName());
			tv_name.setTextColor(Color.WHITE);
			tv_name.setGravity(Gravity.LEFT);
			tv_name.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Choosing a user fills the account. The password is filled only when that
					// user's remember flag is "1", otherwise it is cleared. The popup is then
					// dismissed.
					et_name.setText(qqName.get(position).getUserName());
					if (qqName.get(position).getRemPass().equals("1")) {
						pwdText.setText(qqName.get(position).getUserPass());
					} else {
						pwdText.setText("");
					}
					pop.dismiss();
				}
			});
			return view;
		}

	}

	/**
	 * Turns scanned text into login credentials. When the code is longer than nine characters and
	 * its last seven are digits, those digits are summed and XORed. The prefix s is 2 for an even
	 * sum and 1 for an odd one, and the check digit is (xor ^ s) % 10. For example, "...1234567"
	 * gives sum 28, so s is 2; the XOR is 0, so the check digit is 2. The account becomes
	 * "212345672" and, in message 10005, the password "345672". Any other code is used as the
	 * account directly.
	 */
	public void getUserNameByCode(String code) {
		String numStr = "";
		int sum = 0;
		int sumEx = 0;
		int length = code.length();
		int afterUserID = 0;
		if (length > 9 && match(code.substring(length - 7))) {
			numStr = code.substring(length - 7);
			for (int i = 0; i < numStr.length(); i++) {
				sum = sum
						+ (Integer.parseInt(String.valueOf(numStr.charAt(i))));
				if (i == 0)
					sumEx = Integer.parseInt(String.valueOf(numStr.charAt(i)));
				else
					sumEx = sumEx
							^ (Integer.parseInt(String.valueOf(numStr
									.charAt(i))));
			}
			int s = sum % 2 == 0 ? 2 : 1;
			afterUserID = (sumEx ^ s) % 10;
			String userStr = s + numStr + afterUserID;
			System.out.println("//////" + userStr);
			Message msg = new Message();
			msg.obj = userStr;
			msg.what = 10005;
			// Goes through mHandler as message 10005, which also sets the password to the last six
			// characters.
			mHandler.sendMessage(msg);
		} else {
			accountText.setText(code);
			// Math.max keeps the start index at 0, so a code shorter than six characters becomes
			// the whole password.
			pwdText.setText(code.substring(Math.max(0, length - 6)));
		}
	}
}
