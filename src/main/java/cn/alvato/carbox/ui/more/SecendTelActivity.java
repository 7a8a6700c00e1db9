/*
 * Edits an emergency contact's name and phone number. onCreate wires the views, then Initdata
 * requests the stored contact with cmd 3008 and fills both fields from the nextTel and
 * nextUserName keys. Save runs checkNewName, hides the keyboard and calls updatedata. updatedata
 * sends both values, URL-encoded, with cmd 3009. It finishes the activity once the reply is
 * handled, whether or not the reply parses. Both requests identify the user with UserManager's
 * GetUserName4Push value.
 */
package cn.alvato.carbox.ui.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.common.AjaxCallbackProxy;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.user.UserManager;
import cn.alvato.util.NetWorkUtil;

import net.tsz.afinal.FinalHttp;

import org.gl.android.utils.Tip;
import org.json.JSONObject;

public class SecendTelActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {
	private ImageButton goback;
	private Button save;
	private EditText nikename;
	private EditText tel;
	private Button del;
	private Button del_tel;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message message) {
			Boolean b = (Boolean) message.obj;
			switch (message.what) {
			// result of DoThread action 1
			case 1001:
				CommonHelper.closeProgress();
				if (b.booleanValue()) {
					Toast.makeText(SecendTelActivity.this, "修改成功",
							Toast.LENGTH_LONG).show();
					UserManager.getInstance().SetNickName(
							nikename.getText().toString());
					Intent intent = new Intent();
					intent.setAction("cn.alvato.USER_CHANGE");
					sendBroadcast(intent);
				} else
					Toast.makeText(SecendTelActivity.this, "修改失败",
							Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_secend_tel);
		setupViews();
		Initdata();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Checks the name first, then the phone, and the first problem shows a toast and returns
	 * false. The result is true only when the name passes CommonHelper.checkNickName and the phone
	 * is non-empty and made of digits only.
	 */
	public boolean checkNewName() {
		boolean b = false;
		String s = this.nikename.getText().toString();
		if (s != null && s.length() > 0) {
			if (CommonHelper.checkNickName(this, s)) {
			} else {
				Toast.makeText(SecendTelActivity.this, "姓名只能为汉字，字母，数字",
						Toast.LENGTH_SHORT).show();
				return b;
			}
		} else {
			if (TextUtils.isEmpty(s)) {
				Toast.makeText(SecendTelActivity.this, "请输入正确的姓名",
						Toast.LENGTH_SHORT).show();
				return b;
			}
		}

		String t = this.tel.getText().toString();
		if (t != null && t.length() > 0) {
			// isDigitsOnly rejects any non-digit character, so a leading plus sign, a space or a
			// dash fails.
			if (TextUtils.isDigitsOnly(t)) {
			} else {
				Toast.makeText(SecendTelActivity.this, "电话只能是数字",
						Toast.LENGTH_SHORT).show();
				return b;
			}
		} else {
			if (TextUtils.isEmpty(t)) {
				Toast.makeText(SecendTelActivity.this, "请输入正确号码",
						Toast.LENGTH_SHORT).show();
				return b;
			}
		}
		b = true;
		return b;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.more_name_back:
			finish();
			break;

		case R.id.more_name_save:
			saveNickName();
			break;
		case R.id.more_name_del:
			// Each clear button empties only its own field. The field's watcher then hides that
			// button.
			this.nikename.setText("");
			break;
		case R.id.more_tel_del:
			this.tel.setText("");
			break;
		default:
			break;
		}
	}

	public void saveNickName() {
		if (checkNewName()) {
			CommonHelper.hideImputMethode(this);
			// The values are read right after validation, so the request sends exactly the text
			// that was checked.
			updatedata(nikename.getText().toString(), tel.getText().toString());
		} else
			return;

	}

	/**
	 * For action 1, runs the nickname change with obj as the new name and posts code what + 1000,
	 * here 1001, to mHandler.
	 */
	public class DoThread implements Runnable {

		int what = 0;
		Object obj = null;

		public DoThread(int what, Object obj) {
			this.what = what;
			this.obj = obj;
		}

		private boolean ChangeNickName() {
			return NetWorkUtil.ChangeNickName(UserManager.getInstance()
					.GetUserName(), (String) this.obj);
		}

		@Override
		public void run() {
			switch (what) {
			case 1:
				boolean bret = ChangeNickName();
				Message m = Message.obtain(mHandler, this.what + 1000,
						bret);
				mHandler.sendMessage(m);
			}
		}
	}

	public void setupViews() {
		goback = (ImageButton) findViewById(R.id.more_name_back);
		save = (Button) findViewById(R.id.more_name_save);
		del = (Button) findViewById(R.id.more_name_del);
		del_tel = (Button) findViewById(R.id.more_tel_del);
		goback.setOnClickListener(this);
		save.setOnClickListener(this);
		del.setOnClickListener(this);
		del_tel.setOnClickListener(this);
		nikename = (EditText) findViewById(R.id.more_name_input);
		nikename.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null && s.length() > 0) {
					del.setVisibility(View.VISIBLE);
				} else {
					del.setVisibility(View.INVISIBLE);
				}
			}
		});
		// The phone field gets its own watcher, which shows or hides del_tel the same way the name
		// watcher handles del.
		tel = (EditText) findViewById(R.id.more_tel_input);
		tel.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null && s.length() > 0) {
					del_tel.setVisibility(View.VISIBLE);
				} else {
					del_tel.setVisibility(View.INVISIBLE);
				}
			}
		});

		((TextView) findViewById(R.id.title)).setText("紧急联系人");
	}

	private void Initdata() {
		FinalHttp finalhttp = new FinalHttp();
		// The response is parsed as a JSON object. A missing key gives an empty string through
		// optString, which empties that field.
		finalhttp.get("http://www.carbox-api.example:8081/api.action"
				+  "?cmd=3008&userid=" + UserManager.getInstance().GetUserName4Push(),
				new AjaxCallbackProxy<String>(this) {
					public void onSuccess(String t) {
						super.onSuccess(t);
						try {
							JSONObject jo = new JSONObject(t);
							tel.setText(jo.optString("nextTel"));
							nikename.setText(jo.optString("nextUserName"));
						} catch (Exception e) {
							e.printStackTrace();
							// A parse error goes to onFailure, the same callback a failed request
							// reaches.
							onFailure(e, "err:");
						}
					}
				});
	}

	private void updatedata(String name, String tel) {
		FinalHttp finalhttp = new FinalHttp();
		// Uri.encode percent-encodes both values, so a space, an ampersand or non-ASCII text
		// cannot split the query; a space, for example, is sent as %20.
		finalhttp.get("http://www.carbox-api.example:8081/api.action"
				+ "?cmd=3009&userid=" 
						+ UserManager.getInstance().GetUserName4Push() + "&nextTel=" + Uri.encode(tel)
				+ "&nextUserName=" + Uri.encode(name), new AjaxCallbackProxy<String>(this) {
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject jo = new JSONObject(t);
					// Any reply that parses as a JSON object counts as saved. None of its fields
					// are read.
					Tip.show("保存成功");
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(e, "err:");
					// On a parse error the screen still closes, after the failure has been passed
					// to onFailure.
					finish();
				}
			}
		});
	}
}
