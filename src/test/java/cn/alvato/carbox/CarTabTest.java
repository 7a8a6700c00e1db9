package cn.alvato.carbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.LoginActivity;
import cn.alvato.carbox.ui.car.CarMaintainActivity;
import cn.alvato.carbox.ui.car.CarSettingActivity_new;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CarTabTest {
	private ActivityController<LeftAndRightActivity> mMain;

	@Before
	public void setUp() {
		// Robolectric's spinner calls the selection listener at once, even for position -1
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Backend.start();
	}

	@After
	public void tearDown() {
		if (mMain != null)
			mMain.pause().stop().destroy();
	}

	/** Logs in through the login screen and waits for the car tab's data (the maintenance row comes last). */
	private LeftAndRightActivity login(String account) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.main_login_account)).setText(account);
		((EditText) login.findViewById(R.id.main_login_pwd)).setText("123456");
		login.findViewById(R.id.main_login_login).performClick();
		Intent[] started = new Intent[1];
		assertTrue(Screens.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
		mMain = Robolectric.buildActivity(LeftAndRightActivity.class, started[0]).setup();
		LeftAndRightActivity main = mMain.get();
		assertTrue(Screens.waitFor(() -> text(main, R.id.txtbylc).length() > 0, 15000));
		return main;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Hands the result of a screen the tab started for result back to the tab. */
	private static void returnResult(Activity main, Activity screen) {
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static void pick(ListView list, String entry) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (entry.equals(list.getAdapter().getItem(i)) || entry.equals(String.valueOf(list.getAdapter().getItem(i))))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	@Test
	public void tabShowsCarMaintenanceAndMileage() {
		LeftAndRightActivity main = login("10001");
		assertTrue(Screens.waitFor(() -> text(main, R.id.plate).equals("京A12345"), 5000));
		assertEquals("10001", text(main, R.id.user_id));
		assertEquals("30000KM", text(main, R.id.txtbylc));
		System.out.println("=== " + Screens.texts(main.getWindow().getDecorView()));
	}

	@Test
	public void profileIsPickedSubmittedAndShownOnTab() {
		LeftAndRightActivity main = login("10003");
		main.findViewById(R.id.plate).performClick();
		CarSettingActivity_new set = Screens.next(CarSettingActivity_new.class, 5000);
		Screens.idle(100);
		ListView rows = (ListView) set.findViewById(R.id.list);
		ListView picker = (ListView) set.findViewById(R.id.infolist);
		String[] choices = { "大众", "迈腾", "2.0TSI 尊贵型-2015款" };
		for (int i = 0; i < 3; i++) {
			rows.getChildAt(i).findViewById(R.id.valueText).performClick();
			assertTrue(Screens.waitFor(() -> picker.getVisibility() == View.VISIBLE, 5000));
			System.out.println("picker " + i + " " + picker.getAdapter().getCount() + " " + picker.getAdapter().getItem(0));
			pick(picker, choices[i]);
		}
		((EditText) rows.getChildAt(4).findViewById(R.id.value)).setText("60");
		((EditText) rows.getChildAt(5).findViewById(R.id.value)).setText("2.0");
		ListView rows2 = (ListView) set.findViewById(R.id.list2);
		((EditText) rows2.getChildAt(0).findViewById(R.id.value)).setText("京C24680");
		set.findViewById(R.id.submit).performClick();
		assertTrue(Screens.waitFor(() -> shadowOf(set).getResultCode() == Activity.RESULT_OK, 10000));
		Map<String, String> posted = Backend.recorded("3010").get(Backend.recorded("3010").size() - 1);
		System.out.println("posted " + posted);
		returnResult(main, set);
		assertEquals("京C24680", text(main, R.id.plate));
	}

	@Test
	public void maintenanceIsEditedSavedAndReread() {
		LeftAndRightActivity main = login("10003");
		assertEquals("点击设置", text(main, R.id.txtbyrq));
		main.findViewById(R.id.time_layout).performClick();
		System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " started " + shadowOf(main).peekNextStartedActivityForResult());
		System.out.println("push before " + cn.alvato.user.UserManager.getInstance().GetUserName4Push() + " " + cn.alvato.user.UserManager.getInstance().GetUserName());
		CarMaintainActivity maintain = Screens.next(CarMaintainActivity.class, 5000);
		System.out.println("push after " + cn.alvato.user.UserManager.getInstance().GetUserName4Push() + " " + cn.alvato.user.UserManager.getInstance().GetUserName());
		((EditText) maintain.findViewById(R.id.now_milege)).setText("9100");
		((EditText) maintain.findViewById(R.id.txtbylc)).setText("15000");
		((TextView) maintain.findViewById(R.id.txtbyrq)).setText("2030-05-01");
		maintain.findViewById(R.id.submit).performClick();
		assertTrue(Screens.waitFor(() -> maintain.isFinishing(), 10000));
		returnResult(main, maintain);
		assertEquals("2030-05-01", text(main, R.id.txtbyrq));
		assertEquals("15000km", text(main, R.id.txtbylc));
		assertEquals("9100KM", text(main, R.id.now_milege));
		System.out.println("maint " + Backend.recorded("3001"));
	}
}
