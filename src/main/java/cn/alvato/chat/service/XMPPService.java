/*
 * Keeps one chat connection alive for the app through a background service that clients drive over
 * a binder. A repeating alarm re-delivers a start intent every ten minutes. Each start calls
 * tryLogin, which reads saved credentials from the "config" preferences and, when the session is
 * missing or differs, starts a LoginThread. The thread reports the outcome by broadcast and saves
 * the credentials, and the flag field lets only one such thread run at a time. Broadcasts can drop
 * the connection or turn off automatic re-login, and the binder's destroy clears the saved
 * account.
 */
package cn.alvato.chat.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.alvato.chat.smack.Smack;
import cn.alvato.chat.smack.SmackImpl;

import java.util.concurrent.atomic.AtomicBoolean;

public class XMPPService extends Service {
	// 本地保存密码时使用的加密密钥
	private static final String PASSWORD_KEY = "CRYPTO_KEY_PLACEHOLDER";

	private Smack smack;
	private String mUser;
	private String mPass;
	private SharedPreferences sharedPreferences;
	private ReLoginBroadcastReceiver reLoginBroadcastReceiver;
	/**
	 * Login gate: true means no LoginThread is running. It is cleared before a thread starts and
	 * restored in that thread's finally block.
	 */
	private AtomicBoolean flag = new AtomicBoolean(true);
	private AlarmManager am;
	/**
	 * Start intent reused by the alarm and by onDestroy; its "from" extra marks the start as
	 * self-sent.
	 */
	private Intent intent;
	private PendingIntent pendingIntent;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("XMPPService", "service onCreate");

