/*
 * Drives the car tab of the main screen under Robolectric. Each test logs an account in through
 * Screens, then taps the tab's views or grid tiles. It checks the screens, toasts and intents that
 * follow, along with the requests Backend recorded for each command. setUp starts Backend before
 * every test and tearDown closes all screens, so every test begins at the login screen. Screens
 * started for result get their answers by hand through their shadows. carbox.db lives for the
 * whole JVM, so some tests first delete an account's rows to start from a known state.
 */
package cn.alvato.carbox;

import static cn.alvato.carbox.Screens.last;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.*;
import backend.Backend;
import cn.alvato.carbox.data.CarInfoSettingBy4s;
import cn.alvato.carbox.data.CarMaintainDataInfo;
import cn.alvato.carbox.data.ObdInfo;
import cn.alvato.carbox.data.SubMsgInfo;
import cn.alvato.carbox.ui.*;
import cn.alvato.carbox.ui.car.*;
import cn.alvato.carbox.ui.common.MainButtons;
import cn.alvato.carbox.ui.message.ChatActivity;
import cn.alvato.user.UserManager;
import java.io.*;
import java.util.*;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.reflect.ClassUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The car tab (tab 0 of the main screen) and the screens it opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarTabTest {
	@Before
	public void setUp() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // else the spinner reports position -1 at once
		// Backend keeps recording across the test, so the tests take request counts before acting
		// and compare against them, not against zero.
		Backend.start();
	}

	@After
	public void tearDown() {
		// Closing every screen after each test keeps a screen from one test from being picked up
		// by the next test's waits.
		Screens.closeAll();
	}

	/** Logs in on the login screen and waits for the car tab's data (the maintenance row, cmd 3003, comes last). */
	private static LeftAndRightActivity login(String account) {
		// The count is taken before login, so the wait below needs a 3003 request from this login,
		// not one recorded earlier in the JVM.
		int loads = Backend.recorded("3003").size();
		LeftAndRightActivity main = Screens.login(account);
		// The maintenance row counts as loaded when the mileage field ends in KM or shows the
		// fixed text the tab uses instead. The limit is 15 seconds.
		assertTrue(Screens.waitFor(() -> Backend.recorded("3003").size() > loads
				&& (text(main, R.id.txtbylc).endsWith("KM") || text(main, R.id.txtbylc).equals("点击设置")), 15000));
		return main;
	}

	/** Logs in as the first time: the account's rows of the car tab's tables, kept in carbox.db by the tests before in this JVM, are deleted. */
	private static LeftAndRightActivity firstLogin(String account) {
		// This is the same carbox.db the app reads, so rows deleted here are gone when login loads
		// the tab.
		FinalDb tables = FinalDb.create(RuntimeEnvironment.getApplication(), "carbox.db");
		// The raw SQLiteDatabase is read from FinalDb's db field so rows can be deleted with a
		// bound userid argument.
		SQLiteDatabase db = ReflectionHelpers.getField(tables, "db");
		for (Class<?> table : new Class<?>[] { CarInfoSettingBy4s.class, CarMaintainDataInfo.class, SubMsgInfo.class }) {
			tables.findAll(table); // makes the table on a first run
			// ClassUtils.getTableName gives the table name FinalDb uses for the class, so the
			// delete targets the table findAll has just made sure exists.
			db.delete(ClassUtils.getTableName(table), "userid=?", new String[] { account });
		}
		// With no rows left for the account, login behaves as the app's first login.
		return login(account);
	}

	/** The Intent the app sent to start the given screen (the screens started before it are passed over). */
	private static Intent started(Class<?> screen) {
		// A one-element array lets the lambda keep the intent it found, since a lambda cannot
		// assign a local variable.
		Intent[] i = new Intent[1];
		// Each poll takes the next started intent off the application's queue, so intents for
		// other screens are consumed and dropped until one names the wanted class. The wait fails
		// after 10 seconds.
		assertTrue(Screens.waitFor(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& i[0].getComponent() != null && i[0].getComponent().getClassName().equals(screen.getName()), 10000));
		return i[0];
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Hands the result of a screen started for result back to the tab. */
	private static void returnResult(Activity main, Activity screen) {
		// getNextStartedActivityForResult removes the oldest pending request from main, so results
		// must be returned in the order the screens were started.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The screen's result code and data, as it set them, reach main's onActivityResult
		// together with the request that started it.
		shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Opens the brand, series or model picker of the profile screen and chooses an entry. */
	private static void pick(CarSettingActivity_new set, int row, String entry) {
		((ListView) set.findViewById(R.id.list)).getChildAt(row).findViewById(R.id.valueText).performClick();
		// The picker is a list on the profile screen itself and becomes visible after the click.
		// The wait gives it up to 5 seconds.
		ListView picker = (ListView) set.findViewById(R.id.infolist);
		assertTrue(Screens.waitFor(() -> picker.getVisibility() == View.VISIBLE, 5000));
		// Every adapter item equal to the entry gets an item click. If none matches, nothing is
		// clicked.
		for (int i = 0; i < picker.getAdapter().getCount(); i++)
			if (entry.equals(picker.getAdapter().getItem(i)))
				picker.performItemClick(picker.getAdapter().getView(i, null, picker), i, i);
	}

	private static void tile(Activity main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.grid);
		// performItemClick needs a view, so one is built from the adapter for the position, and
		// the position is also passed as the id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private static MainButtons button(Activity main, int position) { // the tile's data
		return (MainButtons) ((GridView) main.findViewById(R.id.grid)).getAdapter().getItem(position);
	}

	@Test
	public void tabShowsOwnerPlateMaintenanceAndMileage() {
		LeftAndRightActivity main = login("10001");
		// Screens.texts joins the decor view's texts with newlines. The pattern needs, in order:
		// the account, the plate, a yyyy-MM-dd date and its label, 30000KM and its label, then a
		// five-digit reading starting with 2 and its label.
		assertTrue(Screens.waitFor(() -> Screens.texts(main.getWindow().getDecorView()).matches("(?s).*10001\n京A12345\n"
				+ "\\d{4}-\\d{2}-\\d{2}\n下次保养日期\n30000KM\n下次保养里程\n2\\d{4}KM\n当前里程.*"), 5000));
	}

	@Test
	public void profileIsPickedSubmittedStoredAndShownOnTab() {
		LeftAndRightActivity main = login("10003");
		main.findViewById(R.id.plate).performClick();
		// Tapping the plate opens the profile screen CarSettingActivity_new.
		CarSettingActivity_new set = Screens.next(CarSettingActivity_new.class, 5000);
		// Rows 0, 1 and 2 of the list each open a picker. Their entries are chosen in turn, brand
		// before series before model.
		pick(set, 0, "大众");
		pick(set, 1, "迈腾");
		pick(set, 2, "2.0TSI 尊贵型-2015款");
		ListView rows = (ListView) set.findViewById(R.id.list);
		((EditText) rows.getChildAt(4).findViewById(R.id.value)).setText("60");
		((EditText) rows.getChildAt(5).findViewById(R.id.value)).setText("2.0");
		((EditText) ((ListView) set.findViewById(R.id.list2)).getChildAt(0).findViewById(R.id.value)).setText("京C24680");
		set.findViewById(R.id.submit).performClick();
		// The submit is accepted once the screen sets RESULT_OK. The 3010 request's json then
		// carries the chosen series and model.
		assertTrue(Screens.waitFor(() -> shadowOf(set).getResultCode() == Activity.RESULT_OK, 10000));
		assertTrue(last("3010").get("json").contains("\"carType\":\"迈腾\",\"carStyle\":\"2.0TSI 尊贵型-2015款\""));
		// another brand needs its series and model again: nothing is sent with the old ones
		long posts = Backend.recorded("3010").stream().filter(r -> r.containsKey("json")).count();
		pick(set, 0, "丰田");
		set.findViewById(R.id.submit).performClick();
		assertEquals("车型不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(posts, Backend.recorded("3010").stream().filter(r -> r.containsKey("json")).count());
		// Handing the profile result back makes the tab show the plate typed into list2.
		returnResult(main, set);
		assertEquals("京C24680", text(main, R.id.plate));
	}

	@Test
	public void carAvatarFromTheGalleryIsUploadedAndShownOnTab() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LeftAndRightActivity main = login("10001");
		main.findViewById(R.id.car_face).performClick();
		CarSettingActivity_new set = Screens.next(CarSettingActivity_new.class, 5000);
		set.findViewById(R.id.car_img_line).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult gallery = shadowOf(set).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// The gallery's answer is a 300x300 bitmap in the data extra. The tab's avatar later has
		// that same intrinsic width, which shows this picture reached the tab.
		shadowOf(set).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertTrue(Screens.waitFor(() -> "爱车头像上传成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The upload request carries the logged-in account as uid.
		assertEquals("10001", last("uploadCarAvatar").get("uid"));
		assertEquals(300, ((ImageView) main.findViewById(R.id.car_face)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void maintenanceIsEditedSavedAndReread() {
		LeftAndRightActivity main = login("10003");
		// Tapping the maintenance area opens CarMaintainActivity for 10003.
		main.findViewById(R.id.time_layout).performClick();
		CarMaintainActivity maintain = Screens.next(CarMaintainActivity.class, 5000);
		((EditText) maintain.findViewById(R.id.now_milege)).setText("9100");
		((EditText) maintain.findViewById(R.id.txtbylc)).setText("15000");
		((TextView) maintain.findViewById(R.id.txtbyrq)).setText("2030-05-01");
		maintain.findViewById(R.id.submit).performClick();
		// Submitting finishes the screen after the save. Only then is its result handed back to
		// the tab.
		assertTrue(Screens.waitFor(() -> maintain.isFinishing(), 10000));
		returnResult(main, maintain);
		// The checked text is literal and in this order: the next mileage reads 15000km in lower
		// case, while the current reading keeps KM.
		assertTrue(Screens.texts(main.getWindow().getDecorView()).contains("2030-05-01\n下次保养日期\n15000km\n下次保养里程\n9100KM"));
		// The 3001 request's json carries the date typed in.
		assertTrue(last("3001").get("json").contains("\"nextTime\":\"2030-05-01\""));
	}

	@Test
	public void dueDatesBecomeNoticesOnTheRemindersTile() {
		LeftAndRightActivity main = firstLogin("10002");
		// a first login shows the odometer (41200 km and more) and the notices: maintenance, inspection and insurance are due
		assertTrue(Screens.waitFor(() -> button(main, 3).getNum() == 3, 8000));
		assertTrue(text(main, R.id.now_milege).matches("4\\d{4}KM"));
		tile(main, 3);
		// -1 is the default when the extra is missing, so the check fails unless the chat is
		// started with flag 0.
		assertEquals(0, started(ChatActivity.class).getIntExtra("flag", -1));
	}

	@Test
	public void lockFromVer3SendsCarManageOp6() {
		LeftAndRightActivity main = login("10001");
		// The count of carManage requests before the tap lets the wait see the one this tap sends.
		int sent = Backend.recorded("carManage").size();
		tile(main, 3);
		assertTrue(Screens.waitFor(() -> Backend.recorded("carManage").size() > sent, 5000));
		// op and s of the latest carManage request are joined so one assert checks both: op 6 and
		// s 1.
		assertEquals("6/1", last("carManage").get("op") + "/" + last("carManage").get("s"));
		// Once the reply arrives, tile 3 shows the car_lock_car icon.
		assertTrue(Screens.waitFor(() -> button(main, 3).getRes() == R.drawable.car_lock_car, 5000));
	}

	@Test
	public void lockBelowVer3UsesTheSecurityPhoneOverSoap() {
		// 10003 has no security phone yet, so the first tap on tile 3 only shows a toast.
		LeftAndRightActivity main = login("10003");
		tile(main, 3);
		assertEquals("请在设置里面设置自己的安防电话", ShadowToast.getTextOfLatestToast());
		// The phone screen is built directly. Saving 13912345678 there lets the second tap send
		// lockCarOrder with it as in1 and 1 as in3.
		CarPhoneSetActivity phone = Robolectric.buildActivity(CarPhoneSetActivity.class).setup().get();
		((EditText) phone.findViewById(R.id.set_input)).setText("13912345678");
		phone.findViewById(R.id.set_save).performClick();
		tile(main, 3);
		assertTrue(Screens.waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("13912345678/1", last("lockCarOrder").get("in1") + "/" + last("lockCarOrder").get("in3"));
		assertEquals(R.drawable.car_lock_car, button(main, 3).getRes());
	}

	@Test
	public void phoneNavigationFetchesTheCallCenterAndDials() {
		LeftAndRightActivity main = login("10001");
		// CALL_PHONE is granted so the app can start an ACTION_CALL intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
		tile(main, 2);
		Intent[] call = new Intent[1];
		assertTrue(Screens.waitFor(() -> (call[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& Intent.ACTION_CALL.equals(call[0].getAction()), 5000));
		// getSchemeSpecificPart drops the URI's scheme, leaving only the number fetched for the
		// call centre.
		assertEquals("4008001234", call[0].getData().getSchemeSpecificPart());
	}

	@Test
	public void scanGradesTheFaultCodesAndShowsDetailsAndHistory() {
		LeftAndRightActivity main = login("10001");
		tile(main, 0);
		ScanActivity scan = Screens.next(ScanActivity.class, 5000);
		View start = scan.findViewById(R.id.btn_increment);
		start.performClick();
		// The start button is disabled while the scan runs and enabled again when it ends. Up to
		// 40 seconds are allowed.
		assertTrue(Screens.waitFor(() -> start.isEnabled(), 40000));
		// P0171 (powertrain, -10) and C0035 (chassis, -8)
		assertEquals("82", text(scan, R.id.tv_graderesult));
		// Cell 0 of the result grid is built from the adapter without a parent. Its texts give the
		// count 1, the powertrain group and the code's description.
		View powertrain = ((GridView) scan.findViewById(R.id.listview)).getAdapter().getView(0, null, null);
		assertEquals("1\n动力\n系统过稀(第1排)\n", Screens.texts(powertrain));
		powertrain.performClick();
		PcodeDetailActivity detail = Screens.next(PcodeDetailActivity.class, 5000);
		// A short idle lets the detail screen fill its list before its texts are read.
		Screens.idle(200);
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).contains("故障码: C0035"));
		// The menu button switches the detail screen to its history, which lists P0171.
		detail.findViewById(R.id.menu).performClick();
		Screens.idle(200);
		assertEquals("故障历史", text(detail, R.id.name));
		assertTrue(Screens.texts(detail.getWindow().getDecorView()).contains("故障码: P0171"));
	}

	@Test
	public void obdReadingsArePolledAndKeptAsTheNextSnapshot() {
		LeftAndRightActivity main = login("10001");
		tile(main, 1);
		// The screen is rebuilt under a controller from the intent the tab sent, so the test can
		// drive its lifecycle down to destroy.
		ActivityController<ObdActivity> polling = Robolectric.buildActivity(ObdActivity.class, started(ObdActivity.class)).setup();
		polling.get().findViewById(R.id.refresh).performClick();
		// The first reading appears once refresh starts the polling.
		assertTrue(Screens.waitFor(() -> text(polling.get(), R.id.txtlqy).startsWith("88℃"), 10000));
		// leaving the screen stops the polling, keeps the readings and tells the box to stop
		polling.pause().stop().destroy();
		// The stop sent to the box is a startObd request with op 0.
		assertTrue(Screens.waitFor(() -> "0".equals(last("startObd").get("op")), 5000));
		// This screen is built with no intent and no polling, yet it shows 12.6V from the kept
		// snapshot.
		ObdActivity again = Robolectric.buildActivity(ObdActivity.class).setup().get();
		assertTrue(text(again, R.id.txtdy).startsWith("12.6V"));
	}

	@Test
	public void obdOfAnOfflineCarStopsWithANotice() {
		// 10003's car is offline in Backend, so polling ends with the notice instead of readings.
		LeftAndRightActivity main = login("10003");
		tile(main, 1);
		ObdActivity obd = Screens.next(ObdActivity.class, 5000);
		obd.findViewById(R.id.refresh).performClick();
		assertTrue(Screens.waitFor(() -> obd.findViewById(R.id.notice).getVisibility() == View.VISIBLE, 10000));
		assertEquals("车辆已经离线，已经停止获取obd数据", text(obd, R.id.notice));
	}

	@Test
	public void obdReadingsStoppedWithTheButtonAreKept() {
		LeftAndRightActivity main = login("10001");
		FinalDb tables = FinalDb.create(RuntimeEnvironment.getApplication(), "carbox.db");
		tables.findAll(ObdInfo.class); // makes the table on a first run
		// Rows are deleted by the name UserManager gives for the logged-in account, so only
		// readings saved in this test can fill the new screen.
		tables.deleteByWhere(ObdInfo.class, "userName='" + UserManager.getInstance().GetUserName4Push() + "'");
		tile(main, 1);
		ActivityController<ObdActivity> polling = Robolectric.buildActivity(ObdActivity.class, started(ObdActivity.class)).setup();
		polling.get().findViewById(R.id.refresh).performClick();
		assertTrue(Screens.waitFor(() -> text(polling.get(), R.id.txtlqy).startsWith("88℃"), 10000));
		// The second refresh click stops the polling before the screen is left, unlike the
		// lifecycle stop in the test above.
		polling.get().findViewById(R.id.refresh).performClick();
		polling.pause().stop().destroy();
		ObdActivity again = Robolectric.buildActivity(ObdActivity.class).setup().get();
		assertTrue(text(again, R.id.txtdy).startsWith("12.6V"));
	}

	@Test
	public void carAvatarPickedAsAPictureIsCroppedAndUploaded() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LeftAndRightActivity main = login("10001");
		main.findViewById(R.id.car_face).performClick();
		CarSettingActivity_new set = Screens.next(CarSettingActivity_new.class, 5000);
		set.findViewById(R.id.car_img_line).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult gallery = shadowOf(set).getNextStartedActivityForResult();
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// A content URI in place of a data bitmap makes the screen start a crop with that URI, as
		// the next check confirms.
		shadowOf(set).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
		ShadowActivity.IntentForResult crop = shadowOf(set).getNextStartedActivityForResult();
		assertEquals(picture, crop.intent.getData());
		// the crop app writes its 200x200 result where it was asked to
		File out = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
		out.getParentFile().mkdirs();
		try (OutputStream o = new FileOutputStream(out)) {
			Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(set).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertTrue(Screens.waitFor(() -> "爱车头像上传成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Width 200 on the tab shows the uploaded picture is the cropped file.
		assertEquals(200, ((ImageView) main.findViewById(R.id.car_face)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void startWithTheMaintenanceRowButNoShopRowShowsTheTab() {
		login("10001");
		// Closing the first session's screens lets the second login build the tab again over the
		// rows kept in carbox.db.
		Screens.closeAll();
		// the 4S shop's row is missing, as after its fetch failed, while the maintenance row is kept
		FinalDb.create(RuntimeEnvironment.getApplication(), "carbox.db").deleteByWhere(CarInfoSettingBy4s.class, "userid='10001'");
		LeftAndRightActivity main = login("10001");
		// Even without the shop row, the tab still fills in the current mileage.
		assertTrue(Screens.waitFor(() -> text(main, R.id.now_milege).matches("2\\d{4}KM"), 5000));
	}
}
