package cn.alvato.carbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import backend.Backend;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.CameraTestActivity;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.LoginActivity;
import cn.alvato.carbox.ui.LuncheActivity;
import cn.alvato.carbox.ui.fragment.CarFragment_new;
import cn.alvato.carbox.ui.fragment.CarManageFragment_new;
import cn.alvato.carbox.ui.fragment.MeFragment_new;
import cn.alvato.carbox.ui.more.GuideActivity;
import cn.alvato.user.UserManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.gl.android.utils.AndroidUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: splash, login and the main screen with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Backend.start();
	}

	@After
	public void tearDown() {
		// Runs after every test, passed or failed, so screens a test leaves open are closed before
		// the next one starts.
		Screens.closeAll();
	}

	@Test
	public void splashOpensLoginAfterTwoSecondsAndBackCancels() {
		LuncheActivity splash = Robolectric.buildActivity(LuncheActivity.class).setup().get();
		// The splash shows the version name, V1.0 here, and then should hand over to the login
		// screen within 10 s.
		assertTrue(Screens.texts(splash.getWindow().getDecorView()).contains("V1.0"));
		Screens.next(LoginActivity.class, 10000);

		LuncheActivity cancelled = Robolectric.buildActivity(LuncheActivity.class).setup().get();
		// A back press during the splash should stop the move to the login screen.
		cancelled.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The condition never holds, so this only waits out the 3000 ms limit, longer than the
		// two-second delay the test name gives.
		Screens.waitFor(() -> false, 3000);
		Intent started;
		// Drains every intent the cancelled splash started, and none may name the login screen; an
		// empty queue passes too.
		while ((started = shadowOf(cancelled).getNextStartedActivity()) != null) {
			assertFalse(started.getComponent().getClassName().endsWith("LoginActivity"));
		}
	}

	@Test
	public void newerVersionOnTheServerPromptsTheUpdate() {
		// Makes the installed version 0.9 through the package manager shadow, so the splash sees a
		// version older than the server's.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		LuncheActivity splash = Robolectric.buildActivity(LuncheActivity.class).setup().get();
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		// While the update prompt waits, the splash has started no activity.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void cancellingTheUpdateGoesOnToLogin() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		Robolectric.buildActivity(LuncheActivity.class).setup();
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		// The negative button declines the update, and the splash should then go on to the login
		// screen as usual.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.next(LoginActivity.class, 5000);
	}

	@Test
	public void loginOpensTheMainScreenAndAWrongPasswordStays() {
		LoginActivity login = Screens.loginScreen();
		// On first use the login screen also opens the guide, as
		// firstUseShowsTheGuideUntilItsLastPage shows.
		Screens.next(GuideActivity.class, 1000);
		// Empty account and password give the input-error string as a toast.
		Screens.signIn(login, "", "");
		assertEquals(login.getString(R.string.main_prompt_login_inputError), ShadowToast.getTextOfLatestToast());
		Screens.signIn(login, "10001", "badpass");
		assertTrue(Screens.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(login.isFinishing());

		Screens.signIn(login, "10001", "123456");
		LeftAndRightActivity main = Screens.next(LeftAndRightActivity.class, 10000);
		assertTrue(login.isFinishing());
		// A successful login for 10001 stores shop 12, and the main screen shows the account
		// number.
		assertEquals("12", SharedAdapter.getInstance(main).getShopInfo(main).getShopId());
		assertTrue(Screens.texts(main.getWindow().getDecorView()).contains("10001"));
	}

	@Test
	public void guestLoginUsesTheFixedAccount() {
		// A null account makes Screens.login take the guest entry; the app then runs as account
		// 10753 with the guest flag set.
		Screens.login(null);
		assertEquals("10753", UserManager.getInstance().GetUserName());
		assertTrue(AndroidUtil.isYOUKE());
	}

	@Test
	public void rememberedAccountIsOfferedAgain() {
		LoginActivity login = Screens.loginScreen();
		((android.widget.CheckBox) login.findViewById(R.id.main_login_checkbox)).setChecked(true);
		// With the remember box ticked, the next login screen fills in both account and password
		// and shows ib_spinner.
		Screens.signIn(login, "10002", "123456");
		Screens.next(LeftAndRightActivity.class, 10000);
		LoginActivity again = Screens.loginScreen();
		assertEquals("10002", ((EditText) again.findViewById(R.id.main_login_account)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.main_login_pwd)).getText().toString());
		assertEquals(View.VISIBLE, again.findViewById(R.id.ib_spinner).getVisibility());
	}

	@Test
	public void unrememberedPasswordIsNotFilled() {
		// A login by Screens.login leaves the password unremembered, so the next login screen
		// fills in only the account.
		Screens.login("10003");
		LoginActivity again = Screens.loginScreen();
		assertEquals("10003", ((EditText) again.findViewById(R.id.main_login_account)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.main_login_pwd)).getText().toString());
	}

	@Test
	public void kickOffAndNoNetworkAreTold() {
		Screens.login("10001");
		// The islogoutbykickoffline flag saved for 10001 makes the next login screen open a dialog
		// whose message contains 被迫下线.
		AndroidUtil.saveToSharePreferences("islogoutbykickoffline", "10001", "true");
		Screens.loginScreen();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("被迫下线"));

		// A null active network is how the Robolectric shadow reports no connection; the login
		// screen then shows main_net_prompt in a dialog.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		LoginActivity offline = Screens.loginScreen();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(offline.getString(R.string.main_net_prompt), shadowOf(prompt).getMessage().toString());
	}

	@Test
	public void scannedCodeGivesAccountAndPassword() throws Exception {
		LoginActivity login = Screens.loginScreen();
		// The scan button starts the scanner for a result; its intent is kept so the result can be
		// handed back below.
		login.findViewById(R.id.sao).performClick();
		Intent scan = shadowOf(login).getNextStartedActivity();
		// The scanner is built from that same intent, as the system would start it.
		CameraTestActivity camera = Robolectric.buildActivity(CameraTestActivity.class, scan).setup().get();
		Camera device = Camera.open();
		Camera.Size size = device.getParameters().getPreviewSize();
		// A YUV 4:2:0 preview frame holds width*height luma bytes plus half as many chroma bytes,
		// e.g. 640x480 gives 307200 + 153600 = 460800. Only the luma plane is written below, and
		// chroma stays 0.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// The code is a square with the frame's height as its side, so it fills the first height
		// columns of each row; the rest of each row stays white.
		BitMatrix qr = new QRCodeWriter().encode("1234567890123", BarcodeFormat.QR_CODE, size.height, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules become luma 0 and light ones 255, black on white for the decoder.
				frame[y * size.width + x] = (byte) (x < qr.getWidth() && qr.get(x, y) ? 0 : 255);
			}
		}
		camera.onPreviewFrame(frame, device);
		// Decoding a frame finishes the scanner, whose result intent carries the code.
		assertTrue(camera.isFinishing());
		// Hands the scanner's result back to the login screen as the answer to the kept request
		// intent.
		shadowOf(login).receiveResult(scan, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		Screens.idle(100);
		// For the 13-digit code the test expects account 278901234 and password 901234 in the
		// fields.
		assertEquals("278901234", ((EditText) login.findViewById(R.id.main_login_account)).getText().toString());
		assertEquals("901234", ((EditText) login.findViewById(R.id.main_login_pwd)).getText().toString());

		// A result whose Code extra holds five digits goes to the password field as it is.
		shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("Code", "12345"));
		assertEquals("12345", ((EditText) login.findViewById(R.id.main_login_pwd)).getText().toString());
	}

	@Test
	public void scannedCodeOfTheQrAccountLogsItIn() {
		LoginActivity login = Screens.loginScreen();
		login.findViewById(R.id.sao).performClick();
		// The result is given directly as a Code extra, without building the camera screen.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("Code", "1234567890123"));
		Screens.idle(100);
		// Logging in with the filled fields signs in as 278901234, the account the code gave.
		login.findViewById(R.id.main_login_login).performClick();
		Screens.next(LeftAndRightActivity.class, 10000);
		assertEquals("278901234", UserManager.getInstance().GetUserName());
	}

	@Test
	public void tabsSwitchByButtonAndSwipe() {
		LeftAndRightActivity main = Screens.login("10001");
		((RadioButton) main.findViewById(R.id.gl_index_radio3)).performClick();
		Screens.idle(100);
		// The third radio shows the car management fragment.
		assertFalse(CarManageFragment_new.getInst().isHidden());
		// A fling from x 400 to x 100 at x velocity -500 is a swipe to the left, which moves to
		// the next tab: the fourth radio is checked and the me fragment shows.
		main.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0),
				MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0), -500, 0);
		Screens.idle(100);
		assertTrue(((RadioButton) main.findViewById(R.id.gl_index_radio4)).isChecked());
		assertFalse(MeFragment_new.getInst().isHidden());

		// Closed first, so the second login starts with no main screen left open.
		Screens.closeAll();
		LeftAndRightActivity basic = Screens.login("10003");
		// For 10003 the car management radio is hidden and the shop radio shown.
		assertEquals(View.GONE, basic.findViewById(R.id.car_manage_radio).getVisibility());
		assertEquals(View.VISIBLE, basic.findViewById(R.id.shop_radio).getVisibility());
	}

	@Test
	public void backAsksToExitAndSwitchAccountReturnsToLogin() {
		LeftAndRightActivity main = Screens.login("10001");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screens.idle(100);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// Back asks before leaving, and the positive button starts an intent in CATEGORY_HOME.
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(100);
		assertEquals(Intent.CATEGORY_HOME, shadowOf(main).getNextStartedActivity().getCategories().iterator().next());

		// Messages 7 and 8 on the static handler each bring up the login screen; after 7 the main
		// screen is finishing.
		LeftAndRightActivity.mHandler.sendEmptyMessage(7);
		Screens.next(LoginActivity.class, 2000);
		assertTrue(main.isFinishing());
		LeftAndRightActivity.mHandler.sendEmptyMessage(8);
		Screens.next(LoginActivity.class, 2000);
	}

	@Test
	public void firstUseShowsTheGuideUntilItsLastPage() {
		Screens.loginScreen();
		GuideActivity guide = Screens.next(GuideActivity.class, 1000);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) guide.findViewById(R.id.pager);
		// The guide has five pages, so index 4 is the last.
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4);
		// A drag followed by idle while on the last page ends the guide: it finishes and the
		// first-use flag is cleared.
		guide.onPageScrollStateChanged(android.support.v4.view.ViewPager.SCROLL_STATE_DRAGGING);
		guide.onPageScrollStateChanged(android.support.v4.view.ViewPager.SCROLL_STATE_IDLE);
		assertTrue(guide.isFinishing());
		assertFalse(AndroidUtil.isFirstUseApp());
	}

	@Test
	public void scannedCodeThatIsNoAccountCodeIsTypedAsItIs() {
		LoginActivity login = Screens.loginScreen();
		login.findViewById(R.id.sao).performClick();
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("Code", "http://www.example.com/"));
		// A code that is not an account code, such as a link, goes into the account field
		// unchanged.
		assertEquals("http://www.example.com/", ((EditText) login.findViewById(R.id.main_login_account)).getText().toString());
	}

	@Test
	public void recreatedMainScreenShowsItsTabs() {
		// The login before lets the main screen built below show account 10001.
		Screens.login("10001");
		Screens.closeAll();
		ActivityController<LeftAndRightActivity> main = Robolectric.buildActivity(LeftAndRightActivity.class).setup();
		// Recreating takes the activity through destroy and create again, as a configuration
		// change does; the car fragment must be added again and the account still shown.
		main.recreate();
		try {
			assertTrue(CarFragment_new.getInst().isAdded());
			assertTrue(Screens.shows(main.get(), "10001"));
		} finally {
			// Runs pause, stop and destroy on the rebuilt activity even when an assertion fails.
			main.pause().stop().destroy();
		}
	}
}
