/*
 * Tests the driving diary screen against Backend. setUp signs 10001 in, waits for the main screen,
 * clears the recorded requests and the cached diary tables, then starts CarDiaryActivity. Each
 * test first lets the screen load through settle, which waits until no progress dialog shows. It
 * then steps months or years with pre and next, switches between month and year with title_chk,
 * and checks the shown texts. It also counts the getDataByMonth_and2 requests that calls filters
 * out of Backend's record.
 */
package cn.alvato.carbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import cn.alvato.carbox.data.DiaryInfo;
import cn.alvato.carbox.data.DiaryMonth;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.car.CarDiaryActivity;
import cn.alvato.carbox.ui.car.ChartFragment;
import cn.alvato.carbox.util.CommonHelper;
import cn.alvato.ui.SlideBar;
import cn.alvato.user.UserManager;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.gl.android.customview.charview.LineView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The driving diary, opened from the car-net tab's grid item 3 with a plain Intent. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
	private ActivityController<CarDiaryActivity> controller;
	private CarDiaryActivity a;

	@Before
	public void setUp() {
		Backend.start();
		Screens.signIn("10001");
		// logged in once the main screen is started (the shop info is saved by then)
		Screens.waitFor(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && LeftAndRightActivity.class.getName().equals(i.getComponent().getClassName());
		}, 10000);
		assertEquals("10001", UserManager.getInstance().GetUserName4Push());
		// Clearing here leaves only the diary screen's requests, its first load included, for the
		// counts below.
		Backend.clearRecorded();
		// no cached diary yet (the database outlives a test)
		FinalDb db = FinalDb.create(RuntimeEnvironment.getApplication(), "carbox.db");
		db.deleteByWhere(DiaryInfo.class, null);
		db.deleteByWhere(DiaryMonth.class, null);
		// setup() runs create, start and resume, so the first month request is sent before any
		// test step.
		controller = Robolectric.buildActivity(CarDiaryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CarDiaryActivity.class)).setup();
		a = controller.get();
	}

	@After
	public void tearDown() {
		// the app's one progress dialog is static: one left open would keep later ones from showing
		CommonHelper.closeProgress();
		controller.destroy();
	}

	@Test
	public void monthShowsDaysAndSummary() {
		settle();
		Calendar now = Calendar.getInstance();
		// getMonthString gives the month the request names in in1; the first one for the current
		// month must name the user in in0.
		Map<String, String> call = calls(CarDiaryActivity.getMonthString(now)).get(0);
		assertEquals("10001", call.get("in0"));
		assertEquals("月行驶里程", text(R.id.diary_text1));
		assertTrue(text(R.id.diary_text2).matches("[\\d.]+km"));
		ListView list = (ListView) a.findViewById(R.id.listview);
		// The current month lists one row per day up to today: on day 5, five rows, the last being
		// today's.
		assertEquals(now.get(Calendar.DAY_OF_MONTH), list.getAdapter().getCount());
		String today = Screens.texts(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list));
		assertTrue(today, today.startsWith(CarDiaryActivity.getDayString(now) + "\n行驶里程:"));
	}

	@Test
	public void chartPageAndPointDetail() {
		settle();
		a.findViewById(R.id.change).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.chart).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.list).getVisibility());
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		Screens.idle(500);
		// Page 2 shows driving time, as minutes with an optional hours part before them.
		assertEquals("月行驶时间", text(R.id.diary_text1));
		assertTrue(text(R.id.diary_text2).matches("(\\d+小时)?\\d+分钟"));
		// a point of the page's chart is touched and drawn: its value, unit and day show
		ViewGroup show = (ViewGroup) ChartFragment.newInstance(2, null).getView().findViewById(R.id.chart_show);
		// The page's chart is the first child of chart_show; a down and a move at (100, 100) pick
		// a point, and draw() makes the chart report it to the summary as a number, "  h    ", a
		// number and the day suffix.
		LineView chart = (LineView) show.getChildAt(0);
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 100, 0));
		chart.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		assertTrue(text(R.id.diary_text2), text(R.id.diary_text2).matches("\\d+  h    \\d+日"));
	}

	@Test
	public void monthStepsAndSideIndex() {
		settle();
		// In the current month there is no later month, so next is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.next).getVisibility());
		a.findViewById(R.id.pre).performClick();
		settle();
		Calendar prev = Calendar.getInstance();
		prev.add(Calendar.MONTH, -1);
		// One step back sends exactly one request, for the previous month.
		assertEquals(1, calls(CarDiaryActivity.getMonthString(prev)).size());
		// Calendar.MONTH counts from 0, hence the +1; index 2 shows as "-03 " with the trailing
		// space.
		assertEquals(String.format("%d-%02d ", prev.get(Calendar.YEAR), prev.get(Calendar.MONTH) + 1), text(R.id.diary_date));
		assertEquals(View.VISIBLE, a.findViewById(R.id.next).getVisibility());
		ListView list = (ListView) a.findViewById(R.id.listview);
		// A past month lists all its days, e.g. 30 rows for a 30-day month.
		assertEquals(prev.getActualMaximum(Calendar.DAY_OF_MONTH), list.getAdapter().getCount());
		// the side index jumps to day 10
		SlideBar bar = (SlideBar) a.findViewById(R.id.slideBar);
		// If the bar splits its height into 31 equal slots, y = height × 9.5 / 31 is the middle of
		// slot 9 counted from 0, that is day 10: the float letter shows "10" and, after 200 ms,
		// the list's first visible row is position 9.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 9.5f / 31, 0));
		assertEquals("10", text(R.id.float_letter));
		assertEquals(View.VISIBLE, a.findViewById(R.id.float_letter).getVisibility());
		Screens.idle(200);
		assertEquals(9, list.getFirstVisiblePosition());
		a.findViewById(R.id.next).performClick();
		settle();
		assertEquals(View.GONE, a.findViewById(R.id.next).getVisibility());
	}

	@Test
	public void pastYearDownloadedOnce() {
		settle();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		a.findViewById(R.id.title_chk).performClick();
		settle();
		assertEquals("年行驶里程", text(R.id.diary_text1));
		assertEquals(View.GONE, a.findViewById(R.id.next).getVisibility());
		a.findViewById(R.id.pre).performClick();
		// A past year is not cached yet, so pre shows the progress dialog while it is fetched.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		settle();
		assertEquals((year - 1) + "年", text(R.id.diary_date1));
		// The year is fetched month by month: twelve requests whose month starts with the year and
		// a dash, and twelve rows.
		assertEquals(12, calls((year - 1) + "-").size());
		assertEquals(12, ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.next).getVisibility());
		// once: going there again asks nothing
		a.findViewById(R.id.next).performClick();
		a.findViewById(R.id.pre).performClick();
		settle();
		// Still twelve after going next and back, so the second visit asked nothing.
		assertEquals(12, calls((year - 1) + "-").size());
	}

	@Test
	public void emptyMonth() {
		settle();
		// Four months back is expected to hold no data; each step settles before the next.
		for (int i = 0; i < 4; i++) {
			a.findViewById(R.id.pre).performClick();
			settle();
		}
		assertEquals("本月没有行车数据", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.diary_text2));
		ListView list = (ListView) a.findViewById(R.id.listview);
		// A row's first line is its day, so replaceFirst cuts it off and only the no-data text
		// with its line break remains.
		assertEquals("该日没有行车数据\n", Screens.texts(list.getAdapter().getView(0, null, list)).replaceFirst("^.*\n", ""));
	}

	/** The "already loading" guard never turned on, so each step started a request. */
	@Test
	public void oneRequestAtATime() {
		settle();
		a.findViewById(R.id.pre).performClick();
		a.findViewById(R.id.pre).performClick();
		settle();
		// An empty prefix counts every month request: the first load plus one step, as the second
		// pre came while the first was still loading.
		assertEquals(2, calls("").size());
	}

	/** Year totals added averages and maxima and left out fatigue driving. */
	@Test
	public void yearTotalsAverage() {
		settle();
		a.findViewById(R.id.pre).performClick();
		settle();
		a.findViewById(R.id.title_chk).performClick();
		settle();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// Page 4 must show the exact figure below and page 10 a count; both come from Backend's
		// data for the year.
		pager.setCurrentItem(4);
		assertEquals("8.2升/百公里", text(R.id.diary_text2));
		pager.setCurrentItem(10);
		assertTrue(text(R.id.diary_text2).matches("[\\d.]+次"));
	}

	/** A month of a past year was cut off at today's day of month. */
	@Test
	public void pastMonthListsEveryDay() {
		settle();
		a.findViewById(R.id.title_chk).performClick();
		settle();
		a.findViewById(R.id.pre).performClick();
		settle();
		// Back in month view the screen shows the current month of the previous year.
		a.findViewById(R.id.title_chk).performClick();
		settle();
		Calendar shown = Calendar.getInstance();
		shown.add(Calendar.YEAR, -1);
		ListView list = (ListView) a.findViewById(R.id.listview);
		// Every day of that month is listed, not only up to today's day of month.
		assertEquals(shown.getActualMaximum(Calendar.DAY_OF_MONTH), list.getAdapter().getCount());
	}

	/** Lets the screen work until no progress dialog shows. */
	private void settle() {
		// getLatestDialog is null until some dialog has shown; null or hidden ends the wait, after
		// at most 20 s.
		Screens.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d == null || !d.isShowing();
		}, 20000);
		// The extra 1.5 s lets the rows and texts filled from the reply be set before the checks.
		Screens.idle(1500);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The month requests of this user whose month starts with the prefix. */
	private List<Map<String, String>> calls(String prefix) {
		List<Map<String, String>> ls = Backend.recorded("getDataByMonth_and2");
		// Keeps only requests for user 10001 whose in1 starts with the prefix.
		ls.removeIf(m -> !"10001".equals(m.get("in0")) || !m.get("in1").startsWith(prefix));
		return ls;
	}
}
