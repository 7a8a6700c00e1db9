package cn.alvato.carbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import backend.Backend;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.LoginActivity;
import cn.alvato.carbox.ui.fragment.MeFragment_new;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives screens the way the app joins them: the started Intent of one screen builds the next. */
public class Screens {

	/** Runs the main looper, with the clock, until the condition holds or the time is up. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/** Lets the screen's clock pass. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the app to start the given screen and builds it from the Intent it was sent. */
	public static <T extends Activity> T next(Class<T> screen, long millis) {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		}, millis);
		if (found[0] == null) {
			throw new AssertionError(screen.getSimpleName() + " was not started");
		}
		ActivityController<T> controller = Robolectric.buildActivity(screen, found[0]).setup();
		OPEN.add(controller);
		return controller.get();
	}

	private static final List<ActivityController<?>> OPEN = new ArrayList<ActivityController<?>>();

	/** Pauses, saves and stops a screen that next() built, as a screen opened over it does. */
	public static void cover(Activity a) {
		for (ActivityController<?> c : OPEN) {
			if (c.get() == a) {
				c.pause().saveInstanceState(new Bundle()).stop();
			}
		}
	}

	/** Destroys the screens that next() built, newest first, as leaving the app does. */
	public static void closeAll() {
		for (int i = OPEN.size() - 1; i >= 0; i--) {
			OPEN.get(i).pause().stop().destroy();
		}
		OPEN.clear();
	}

	/** The texts of the screen's visible views, one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** A new login screen. */
	public static LoginActivity loginScreen() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Types account and password on the login screen and presses login. */
	public static LoginActivity signIn(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.main_login_account)).setText(account);
		((EditText) login.findViewById(R.id.main_login_pwd)).setText(password);
		login.findViewById(R.id.main_login_login).performClick();
		return login;
	}

	/** Signs the account in with its password 123456 on a new login screen. */
	public static LoginActivity signIn(String account) {
		return signIn(loginScreen(), account, "123456");
	}

	/** Logs in on a new login screen (account null: as the guest) and builds the main screen it starts; closeAll() destroys it. */
	public static LeftAndRightActivity login(String account) {
		if (account == null) {
			loginScreen().findViewById(R.id.main_login_login_youke).performClick();
		} else {
			signIn(account);
		}
		return next(LeftAndRightActivity.class, 10000);
	}

	/** Taps entry i of the Me tab's grid and builds the screen it starts. */
	public static <T extends Activity> T me(int entry, Class<T> screen) {
		idle(100);
		((GridView) MeFragment_new.getInst().getView().findViewById(R.id.grid)).performItemClick(null, entry, entry);
		return next(screen, 5000);
	}

	/** Waits until the screen shows the text. */
	public static boolean shows(Activity a, String text) {
		return waitFor(() -> texts(a.getWindow().getDecorView()).contains(text), 5000);
	}

	/** The parameters of the stand-in's last call of that name. */
	public static Map<String, String> last(String cmd) {
		List<Map<String, String>> calls = Backend.recorded(cmd);
		return calls.get(calls.size() - 1);
	}
}
