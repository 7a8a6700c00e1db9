/*
 * Drives the app's chat with the shop end to end under Robolectric. Each test logs user 10001 in
 * through the login screen and waits for the XMPP login broadcast. It then either works the
 * complaint and chat screens or has Shop push a JSON message and follows what the app does with
 * it. Before each login, Backend and Shop are started, the chat client and notifier singletons are
 * reset, and the message tables are emptied. Sent stanzas are read back through Screens.last, and
 * teardown destroys the chat connection before closing every screen.
 */
package cn.alvato.carbox;

import static cn.alvato.carbox.Screens.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvato.carbox.data.ChatListener;
import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.data.SubMsgInfo;
import cn.alvato.carbox.data.Shop4sInfo;
import cn.alvato.carbox.ui.BaiduMapActivity;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.MultMessageListActivity;
import cn.alvato.carbox.ui.message.ChatActivity;
import cn.alvato.carbox.ui.message.ComplaintActivity;
import cn.alvato.carbox.ui.message.ComplaintListActivity;
import cn.alvato.carbox.ui.message.InvestListActivity;
import cn.alvato.chat.service.ChatReceiver;
import cn.alvato.chat.service.ChatServerUtil;
import cn.alvato.chat.service.Notifier;
import cn.alvato.chat.service.XMPPService;

import java.util.Map;

import com.google.gson.Gson;

