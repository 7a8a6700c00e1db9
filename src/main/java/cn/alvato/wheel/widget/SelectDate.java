package cn.alvato.wheel.widget;

import java.util.Calendar;
import java.util.Locale;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Popup (a PopupWindow) with year, month and day wheels, starting at today. "确定" hands the chosen date as
 * "yyyy-MM-dd" to the listener and closes the popup; "取消" only closes it.
 */
public class SelectDate {
	private static final int YEARS = 30;

	private PopupWindow mPopup;
	private WheelView mYear;
	private WheelView mMonth;
	private WheelView mDay;
	private int mStartYear;

	public SelectDate(Context context, final SelectDateListener listener) {
		Calendar today = Calendar.getInstance();
		mStartYear = today.get(Calendar.YEAR) - YEARS + 1;

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(context);
		cancel.setText("取消");
		Button ok = new Button(context);
		ok.setText("确定");
		View space = new View(context);
		bar.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		bar.addView(space, new LinearLayout.LayoutParams(0, 1, 1.0f));
		bar.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout wheels = new LinearLayout(context);
		wheels.setOrientation(LinearLayout.HORIZONTAL);
		wheels.setGravity(Gravity.CENTER_HORIZONTAL);
		mYear = new WheelView(context);
		mYear.setAdapter(new NumericAdapter(mStartYear, YEARS, "年"));
		mMonth = new WheelView(context);
		mMonth.setAdapter(new NumericAdapter(1, 12, "月"));
		mDay = new WheelView(context);
		wheels.addView(mYear, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		wheels.addView(mMonth, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		wheels.addView(mDay, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mYear.setCurrentItem(today.get(Calendar.YEAR) - mStartYear);
		mMonth.setCurrentItem(today.get(Calendar.MONTH));
		updateDays();
		mDay.setCurrentItem(today.get(Calendar.DAY_OF_MONTH) - 1);

		OnWheelChangedListener monthChanged = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		mYear.addChangingListener(monthChanged);
		mMonth.addChangingListener(monthChanged);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopup.dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSelectDate(getDate());
				mPopup.dismiss();
			}
		});

		mPopup = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				true);
		mPopup.setOutsideTouchable(true);
		mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Shows the popup in the window of parent, placed by gravity and the offsets x, y.
	 */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		mPopup.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * The chosen date as "yyyy-MM-dd".
	 */
	private String getDate() {
		return String.format(Locale.US, "%04d-%02d-%02d", mStartYear + mYear.getCurrentItem(),
				mMonth.getCurrentItem() + 1, mDay.getCurrentItem() + 1);
	}

	/**
	 * Gives the day wheel the days of the chosen month.
	 */
	private void updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(mStartYear + mYear.getCurrentItem(), mMonth.getCurrentItem(), 1);
		mDay.setAdapter(new NumericAdapter(1, c.getActualMaximum(Calendar.DAY_OF_MONTH), "日"));
	}

	/**
	 * count numbers from first, each followed by label.
	 */
	private static class NumericAdapter implements WheelAdapter {
		private int first;
		private int count;
		private String label;

		NumericAdapter(int first, int count, String label) {
			this.first = first;
			this.count = count;
			this.label = label;
		}

		@Override
		public int getItemsCount() {
			return count;
		}

		@Override
		public String getItem(int index) {
			return (first + index) + label;
		}

		@Override
		public int getMaximumLength() {
			return getItem(count - 1).length();
		}
	}
}
