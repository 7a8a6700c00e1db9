/*
 * Exercises the car-net tab of the main screen, and the screens it starts, as account 10001 under
 * Robolectric. setUp logs in and opens tab 1 before each test. Screens the tab starts are caught
 * from the application's started-activity queue by started(), then built by open(). open() records
 * each controller so tearDown can end it before closing the rest. Backend's recorded calls, read
 * through last() and Backend.recorded(), show what the app asked for. Many steps wait with
 * Screens.waitFor because results arrive from background work.
 */
package cn.alvato.carbox;

import static cn.alvato.carbox.Screens.last;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import backend.Backend;
import cn.alvato.carbox.data.DbHistoryInfo;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.car.*;
import cn.alvato.carbox.ui.fragment.CarNetFragment_new;
import cn.alvato.friend.ui.MessageActivity;

import com.baidu.mapapi.map.*;

import java.time.LocalDate;
import java.util.*;

import net.tsz.afinal.FinalDb;

import org.junit.*;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The car-net tab (tab 1 of the main screen) and the screens it opens, for account 10001. */
@RunWith(RobolectricTestRunner.class)
public class CarNetTabTest {
	private LeftAndRightActivity main;
	/**
	 * Controllers built by open(), in build order; tearDown walks this list.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private View tab;
	@Rule public TestName test = new TestName();

	@Before
	public void setUp() {
		Backend.start();
		Backend.clearRecorded();
		// Tests whose names begin with weatherWithoutAFix get baidu.location.type set before
		// login, so it is in place when the tab starts; tearDown clears it after every test.
		if (test.getMethodName().startsWith("weatherWithoutAFix"))
			System.setProperty("baidu.location.type", "167");
		main = Screens.login("10001");
		main.findViewById(R.id.gl_index_radio1).performClick();
		tab = CarNetFragment_new.getInst().getView();
	}

	@After
	public void tearDown() {
		System.clearProperty("baidu.location.type");
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
		Screens.closeAll();
	}

	/** Builds the screen from the Intent; destroyed after the test, which ends its threads. */
	private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views exist when the test reads them.
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		opened.add(c);
		return c;
	}

	/** Waits for the app to start the screen and gives the Intent it sent. */
	private static Intent started(Class<?> screen) {
		// A one-element array lets the lambda store what it finds. The whole queue is drained on
		// each poll, and the last start of the wanted screen wins; starts of other screens are
		// dropped.
		Intent[] found = new Intent[1];
		Screens.waitFor(() -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
					found[0] = i;
			return found[0] != null;
		}, 10000);
		// Fails with the screen's simple name when nothing matched within 10 s.
		assertTrue(screen.getSimpleName() + " was not started", found[0] != null);
		return found[0];
	}

	private void grid(int item) {
		GridView gv = (GridView) tab.findViewById(R.id.grid);
		// Passes the adapter's own view for that position, so a listener that reads the clicked
		// view finds the tile's content.
		gv.performItemClick(gv.getAdapter().getView(item, null, gv), item, 0);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static boolean rows(ListView list, int n) {
		return Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n, 10000);
	}

	private static BaiduMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.car_mapview)).getMap();
	}

	private static Marker marker(BaiduMap map) {
		// The first Marker among the map's overlays, or null while the car has not been placed
		// yet.
		return (Marker) map.getOverlays().stream().filter(o -> o instanceof Marker).findFirst().orElse(null);
	}

	@Test
	public void tabShowsTodaysDrivingAndWeatherAtTheFix() {
		assertTrue(Screens.waitFor(() -> text(tab.findViewById(R.id.carnet_time)).endsWith("分钟"), 10000));
		assertTrue(Double.parseDouble(text(tab.findViewById(R.id.carnet_mile))) > 5);
		// The getRecorder call carried the account as in0 and today's date in zero-padded ISO form
		// as in1.
		assertEquals("10001", last("getRecorder").get("in0"));
		assertEquals(LocalDate.now().toString(), last("getRecorder").get("in1"));
		tab.findViewById(R.id.wether_img).performClick();
		assertTrue(Screens.waitFor(() -> text(tab.findViewById(R.id.wether_info)).equals("小雨,不宜洗车"), 10000));
		assertEquals("10℃~16℃", text(tab.findViewById(R.id.wether_wendu)));
		assertEquals(R.drawable.a_7, shadowOf(((ImageView) tab.findViewById(R.id.wether_img)).getDrawable()).getCreatedFromResId());
		// x is the longitude 120.15 in 1/86400-degree units, the scale BaiduMapUtil.toBaiduXY
		// divides by: 120.15 × 86400 is about 10380960 after the int cast.
		assertEquals(String.valueOf((int) (120.15 * 3600 * 24)), last("GetWeatherJson").get("x"));
	}

	@Test
	public void weatherWithoutAFixSaysLocatingFailed() {
		tab.findViewById(R.id.wether_img).performClick();
		assertTrue(Screens.waitFor(() -> "定位失败,无法获取天气信息,请检查网络".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Besides the toast, the weather line must show its failure text.
		assertEquals("天气更新失败", text(tab.findViewById(R.id.wether_info)));
	}

	@Test
	public void rescueCallDialsTheSetNumberOrAsksForIt() {
		tab.findViewById(R.id.help_call).performClick();
		// With no rescue number saved, the first tap only toasts; the number is then saved through
		// CarPhoneSetActivity and CALL_PHONE is granted before the second tap.
		assertEquals("请先在设置里面设置救援电话", ShadowToast.getTextOfLatestToast());
		CarPhoneSetActivity set = open(CarPhoneSetActivity.class, new Intent(main, CarPhoneSetActivity.class).putExtra("help", "")).get();
		((EditText) set.findViewById(R.id.set_input1)).setText("01088887777");
		set.findViewById(R.id.set_save).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CALL_PHONE");
		tab.findViewById(R.id.help_call).performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Action and number are joined so one assertion shows both on failure.
		assertEquals(Intent.ACTION_CALL + " tel:01088887777", call.getAction() + " " + call.getDataString());
	}

	@Test
	public void stealthTileAsksSendsAndShowsTheNewState() {
		GridView gv = (GridView) tab.findViewById(R.id.grid);
		for (String title : new String[] { "让车上线", "让车隐身" }) {
			// The latest dialog before the tap is kept so the wait can require a different
			// instance, since the old dialog would still count as latest.
			Dialog before = ShadowDialog.getLatestDialog();
			grid(2);
			// the dialog follows the state that the server reports
			assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != before, 10000));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
			// The tile must show the new state's title, and the offline call's op is 1 on the
			// first pass and 2 on the second.
			assertTrue(Screens.waitFor(() -> Screens.texts(gv.getAdapter().getView(2, null, gv)).contains(title), 10000));
			assertEquals(title.equals("让车上线") ? "1" : "2", last("offline").get("op"));
		}
	}

	@Test
	public void carPositionMarkerAddressNavShareAndAFriendsCar() {
		grid(0);
		CarActivity own = open(CarActivity.class, started(CarActivity.class)).get();
		assertTrue(Screens.waitFor(() -> marker(map(own)) != null, 10000));
		assertTrue(text(own.findViewById(R.id.tv_online_time)).startsWith(LocalDate.now().toString()));
		assertEquals("10001", last("getlocation").get("uid"));
		Marker m = marker(map(own));
		map(own).getOnMarkerClickListener().onMarkerClick(m);
		// The bubble is expected to show the raw position as latitude,longitude text.
		String addr = m.getPosition().latitude + "," + m.getPosition().longitude;
		assertTrue(Screens.waitFor(() -> Screens.texts(own.findViewById(R.id.car_mapview)).contains(addr), 5000));
		own.findViewById(R.id.map_nav).performClick();
		assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您尚未安装百度地图app"));
		own.findViewById(R.id.map_share).performClick();
		Intent share = started(MessageActivity.class);
		assertEquals("10001", share.getStringExtra("carid"));
		assertEquals(addr, share.getStringExtra("KEY_GPS_ADDR"));
		// The share Intent carries the same point in the other order, longitude first.
		assertEquals(m.getPosition().longitude + "," + m.getPosition().latitude, share.getStringExtra("KEY_GPS_COOR"));
		map(own).getOnMapLongClickListener().onMapLongClick(m.getPosition());
		// A long press at the car's position must lead to some backend call whose location extra
		// equals the latitude,longitude text.
		assertTrue(Screens.waitFor(() -> Backend.recorded().stream().anyMatch(c -> addr.equals(c.get("location"))), 5000));
		// A uid extra opens the screen on another user's car, whose marker must sit at latitude
		// 39.9172 within 1e-6.
		CarActivity friend = open(CarActivity.class, new Intent(main, CarActivity.class).putExtra("uid", "10002")).get();
		assertTrue(Screens.waitFor(() -> marker(map(friend)) != null, 10000));
		assertEquals(39.9172, marker(map(friend)).getPosition().latitude, 1e-6);
		assertEquals("时速:0km/h", text(friend.findViewById(R.id.tv_speed)));
		int calls = Backend.recorded("getlocation").size();
		friend.findViewById(R.id.car_refresh_btn).performClick();
		// The refresh button must add at least one getlocation call to the count taken before it.
		assertTrue(Screens.waitFor(() -> Backend.recorded("getlocation").size() > calls, 10000));
		((CheckBox) friend.findViewById(R.id.checkBox_satellite)).setChecked(true);
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map(friend).getMapType());
	}

	@Test
	public void ownCarTrackingStopsWhenTheScreenIsLeftAndResumesOnce() {
		grid(0);
		ActivityController<CarActivity> car = open(CarActivity.class, started(CarActivity.class));
		assertTrue(Screens.waitFor(() -> Backend.recorded("getlocation").size() >= 3, 9000));
		car.pause();
		// waitFor with a condition that never holds serves as a pause of the given length; the
		// first second lets any poll under way finish before the count is taken.
		Screens.waitFor(() -> false, 1000);
		int left = Backend.recorded("getlocation").size();
		Screens.waitFor(() -> false, 6000);
		assertEquals(left, Backend.recorded("getlocation").size());
		car.resume();
		Screens.waitFor(() -> false, 6000);
		int polls = Backend.recorded("getlocation").size() - left;
		// After resume, 2 or 3 polls in 6 s: polling restarted, and the upper bound of 3 rejects a
		// doubled polling rate.
		assertTrue("polls " + polls, polls >= 2 && polls <= 3);
	}

	@Test
	public void tripsOfADayWithTotalsAnotherDateAndItsCache() {
		grid(1);
		new_HistoryActivity trips = open(new_HistoryActivity.class, started(new_HistoryActivity.class)).get();
		ListView list = (ListView) trips.findViewById(R.id.listview);
		assertTrue(rows(list, 1));
		// (?s) lets .* cross line breaks: the row must hold a HH:mm:ss time, then two lines that
		// begin with 39.9, then a line containing 分.
		assertTrue(Screens.waitFor(() -> Screens.texts(list.getAdapter().getView(0, null, list)).matches("(?s) \\d\\d:\\d\\d:\\d\\d起\n 39\\.9.*停\n 39\\.9.*分.*"), 5000));
		assertTrue(text(trips.findViewById(R.id.his_mile)).endsWith("km"));
		LocalDate y = LocalDate.now().minusDays(1);
		// Month and day are not zero-padded here, unlike LocalDate.toString, because this is the
		// form the title and the cached day column are compared with.
		String day = y.getYear() + "-" + y.getMonthValue() + "-" + y.getDayOfMonth();
		trips.findViewById(R.id.time_sel).performClick();
		DatePickerDialog pick = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, hence the minus one.
		pick.updateDate(y.getYear(), y.getMonthValue() - 1, y.getDayOfMonth());
		pick.getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertTrue(rows(list, 2));
		assertEquals(day, text(trips.findViewById(R.id.chat_name)));
		// Choosing the date must leave exactly one cached DbHistoryInfo row for that day in
		// carbox.db.
		assertEquals(1, FinalDb.create(trips, "carbox.db").findAllByWhere(DbHistoryInfo.class, "day='" + day + "'").size());
		trips.findViewById(R.id.ok).performClick();
		Screens.waitFor(() -> trips.findViewById(R.id.ok).isEnabled(), 5000);
		assertEquals(2, list.getAdapter().getCount());
		// Pressing ok still gives two rows, and the get call for that day was made only once, so
		// the reload was served from the cache.
		assertEquals(1, Backend.recorded("get").stream().filter(c -> day.equals(c.get("time"))).count());
	}

	@Test
	public void aDayWithNoTripsShowsNoneAndZeroTotals() {
		grid(1);
		new_HistoryActivity trips = open(new_HistoryActivity.class, started(new_HistoryActivity.class)).get();
		ListView list = (ListView) trips.findViewById(R.id.listview);
		assertTrue(rows(list, 1));
		LocalDate d = LocalDate.now().minusDays(4); // no drive that day in the stand-in's data
		trips.findViewById(R.id.time_sel).performClick();
		DatePickerDialog pick = (DatePickerDialog) ShadowDialog.getLatestDialog();
		pick.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		pick.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// A day with no trips gives the toast, an empty list and zero totals in km, h and L.
		assertTrue(Screens.waitFor(() -> "当天没有行车轨迹".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("0km 0h 0L", text(trips.findViewById(R.id.his_mile)) + " " + text(trips.findViewById(R.id.his_time))
				+ " " + text(trips.findViewById(R.id.his_fule)));
	}

	@Test
	public void theDaysFuelAndEachTripsShareComeFromTheRecorder() {
		grid(1);
		new_HistoryActivity trips = open(new_HistoryActivity.class, started(new_HistoryActivity.class)).get();
		ListView list = (ListView) trips.findViewById(R.id.listview);
		assertTrue(rows(list, 1));
		assertTrue(Screens.waitFor(() -> text(trips.findViewById(R.id.his_fule)).endsWith("L"), 10000));
		// the stand-in's 8.2 L/100 km of 10001 over the day's recorded mileage; the one trip has all of it
		String fuel = String.format("%.2f", 8.2 / 100 * Double.parseDouble(text(trips.findViewById(R.id.his_mile)).replace("km", "")));
		assertEquals(fuel + "L", text(trips.findViewById(R.id.his_fule)));
		assertEquals(" " + fuel, text(list.getAdapter().getView(0, null, list).findViewById(R.id.item_fule)));
	}

	/** Opens the day's trips and taps the first: the Intent it sends to the replay screen. */
	private Intent firstTripTapped() {
		grid(1);
		new_HistoryActivity trips = open(new_HistoryActivity.class, started(new_HistoryActivity.class)).get();
		ListView list = (ListView) trips.findViewById(R.id.listview);
		assertTrue(rows(list, 1));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Returns the Intent that tapping the first trip sends, so callers can change its extras
		// before opening the replay screen.
		return started(CarHistoryActivity.class);
	}

	@Test
	public void replayPlaysPausesStopsAndPlaysAgain() {
		CarHistoryActivity replay = open(CarHistoryActivity.class, firstTripTapped()).get();
		assertTrue(map(replay).getOverlays().size() >= 1);
		assertTrue(Screens.waitFor(() -> text(replay.findViewById(R.id.car_view_title)).startsWith("时间:"), 5000));
		assertTrue(text(replay.findViewById(R.id.tv_speed)).startsWith("时速:"));
		replay.findViewById(R.id.player_pause_btn).performClick();
		// The 1.2 s after pausing lets a step already under way land before the paused title is
		// read; 2 s more must leave it unchanged.
		Screens.waitFor(() -> false, 1200);
		String paused = text(replay.findViewById(R.id.car_view_title));
		Screens.waitFor(() -> false, 2000);
		assertEquals(paused, text(replay.findViewById(R.id.car_view_title)));
		replay.findViewById(R.id.player_stop_btn).performClick();
		replay.findViewById(R.id.player_play_btn).performClick();
		// After stop and then play, the title must move on from the paused value, showing that
		// playback started again.
		assertTrue(Screens.waitFor(() -> !text(replay.findViewById(R.id.car_view_title)).equals(paused), 5000));
		((CheckBox) replay.findViewById(R.id.checkBox_satellite)).setChecked(true);
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map(replay).getMapType());
	}

	@Test
	public void replayWithoutTimesPlaysTheWholeDay() {
		Intent day = firstTripTapped();
		// Without timeStart and timeEnd, the replay screen must still draw an overlay and reach a
		// time title.
		day.removeExtra("timeStart");
		day.removeExtra("timeEnd");
		CarHistoryActivity replay = open(CarHistoryActivity.class, day).get();
		assertTrue(map(replay).getOverlays().size() >= 1);
		assertTrue(Screens.waitFor(() -> text(replay.findViewById(R.id.car_view_title)).startsWith("时间:"), 5000));
	}

	@Test
	public void carTappedTwiceShowsOneBubble() {
		grid(0);
		CarActivity own = open(CarActivity.class, started(CarActivity.class)).get();
		assertTrue(Screens.waitFor(() -> marker(map(own)) != null, 10000));
		Marker m = marker(map(own));
		map(own).getOnMarkerClickListener().onMarkerClick(m);
		// tapped again with no tap on the map in between
		map(own).getOnMarkerClickListener().onMarkerClick(m);
		MapView mapView = (MapView) own.findViewById(R.id.car_mapview);
		int bubbles = 0;
		// Counts MapView children that hold a map_nav view, one per bubble; a second tap on the
		// same marker must not add another.
		for (int i = 0; i < mapView.getChildCount(); i++)
			if (mapView.getChildAt(i).findViewById(R.id.map_nav) != null)
				bubbles++;
		assertEquals(1, bubbles);
	}
}