import backend.Backend;
import backend.Shop;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The XMPP chat with the 4S shop (prosody on 127.0.0.1 and the shop stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * The Robolectric application of the running test; its shadow records the broadcasts and bound
	 * services the tests inspect.
	 */
	private Application app;
	private LeftAndRightActivity main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		main = login(app);
	}

	/** Logs 10001 in on the login screen and waits for the XMPP login; ChatServerUtil binds the program's XMPPService. */
	static LeftAndRightActivity login(Application app) {
		Backend.start();
		Shop.start();
		// singletons of an earlier test's application
		ReflectionHelpers.setStaticField(ChatServerUtil.class, "mChatClient", null);
		ReflectionHelpers.setStaticField(Notifier.class, "mIns", null);
		// the messages of an earlier test (the database outlives a test)
		FinalDb db = FinalDb.create(app, "carbox.db");
		// With a null where clause the tables are emptied, which complaintThread relies on when it
		// waits for exactly one row in the complaint list.
		db.deleteByWhere(MainMsgInfo.class, null);
		db.deleteByWhere(SubMsgInfo.class, null);
		// Registers the binder of a real XMPPService set up by Robolectric as the answer to
		// bindService for that component, so the binding ChatServerUtil makes reaches a working
		// service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
				Robolectric.setupService(XMPPService.class).onBind(new Intent(app, XMPPService.class)));
		LeftAndRightActivity main = Screens.login("10001");
		// The login counts as done only once a LOGIN_SUCCESS broadcast has gone out; waitFor polls
		// for up to 10 s and assertTrue fails the test if it never comes.
		assertTrue(Screens.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> ChatReceiver.LOGIN_SUCCESS.equals(i.getAction())), 10000));
		return main;
	}

	@After
	public void tearDown() throws Exception {
		// The chat client is destroyed first so its XMPP connection does not outlive this test's
		// application.
		ChatServerUtil.getInstance(app).destroy();
		Screens.closeAll();
	}

	/**
	 * Looked up on each call so the banner's current state is read.
	 */
	private TextView banner() {
		return (TextView) main.findViewById(R.id.tv_xmpp_message);
	}

	@Test
	public void bannerShowsConnectionState() throws Exception {
		// Dropping the connection must bring the banner up within 5 s with the disconnected text.
		ChatServerUtil.getInstance(app).destroy();
		assertTrue(Screens.waitFor(() -> banner().getVisibility() == View.VISIBLE, 5000));
		assertEquals("消息服务器失去连接", banner().getText().toString());
		// Logging in again hides the banner but also switches its text to the success message,
		// which is why the text is checked after it is gone.
		ChatServerUtil.getInstance(app).login("10001", "123456");
		assertTrue(Screens.waitFor(() -> banner().getVisibility() == View.GONE, 10000));
		assertEquals("消息服务器登陆成功", banner().getText().toString());
	}

	/** Files a complaint (the thread the user starts) and opens its thread from the complaint list. */
	private ChatActivity complaintThread() {
		// setup() runs create, start and resume, so the list loads before the add button is
		// clicked.
		ComplaintListActivity list = Robolectric.buildActivity(ComplaintListActivity.class).setup().get();
		list.findViewById(R.id.gl_add).performClick();
		ComplaintActivity form = Screens.next(ComplaintActivity.class, 5000);
		((EditText) form.findViewById(R.id.message_title)).setText("车门异响");
		((EditText) form.findViewById(R.id.message_text)).setText("行驶中左前门异响");
		form.findViewById(R.id.chat_send).performClick();
		// The form finishes only once the send has gone through; sendWithoutReceiptTimesOut shows
		// it staying open when it does not.
		assertTrue(Screens.waitFor(form::isFinishing, 10000));
		ListView lv = (ListView) list.findViewById(R.id.listView);
		// The adapter may still be null while the list loads; one row is expected because login
		// emptied the tables.
		assertTrue(Screens.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, 5000));
		// performItemClick needs a row view, so row 0 is built from the adapter and passed with
		// position 0 and id 0.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		return Screens.next(ChatActivity.class, 5000);
	}

	@Test
	public void sentTextShowsOnceShopAcknowledges() {
		ChatActivity chat = complaintThread();
		((EditText) chat.findViewById(R.id.formclient_text)).setText("明天能到店检查吗");
		chat.findViewById(R.id.formclient_btsend).performClick();
		// The sent text is expected on screen only once the shop has acknowledged it, so this wait
		// covers the round trip.
		assertTrue(Screens.waitFor(() -> Screens.texts(chat.getWindow().getDecorView()).contains("明天能到店检查吗"), 10000));
		// The newest stanza on the xmpp channel is the one just sent: its body is the message JSON
		// and its sender the user's full XMPP address.
		Map<String, String> got = last("xmpp");
		assertTrue(got.get("body").contains("\"msgBody\":\"明天能到店检查吗\""));
		assertTrue(got.get("from").startsWith("10001@"));
	}

	@Test
	public void shopReplyReadsAndSortsWithOwnText() {
		ChatActivity chat = complaintThread();
		((EditText) chat.findViewById(R.id.formclient_text)).setText("明天能到店检查吗");
		chat.findViewById(R.id.formclient_btsend).performClick();
		assertTrue(Screens.waitFor(() -> Screens.texts(chat.getWindow().getDecorView()).contains("明天能到店检查吗"), 10000));
		// The complaint's msgId is read back from the sent JSON so the reply below belongs to the
		// same thread.
		String msgId = new Gson().fromJson(last("xmpp").get("body"), MainMsgInfo.class).getMsgId();
		// the reply comes a second later
		Screens.waitFor(() -> false, 1100);
		// msgType 1 with the same msgId and title makes this a reply in the complaint thread.
		Shop.start().send("10001", "{\"msgType\":\"1\",\"msgId\":\"" + msgId + "\",\"title\":\"车门异响\",\"msgBody\":\"已安排检查\"}");
		assertTrue(Screens.waitFor(() -> Screens.texts(chat.getWindow().getDecorView()).contains("已安排检查"), 10000));
		String shown = Screens.texts(chat.getWindow().getDecorView());
		// newest first, and every time reads as the app's own
		assertTrue(shown, shown.indexOf("已安排检查") < shown.indexOf("明天能到店检查吗"));
		// No run of 13 digits may appear anywhere in the shown text; (?s) lets .* cross line
		// breaks.
		assertTrue(shown, !shown.matches("(?s).*\\d{13}.*"));
	}

	@Test
	public void sendWithoutReceiptTimesOut() {
		// The saved shop info is pointed at another account, one the test expects never to
		// acknowledge the complaint.
		Shop4sInfo shop = SharedAdapter.getInstance(app).getShopInfo(app);
		shop.setSparkAccount("shop99");
		SharedAdapter.getInstance(app).registerShopInfo(app, shop);
		ComplaintActivity form = Robolectric.buildActivity(ComplaintActivity.class).setup().get();
		((EditText) form.findViewById(R.id.message_title)).setText("车门异响");
		((EditText) form.findViewById(R.id.message_text)).setText("行驶中左前门异响");
		form.findViewById(R.id.chat_send).performClick();
		// About one second passes for the send to go out, then 11 s more before the failure toast
		// is checked and the form must still be open.
		Screens.waitFor(() -> false, 1000);
		Screens.idle(11000);
		assertEquals("发送消息失败", ShadowToast.getTextOfLatestToast());
		assertTrue(!form.isFinishing());
	}

	@Test
	public void shopReplyLandsInComplaintList() {
		complaintThread();
		String msgId = new Gson().fromJson(last("xmpp").get("body"), MainMsgInfo.class).getMsgId();
		Activity list = receive("{\"msgType\":\"1\",\"msgId\":\"" + msgId + "\",\"title\":\"车门异响\",\"msgBody\":\"已安排检查\"}");
		assertTrue(list instanceof ComplaintListActivity);
		assertTrue(Screens.texts(list.getWindow().getDecorView()).contains("车门异响"));
	}

	/** The shop's message of a type: stored, notified, and the notification's screen shows it. */
	private Activity receive(String json) {
		// Sends one JSON message to user 10001 through the shop's XMPP account.
		Shop.start().send("10001", json);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the first notification is used, so each caller expects exactly one message to be
		// notified.
		assertTrue(Screens.waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0, 10000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The PendingIntent's saved Intent names the screen it would open; that class is loaded by
		// name and built with the same Intent, so it gets the same extras.
		Intent target = shadowOf(n.contentIntent).getSavedIntent();
		Activity screen = Robolectric.buildActivity(
				ReflectionHelpers.loadClass(getClass().getClassLoader(), target.getComponent().getClassName())
						.asSubclass(Activity.class), target)
				.setup().get();
		// A wait that never succeeds, giving the opened screen 500 ms to load its rows.
		Screens.waitFor(() -> false, 500);
		return screen;
	}

	@Test
	public void shopChatLandsInChat() {
		// The msgType values lead to screens as these tests expect: 0 to a chat, 1 to the
		// complaint list, 3 to the survey list, 5 and 7 to a thread, 6 to the message list.
		Activity chat = receive("{\"msgType\":\"0\",\"msgBody\":\"您的车已保养完毕\",\"title\":\"\"}");
		assertTrue(chat instanceof ChatActivity);
		assertTrue(Screens.texts(chat.getWindow().getDecorView()).contains("您的车已保养完毕"));
	}

	@Test
	public void maintainReminderLandsInThread() {
		// msgBody holds JSON of its own, escaped once for Java and once inside the outer JSON, so
		// it arrives as a string the app parses again.
		Activity chat = receive("{\"msgType\":\"5\",\"msgBody\":\"{\\\"msgFlag\\\":\\\"1\\\",\\\"time\\\":\\\"2015-03-01\\\",\\\"content\\\":\\\"该做保养了\\\",\\\"coordinate\\\":\\\"\\\"}\"}");
		assertTrue(chat instanceof ChatActivity);
		assertTrue(Screens.texts(chat.getWindow().getDecorView()).contains("该做保养了"));
	}

	@Test
	public void surveyLandsInSurveyList() {
		Activity list = receive("{\"msgType\":\"3\",\"msgId\":\"zdmyddc\",\"title\":\"满意度调查\",\"msgBody\":\"{\\\"description\\\":\\\"请评价\\\",\\\"expireTime\\\":\\\"2099-1-1\\\",\\\"ifMultiple\\\":false,\\\"options\\\":[{\\\"optionId\\\":\\\"1\\\",\\\"option\\\":\\\"满意\\\"}]}\"}");
		assertTrue(list instanceof InvestListActivity);
		assertTrue(Screens.texts(list.getWindow().getDecorView()).contains("满意度调查"));
	}

	@Test
	public void callMessageLandsInList() {
		// msgFlag "0" only lists the message; navigateNowOpensMapAtOnce sends "1" and gets the map
		// instead.
		Activity list = receive("{\"msgType\":\"6\",\"msgBody\":\"{\\\"coordinate\\\":\\\"116320500,39983200\\\",\\\"msgFlag\\\":\\\"0\\\",\\\"name\\\":\\\"示例4S店\\\",\\\"title\\\":\\\"救援\\\",\\\"content\\\":\\\"请到店\\\"}\"}");
		assertTrue(list instanceof MultMessageListActivity);
		assertTrue(Screens.texts(list.getWindow().getDecorView()).contains("请到店"));
	}

	@Test
	public void manageReportIsBroadcast() {
		// Type 19 is checked by its broadcast alone: the NOTIFICATION_MESSAGE extra must equal
		// msgBody as unescaped from the outer JSON.
		Shop.start().send("10001", "{\"msgType\":\"19\",\"msgId\":\"m1\",\"msgBody\":\"{\\\"opCode1\\\":1}\"}");
		assertTrue(Screens.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> ChatListener.BROADCAST_NEW_MANAGE.equals(i.getAction())
						&& "{\"opCode1\":1}".equals(i.getStringExtra("NOTIFICATION_MESSAGE"))), 10000));
	}

	@Test
	public void warnCountsItsOwnUnread() {
		Activity chat = receive("{\"msgType\":\"7\",\"msgBody\":\"{\\\"msgFlag\\\":\\\"2\\\",\\\"time\\\":\\\"2015-03-01\\\",\\\"content\\\":\\\"车辆震动\\\",\\\"coordinate\\\":\\\"\\\"}\"}");
		// The thread travels as a MainMsgInfo parcel in the msg extra; its unread count is a
		// string, "1" for the single warning received.
		assertEquals("1", ((MainMsgInfo) chat.getIntent().getParcelableExtra("msg")).getMsgUnreadCount());
		assertTrue(Screens.texts(chat.getWindow().getDecorView()).contains("车辆震动"));
	}

	@Test
	public void navigateNowOpensMapAtOnce() {
		// No receive() here: with msgFlag "1" the map screen is expected to start by itself,
		// carrying DATA_MAPINFO.
		Shop.start().send("10001", "{\"msgType\":\"6\",\"msgBody\":\"{\\\"coordinate\\\":\\\"116320500,39983200\\\",\\\"msgFlag\\\":\\\"1\\\"}\"}");
		BaiduMapActivity map = Screens.next(BaiduMapActivity.class, 10000);
		assertTrue(map.getIntent().hasExtra("DATA_MAPINFO"));
	}

	@Test
	public void callMessageOfPlainTextIsListedAsText() {
		// Here msgBody is plain text, not JSON, and the row must list it under the text-message
		// title.
		Activity list = receive("{\"msgType\":\"6\",\"msgBody\":\"请到店\"}");
		assertTrue(list instanceof MultMessageListActivity);
		ListView lv = (ListView) list.findViewById(R.id.formclient_listview);
		// The row is built straight from the adapter, so the check does not depend on the ListView
		// having laid out children.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("文本消息", ((TextView) row.findViewById(R.id.reader_app_item_title_tv)).getText().toString());
		assertEquals("请到店", ((TextView) row.findViewById(R.id.reader_app_item_content_tv)).getText().toString());
	}
}
