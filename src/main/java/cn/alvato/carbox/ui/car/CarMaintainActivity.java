/*
 * Lets the user edit the car's maintenance and due dates for the current user, then saves them.
 * onCreate loads the user's stored CarMaintainDataInfo, or starts a new one, and fills the fields.
 * Date fields open a date picker through onClick and pickDate. save() checks the input and copies
 * the fields into mInfo. It then posts mInfo as JSON, and only after a successful reply inserts or
 * updates the local row and finishes with RESULT_OK.
 */
package cn.alvato.carbox.ui.car;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.CarInfoSettingBy4s;
import cn.alvato.carbox.data.CarMaintainDataInfo;
import cn.alvato.carbox.data.Constant;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.user.UserManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保养设置: edits the maintenance date and mileage, the current mileage and the inspection,
 * insurance and licence dates, saves them on the server (cmd 3001) and in the local table the
 * car page reads, and returns RESULT_OK.
 */
public class CarMaintainActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	/**
	 * Shared by pickDate to parse a field's current text and matching the "%d-%02d-%02d" text that
	 * onDateSet writes, so a date that was picked can be parsed again.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private CarMaintainDataInfo mInfo;
	private EditText mCurrentMile;
	private EditText mNextMile;
	private TextView mNextTime;
	private TextView mNjDate;
	private TextView mXbDate;
	private TextView mJznjDate;
	private TextView mJzghDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must come before setContentView, which is why it sits ahead of super.onCreate and
		// the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_maintain);

		mCurrentMile = (EditText) findViewById(R.id.now_milege);
		mNextMile = (EditText) findViewById(R.id.txtbylc);
		mNextTime = (TextView) findViewById(R.id.txtbyrq);
		mNjDate = (TextView) findViewById(R.id.txtnjrq);
		mXbDate = (TextView) findViewById(R.id.txtxbrq);
		mJznjDate = (TextView) findViewById(R.id.txtjznjrq);
		mJzghDate = (TextView) findViewById(R.id.txtjzghrq);
		mNextTime.setOnClickListener(this);
		mNjDate.setOnClickListener(this);
		mXbDate.setOnClickListener(this);
		mJznjDate.setOnClickListener(this);
		mJzghDate.setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
		findViewById(R.id.goback).setOnClickListener(this);

		String userid = UserManager.getInstance().GetUserName4Push();
		List<CarMaintainDataInfo> ls = mFinalDb.findAll(CarMaintainDataInfo.class);
		// There is no break, so if several stored rows share this userid, the last one in findAll
		// order is the one edited.
		for (CarMaintainDataInfo info : ls) {
			if (userid.equals(info.getUserid())) {
				mInfo = info;
			}
		}
		// With no stored row, the mileage fields stay blank, and a blank field counts as 0 in
		// getMile.
		if (mInfo == null) {
			mInfo = new CarMaintainDataInfo();
			mInfo.setUserid(userid);
		} else {
			// Mileages are shown only for an existing row. The five date views are filled for both
			// cases, empty or null for a new record.
			mCurrentMile.setText(String.valueOf(mInfo.getCurrentMile()));
			mNextMile.setText(String.valueOf(mInfo.getNextMile()));
		}
		mNextTime.setText(mInfo.getNextTime());
		mNjDate.setText(mInfo.getNjDate());
		mXbDate.setText(mInfo.getXbDate());
		mJznjDate.setText(mInfo.getJznjDate());
		mJzghDate.setText(mInfo.getJzghDate());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.submit:
			save();
			break;
		default:
			if (v instanceof TextView) {
				pickDate((TextView) v);
			}
			break;
		}
	}

	private void pickDate(final TextView view) {
		Calendar c = Calendar.getInstance();
		try {
			// Empty or unparsable text throws ParseException, so the picker opens on today's date.
			c.setTime(mDateFormat.parse(view.getText().toString()));
		} catch (ParseException e) {
			// 没有设置过, 从今天开始选
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				// DatePicker months count from 0, so month 0 is written as "-01-".
				view.setText(String.format("%d-%02d-%02d", year, month + 1, day));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * A blank field gives 0. Text that is not an int, such as "12.5" or a value above
	 * Integer.MAX_VALUE, throws NumberFormatException, which save() turns into a toast.
	 */
	private int getMile(EditText edit) {
		String text = edit.getText().toString().trim();
		return text.length() == 0 ? 0 : Integer.parseInt(text);
	}

	/**
	 * The checks run in this order: mileages, next maintenance date, then network. A failed check
	 * returns before any date field is copied into mInfo, although both mileages may already be
	 * set on it.
	 */
	private void save() {
		try {
			mInfo.setCurrentMile(getMile(mCurrentMile));
			mInfo.setNextMile(getMile(mNextMile));
		} catch (NumberFormatException e) {
			Toast.makeText(this, "请输入正确的公里数", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(mNextTime.getText())) {
			Toast.makeText(this, "请设置下次保养时间", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!CommonHelper.checkNetwork(this)) {
			Toast.makeText(this, "您手机网络连接未打开", Toast.LENGTH_SHORT).show();
			return;
		}
		mInfo.setNextTime(mNextTime.getText().toString());
		mInfo.setNjDate(mNjDate.getText().toString());
		mInfo.setXbDate(mXbDate.getText().toString());
		mInfo.setJznjDate(mJznjDate.getText().toString());
		mInfo.setJzghDate(mJzghDate.getText().toString());
		// 现在公里数对应的4s店里程, 车辆页据此推算当前公里数
		List<CarInfoSettingBy4s> ls = mFinalDb.findAll(CarInfoSettingBy4s.class);
		for (CarInfoSettingBy4s info : ls) {
			// The 4S mileage is taken from the last stored CarInfoSettingBy4s row with the same
			// userid. With no match, currentMile4s keeps whatever value mInfo already holds.
			if (mInfo.getUserid().equals(info.getUserid())) {
				mInfo.setCurrentMile4s(info.getMileage());
			}
		}

		// Only fields marked @Expose in CarMaintainDataInfo reach the server, so a new field must
		// carry that annotation to be sent.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		RequestParams params = new RequestParams();
		params.put("json", gson.toJson(mInfo, CarMaintainDataInfo.class));
		CommonHelper.showProgress(this, "正在保存", false);
		AsyncHttpClient client = new AsyncHttpClient();
		// The timeout is 20 seconds. A timeout ends in onFailure, which closes the progress
		// dialog.
		client.setTimeout(20 * 1000);
		client.post(String.format("%scmd=%d", "http://www.vendor.example:8081/api.action?",
				Constant.JAVA_CMD_BYLC), params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				CommonHelper.closeProgress();
				try {
					// Any reply that contains a "code" key counts as a failure, whatever its
					// value. A reply that is not JSON also fails, and the local row is then left
					// unchanged.
					if (new JSONObject(response).has("code")) {
						Toast.makeText(CarMaintainActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (JSONException e) {
					Toast.makeText(CarMaintainActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
					return;
				}
				// An id of 0 means this record has not been stored locally yet, so it is inserted
				// rather than updated.
				if (mInfo.getId() != 0) {
					mFinalDb.update(mInfo);
				} else {
					mFinalDb.save(mInfo);
				}
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(Throwable e, String response) {
				CommonHelper.closeProgress();
				Toast.makeText(CarMaintainActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
