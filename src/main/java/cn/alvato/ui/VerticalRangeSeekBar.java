/*
 * Combines a vertical seek bar with a label, and maps the bar's 0–1000 progress to a speed from 1
 * to 100 that is shown only while the user drags. The no-argument constructor inflates its own
 * layout with the application context.
 */
package cn.alvato.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.alvato.carbox.CarBoxApp;
import cn.alvato.carbox.R;

public class VerticalRangeSeekBar extends LinearLayout {
	private VerticalSeekBar seekBar;
	private TextView textView;
	private int mSpeed = 1;

	public VerticalRangeSeekBar() {
		super(CarBoxApp.getApplication().getApplicationContext());
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.rangeseekbarvertical, this, true);
		seekBar = (VerticalSeekBar) findViewById(R.id.vertical_seek_bar);
		// The 1000 maximum fixes the input range of the curve in onProgressChanged.
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(rangeSeekBarListener);
		textView = (TextView) findViewById(R.id.vertical_seek_bar_text);
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor registers it.
	 */
	final VerticalSeekBar.OnSeekBarChangeListener rangeSeekBarListener = new VerticalSeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(VerticalSeekBar seekBar) {
			textView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			textView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, int progress,
				boolean fromUser) {
			// The curve is quadratic: round(p²/1000)/10, truncated. Progress 1000 gives 100, 300
			// gives 9, and 50 gives round(2.5)=3, then 0.3, which truncates to 0.
			mSpeed = ((int) (Math.round((float) (Math.pow(progress, 2)) / 1000f) / 10f));
			// Low progress truncates to 0, so the speed is raised to a minimum of 1.
			if (mSpeed == 0) {
				mSpeed = 1;
			}
			textView.setText(mSpeed + " 速度");
		}
	};
}
