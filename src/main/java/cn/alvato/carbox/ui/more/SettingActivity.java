/*
 * Shows and edits three notification switches, each stored as a boolean in the private
 * "client_preferences" file. onCreate opens the preferences before setupViews because every
 * listener and every initial read in setupViews uses mSharedPreferences. Each checkbox writes its
 * own key as soon as it changes. The notification switch also shows or hides the sound and
 * vibration rows, and when it is turned off it writes false to both of their keys.
 */
package cn.alvato.carbox.ui.more;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import cn.alvato.carbox.R;

public class SettingActivity extends Activity implements View.OnClickListener {
	private SharedPreferences mSharedPreferences;

	/**
	 * Gets a new editor from edit() on every change and is overwritten each time, so nothing is
	 * carried between writes.
	 */
	private SharedPreferences.Editor mEditor;

	private Button goback;

	private RelativeLayout mRelaSound;
	private RelativeLayout mRelaVarite;

	private CheckBox mChkNotice;
	private CheckBox mChkSound;
	private CheckBox mChkVarite;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_setting);

		mSharedPreferences = this.getSharedPreferences(
				"client_preferences", Context.MODE_PRIVATE);
		setupViews();

	}

	private void setupViews() {
		goback = (Button) findViewById(R.id.more_about_goback);
		goback.setOnClickListener(this);

		mRelaSound = (RelativeLayout) findViewById(R.id.seeting_sound);
		mRelaVarite = (RelativeLayout) findViewById(R.id.seeting_varite);

		mChkNotice = (CheckBox) findViewById(R.id.chk_notice);
		mChkSound = (CheckBox) findViewById(R.id.chk_sound);
		mChkVarite = (CheckBox) findViewById(R.id.chk_varite);

		mChkNotice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// GONE takes the rows out of the layout, so the rows below them move up while
				// notifications are off.
				mRelaSound.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				mRelaVarite.setVisibility(isChecked ? View.VISIBLE : View.GONE);

				mEditor = mSharedPreferences.edit();
				mEditor.putBoolean(
						"SETTINGS_NOTIFICATION_ENABLED", isChecked);
				// commit writes to storage before returning, so the stored value is current as
				// soon as the handler ends.
				mEditor.commit();
				
				// Turning notifications off also turns off sound and vibration
				if (!isChecked) {
					mEditor = mSharedPreferences.edit();
					mEditor.putBoolean(
							"SETTINGS_SOUND_ENABLED", isChecked);
					mEditor.putBoolean(
							"SETTINGS_VIBRATE_ENABLED", isChecked);
					mEditor.commit();
				}
			}
		});

		// A missing key reads as true, so on a first launch all three switches start on.
		boolean isNoticed = mSharedPreferences.getBoolean(
				"SETTINGS_NOTIFICATION_ENABLED", true);
		// The listener is attached before this call, so if setChecked changes the box's state, the
		// listener runs and updates the row visibility and the stored flags.
		mChkNotice.setChecked(isNoticed);

		mChkSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mEditor = mSharedPreferences.edit();
				mEditor.putBoolean("SETTINGS_SOUND_ENABLED", isChecked);
				mEditor.commit();
			}
		});

		// Read after the notification box is set, so this shows whatever the notification listener
		// may just have written.
		boolean isSound = mSharedPreferences.getBoolean(
				"SETTINGS_SOUND_ENABLED", true);
		mChkSound.setChecked(isSound);

		mChkVarite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mEditor = mSharedPreferences.edit();
				mEditor.putBoolean("SETTINGS_VIBRATE_ENABLED", isChecked);
				mEditor.commit();
			}
		});

		boolean isVibrate = mSharedPreferences.getBoolean(
				"SETTINGS_VIBRATE_ENABLED", true);
		mChkVarite.setChecked(isVibrate);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled here, and it closes the screen.
		switch (v.getId()) {
		case R.id.more_about_goback:
			finish();
			break;
		}

	}
}
