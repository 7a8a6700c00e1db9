package cn.alvato.carbox.ui.more;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.util.CommonHelper;

public class AboutActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {
	private ImageButton goback;
	private TextView m_version;
	private Button m_web;
	private Button m_weibo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about);
		setupViews();
	}

	private void setupViews() {
		goback = (ImageButton) findViewById(R.id.more_about_goback);
		m_version = (TextView) findViewById(R.id.copyright);
		goback.setOnClickListener(this);
		String ver = CommonHelper.getAppVersionName(this, "");
		TextView txtView = (TextView) findViewById(R.id.software_version);
		// A version name such as 2.1 shows as V2.1.
		txtView.setText(String.format("V%s", ver));

		m_version.setText(String.format(getString(R.string.more_about_copyright),
				ver));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_about_goback:
			this.finish();
			break;
		default:
			break;
		}
	}

}
