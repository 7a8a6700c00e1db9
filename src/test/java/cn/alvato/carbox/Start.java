package cn.alvato.carbox;

import android.app.Activity;
import android.widget.EditText;

import backend.Backend;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.LoginActivity;
import cn.alvato.carbox.ui.LuncheActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: starts the backend stand-in, launches the launcher screen, lets the splash pass and prints
 * the screen that shows. With -Daccount=... -Dpassword=... it logs in and prints the main screen.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Backend.start();
		LuncheActivity splash = Robolectric.buildActivity(LuncheActivity.class).setup().get();
		print(splash);
		LoginActivity login = Screens.next(LoginActivity.class, 10000);
		print(login);
		String account = System.getProperty("account");
		if (account == null) {
			return;
		}
		((EditText) login.findViewById(R.id.main_login_account)).setText(account);
		((EditText) login.findViewById(R.id.main_login_pwd)).setText(System.getProperty("password", ""));
		login.findViewById(R.id.main_login_login).performClick();
		print(Screens.next(LeftAndRightActivity.class, 10000));
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		System.out.print(Screens.texts(screen.getWindow().getDecorView()));
	}
}
