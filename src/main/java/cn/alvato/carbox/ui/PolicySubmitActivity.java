/*
 * Collects four text fields, asks for confirmation, then sends them as query parameters of a GET
 * request on a background AsyncTask. submit copies the field texts into instance strings before
 * the task starts, and SetData reads those strings rather than the views. SetData fills policyBean
 * or clears isUser as side effects. onPostExecute reads these to choose between opening
 * PolicyActivity with the bean and one of two error toasts. On success the form is locked by
 * hiding the submit button and disabling the fields.
 */
package cn.alvato.carbox.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.PolicyBean;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.user.UserManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicySubmitActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {

	private RelativeLayout mTop;
	private ImageButton mBack;
	private EditText mEditText1;
	private EditText mEditText2;
	private EditText mEditText3;
	private EditText mEditText4;
	/**
	 * Reset to true before each submission. Only SetData sets it false, when the reply has a code
	 * key, so onPostExecute can tell a no-policy reply from a request or parse failure.
	 */
	private boolean isUser = true;
	/**
	 * Set only by a successful SetData and handed to PolicyActivity as the policyBean extra.
	 */
	private PolicyBean policyBean;

	@Override
	protected void onCreate(Bundle bundle) {
		// Must come before super.onCreate and setContentView, since window features have to be
		// requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		setContentView(R.layout.policy_submit);
		bindViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			// submit runs only after the positive button is pressed, because a successful
			// submission locks the form.
			new AlertDialog.Builder(this)
					.setMessage("请确认信息,提交后将不可更改")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									submit();
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.cancel();
								}
							}).setTitle("提示").show();
			break;
		}
	}

	/**
	 * Snapshots of the four fields taken in submit on the UI thread and read by SetData in the
	 * background.
	 */
	private String name="";
	private String phone="";
	private String car="";
	private String engine="";
	
	protected void submit() {
		name=mEditText1.getText().toString();
		phone=mEditText2.getText().toString();
		car=mEditText3.getText().toString();
		engine=mEditText4.getText().toString();
		isUser = true;
		new AsyncTask<String, Void, Boolean>() {
			protected Boolean doInBackground(String... param) {
				return SetData();
			}

			protected void onPreExecute() {
				CommonHelper.showProgress(PolicySubmitActivity.this, "提交表单信息中...", false);
			}

			protected void onPostExecute(Boolean success) {
				CommonHelper.closeProgress();
				if (success) {
					Toast.makeText(PolicySubmitActivity.this, "表单提交成功", 1500).show();
					findViewById(R.id.submit).setVisibility(View.GONE);
					mEditText1.setEnabled(false);
					mEditText2.setEnabled(false);
					mEditText3.setEnabled(false);
					mEditText4.setEnabled(false);
					startActivity(new Intent(PolicySubmitActivity.this, PolicyActivity.class)
							.putExtra("policyBean", policyBean));
				} else {
					// isUser false means the server replied with a code key; otherwise SetData
					// failed on an exception.
					if (!isUser) {
						Toast.makeText(PolicySubmitActivity.this, "暂无用户的保单信息",
								1500).show();
					} else {
						Toast.makeText(PolicySubmitActivity.this, "网络错误，请稍后再试",
								1500).show();
					}
				}
			}
		}.execute("");
	}

	private void bindViews() {
		mTop = (RelativeLayout) findViewById(R.id.top);
		mBack = (ImageButton) findViewById(R.id.back);
		mEditText1 = (EditText) findViewById(R.id.editText1);
		mEditText2 = (EditText) findViewById(R.id.editText2);
		mEditText3 = (EditText) findViewById(R.id.editText3);
		mEditText4 = (EditText) findViewById(R.id.editText4);
		mBack.setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
	}

	// URL-encodes a query parameter value entered by the user
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	public boolean SetData() {
		String reqUrl;
		// User-entered values pass through encodeParam, so a space or & in a name becomes + or %26
		// instead of splitting the query; sex, brand, carType, carStyle and plate are sent empty.
		reqUrl = "http://www.appserver.example:8081/api.action?cmd=4004"
				+ "&identifier=" + UserManager.getInstance().GetUserName4Push()
				+ "&name="+encodeParam(name)+"&vin="+encodeParam(car)+"&engine="+encodeParam(engine)+"&tel="+encodeParam(phone)
				+"&sex=&brand=&carType=&carStyle=&plate=";
		HttpURLConnection url_con = null;
		try {
			URL url = new URL(reqUrl);
			url_con = (HttpURLConnection) url.openConnection();
			url_con.setRequestMethod("GET");
			url_con.setConnectTimeout(5000);
			url_con.setReadTimeout(5000);
			InputStream in = url_con.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(in,"UTF-8"));
			StringBuffer tempStr = new StringBuffer();
			String tempLine;
			while ((tempLine = rd.readLine()) != null) {
				tempStr.append(tempLine);
			}
			String responseContent = tempStr.toString();
			Log.e("PolicySubmit",responseContent);
			rd.close();
			in.close();
			JSONObject resJson = new JSONObject(responseContent);
			// Any reply holding a code key counts as no policy for this user. Any other reply is
			// mapped whole onto PolicyBean with Gson.
			if (resJson.has("code")) {
				isUser = false;
				return false;
			} else {
				policyBean = new Gson().fromJson(responseContent, PolicyBean.class);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on both returns and after exceptions, so the connection is released on every
			// path.
			if (url_con != null) {
				url_con.disconnect();
			}
		}
		// Reached only after a JSONException or IOException, with isUser still true, so the caller
		// shows the network error toast.
		return false;
	}

}
