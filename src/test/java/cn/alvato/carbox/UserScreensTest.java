package cn.alvato.carbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import backend.Backend;
import cn.alvato.carbox.data.UserInfo;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.LoginActivity;
import cn.alvato.carbox.ui.MoreActivity;
import cn.alvato.carbox.ui.PolicyActivity;
import cn.alvato.carbox.ui.PolicySubmitActivity;
import cn.alvato.carbox.ui.car.CarPhoneSetActivity;
import cn.alvato.carbox.ui.fragment.CarManageFragment_new_s;
import cn.alvato.carbox.ui.more.AboutActivity;
import cn.alvato.carbox.ui.more.NickNameActivity;
import cn.alvato.carbox.ui.more.SecendTelActivity;
import cn.alvato.carbox.ui.more.SettingActivity;
import cn.alvato.carbox.ui.more.UpdatePasswordActivity;
import cn.alvato.carbox.ui.more.accountActivity;
import cn.alvato.user.UserManager;
import cn.alvato.util.FaceLoader;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
	@Before
	public void setUp() {
		Backend.start();
		// Without this, requests of earlier tests would count too, and checks such as three setpwd
		// requests would fail.
		Backend.clearRecorded();
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	/**
	 * Logs in as account (null for the guest), taps the fourth tab and opens the given entry
	 * through Screens.me; entries used here are 0 account, 1 More, 2 settings and 5 the policy
	 * form.
	 */
	private <T extends Activity> T me(String account, int entry, Class<T> screen) {
		Screens.login(account).findViewById(R.id.gl_index_radio4).performClick();
		return Screens.me(entry, screen);
	}

	private static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}
	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}
	private static boolean toast(String s) {
		return Screens.waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}
	/**
	 * Builds the row's view from the adapter and clicks it with position and id both set to
	 * position, then lets queued work run for 100 ms.
	 */
	private static void row(MoreActivity more, int position) {
		ListView list = (ListView) more.findViewById(R.id.listview1);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Screens.idle(100);
	}
	/**
	 * Presses the positive button of the newest dialog, which must be an AlertDialog.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
	/**
	 * The client_preferences file, mode 0 (MODE_PRIVATE), where the tests find settings and
	 * numbers keyed by account.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("client_preferences", 0);
	}

	@Test
	public void accountAndMoreChangeNicknamePasswordSecurityPhone() {
		accountActivity account = me("10003", 0, accountActivity.class);
		assertEquals("10003", text(account, R.id.more_acount_id));
		account.findViewById(R.id.more_acount_update_nikename).performClick();
		NickNameActivity nick = Screens.next(NickNameActivity.class, 5000);
		type(nick, R.id.more_name_input, "小王_1");
		nick.findViewById(R.id.more_name_save).performClick();
		assertTrue(toast("昵称修改成功"));
		// The nickname goes out as typed, underscore and Chinese characters included, in the
		// nickname field of setnickname.
		assertEquals("小王_1", Backend.recorded("setnickname").get(0).get("nickname"));
		account.findViewById(R.id.more_acount_update_pwd).performClick();
		UpdatePasswordActivity pwd = Screens.next(UpdatePasswordActivity.class, 5000);
		// Each row holds the current password, the new password and the expected toast: a
		// 3-character new password is refused for its length, a wrong current password fails, then
		// the password goes to abc12345 and back.
		String[][] tries = { { "123456", "123", "密码长度不合法" }, { "654321", "abc12345", "密码修改失败" },
				{ "123456", "abc12345", "密码修改成功" }, { "abc12345", "123456", "密码修改成功" } };
		for (int i = 0; i < tries.length; i++) {
			type(pwd, R.id.more_pwd_current, tries[i][0]);
			type(pwd, R.id.more_pwd_new, tries[i][1]);
			// Tries 3 and 4 expect the same toast, so the old one is cleared first or toast()
			// would match at once.
			ShadowToast.reset();
			pwd.findViewById(R.id.more_pwd_save).performClick();
			assertTrue(tries[i][2], toast(tries[i][2]));
			// After the third try the app keeps the new password as the user's own.
			if (i == 2)
				assertEquals("abc12345", UserManager.getInstance().GetPass());
		}
		// Four tries but three setpwd requests: the length check stops the first one before it is
		// sent.
		assertEquals(3, Backend.recorded("setpwd").size());
		// Row 5 of the More list is the phone setting.
		MoreActivity more = Screens.me(1, MoreActivity.class);
		row(more, 5);
		CarPhoneSetActivity phone = Screens.next(CarPhoneSetActivity.class, 5000);
		type(phone, R.id.set_input, "12345");
		phone.findViewById(R.id.set_save).performClick();
		// 12345 is refused as a mobile number, while 13812345678 is saved under the account's key,
		// 10003.
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(phone, R.id.set_input, "13812345678");
		phone.findViewById(R.id.set_save).performClick();
		assertEquals("13812345678", prefs().getString("10003", null));
		// Row 8 asks for confirmation and then returns to the login screen.
		row(more, 8);
		confirm();
		Screens.next(LoginActivity.class, 5000);
	}

	@Test
	public void avatarFromGalleryIsUploaded() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		accountActivity account = me("10001", 0, accountActivity.class);
		// Item 1 of the avatar chooser opens the gallery with a PICK intent for a result.
		account.findViewById(R.id.more_acount_update_head).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Intent gallery = shadowOf(account).getNextStartedActivityForResult().intent;
		assertEquals("android.intent.action.PICK", gallery.getAction());
		// The returned image is a 16x16 bitmap in the data extra; receiving it leads to one
		// uploadAvatar request and the success toast.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		shadowOf(account).receiveResult(gallery, Activity.RESULT_OK, photo);
		assertTrue(toast("头像上传成功"));
		assertEquals(1, Backend.recorded("uploadAvatar").size());
	}

	@Test
	public void avatarThatFailsToLoadLeavesTheLoadersQueue() {
		// Gives the loader a 1x1 default image and its folder before any image is pushed.
		FaceLoader.Init(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "/citface/");
		String gone = "http://www.carservice.example:82/gone.jpg"; // the stand-in answers 404
		FaceLoader.getInstanse().PushImage(gone, (image, url) -> {});
		// A failed download must take the URL out of the pushed set, or IsHadPush stays true and
		// the wait ends false after 10 s.
		assertTrue(Screens.waitFor(() -> !FaceLoader.getInstanse().IsHadPush(gone), 10000));
	}

	@Test
	public void guestChangesNothingAndLogoutReturnsToLogin() {
		accountActivity account = me(null, 0, accountActivity.class);
		while (shadowOf(account).getNextStartedActivity() != null)
			; // the guide the guest login opens
		for (int id : new int[] { R.id.more_acount_update_nikename, R.id.more_acount_update_pwd, R.id.more_acount_update_sedend_tel })
			account.findViewById(id).performClick();
		// For a guest, the nickname, password and second phone entries open nothing.
		assertNull(shadowOf(account).getNextStartedActivity());
		account.findViewById(R.id.more_logout).performClick();
		Screens.next(LoginActivity.class, 5000);
		// Logout leaves no UserInfo row in carbox.db; a null where clause reads all rows.
		assertTrue(FinalDb.create(account, "carbox.db").findAllByWhere(UserInfo.class, null).isEmpty());
	}

	@Test
	public void nextLoginAfterLogoutSetsTheTabsOfTheNewUser() {
		me("10001", 0, accountActivity.class).findViewById(R.id.more_logout).performClick();
		// The same main screen is kept across logouts, so its tabs must follow each new user.
		LeftAndRightActivity main = LeftAndRightActivity.getInstance();
		Screens.cover(main);
		LoginActivity login = Screens.signIn(Screens.next(LoginActivity.class, 5000), "10003", "123456");
		assertTrue(Screens.waitFor(login::isFinishing, 10000));
		// Signing in as 10003 hides the car management radio on that screen.
		assertEquals(View.GONE, main.findViewById(R.id.car_manage_radio).getVisibility());
		Screens.me(0, accountActivity.class).findViewById(R.id.more_logout).performClick();
		LoginActivity again = Screens.signIn(Screens.next(LoginActivity.class, 5000), "10002", "123456");
		assertTrue(Screens.waitFor(again::isFinishing, 10000));
		main.findViewById(R.id.gl_index_radio3).performClick();
		Screens.idle(100);
		// After 10002 signs in, the third tab shows CarManageFragment_new_s.
		assertTrue(CarManageFragment_new_s.getInst().isVisible());
	}

	@Test
	public void emergencyContactIsReadAndSavedWithChineseName() {
		MoreActivity more = me("10001", 1, MoreActivity.class);
		row(more, 4);
		SecendTelActivity tel = Screens.next(SecendTelActivity.class, 5000);
		assertTrue(Screens.waitFor(() -> text(tel, R.id.more_name_input).equals("张丽"), 5000));
		assertEquals("13800138000", text(tel, R.id.more_tel_input));
		type(tel, R.id.more_name_input, "李四");
		type(tel, R.id.more_tel_input, "13911112222");
		// Saving sends the Chinese name, and reopening row 4 reads 李四 back.
		tel.findViewById(R.id.more_name_save).performClick();
		assertTrue(toast("保存成功"));
		row(more, 4);
		SecendTelActivity again = Screens.next(SecendTelActivity.class, 5000);
		assertTrue(Screens.waitFor(() -> text(again, R.id.more_name_input).equals("李四"), 5000));
	}

	@Test
	public void moreShowsAboutAndChecksForUpdates() {
		MoreActivity more = me("10001", 1, MoreActivity.class);
		row(more, 1);
		// Row 1 shows the about screen with V1.0, and one getversion request has been made by
		// then.
		assertEquals("V1.0", text(Screens.next(AboutActivity.class, 5000), R.id.software_version));
		assertTrue(Screens.waitFor(() -> Backend.recorded("getversion").size() == 1, 5000));
		row(more, 2);
		// With the installed version equal to the server's, row 2 reports that no update is
		// needed.
		assertTrue(toast("当前版本已经是最新版本，不需要升级"));
		// With 0.9 installed, a new More screen makes the second getversion request, and its row 2
		// then opens the update dialog.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("cn.alvato.carbox").versionName = "0.9";
		MoreActivity older = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertTrue(Screens.waitFor(() -> Backend.recorded("getversion").size() == 2, 5000));
		Screens.idle(100);
		row(older, 2);
		assertEquals(older.getString(R.string.more_apk_update), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void reminderSettingsRescuePhoneAndSwitchAccount() {
		MoreActivity more = me("10001", 1, MoreActivity.class);
		ListView list = (ListView) more.findViewById(R.id.listview1);
		((CompoundButton) list.getChildAt(0).findViewById(R.id.more_checkeb0)).setChecked(true);
		// Checking the first row's box stores false for both notification and vibration; the
		// default true in getBoolean shows a value was written.
		assertFalse(prefs().getBoolean("SETTINGS_NOTIFICATION_ENABLED", true));
		assertFalse(prefs().getBoolean("SETTINGS_VIBRATE_ENABLED", true));
		row(more, 5);
		CarPhoneSetActivity help = Screens.next(CarPhoneSetActivity.class, 5000);
		type(help, R.id.set_input1, "120");
		help.findViewById(R.id.set_save).performClick();
		// The number typed in set_input1 is saved under the account followed by _help.
		assertEquals("120", prefs().getString("10001_help", null));
		SettingActivity set = Screens.me(2, SettingActivity.class);
		((CompoundButton) set.findViewById(R.id.chk_notice)).setChecked(true);
		// chk_notice shows the sound row when checked and hides it when unchecked, storing sound
		// off.
		assertEquals(View.VISIBLE, set.findViewById(R.id.seeting_sound).getVisibility());
		((CompoundButton) set.findViewById(R.id.chk_notice)).setChecked(false);
		assertEquals(View.GONE, set.findViewById(R.id.seeting_sound).getVisibility());
		assertFalse(prefs().getBoolean("SETTINGS_SOUND_ENABLED", true));
		// Row 6 switches account and returns to the login screen.
		row(more, 6);
		Screens.next(LoginActivity.class, 5000);
	}

	@Test
	public void policyFormShowsTheUsersPolicy() {
		PolicySubmitActivity form = me("10001", 5, PolicySubmitActivity.class);
		type(form, R.id.editText1, "张明");
		type(form, R.id.editText2, "13900139000");
		form.findViewById(R.id.submit).performClick();
		confirm();
		PolicyActivity policy = Screens.next(PolicyActivity.class, 5000);
		assertEquals("LSVNV2182E2100001", text(policy, R.id.editText3));
		assertEquals("13900139000", text(policy, R.id.editText5));
		assertEquals(View.GONE, form.findViewById(R.id.submit).getVisibility());
		policy.findViewById(R.id.back).performClick();
		// Back on the policy screen finishes it.
		assertTrue(policy.isFinishing());
	}

	@Test
	public void policyFormWithoutPolicySaysSo() {
		PolicySubmitActivity form = me("10002", 5, PolicySubmitActivity.class);
		form.findViewById(R.id.submit).performClick();
		confirm();
		assertTrue(toast("暂无用户的保单信息"));
	}

	@Test
	public void passwordWithASlashIsChangedAndSignsIn() {
		// Screens.signIn with only an account returns the login screen; its finishing means the
		// login went through.
		assertTrue(Screens.waitFor(Screens.signIn("10002")::isFinishing, 10000));
		// The password screen is built on its own, without the main screen.
		UpdatePasswordActivity pwd = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
		type(pwd, R.id.more_pwd_current, "123456");
		type(pwd, R.id.more_pwd_new, "ab/cd1234");
		ShadowToast.reset();
		pwd.findViewById(R.id.more_pwd_save).performClick();
		assertTrue(toast("密码修改成功"));
		assertEquals("ab/cd1234", Screens.last("setpwd").get("npass"));
		assertTrue(Screens.waitFor(Screens.signIn(Screens.loginScreen(), "10002", "ab/cd1234")::isFinishing, 10000));
		type(pwd, R.id.more_pwd_current, "ab/cd1234");
		type(pwd, R.id.more_pwd_new, "123456");
		ShadowToast.reset();
		pwd.findViewById(R.id.more_pwd_save).performClick();
		assertTrue(toast("密码修改成功"));
	}
}
