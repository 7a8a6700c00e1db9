/*
 * Shows a web page in a WebView, taking the "url", "title" and "tel" strings and the "flag" int
 * from the starting intent. The call button appears and dials "tel" only when flag is 1 and tel is
 * non-empty. Back simply finishes the activity.
 */
package cn.alvato.carbox.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.util.CommonHelper;

/**
 * Shows the page of extra "url" with extra "title" as title. With extra "flag" 1 and a "tel",
 * a call button dials that number.
 */
public class WebViewActivity extends Activity implements View.OnClickListener {
	private String mTel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);

		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		mTel = getIntent().getStringExtra("tel");

		((TextView) findViewById(R.id.title)).setText(title);
		findViewById(R.id.back).setOnClickListener(this);
		View call = findViewById(R.id.call);
		// A missing flag reads as 0, so the button is hidden unless the caller sets flag to 1.
		if (getIntent().getIntExtra("flag", 0) == 1 && !TextUtils.isEmpty(mTel)) {
			call.setVisibility(View.VISIBLE);
			call.setOnClickListener(this);
		} else {
			call.setVisibility(View.GONE);
		}

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a plain WebViewClient set, links followed on the page load inside this WebView and
		// are not handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.call:
			CommonHelper.callPhone(this, mTel);
			break;
		}
	}
}
