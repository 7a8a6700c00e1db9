/*
 * Draws one LineView chart of a diary measure, over either the days of a month or the months of a
 * year, from the current user's DiaryInfo or DiaryMonth rows in carbox.db. The flag chooses the
 * measure through CarDiaryActivity.getData. newInstance keeps one fragment per flag in a static
 * map until destroy clears it. onCreateView finds the notice and container views first, because
 * building the chart also toggles them. refresh swaps in a new date and mode and rebuilds the
 * chart in place.
 */
package cn.alvato.carbox.ui.car;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.DiaryInfo;
import cn.alvato.carbox.data.DiaryMonth;
import cn.alvato.user.UserManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.gl.android.customview.charview.LineView;
import org.gl.android.utils.AndroidUtil;

public final class ChartFragment extends Fragment {
	private static final String KEY_MONTH = "ChartFragment:Month";
	private static final String KEY_FLAG = "ChartFragment:Flag";
	/**
	 * Shared by all instances; it holds the fragment for each flag so that newInstance returns the
	 * same object.
	 */
	private static Map<Integer, ChartFragment> mFragList = new HashMap<Integer, ChartFragment>();
	private boolean mIsYear = false;
	private Calendar mCalendar;
	private TextView mTxtNotice;
	private LineView mChartView;
	private LinearLayout mLinearLayout;
	private int mFlag;
	private double mMaxY = 0;
	private double mMinY = -1;

	public static void destroy() {
		mFragList.clear();
	}

