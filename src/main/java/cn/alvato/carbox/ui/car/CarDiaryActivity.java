/*
 * Shows one user's driving diary for a single month or a whole year. It shows a per-day or
 * per-month list, one chart page for each of eleven measures, and a summary line above them. Data
 * comes from a SOAP service as JSON, is parsed with Gson and cached in a FinalDb SQLite database
 * keyed by user and a first-of-month string; the lists are always read back from that cache.
 * mCalendar holds the shown period and is shared by the UI thread, GetDataTask and the refresh
 * methods, so initData has to run after every change to it. One month is fetched by GetDataTask, a
 * whole year by a DownLoadYearData thread that reports back to mHandler with message 10001.
 */
package cn.alvato.carbox.ui.car;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.DiaryInfo;
import cn.alvato.carbox.data.DiaryMonth;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.adapter.DiaryAdapter;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.friend.common.Tips;
import cn.alvato.ui.SlideBar;
import cn.alvato.user.UserManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.reflect.ClassUtils;

import org.gl.android.customview.charview.LineView;
import org.gl.android.customview.viewpager.PagerSlidingTabStrip;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CarDiaryActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener<ExpandableListView>, LineView.onShowDetailInfo, FinalDb.DbUpdateListener {
	/**
	 * The eleven measures in pager order; an index into this array matches the cases of both
	 * getData overloads, RefreshMonthData and the entries of uints.
	 */
	private static final String[] TITLE = { "行驶里程", "晚上行驶里程", "行驶时间", "晚上行驶时间", "平均油耗",
			"平均速度", "最高速度", "超速行驶时间", "急加速", "急减速", "疲劳驾驶次数" };
	/**
	 * Unit suffix for each measure, in the same order as TITLE; showDetailInfo picks the entry for
	 * the current pager page.
	 */
	private String [] uints = {"km", "km", "h", "h", "升/百公里", "km/h", "km/h", "h", "次", "次", "次"};
	private LinearLayout mLinearList;// 列表
	private View mLinearChart;// 图表

	private TextView mYear, mMonth;

	private FinalDb mFinalDb;

	/**
	 * Set when GetYear opened a progress dialog for a year download; message 10001 closes the
	 * dialog only when this is set, then clears it.
	 */
	private boolean mIsYearBlocking = false;

	private DiaryAdapter mAdapter;
	private SlideBar mSlideBar;
	private TextView float_letter;
	private TextView mDiaryDate;
	private TextView mDiaryDate1;
	private Calendar mCalendar;
	private CheckBox mChkMonthYear;
	/**
	 * Cached summary row of the shown month, or null while that month is not in the database yet.
	 */
	private DiaryMonth mDiaryMonth;
	/**
	 * Totals over every flagged month of the shown year, rebuilt in getData; message 10001 sets it
	 * to null so freshly saved months are summed again.
	 */
	private DiaryMonth mDiaryYear;
	private TextView mTitle;
	public static FragmentManager mFragmentManager;
	private GoogleMusicAdapter mFragAdapter;
	private ViewPager mPager;
	
	private TextView mText1;
	private TextView mText2;

	// the list is scrolled to its end only on the first refresh
	private int scrollDone = 0;

	/**
	 * Runs on the UI thread. Message 1000 refreshes the visible chart page with the month string
	 * in msg.obj. Message 10001 is posted by DownLoadYearData once a year has been fully fetched
	 * and reloads the summary, list and charts.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				ChartFragment frag = (ChartFragment) mFragAdapter
						.getItem(mPager.getCurrentItem());
				frag.refresh((String) (msg.obj), isYear2Month());
				break;
			case 10001:
				if (mIsYearBlocking) {
					CommonHelper.closeProgress();
					mIsYearBlocking = false;
				}

				// Dropping the old totals makes getData sum the year again from the months the
				// download thread has just saved.
				mDiaryYear = null;
				getData();
				refreshList();
				for (int i = 0; i < mFragAdapter.getCount(); i++) {
					ChartFragment frag1 = ChartFragment.newInstance(
							i, getMonthString(mCalendar));
					frag1.refresh((String) (getMonthString(mCalendar)), isYear2Month());
				}
				break;
			}
		}

	};

	private CheckBox mBtnChange;

	private boolean mIsList = true;
	private boolean mYear2Month = false;
	/**
	 * Years with a DownLoadYearData thread running, guarded by this; GetYear checks it so one year
	 * never gets two threads at once.
	 */
	private Set<Integer> mDownLoadingYear = new HashSet<Integer>();
	/**
	 * Volatile because onDestroy writes it on the UI thread while the download thread reads it on
	 * every pass of its loop.
	 */
	private volatile boolean mStopped = false;

	private boolean isDownLodingYear(int year) {
		synchronized (this) {
			return mDownLoadingYear.contains(year);
		}
	}

	private void AddDownLoadingYear(int year) {
		synchronized (this) {
			if (!mDownLoadingYear.contains(year)) {
				mDownLoadingYear.add(year);
			}
		}
	}

	private void RemoveDownLoadingYear(int year) {
		synchronized (this) {
			mDownLoadingYear.remove(year);
		}
	}

	public boolean isYear2Month() {
		synchronized (this) {
			return mYear2Month;
		}
	}

	public void setYear2Month(boolean bYear) {
		synchronized (this) {
			mYear2Month = bYear;
		}
	}

	/**
	 * Year and 1-based month only, such as "YYYY-03" for month index 2; refreshMonthList uses it
	 * as the key of its month map.
	 */
	public static String getShortMonthString(Calendar calender) {
		return String
				.format("%d-%02d", calender.get(Calendar.YEAR), calender.get(Calendar.MONTH) + 1);
	}

	/**
	 * Day is always 01, so every day of a month gives the same string, such as "YYYY-03-01"; this
	 * is the month key in the cache and the month parameter sent to the service.
	 */
	public static String getMonthString(Calendar calender) {
		return String
				.format("%d-%02d-%02d", calender.get(Calendar.YEAR), calender.get(Calendar.MONTH) + 1, 1);
	}

	/**
	 * Full date of the calendar's day; refreshDayList matches it against the dateTime of cached
	 * DiaryInfo rows.
	 */
	public static String getDayString(Calendar calender) {
		return String
				.format("%d-%02d-%02d", calender.get(Calendar.YEAR), calender.get(Calendar.MONTH) + 1, calender.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Parses "year-month-day", defaulting a missing month or day to 1, and treats null or empty
	 * input as the first of the current month. For example, "YYYY-07" gives month index 6, day 1.
	 * Time of day is left as Calendar.getInstance set it. A part that is not a number throws
	 * NumberFormatException.
	 */
	public static Calendar String2Calendar(String strDate) {
		Calendar calendarRet = null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		if (strDate == null || strDate.length() == 0) {
			strDate = getMonthString(calendar);
		}

		calendarRet = Calendar.getInstance();
		String[] data = strDate.split("-");
		calendarRet.set(Integer.parseInt(data[0]), Integer.parseInt(data.length > 1 ? data[1] : "1") - 1, Integer.parseInt(data.length > 2 ? data[2] : "1"));

		return calendarRet;
	}

	private List<Map<String, Object>> mGroupData = new ArrayList<Map<String, Object>>();
	private List<List<Map<String, Object>>> mChildData = new ArrayList<List<Map<String, Object>>>();

	/**
	 * 初始化数据，
	 *
	 * @return 是否需要返回刷新数据
	 *
	 * @Title: initData
	 */
	private boolean initData() {
		// Cleared first, so the summary is blank while initData returns early for a download.
		mText2.setText("");
		
		int index = mPager.getCurrentItem();
		// Prefixes the measure name with a year or month marker, depending on the mode.
		mText1.setText((isYear2Month() ? "年" : "月") + TITLE[index]);
		mYear.setText(String.format("%d年", mCalendar.get(Calendar.YEAR)));
		if (isYear2Month()) {
			mDiaryDate.setText(String.format("%d %s", mCalendar.get(Calendar.YEAR), ""));
			mDiaryDate1.setText(String.format("%d年", mCalendar.get(Calendar.YEAR)));
			mMonth.setText("");
		} else {
			mDiaryDate.setText(String.format("%d-%02d %s", mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, ""));
			mDiaryDate1.setText(String.format("%d-%02d", mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1));
			mMonth.setText(String.format("%02d月", mCalendar.get(Calendar.MONTH) + 1));
		}

		Calendar temp = Calendar.getInstance();
		temp.setTime(new Date());
		// In month mode both next arrows hide once the shown year and month index are both at or
		// past today's; in year mode the year alone decides.
		if (!isYear2Month()) {
			if (mCalendar.get(Calendar.YEAR) >= temp.get(Calendar.YEAR)
					&& mCalendar.get(Calendar.MONTH) >= temp.get(Calendar.MONTH)) {
				findViewById(R.id.next).setVisibility(View.GONE);
				findViewById(R.id.next1).setVisibility(View.GONE);
			} else {
				findViewById(R.id.next).setVisibility(View.VISIBLE);
				findViewById(R.id.next1).setVisibility(View.VISIBLE);
			}
		} else {
			if (mCalendar.get(Calendar.YEAR) >= temp.get(Calendar.YEAR)) {
				findViewById(R.id.next).setVisibility(View.GONE);
				findViewById(R.id.next1).setVisibility(View.GONE);
			} else {
				findViewById(R.id.next).setVisibility(View.VISIBLE);
				findViewById(R.id.next1).setVisibility(View.VISIBLE);
			}

			// An incompletely cached past year starts a blocking download and returns false; the
			// caller then skips its redraw, and message 10001 redoes it when the thread ends.
			if (!GetYear(String.valueOf(mCalendar.get(Calendar.YEAR)), true)) {
				return false;
			}
		}
		return getData();
	}

	/**
	 * Loads the shown month's summary from the cache and returns true when it exists. If it is
	 * missing, this starts one GetDataTask (guarded by isGetting), shows progress and returns
	 * false, so callers skip redrawing; onPostExecute does that redraw later.
	 */
	private boolean getData() {
		String strMonth = getMonthString(mCalendar);

		List<DiaryMonth> lsGroups = mFinalDb.findAllByWhere(DiaryMonth.class,
				"userid='" + UserManager.getInstance().GetUserName4Push()
						+ "' and month='" + strMonth + "'", "month");

		if (lsGroups == null || lsGroups.size() == 0) {
			mDiaryMonth = null;
			if (!isGetting()) {
				setIsGetting(true);
				new GetDataTask()
						.execute(UserManager.getInstance().GetUserName4Push());
				CommonHelper.showProgress(this, "正在获取数据");
			}
			return false;
		}

		mDiaryMonth = lsGroups.get(0);

		// Gives RefreshMonthData a non-null year object to read before the totals below are
		// rebuilt.
		if (mDiaryYear == null) {
			mDiaryYear = new DiaryMonth();
		}
		RefreshMonthData();

		// Year totals are rebuilt only when none exist or when the month stored with them belongs
		// to another year; otherwise the cached totals are reused.
		if (mDiaryYear == null || mDiaryYear.getMonth() == null
				|| String2Calendar(mDiaryYear.getMonth()).get(Calendar.YEAR) != mCalendar.get(Calendar.YEAR)) {
			mDiaryYear = new DiaryMonth();
			mDiaryYear.setMonth(mDiaryMonth.getMonth());
			List<DiaryMonth> ls = mFinalDb.findAllByWhere(
					DiaryMonth.class,
					"month like '" + mCalendar.get(Calendar.YEAR) + "%'"
							+ " and userid='"
							+ UserManager.getInstance().GetUserName4Push()
							+ "'");

			// Only months saved with flag true (service code 1) are summed; months saved for code
			// 2 have flag false and are skipped. addString turns null or empty fields into zero.
			for (int i = 0; i < ls.size(); i++) {
				DiaryMonth info = ls.get(i);
				if (info.isFlag()) {
					mDiaryYear.setMile(addString(mDiaryYear.getMile(),
							info.getMile()));
					mDiaryYear.setMileNight(addString(
							mDiaryYear.getMileNight(), info.getMileNight()));
					// fuel in litres until the loop ends, turned into the average below
					mDiaryYear.setFule(addString(mDiaryYear.getFule(), String.valueOf(
							Double.parseDouble(addString(info.getFule(), null)) * Double.parseDouble(addString(info.getMile(), null)) / 100)));
					mDiaryYear.setDriveTime(addString(
							mDiaryYear.getDriveTime(), info.getDriveTime()));
					mDiaryYear.setAcceleration(addString(
							mDiaryYear.getAcceleration(),
							info.getAcceleration()));
					mDiaryYear.setSpeedU120(addString(
							mDiaryYear.getSpeedU120(), info.getSpeedU120()));
					// Highest speed takes the maximum over the months rather than the sum.
					mDiaryYear.setHighestSpeed(String.valueOf(Math.max(
							Double.parseDouble(addString(mDiaryYear.getHighestSpeed(), null)),
							Double.parseDouble(addString(info.getHighestSpeed(), null)))));
					mDiaryYear.setBrakes(addString(mDiaryYear.getBrakes(),
							info.getBrakes()));
					mDiaryYear.setDriveTimeNight(addString(
							mDiaryYear.getDriveTimeNight(),
							info.getDriveTimeNight()));
					mDiaryYear.setFatigueDriving(addString(
							mDiaryYear.getFatigueDriving(), info.getFatigueDriving()));
					mDiaryYear.setFlag(true);
				}
			}
			// the year's averages: fuel per 100 km and km per hour of driving
			double mile = Double.parseDouble(addString(mDiaryYear.getMile(), null));
			// Worked example: 1200 km with 90 litres summed gives 90 * 100 / 1200 = 7.5 litres per
			// 100 km, and over 20 hours 1200 / 20 = 60.0 km/h; zero mileage or time yields 0
			// instead of a division by zero.
			double hours = Double.parseDouble(addString(mDiaryYear.getDriveTime(), null));
			mDiaryYear.setFule(String.format("%.1f", mile > 0 ? Double.parseDouble(addString(mDiaryYear.getFule(), null)) * 100 / mile : 0));
			mDiaryYear.setTvspeed(String.format("%.1f", hours > 0 ? mile / hours : 0));
			// Redraws the summary now that the year totals hold averages instead of raw sums.
			RefreshMonthData();

			return true;
		} else {
			return true;
		}
	}

	/**
	 * Parses both strings as doubles, with null or empty counting as 0.0, and returns the sum as
	 * text. For example, "3" and "4.5" give "7.5", and "3" with null gives "3.0". A non-numeric
	 * string throws NumberFormatException.
	 */
	private String addString(String str1, String str2) {
		Double data1 = 0.0;
		Double data2 = 0.0;

		if (null != str1 && str1.length() > 0) {
			data1 = Double.parseDouble(str1);
		}

		if (null != str2 && str2.length() > 0) {
			data2 = Double.parseDouble(str2);
		}

		return String.valueOf(data1 + data2);
	}

	/**
	 * Maps a pager index to the matching field of a day row, in TITLE order; an index outside 0 to
	 * 10 returns null.
	 */
	public static String getData(int index, DiaryInfo info) {
		switch (index) {
		case 0:
			return info.getMile();
		case 1:
			return info.getMileNight();
		case 2:
			return info.getDriveTime();
		case 3:
			return info.getDriveTimeNight();
		case 4:
			return info.getFule();
		case 5:
			return info.getTvspeed();
		case 6:
			return info.getHighestSpeed();
		case 7:
			return info.getSpeedU120();
		case 8:
			return info.getAcceleration();
		case 9:
			return info.getBrakes();
		case 10:
			return info.getFatigueDriving();
		}

		return null;
	}

	/**
	 * Same index-to-field mapping as the DiaryInfo overload, for a month or year summary.
	 */
	public static String getData(int index, DiaryMonth info) {
		switch (index) {
		case 0:
			return info.getMile();
		case 1:
			return info.getMileNight();
		case 2:
			return info.getDriveTime();
		case 3:
			return info.getDriveTimeNight();
		case 4:
			return info.getFule();
		case 5:
			return info.getTvspeed();
		case 6:
			return info.getHighestSpeed();
		case 7:
			return info.getSpeedU120();
		case 8:
			return info.getAcceleration();
		case 9:
			return info.getBrakes();
		case 10:
			return info.getFatigueDriving();
		}

		return null;
	}

	/**
	 * 刷新数据
	 *
	 * @Title: RefreshMonthData
	 */
	private void RefreshMonthData() {
		int index = mPager.getCurrentItem();
		mText1.setText((isYear2Month() ? "年" : "月") + TITLE[index]);
		if (isYear2Month()) {
			mDiaryDate.setText(String.format("%d %s", mCalendar.get(Calendar.YEAR), ""));
			mDiaryDate1.setText(String.format("%d年", mCalendar.get(Calendar.YEAR)));
			mMonth.setText("");
		} else {
			mDiaryDate.setText(String.format("%d-%02d %s", mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, ""));
			mDiaryDate1.setText(String.format("%d-%02d", mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1));
			mMonth.setText(String.format("%02d月", mCalendar.get(Calendar.MONTH) + 1));
		}

		DiaryMonth info = mDiaryMonth;
		if (isYear2Month()) {
			info = mDiaryYear;
		}
		switch (index) {
		case 0: {// 行驶里程
			mText2.setText(info != null && info.isFlag() ? info.getMile() + "km" : "");
			break;
		}
		case 1: {// 晚上行驶里程
			mText2.setText(info != null && info.isFlag() ? info.getMileNight() + "km" : "");
			break;
		}
		case 2: {// 行驶时间
			// Drive times are stored as decimal hours, and getTime turns them into hours and
			// minutes.
			mText2.setText(info != null && info.isFlag() ? getTime(info.getDriveTime()) : "");
			break;
		}
		case 3: {// 晚上行驶时间
			mText2.setText(info != null && info.isFlag() ? getTime(info.getDriveTimeNight()) : "");
			break;
		}
		case 4: {// 平均油耗
			mText2.setText(info != null && info.isFlag() ? info.getFule() + "升/百公里" : "");
			break;
		}
		case 5: {// 平均速度
			mText2.setText(info != null && info.isFlag() ? info.getTvspeed() + "km/h" : "");
			break;
		}
		case 6: {// 最高速度
			mText2.setText(info != null && info.isFlag() ? info.getHighestSpeed() + "km/h" : "");
			break;
		}
		case 7: {// 超速行驶时间
			mText2.setText(info != null && info.isFlag() ? info.getSpeedU120() + "h" : "");
			break;
		}
		case 8: {// 急加速
			mText2.setText(info != null && info.isFlag() ? info.getAcceleration() + "次" : "");
			break;
		}
		case 9: {// 急减速
			mText2.setText(info != null && info.isFlag() ?  info.getBrakes() + "次" : "");
			break;
		}
		case 10: { //疲劳驾驶次数
			mText2.setText(info != null && info.isFlag() ?  info.getFatigueDriving() + "次" : "");
		}
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content view is set, which happens
		// further down.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setSwipeBackEnable(false);

		// Starts on the first day of the current month.
		mCalendar = String2Calendar(null);
		mFragmentManager = getSupportFragmentManager();

		setContentView(R.layout.cardiary);
		mFinalDb = FinalDb.create(this, "carbox.db");
		// Deletes this user's cached day rows and summary for the current month, so initData finds
		// nothing and fetches that month from the service again; past months stay cached.
		mFinalDb.deleteByWhere(DiaryInfo.class, "month = '"
				+ getMonthString(mCalendar) + "' and userId = '"
				+ UserManager.getInstance().GetUserName4Push() + "'");
		mFinalDb.deleteByWhere(DiaryMonth.class, "month = '"
				+ getMonthString(mCalendar) + "' and userId = '"
				+ UserManager.getInstance().GetUserName4Push() + "'");

		ImageButton btnBack = (ImageButton) findViewById(R.id.goback);
		btnBack.setOnClickListener(this);

		mYear = (TextView) findViewById(R.id.diary_year);
		mMonth = (TextView) findViewById(R.id.diary_month);
		mText1 = (TextView) findViewById(R.id.diary_text1);
		mText2 = (TextView) findViewById(R.id.diary_text2);
		
		mDiaryDate = (TextView) findViewById(R.id.diary_date);
		mDiaryDate1 = (TextView) findViewById(R.id.diary_date1);
		mTitle = (TextView) findViewById(R.id.title);
		mChkMonthYear = (CheckBox) findViewById(R.id.title_chk);
		mChkMonthYear
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Switching mode reloads header and totals. GetYear starts no second
						// thread for a year already in mDownLoadingYear.
						setYear2Month(isChecked);
						initData();
						if (isChecked) {
							GetYear(String.valueOf(mCalendar.get(Calendar.YEAR)), true);
						}
						mSlideBar.setYear2Month(isChecked);
						mSlideBar.invalidate();
						refreshList();
						for (int i = 0; i < mFragAdapter.getCount(); i++) {
							ChartFragment frag = ChartFragment.newInstance(
									i, getMonthString(mCalendar));
							frag.refresh((String) (getMonthString(mCalendar)), isYear2Month());
						}
					}
				});

		mBtnChange = (CheckBox) findViewById(R.id.change);
		// Toggles between list and chart; mIsList records which of the two is visible, and onClick
		// handles the same view id with the same toggle.
		mBtnChange
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (mIsList) {
							mLinearChart.setVisibility(View.VISIBLE);
							mLinearList.setVisibility(View.GONE);
						} else {
							mLinearChart.setVisibility(View.GONE);
							mLinearList.setVisibility(View.VISIBLE);
						}
						mIsList = !mIsList;
					}
				});

		mLinearList = (LinearLayout) findViewById(R.id.list);
		mLinearChart = findViewById(R.id.chart);

		// mList has to exist before initList, because initList gives it the adapter.
		mList = (ListView) findViewById(R.id.listview);
		initList();

		// The pager needs its adapter before the tab strip is bound to it.
		mFragAdapter = new GoogleMusicAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mFragAdapter);

		PagerSlidingTabStrip indicator = (PagerSlidingTabStrip) findViewById(R.id.indicator);

		indicator.setViewPager(mPager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Changing pages only swaps which measure the summary line shows; nothing is
				// fetched.
				RefreshMonthData();
			}
		});

		// Still in month mode here, so this can start a GetDataTask for the current month but no
		// year download.
		initData();

		mSlideBar = (SlideBar) findViewById(R.id.slideBar);
		float_letter = (TextView) findViewById(R.id.float_letter);

		mSlideBar.setOnTouchLetterChangeListenner(new SlideBar.OnTouchLetterChangeListenner() {

			@Override
			public void onTouchLetterChange(boolean isTouched, String s) {
				float_letter.setText(s);
				if (isTouched) {
					float_letter.setVisibility(View.VISIBLE);
				} else {
					// Hides the floating label 100 ms after the finger leaves the slide bar.
					float_letter.postDelayed(new Runnable() {
						@Override
						public void run() {
							float_letter.setVisibility(View.GONE);
						}
					}, 100);
				}

				// The touched label is a 1-based day or month number, so "5" selects list row 4.
				mList.setSelection(Integer.parseInt(s) - 1);

			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Makes the download thread stop after its current month and skip posting message 10001.
		mStopped = true;
		ChartFragment.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.change:
			if (mIsList) {
				mLinearChart.setVisibility(View.VISIBLE);
				mLinearList.setVisibility(View.GONE);
			} else {
				mLinearChart.setVisibility(View.GONE);
				mLinearList.setVisibility(View.VISIBLE);
			}
			mIsList = !mIsList;
			break;

		// Back one year in year mode; in month mode January wraps to December of the previous
		// year, so month index 0 of year Y becomes index 11 of Y-1.
		case R.id.pre:
		case R.id.pre1:
			if (isYear2Month()) {
				mCalendar.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR)-1);
			} else {
				if (mCalendar.get(Calendar.MONTH)+1 == 1) {
					mCalendar.set(Calendar.MONTH, 11);
					mCalendar.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR)-1);
				} else {
					mCalendar.set(Calendar.MONTH,mCalendar.get(Calendar.MONTH)-1);
				}
			}
			// initData returns true only when the data is already cached; otherwise the download
			// path redraws once it finishes.
			if (initData()) {
				for (int i = 0; i < mFragAdapter.getCount(); i++) {
					ChartFragment frag = ChartFragment.newInstance(
							i, getMonthString(mCalendar));
					frag.refresh((String) (getMonthString(mCalendar)), isYear2Month());
				}
				refreshList();
			}
			break;
		case R.id.next:
		case R.id.next1:
			if (isYear2Month()) {
				mCalendar.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR)+1);
			} else {
				// December wraps forward to January of the next year.
				if (mCalendar.get(Calendar.MONTH)+1 == 12) {
					mCalendar.set(Calendar.MONTH, 0);
					mCalendar.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR)+1);
				} else {
					mCalendar.set(Calendar.MONTH,mCalendar.get(Calendar.MONTH)+1);					
				}
			}
			if (initData()) {
				for (int i = 0; i < mFragAdapter.getCount(); i++) {
					ChartFragment frag = ChartFragment.newInstance(
							i, getMonthString(mCalendar));
					frag.refresh((String) (getMonthString(mCalendar)), isYear2Month());
				}
				refreshList();
			}
			break;
		}
	}

	private ListView mList;

	/**
	 * Creates the adapter and fills it through refreshDayList before attaching it to the list.
	 */
	private void initList() {
		List<DiaryInfo> ls = mFinalDb.findAllByWhere(DiaryInfo.class, "month = '" + getMonthString(mCalendar) + "'");

		HashMap<String, DiaryInfo> map = new HashMap<String, DiaryInfo>();

		for (int i = 0; i < ls.size(); i++) {
			map.put(ls.get(i).getDateTime(), ls.get(i));
		}

		Calendar calen = Calendar.getInstance();
		calen.setTime(mCalendar.getTime());
		for (int i = 1; i <= mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
			calen.set(Calendar.DATE, i);
			String month = getDayString(calen);
			if (!map.containsKey(month)) {
				map.put(month, null);
			}

		}

		mAdapter = new DiaryAdapter(this, R.layout.cardiary_item_list);

		refreshDayList();

		mList.setAdapter(mAdapter);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		if (!isGetting()) {
			new GetDataTask()
					.execute(UserManager.getInstance().GetUserName4Push());
		}
	}

	/**
	 * True from the moment getData starts a GetDataTask until its onPostExecute ends, guarded by
	 * this.
	 */
	private boolean mIsGetting = false;

	private boolean isGetting() {
		synchronized (this) {
			return mIsGetting;
		}
	}

	private void setIsGetting(boolean b) {
		synchronized (this) {
			mIsGetting = b;
		}
	}

	/**
	 * result is -1 on a network or JSON failure, 1 when the month was already cached or data
	 * arrived, and otherwise the service's own code, where 2 means no data.
	 */
	private class RefreshInfo {
		public List<DiaryInfo> list;
		public int result;
	}

	/**
	 * Blocking SOAP 1.1 call that sends the id as in0 and the first-of-month string as in1,
	 * returning the response primitive as text, or null on any exception. On Android a network
	 * call on the main thread throws, so it is called only from GetDataTask and DownLoadYearData.
	 */
	public String getDataByMonth(String strCarid, String strTime) {
		String rtn = null;

		String NAMESPACE = "http://interfaces.framework.example";
		String URL = String.format("%s",
				"http://recorder.example:8081/services/UserRecorderService");
		String METHOD_NAME = "getDataByMonth_and2";

		try {

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			request.addProperty("in0", strCarid);
			request.addProperty("in1", strTime);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			androidHttpTransport.debug = true;
			androidHttpTransport.call(null, envelope);

			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			rtn = response.toString();
		} catch (Exception e) {
		}

		return rtn;
	}

	/**
	 * doInBackground reads mCalendar when it runs, so it fetches whatever month is shown at that
	 * moment.
	 */
	private class GetDataTask extends AsyncTask<String, Void, RefreshInfo> {

		@Override
		protected RefreshInfo doInBackground(String... params) {
			String mUserId = params[0];
			List<DiaryInfo> list = null;
			String strMonth = getMonthString(mCalendar);
			String data = getDataByMonth(mUserId, strMonth);
			System.out.println("getDataByMonth:" + data);
			RefreshInfo retInfo = new RefreshInfo();

			// If the month reached the cache while the request ran, for example through a year
			// download, nothing is written and the result is 1.
			List<DiaryMonth> lsGroups = mFinalDb.findAllByWhere(
					DiaryMonth.class, "userid='" + mUserId + "' and month='"
							+ strMonth + "'");
			if (lsGroups != null && lsGroups.size() > 0) {
				retInfo.result = 1;
				return retInfo;
			}

			DiaryMonth month = new DiaryMonth();
			if (data == null) {
				retInfo.result = -1;
				return retInfo;
			}
			try {
				JSONObject object = new JSONObject(data);
				retInfo.result = object.getInt("code");
				// For code 1 the JSON holds the day list under a key equal to the month string and
				// the month summary under "total".
				if (retInfo.result == 1) {
					list = new Gson()
							.fromJson(
									object.getString(strMonth),
									new TypeToken<List<DiaryInfo>>() {
									}.getType());
					month = new Gson().fromJson(object.getString("total"),
							DiaryMonth.class);
				}
				retInfo.list = list;
			} catch (JSONException e) {
				retInfo.result = -1;
			}
			month.setMonth(strMonth);
			month.setUserId(mUserId);
			// Code 1 saves each day row, stamped with user and month, then the summary with flag
			// true. Code 2 saves only an unflagged summary, so the month counts as fetched. Any
			// other result writes nothing, so the next getData asks again.
			if (retInfo.result == 1) {
				month.setFlag(true);
				for (int i = 0; i < retInfo.list.size(); i++) {
					DiaryInfo info = retInfo.list.get(i);
					info.setUserId(mUserId);
					info.setMonth(strMonth);
					mFinalDb.save(info);
				}
				mFinalDb.save(month);
			} else if (retInfo.result == 2) {
				month.setFlag(false);
				mFinalDb.save(month);
			}
			return retInfo;
		}

		@Override
		protected void onPostExecute(RefreshInfo refreshInfo) {
			CommonHelper.closeProgress();
			if (refreshInfo.result == -1) {
				Toast.makeText(CarDiaryActivity.this, "刷新数据失败",
						Toast.LENGTH_SHORT).show();
			} else if (refreshInfo.result == 2) {
				Toast.makeText(CarDiaryActivity.this, "本月没有行车数据",
						Toast.LENGTH_SHORT).show();
			}
			refreshList();
			for (int i = 0; i < mFragAdapter.getCount(); i++) {
				ChartFragment frag = ChartFragment.newInstance(
						i, getMonthString(mCalendar));
				frag.refresh((String) (getMonthString(mCalendar)), isYear2Month());
			}

			String strMonth = getMonthString(mCalendar);
			// getData left mDiaryMonth null when it started the task, so the freshly saved row is
			// read here before the summary is redrawn.
			if (mDiaryMonth == null) {
				List<DiaryMonth> lsGroups = mFinalDb.findAllByWhere(
						DiaryMonth.class,
						"userid='"
								+ UserManager.getInstance().GetUserName4Push()
								+ "' and month='" + strMonth + "'", "month");

				if (lsGroups != null && lsGroups.size() > 0) {
					mDiaryMonth = lsGroups.get(0);
				}
				RefreshMonthData();
			}
			setIsGetting(false);
			super.onPostExecute(refreshInfo);
		}

	}

	/**
	 * One page per TITLE entry; each page is built for the month held in mCalendar when getItem is
	 * called.
	 */
	class GoogleMusicAdapter extends FragmentPagerAdapter {

		public GoogleMusicAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return ChartFragment.newInstance(
					position, getMonthString(mCalendar));
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the title index in range for any position.
			return TITLE[position % TITLE.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}
	}

	/**
	 * 刷新日列表
	 *
	 * @Title: refreshDayList
	 */
	private void refreshDayList() {
		List<DiaryInfo> ls = mFinalDb.findAllByWhere(DiaryInfo.class, "month = '" + getMonthString(mCalendar) + "' and userid='"
				+ UserManager.getInstance().GetUserName4Push() + "'");

		HashMap<String, DiaryInfo> map = new HashMap<String, DiaryInfo>();

		for (int i = 0; i < ls.size(); i++) {
			map.put(ls.get(i).getDateTime(), ls.get(i));
		}

		Calendar calen = Calendar.getInstance();
		calen.setTime(mCalendar.getTime());
		int iMax = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		Calendar temp = Calendar.getInstance();
		temp.setTime(new Date());
		// For the current month, days are listed only up to today.
		if (temp.get(Calendar.YEAR) == calen.get(Calendar.YEAR) && temp.get(Calendar.MONTH) == calen.get(Calendar.MONTH)) {
			iMax = temp.get(Calendar.DAY_OF_MONTH);
		}
		for (int i = 1; i <= iMax; i++) {
			calen.set(Calendar.DATE, i);
			String month = getDayString(calen);
			if (!map.containsKey(month)) {
				map.put(month, null);
			}

		}

		mAdapter.setDayList(map);
		mAdapter.notifyDataSetChanged();

		// Only the first call scrolls, 1000 ms later, to the last row, the latest day listed.
		if (scrollDone == 0) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					mList.setSelection(mAdapter.getCount() - 1);
				}
			}, 1000);
			scrollDone++;
		}
	}

	/**
	 * 刷新月列表
	 *
	 * @Title: refreshMonthList
	 */
	private void refreshMonthList() {
		List<DiaryMonth> ls = mFinalDb.findAllByWhere(DiaryMonth.class,
				"month like '" + mCalendar.get(Calendar.YEAR) + "%'"
						+ " and userid='"
						+ UserManager.getInstance().GetUserName4Push() + "'");

		HashMap<String, DiaryMonth> map = new HashMap<String, DiaryMonth>();

		for (int i = 0; i < ls.size(); i++) {
			map.put(getShortMonthString(String2Calendar(ls.get(i).getMonth())), ls.get(i));
		}

		Calendar calen = Calendar.getInstance();
		calen.setTime(mCalendar.getTime());
		// Day 1 is set before the month changes, because a lenient Calendar on day 31 set to a
		// 30-day month would roll into the following month.
		calen.set(Calendar.DATE, 1);
		int total = 12;
		Calendar currentCalender = Calendar.getInstance();
		// When the shown year is the current year, only the months before the current month are
		// listed. For example, in month index 4 that gives 4 months, from January to April.
		if (currentCalender.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR)) {
			total = currentCalender.get(Calendar.MONTH);
		}
		for (int i = 0; i < total; i++) {
			calen.set(Calendar.MONTH, i);
			String month = getShortMonthString(calen);
			if (!map.containsKey(month)) {
				map.put(month, null);
			}

		}
		mAdapter.setMonthList(map);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Picks the month list in year mode and the day list otherwise.
	 */
	private void refreshList() {
		if (isYear2Month()) {
			refreshMonthList();
		} else {
			refreshDayList();
		}
	}

	/**
	 * Goes through the 12 months of one year. It moves on only when a month is already cached or
	 * the service answered with code 1 or 2. A null response or any other answer is tried again
	 * after one second. So the thread runs until every month has been settled.
	 */
	private class DownLoadYearData implements Runnable {
		private int mYear = 0;
		private String mUserId = "";

		public DownLoadYearData(String year, String userId) {
			mYear = Integer.parseInt(year);
			mUserId = userId;
		}

		@Override
		public void run() {
			// Day 1 keeps setting the month in the loop from rolling over into the next month.
			Calendar calen = Calendar.getInstance();
			calen.set(Calendar.YEAR, mYear);
			calen.set(Calendar.DATE, 1);
			// imonth advances only on a cache hit, code 1 or code 2, and mStopped is checked on
			// every pass.
			for (int imonth = 0; imonth < 12 && !mStopped;) {
				calen.set(Calendar.MONTH, imonth);
				String strMonth = getMonthString(calen);

				List<DiaryMonth> lsGroups = mFinalDb.findAllByWhere(
						DiaryMonth.class, "userid='" + mUserId + "' and month='"
								+ strMonth + "'");
				// Months already cached, flagged or not, are skipped without a request.
				if (lsGroups != null && lsGroups.size() > 0) {
					imonth++;
					continue;
				}

				List<DiaryInfo> list = null;
				String data = getDataByMonth(mUserId, strMonth);
				int result = -1;
				DiaryMonth month = new DiaryMonth();
				// A null response retries the same month after one second, because imonth is not
				// advanced.
				if (data == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				try {
					JSONObject object = new JSONObject(data);
					result = object.getInt("code");
					if (result == 1) {
						list = new Gson()
								.fromJson(
										object.getString(strMonth),
										new TypeToken<List<DiaryInfo>>() {
										}.getType());
						month = new Gson().fromJson(object.getString("total"),
								DiaryMonth.class);
					}
				} catch (JSONException e) {
					result = -1;
				}

				month.setMonth(strMonth);
				month.setUserId(mUserId);
				if (result == 1) {
					month.setFlag(true);
					for (int i = 0; i < list.size(); i++) {
						DiaryInfo info = list.get(i);
						info.setUserId(mUserId);
						info.setMonth(strMonth);
						mFinalDb.save(info);
					}
					imonth++;
					mFinalDb.save(month);
				} else if (result == 2) {
					month.setFlag(false);
					mFinalDb.save(month);
					imonth++;
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// The year leaves the downloading set even when stopped, so a later GetYear can start
			// it again.
			RemoveDownLoadingYear(mYear);
			if (mStopped) {
				return;
			}
			Message msg = new Message();
			msg.what = 10001;
			msg.arg1 = calen.get(Calendar.YEAR);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns true when the year needs no download. Otherwise it starts a DownLoadYearData thread
	 * unless one already runs for that year, shows a blocking progress dialog when block is set,
	 * and returns false.
	 */
	private boolean GetYear(String year, boolean block) {
		boolean bGetOk = true;
		if (CheckNeedDownloadYear(year)) {
			if (!isDownLodingYear(Integer.parseInt(year))) {
				AddDownLoadingYear(Integer.parseInt(year));
				new Thread(new DownLoadYearData(year, UserManager
						.getInstance().GetUserName4Push())).start();
			}

			if (block) {
				mIsYearBlocking = true;
				CommonHelper.showProgress(this, "开始下载数据");
			}
			bGetOk = false;
		}

		return bGetOk;
	}

	/**
	 * For a past year a download is needed unless exactly 12 month rows are cached; for the
	 * current or a later year this returns false.
	 */
	private boolean CheckNeedDownloadYear(String year) {
		boolean bRequestOk = false;

		int iCount = GetYearData(year);

		Calendar calen = Calendar.getInstance();
		calen.setTime(new Date());
		if (Integer.parseInt(year) < calen.get(Calendar.YEAR)) {
			if (iCount != 12) {
				bRequestOk = true;
			}
		} else {
			if (calen.get(Calendar.MONTH) <= iCount + 1) {
			}
		}

		return bRequestOk;
	}

	/**
	 * Counts this user's cached month rows whose month string starts with the year, both flagged
	 * and unflagged; a fully fetched year gives 12.
	 */
	private int GetYearData(String year) {
		List<DiaryMonth> ls = mFinalDb.findAllByWhere(
				DiaryMonth.class,
				"month like '" + year + "%'" + " and userid='"
						+ UserManager.getInstance().GetUserName4Push() + "'");

		return ls == null ? 0 : ls.size();
	}

	@Override
	public void showDetailInfo(LineView.DetailPopuWindow... mDetailPopuWindow) {
		mText2 = (TextView) findViewById(R.id.diary_text2);
		if (mText2 != null && mDetailPopuWindow != null && mDetailPopuWindow.length > 0 && mPager != null) {
			int index = 1;
			try {
				index = Integer.parseInt(mDetailPopuWindow[0].title)+1;
			} catch (Exception e) {
			}
			mText1.setText(TITLE[mPager.getCurrentItem()]);
			mText2.setText(mDetailPopuWindow[0].content + "  " + uints[mPager.getCurrentItem()] + "    " +  index + (isYear2Month() ? "月" : "日"));
		}
	}

	/**
	 * Takes decimal hours. Below one hour the minutes are truncated, so 0.75 gives 45 minutes.
	 * Otherwise total minutes are rounded and split, so 2.51 gives 151 minutes, shown as 2 hours
	 * 31 minutes.
	 */
	private String getTime(String time_str) {
		double time = Double.parseDouble(time_str);
		String time_s;
		if (time < 1) {
			time_s = (int)(time*60)+"分钟";
		} else {
			time_s = Math.round(time*60)/60+"小时"+Math.round(time*60)%60+"分钟";
		}

		return time_s;
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Tips.show("update");
		db.execSQL("DROP TABLE IF EXISTS " + ClassUtils.getTableName(DiaryInfo.class));
		db.execSQL("DROP TABLE IF EXISTS " + ClassUtils.getTableName(DiaryMonth.class));
	}
	
}