		reLoginBroadcastReceiver = new ReLoginBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.alvato.chat.reLoginBroadcastReceiver");
		intentFilter
				.addAction("cn.alvato.chat.disconnectBroadcastReceiver");
		// On API 33 and later a runtime receiver must state whether it is exported; here it
		// accepts only broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(reLoginBroadcastReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(reLoginBroadcastReceiver, intentFilter);
		}

		smack = new SmackImpl(this);
		sharedPreferences = getSharedPreferences("config", 0);

		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		intent = new Intent(XMPPService.this, XMPPService.class);
		intent.putExtra("from", "XMPPService");

		pendingIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT
						| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
								? PendingIntent.FLAG_IMMUTABLE : 0));

		// The first alarm fires at the current time and then repeats every 600000 ms. Each firing
		// reaches onStartCommand, which retries the login when needed.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				10 * 60 * 1000, pendingIntent);// 开启定时器，间隔10分钟
	}

	private void tryLogin(String account, String password) {
		sharedPreferences = getSharedPreferences("config", 0);
		boolean reLogin = sharedPreferences.getBoolean("reLogin", true);
		if (account != null && account.length() > 0) {
			// An explicit account overrides a stored reLogin=false, so a user-initiated login
			// always gets past this check.
			reLogin = true;
		}
		if (reLogin) {
			if (account == null || account.length() == 0) {
				// Blank arguments fall back to the saved account and to the saved password passed
				// through CyptoUtils.decode; an empty saved value leaves them empty.
				account = sharedPreferences.getString("account", "");
			}

			if (password == null || password.length() == 0) {
				password = CyptoUtils.decode(PASSWORD_KEY,
						sharedPreferences.getString("password", ""));
			}

			// 账号或密码变化，或尚未认证时重新登录
			if (mUser == null || mPass == null
					|| !mUser.equalsIgnoreCase(account)
					|| !mPass.equals(password) || !smack.isAuthenticated()) {
				// Reached when nothing is cached yet, the session is not authenticated, or the
				// credentials differ. The account comparison ignores case, so cached "bob" and account
				// "Bob" count as equal. An authenticated session is dropped first so the new login
				// does not run on top of it.
				if (smack.isAuthenticated()) {
					smack.disconnect();
				}

				// An empty account or password leaves nothing to log in with, so no thread starts.
				if (!"".equals(account) && !"".equals(password)) {
					// If a LoginThread is already running, this request is dropped rather than
					// queued.
					if (flag.compareAndSet(true, false)) {
						Thread loginThread = new LoginThread(account, password);
						loginThread.setDaemon(true);// 把前台线程设置为后台线程，当程序关闭时无需等待该线程执行完毕
						loginThread.start();
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String from = intent.getStringExtra("from");
			if (from == null) {
				from = "";
			}
			Log.d("XMPPService", "from:" + from);
			// A true noConnectivity extra suppresses the login attempt for this start only.
			boolean isBreak = intent.getBooleanExtra("noConnectivity", false);
			if (!isBreak) {
				tryLogin(null, null);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(reLoginBroadcastReceiver);
		smack.disconnect();
		smack = null;

		// The repeating alarm is cancelled before the service asks to be started again with the
		// same intent.
		am.cancel(pendingIntent);
		startService(intent);
		super.onDestroy();
	}

	private class ReLoginBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The disconnect action closes the connection but keeps the saved credentials, so a
			// later alarm start may log in again.
			if (intent.getAction().equals(
					"cn.alvato.chat.disconnectBroadcastReceiver")) {
				smack.disconnect();
			} else if (intent.getAction().equals(
					"cn.alvato.chat.reLoginBroadcastReceiver")) {
				// Storing reLogin=false makes alarm-driven tryLogin(null, null) calls skip login
				// until an explicit login sets it back to true.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("reLogin", false);
				editor.commit();
			}
		}
	}

	/**
	 * Performs one blocking login off the main thread, using the credentials fixed at
	 * construction.
	 */
	private class LoginThread extends Thread {
		private String account = "";
		private String password = "";

		public LoginThread(String _account, String _password) {
			account = _account;
			password = _password;
		}

		@Override
		public void run() {
			Intent loginIntent = new Intent();
			try {
				Log.d("XMPPService", "login");
				// On success, the cached mUser and mPass make later tryLogin calls skip re-login.
				// The saved values let alarm starts log in again without arguments.
				if (smack.login(account, password)) {
					Log.d("xmpp", "loginok");
					mUser = account;
					mPass = password;
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("account", account);
					editor.putString("password", CyptoUtils.encode(
							PASSWORD_KEY, password));
					editor.putBoolean("reLogin", true);
					editor.commit();
					loginIntent.setAction("cn.alvato.chat.loginsuccess");
					sendBroadcast(loginIntent);
				} else {
					loginIntent.setAction("cn.alvato.chat.loginfail");
					sendBroadcast(loginIntent);
				}
			} catch (Exception e) {
				// Any exception is reported with the same broadcast as a refused login.
				loginIntent.setAction("cn.alvato.chat.loginfail");
				sendBroadcast(loginIntent);
				e.printStackTrace();
			} finally {
				// Always reopens the gate, whatever the outcome, so later tryLogin calls can start
				// a new thread.
				flag.set(true);
			}

		}

	}

	/**
	 * Binder handed to clients in onBind; each call delegates to this service's fields and
	 * methods.
	 */
	private final ChatClient.Stub mBinder = new ChatClient.Stub() {

		@Override
		public void sendMessage(String user, String message, String packetId)
				throws RemoteException {
			smack.sendMessage(user, message, packetId);
		}

		@Override
		public void login(String account, String password)
				throws RemoteException {
			tryLogin(account, password);
		}

		@Override
		public void destroy() throws RemoteException {
			// Logs out by blanking the saved account and password and setting reLogin false, which
			// stops alarm starts from logging in. It then drops any authenticated session while
			// holding the smack lock.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("account", "");
			editor.putString("password",
					CyptoUtils.encode(PASSWORD_KEY, ""));
			editor.putBoolean("reLogin", false);
			editor.commit();
			synchronized (smack) {
				if (smack.isAuthenticated()) {
					smack.disconnect();
				}
			}
		}
	};
}
