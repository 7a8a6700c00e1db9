/*
 * Lets the user store one of two phone numbers per account in the client_preferences store. With a
 * help extra on the intent, the key is the user name plus _help and any entry made of digits is
 * accepted; otherwise the key is the user name alone and the number must pass isMobile. onCreate
 * reads the saved value into whichever field is shown and hides the other. onClick saves under the
 * same key and closes the screen only when the check passes.
 */
package cn.alvato.carbox.ui.car;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.alvato.carbox.R;
import cn.alvato.user.UserManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gl.android.utils.Tip;

public class CarPhoneSetActivity extends Activity implements View.OnClickListener {
	private ImageButton mBack;
	private Button mSave;
	private Button mDel;
	private EditText m_phone;
	private EditText m_phone1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_car_yinshen);
		setUpView();
		SharedPreferences sharedPre = getSharedPreferences(
				"client_preferences", MODE_PRIVATE);
		if (getIntent().hasExtra("help")) {
			String phone = sharedPre.getString(UserManager.getInstance()
					.GetUserName()
					+ "_help", null);
			if (phone != null && phone != "") {
				m_phone1.setText(phone);
			}
			this.findViewById(R.id.textView2).setVisibility(View.VISIBLE);
			this.findViewById(R.id.textView1).setVisibility(View.GONE);
			m_phone.setVisibility(View.GONE);
			m_phone1.setVisibility(View.VISIBLE);
		} else {
			String phone = sharedPre.getString(UserManager.getInstance()
					.GetUserName(), null);
			if (phone != null && phone != "") {
				m_phone.setText(phone);
			}
			this.findViewById(R.id.textView2).setVisibility(View.GONE);
			this.findViewById(R.id.textView1).setVisibility(View.VISIBLE);
			m_phone1.setVisibility(View.GONE);
			m_phone.setVisibility(View.VISIBLE);
		}
	}

	private void setUpView() {
		mBack = (ImageButton) findViewById(R.id.set_back);
		mSave = (Button) findViewById(R.id.set_save);
		mDel = (Button) findViewById(R.id.set_del);
		m_phone = (EditText) findViewById(R.id.set_input);
		m_phone1 = (EditText) findViewById(R.id.set_input1);
		mBack.setOnClickListener(this);
		mSave.setOnClickListener(this);
		mDel.setOnClickListener(this);

		// Only the main field is watched, so the clear button's visibility follows that field, and
		// typing in the help field does not change it.
		m_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null && s.length() > 0) {
					mDel.setVisibility(View.VISIBLE);
				} else {
					mDel.setVisibility(View.INVISIBLE);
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

	private boolean checkPhone(String phone) {
		return true;
	}

	/**
	 * matches() needs the whole string to fit one branch: 1, then 3, 5, 8, 45 or 47, then 8 or 9
	 * digits, such as 13 followed by nine digits, 11 in all; or 0, a digit from 1 to 9 and 9 or 10
	 * more digits.
	 */
	public static boolean isMobile(String mobile) {
		Pattern p = Pattern
				.compile("^(1(3|5|8|4[57])\\d{8,9})|(0[1-9]\\d{9,10})$");
		Matcher m = p.matcher(mobile);
		return m.matches();
	}

	public static boolean isNum(String mobile) {
		// The star lets an empty string match, so an empty help number passes and is saved.
		Pattern p = Pattern.compile("^[0-9]*$");
		Matcher m = p.matcher(mobile);
		return m.matches();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_del: {
			// Clears only the main field, never the help field.
			m_phone.setText("");
		}
			break;
		case R.id.set_save: {
			if (getIntent().hasExtra("help")) {
				String phone1 = m_phone1.getText().toString();

				if (isNum(phone1)) {
					SharedPreferences sharedPre = getSharedPreferences(
							"client_preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPre.edit();
					editor.putString(UserManager.getInstance().GetUserName()
							+ "_help", phone1);
					// commit writes synchronously, so the value is stored before finish closes the
					// screen.
					editor.commit();
					Tip.show("保存成功");
					finish();
				} else {
					Tip.show("请输入纯数字的号码");
				}

			} else {
				String phone = m_phone.getText().toString();
				if (isMobile(phone)) {
					SharedPreferences sharedPre = getSharedPreferences(
							"client_preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPre.edit();
					editor.putString(UserManager.getInstance().GetUserName(),
							phone);
					editor.commit();
					Tip.show("保存成功");
					finish();
				} else {
					// When the check fails, the screen stays open with the entry left as typed.
					Tip.show("请输入正确的手机号码");
				}

			}

		}
			break;
		case R.id.set_back: {
			finish();
		}
			break;
		default:
			break;
		}

	}
}
