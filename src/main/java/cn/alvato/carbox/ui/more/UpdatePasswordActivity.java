/*
 * Lets the logged-in user change their password. There are two input fields, each with a clear
 * button shown only while it holds text, and a checkbox that switches both fields between hidden
 * and visible text. On save, both lengths are checked, the keyboard is hidden, a progress dialog
 * is shown and a DoThread runs the network call on a new thread. The worker posts a 1001 message
 * with the Boolean result and the password it sent to mHandler. mHandler closes the progress
 * dialog, shows the outcome and, on success, stores the new password through UserManager.
 */
package cn.alvato.carbox.ui.more;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.user.UserManager;
import cn.alvato.util.NetWorkUtil;

public class UpdatePasswordActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	private ImageButton goback;
	private Button save;
	private Button delCurrent;
	private Button delNew;
	private EditText currentpwd;
	private EditText newpwd;

	private CheckBox showPwd;

	private void setupViews() {
		goback = (ImageButton) findViewById(R.id.more_pwd_back);
		save = (Button) findViewById(R.id.more_pwd_save);
		delCurrent = (Button) findViewById(R.id.more_pwd_current_del);
		delNew = (Button) findViewById(R.id.more_pwd_new_del);

		currentpwd = (EditText) findViewById(R.id.more_pwd_current);
		newpwd = (EditText) findViewById(R.id.more_pwd_new);

		showPwd = (CheckBox) findViewById(R.id.more_pwd_show);

		save.setOnClickListener(this);
		goback.setOnClickListener(this);
		delCurrent.setOnClickListener(this);
		delNew.setOnClickListener(this);
		showPwd.setOnClickListener(this);

		currentpwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// INVISIBLE rather than GONE keeps the button's space, so the field does not shift
				// when text appears or is cleared.
				if (s != null && s.length() > 0) {
					delCurrent.setVisibility(View.VISIBLE);
				} else {
					delCurrent.setVisibility(View.INVISIBLE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		newpwd.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null && s.length() > 0) {
					delNew.setVisibility(View.VISIBLE);
				} else {
					delNew.setVisibility(View.INVISIBLE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	public  void changePwd() {
		// && stops at the first failure, so an invalid current password shows only its own toast
		// and the new password is not checked.
		if (checkCurPwd() && checkNewPwd()) {
			CommonHelper.hideImputMethode(this);
			CommonHelper.showProgress(this, "正在修改密码......");
			// Both texts are read here on the UI thread and handed to the worker, so the worker
			// never touches the views.
			DoThread t = new UpdatePasswordActivity.DoThread(1, newpwd
					.getText().toString(), currentpwd.getText().toString());
			new Thread(t).start();
		}
	}

	public boolean checkCurPwd() {
		boolean result = false;
		// Inclusive range of 6 to 16 characters: 5 fails with a toast, 6 and 16 pass, and 17
		// fails.
		if (currentpwd.getText().length() >= 6
				&& currentpwd.getText().length() <= 16) {
			result = true;
		} else {
			Toast.makeText(this, "当前密码长度不合法", Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	public boolean checkNewPwd() {
		boolean result = false;
		// Same 6 to 16 inclusive length rule as the current password, with its own toast.
		if (newpwd.getText().length() >= 6 && newpwd.getText().length() <= 16) {
			result = true;
		} else {
			Toast.makeText(this, "密码长度不合法", Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_pwd_back:
			finish();
			break;
		case R.id.more_pwd_save:
			changePwd();
			break;
		case R.id.more_pwd_current_del:
			currentpwd.setText("");
			break;
		case R.id.more_pwd_new_del:
			newpwd.setText("");
			break;
		case R.id.more_pwd_show:
			// The checkbox has already changed state when the click arrives, so isChecked gives
			// the new choice, and it is applied to both fields together.
			if (showPwd.isChecked()) {
				currentpwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				newpwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				currentpwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				newpwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, so it comes before the layout is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_pwd);
		setupViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Holds the request values from its constructor and runs off the UI thread. Only what == 1
	 * does any work.
	 */
	public class DoThread implements Runnable {
		int what = 0;
		Object obj = null;
		String mNewPwd = null;
		String mOldPwd = null;

		public DoThread(int what, String newPwd, String oldPwd) {
			this.what = what;
			mNewPwd = newPwd;
			mOldPwd = oldPwd;
		}

		private boolean ChangePass() {
			// Blocking network call, which is why it runs on the worker thread. The user name
			// comes from the UserManager singleton.
			return NetWorkUtil.ChangePass(UserManager.getInstance()
					.GetUserName(), mNewPwd, mOldPwd);
		}

		@Override
		public void run() {
			switch (what) {
			case 1:
				Boolean bResult = ChangePass();
				// Result is posted back with what + 1000
				Message msg = Message.obtain(mHandler, 1000 + what, bResult);
				msg.getData().putString("newPwd", mNewPwd);
				mHandler.sendMessage(msg);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Created on the UI thread together with the activity, so handleMessage runs on that thread
	 * and may safely show toasts and close the dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// ChangePass returns a primitive boolean that is boxed into msg.obj, so it is never
			// null here.
			Boolean bResult = (Boolean) msg.obj;
			switch (msg.what) {
			case 1001:
				CommonHelper.closeProgress();
				if (bResult) {
					Toast.makeText(UpdatePasswordActivity.this, "密码修改成功",
							Toast.LENGTH_LONG).show();
					// Stores the new password that was sent with the request, not the field's
					// current text, so an edit made while the request runs is not stored.
					UserManager.getInstance().SetPass(
							msg.getData().getString("newPwd"));
					// Saves the updated login user, so later logins use the new password.
					UserManager.getInstance().SaveLoginUser(
							UpdatePasswordActivity.this);
				} else {
					Toast.makeText(UpdatePasswordActivity.this, "密码修改失败",
							Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};

}