	public static ChartFragment newInstance(int flag, String month) {
		ChartFragment fragment;
		// A cached fragment is returned unchanged, so the month argument is used only the first
		// time a flag is seen; refresh is how its date changes afterwards.
		if (mFragList.containsKey(flag)) {
			fragment = mFragList.get(flag);
		} else {
			fragment = new ChartFragment();
			fragment.mFlag = flag;
			fragment.mCalendar = CarDiaryActivity.String2Calendar(month);
			mFragList.put(flag, fragment);
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a restore, the flag and month come from the state written in onSaveInstanceState
		// instead of the fields newInstance set.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_FLAG)) {
				mFlag = savedInstanceState.getInt(KEY_FLAG);
			}
			if (savedInstanceState.containsKey(KEY_MONTH)) {
				String strMonth = savedInstanceState.getString(KEY_MONTH);
				mCalendar = CarDiaryActivity.String2Calendar(strMonth);
			}
		}
	}

	/**
	 * Chart width and height, both 320 dp converted to pixels.
	 */
	int h_lineview = AndroidUtil.dipToPx(320);
	int w_lineview = AndroidUtil.dipToPx(320);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cardiary_item, null);
		mTxtNotice = (TextView) v.findViewById(R.id.chart_notice);
		mLinearLayout = (LinearLayout) v.findViewById(R.id.chart_show);
		// Must run after mTxtNotice and mLinearLayout are found, since building the dataset sets
		// their visibility.
		mChartView = creatLineView();

		mLinearLayout.addView(mChartView);
		return v;
	}

	private LineView creatLineView() {
		LineView lineView = new LineView(getActivity());
		lineView.initValue(w_lineview, h_lineview, getDateDemoDataset());
		// The host activity gets detail callbacks only if it implements the listener.
		if (getActivity() instanceof LineView.onShowDetailInfo) {
			lineView.setOnShowDetailInfo((LineView.onShowDetailInfo) getActivity());
		}
		return lineView;
	}

	private int[][] getDateDemoDataset() {
		FinalDb db = FinalDb
				.create(getActivity(), "carbox.db");
		// Only slot mFlag is filled, so the flag must be between 0 and 10; the outer index just
		// picks that slot.
		int[][][] mDataset = new int[11][1][];
		if (!mIsYear) {
			List<DiaryInfo> lsInfo = db.findAllByWhere(
					DiaryInfo.class, "userid='"
					+ String.valueOf(UserManager.getInstance().GetUserName4Push()).replace("'", "''")
					+ "' and month='"
					+ CarDiaryActivity.getMonthString(mCalendar)+"'");

			Calendar calen;
			mCalendar.getActualMaximum(Calendar.DATE);
			// One slot per day of the calendar's month, 28 to 31; days without a row stay 0.
			mDataset[mFlag][0] = new int[mCalendar
					.getActualMaximum(Calendar.DATE)];
			for (int i = 0; i < lsInfo.size(); i++) {
				DiaryInfo info = lsInfo.get(i);
				Calendar.getInstance();
				String strCarlendar = info.getDateTime();
				calen = CarDiaryActivity.String2Calendar(strCarlendar);
				System.out.println("Calendar at DiaryInfo"
						+ info.getDateTime());
				int day = calen.get(Calendar.DATE);
				String data = CarDiaryActivity.getData(mFlag, info);
				System.out.println("data at type:" + mFlag + ":" + data);
				double valueData;
				// Empty or "null" text counts as 0; other values are parsed as double and
				// truncated by the int cast, so 12.7 plots as 12.
				if (data == null||data ==""||data.length() ==0||data.equalsIgnoreCase("null"))
					valueData = 0;
				else
					valueData = Double.parseDouble(data);
				// The day of month starts at 1, so day 1 lands in slot 0; a second row for the
				// same day overwrites the first.
				mDataset[mFlag][0][calen.get(Calendar.DATE) - 1] = (int) valueData;
			}
		} else {
			Calendar calen;
			// The like pattern matches every stored month string that begins with the calendar's
			// year.
			List<DiaryMonth> ls = db.findAllByWhere(
					DiaryMonth.class, "month like '"
					+ mCalendar.get(Calendar.YEAR)
					+ "%' and userid='"
					+ String.valueOf(UserManager.getInstance().GetUserName4Push()).replace("'", "''")
					+ "'");
			// Twelve slots indexed by Calendar.MONTH, which is zero-based, so January is slot 0;
			// rows whose isFlag is false leave their slot at 0.
			mDataset[mFlag][0] = new int[12];
			for (int i = 0; i < ls.size(); i++) {
				String data = CarDiaryActivity.getData(mFlag, ls.get(i));
				DiaryMonth info = ls.get(i);
				Calendar.getInstance();
				System.out.println("Calendar at DiaryInfo"
						+ info.getMonth());
				calen = CarDiaryActivity.String2Calendar(info.getMonth());
				if (ls.get(i).isFlag()) {
					double valueData;
					if (data == null || data ==""||
							data.length() ==0||
							data.equalsIgnoreCase("null"))
						valueData = 0;
					else
						valueData = Double.parseDouble(data);
					mDataset[mFlag][0][calen
							.get(Calendar.MONTH)] = (int) valueData;
				}
			}
		}
		if (mDataset[mFlag] == null
				|| mDataset[mFlag].length == 0) {
			mLinearLayout.setVisibility(View.GONE);
			mTxtNotice.setVisibility(View.VISIBLE);
		} else {
			mLinearLayout.setVisibility(View.VISIBLE);
			mTxtNotice.setVisibility(View.GONE);
		}
		return mDataset[mFlag];
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_FLAG, mFlag);
		// The month is saved in getMonthString form so that onCreate can parse it back with
		// String2Calendar.
		outState.putString(KEY_MONTH,
				CarDiaryActivity.getMonthString(mCalendar));
	}

	public void refresh(String date, boolean isYear) {
		mCalendar = CarDiaryActivity.String2Calendar(date);
		mIsYear = isYear;
		// Before onCreateView there is no view to rebuild; the new date and mode are used when the
		// chart is first created.
		if (mLinearLayout != null) {
			mLinearLayout.removeView(mChartView);
			mChartView = creatLineView();
			mLinearLayout.addView(mChartView);
		}
	}

}
