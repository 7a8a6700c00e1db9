package cn.alvato.carbox.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.gl.android.GlobalVariable;

/**
 * Base of the main screen: registers the activity so that CarBoxApp.exit() finishes it.
 */
public class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalVariable.getInstance().addActivity(this);
	}
}
