/*
 * Shows one PolicyBean, passed in the launching intent under "policyBean", across six EditText
 * fields; the back button closes the screen. bindViews must run before onCreate fills the fields,
 * because it assigns every view reference that onCreate uses.
 */
package cn.alvato.carbox.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.PolicyBean;

public class PolicyActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {
	private ImageButton mBack;
	private EditText mEditText1;
	private EditText mEditText2;
	private EditText mEditText3;
	private EditText mEditText4;
	private EditText mEditText5;
	private EditText mEditText6;
	private LinearLayout mList;
	private PolicyBean policyBean;
	private RelativeLayout mTop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.policy);
		bindViews();

		Intent intent = getIntent();
		if (intent != null) {
			policyBean = (PolicyBean) intent
					.getSerializableExtra("policyBean");
			mEditText1.setText("保单号:" + policyBean.getVin());
			mEditText2.setText(policyBean.getName());
			mEditText3.setText(policyBean.getVin());
			mEditText4.setText(policyBean.getEngine());
			mEditText5.setText(policyBean.getTel());
			// The system line separator puts the start and end of the validity period on separate
			// lines.
			mEditText6.setText(policyBean.getTimeFrom() + "起"
					+ System.getProperty("line.separator")
					+ policyBean.getTimeTo() + "止");
		}
	}

	private void bindViews() {
		mTop = (RelativeLayout) findViewById(R.id.top);
		mBack = (ImageButton) findViewById(R.id.back);
		mList = (LinearLayout) findViewById(R.id.list);
		mEditText1 = (EditText) findViewById(R.id.editText1);
		mEditText2 = (EditText) findViewById(R.id.editText2);
		mEditText3 = (EditText) findViewById(R.id.editText3);
		mEditText4 = (EditText) findViewById(R.id.editText4);
		mEditText5 = (EditText) findViewById(R.id.editText5);
		mEditText6 = (EditText) findViewById(R.id.editText6);
		mBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so other ids are ignored.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

}
