/*
 * Covers what follows chat messages for account 10001: forced logout, the sell form, the message
 * centre, survey votes, notification settings, order replies and row deletion in threads. setUp
 * logs in through ChatTest.login and opens carbox.db. tearDown destroys the ChatServerUtil
 * instance, then closes the screens. Most tests have Shop.start().send deliver a message, wait for
 * its SubMsgInfo row or notification, and use notified to build the screen the notification would
 * open. The last two tests save rows directly with row, open threads with thread and delete
 * through menu.
 */
package cn.alvato.carbox;

import static cn.alvato.carbox.Screens.last;
import static cn.alvato.carbox.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import cn.alvato.carbox.data.MainMsgInfo;
import cn.alvato.carbox.data.SubMsgInfo;
import cn.alvato.carbox.data.VoteInfo;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.LoginActivity;
import cn.alvato.carbox.ui.MsgActivity;
import cn.alvato.carbox.ui.car.CarSellActivity;
import cn.alvato.carbox.ui.message.ChatActivity;
import cn.alvato.carbox.ui.message.OrderActivity;
import cn.alvato.carbox.ui.message.OrderListActivity;
import cn.alvato.carbox.ui.more.SettingActivity;
import cn.alvato.chat.service.ChatServerUtil;


import backend.Shop;

import com.android.internal.view.menu.ContextMenuBuilder;

import net.tsz.afinal.FinalDb;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs after the chat itself: kick-off, sell form, message centre, survey vote, settings, order reply. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	/**
	 * A type-3 message whose msgBody is itself a JSON string, escaped twice, holding one option
	 * with id 1.
	 */
	private static final String SURVEY = "{\"msgType\":\"3\",\"msgId\":\"zdmyddc\",\"title\":\"满意度调查\",\"msgBody\":\"{\\\"description\\\":\\\"请评价\\\",\\\"expireTime\\\":\\\"2099-1-1\\\",\\\"ifMultiple\\\":false,\\\"options\\\":[{\\\"optionId\\\":\\\"1\\\",\\\"option\\\":\\\"满意\\\"}]}\"}";
	private Application app;
	private LeftAndRightActivity main;
	/**
	 * The tests read this database to check what the app stored, and row writes to it.
	 */
	private FinalDb db;

	/** Logs 10001 in on the login screen and waits for the XMPP login, as ChatTest does. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		main = ChatTest.login(app);
		db = FinalDb.create(app, "carbox.db");
	}

	@After
	public void tearDown() throws Exception {
		// Destroying the ChatServerUtil instance ends this test's chat session before the screens
		// are closed.
		ChatServerUtil.getInstance(app).destroy();
		Screens.closeAll();
	}

	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Waits for the notification and builds the screen its intent opens. */
	private Activity notified() {
		// Waits up to 10 seconds for any notification, then uses the first one.
		assertTrue(Screens.waitFor(() -> shadowOf(nm()).getAllNotifications().size() > 0, 10000));
		// The first notification's PendingIntent keeps the Intent it would fire. Its component
		// names the screen class, which is loaded by name and built with that intent.
		Intent target = shadowOf(shadowOf(nm()).getAllNotifications().get(0).contentIntent).getSavedIntent();
		Activity screen = Robolectric.buildActivity(ReflectionHelpers.loadClass(getClass().getClassLoader(),
				target.getComponent().getClassName()).asSubclass(Activity.class), target).setup().get();
		// Half a second of idling lets the screen load its rows before the test reads them.
		Screens.idle(500);
		return screen;
	}

	/** Opens entry i of the Me tab. */
	private <T extends Activity> T me(int i, Class<T> screen) {
		// The Me tab's radio is clicked before Screens.me opens entry i.
		main.findViewById(R.id.gl_index_radio4).performClick();
		return Screens.me(i, screen);
	}

	@Test
	public void loginElsewhereSendsUserToLoginWithItsMessage() throws Exception {
		// A second XMPP client connects to the local server on port 5222 with TLS disabled.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "xmpp.carbox.example");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection other = new XMPPConnection(config);
		other.connect();
		// the app's resource on another phone
		other.login("10001", "123456", "carbox");
		Screens.next(LoginActivity.class, 10000);
		// The other client disconnects only after LoginActivity shows, so the app has already
		// reacted.
		other.disconnect();
		assertEquals("您的账号在其它地方登陆,您被迫下线",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void shopsSellMessageOpensSellForm() {
		// A type-4 message's notification opens the sell form, CarSellActivity.
		Shop.start().send("10001", "{\"msgType\":\"4\",\"msgId\":\"sell1\",\"title\":\"二手车置换\",\"msgBody\":\"请填写您的车辆信息\"}");
		assertTrue(notified() instanceof CarSellActivity);
	}

	@Test
	public void sellFormUploadsFourPhotosAndGoesToShop() throws Exception {
		// what ChatListener sends for the shop's type-4 message in a thread of the user
		app.sendBroadcast(new Intent("org.androidpn.client.SHOW_NOTIFICATION").setPackage(app.getPackageName())
				.putExtra("NOTIFICATION_MESSAGE_TYPE", "4"));
		CarSellActivity sell = (CarSellActivity) notified();
		ListView rows = (ListView) sell.findViewById(R.id.list);
		// brand, series and style cascade to their first entries
		assertTrue(Screens.waitFor(() -> ((Spinner) rows.getChildAt(3).findViewById(R.id.spinner1)).getSelectedItem() != null, 10000));
		((EditText) rows.getChildAt(0).findViewById(R.id.value)).setText("30000");
		// Clicking row 4 opens a popup window. Child 2 of the popup's first group is chosen.
		rows.performItemClick(rows.getChildAt(4), 4, 4);
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		((ViewGroup) ((ViewGroup) popup).getChildAt(0)).getChildAt(2).performClick();
		int[] imgs = { R.id.img1, R.id.img2, R.id.img3, R.id.img4 };
		for (int img : imgs) {
			ImageView photo = (ImageView) sell.findViewById(img);
			// The drawable before the pick is kept so the wait can tell when the uploaded photo
			// replaces it.
			Object placeholder = photo.getDrawable();
			photo.performClick();
			AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
			// Item 1 of each photo's chooser starts the gallery pick, and an 8x8 bitmap comes back
			// as its data.
			pick.getListView().performItemClick(null, 1, 1);
			Intent gallery = shadowOf(sell).getNextStartedActivityForResult().intent;
			shadowOf(sell).receiveResult(gallery, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
			// the photo shows once its upload is done
			assertTrue(Screens.waitFor(() -> photo.getDrawable() != placeholder, 10000));
		}
		sell.findViewById(R.id.submit).performClick();
		// Submitting finishes the form once the message to the shop is sent.
		assertTrue(Screens.waitFor(sell::isFinishing, 10000));
		// The last xmpp request's body is the form as JSON. pic4 holds the fourth photo's upload
		// address.
		JSONObject got = new JSONObject(last("xmpp").get("body"));
		assertEquals("4", got.getString("msgType"));
		assertEquals("大众", got.getString("brand"));
		assertEquals("30000", got.getString("mileage"));
		assertTrue(got.getString("pic4").startsWith("http://upload.example:8081/fileload/"));
	}

	@Test
	public void messageCentreCountsOpensAndDeletesThreads() {
		Shop.start().send("10001", SURVEY);
		// The centre is opened only after the type-3 row is stored, so the survey's thread is
		// there to count.
		assertTrue(Screens.waitFor(() -> db.findAllByWhere(SubMsgInfo.class, "msgType='3'").size() == 1, 10000));
		MsgActivity centre = me(3, MsgActivity.class);
		ListView lv = (ListView) centre.findViewById(R.id.list);
		// The list shows four rows, and the survey's thread is at index 3 with unread count 1.
		assertTrue(Screens.waitFor(() -> lv.getChildCount() == 4, 3000));
		assertEquals("1", ((TextView) lv.getChildAt(3).findViewById(R.id.unreadNum)).getText().toString());
		lv.getChildAt(3).findViewById(R.id.rl).performClick();
		ChatActivity thread = Screens.next(ChatActivity.class, 3000);
		// The thread's msgId is the survey's msgId followed by a dash.
		assertTrue(((MainMsgInfo) thread.getIntent().getParcelableExtra("msg")).getMsgId().startsWith("zdmyddc-"));
		assertTrue(Screens.waitFor(() -> lv.getChildAt(3).findViewById(R.id.unreadNum).getVisibility() == View.GONE, 3000));
		lv.getChildAt(3).findViewById(R.id.mainLayout).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the long-press menu deletes the thread. One row leaves the list, and one
		// MainMsgInfo is marked with msgDelFlag 1.
		menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
		assertTrue(Screens.waitFor(() -> lv.getAdapter().getCount() == 3, 3000));
		assertEquals(1, db.findAllByWhere(MainMsgInfo.class, "msgDelFlag='1'").size());
	}

	@Test
	public void messageCentreShopRowOpensShopChat() {
		Shop.start().send("10001", "{\"msgType\":\"0\",\"msgBody\":\"到店了吗\",\"title\":\"\"}");
		assertTrue(Screens.waitFor(() -> db.findAllByWhere(SubMsgInfo.class, "msgType='0'").size() == 1, 10000));
		MsgActivity centre = me(3, MsgActivity.class);
		ListView lv = (ListView) centre.findViewById(R.id.list);
		// With only the shop's type-0 message stored, the list has three rows and the shop's
		// thread is row 0.
		assertTrue(Screens.waitFor(() -> lv.getChildCount() == 3, 3000));
		assertEquals("1", ((TextView) lv.getChildAt(0).findViewById(R.id.unreadNum)).getText().toString());
		lv.getChildAt(0).findViewById(R.id.rl).performClick();
		assertTrue(shows(Screens.next(ChatActivity.class, 3000), "到店了吗"));
		assertTrue(Screens.waitFor(() -> lv.getChildAt(0).findViewById(R.id.unreadNum).getVisibility() == View.GONE, 3000));
	}

	@Test
	public void messageCentreStopsListeningWhenLeft() {
		me(3, MsgActivity.class);
		Screens.closeAll();
		// After the centre is closed, no registered receiver may still be its NewMsgReceiver.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			assertFalse(w.broadcastReceiver instanceof MsgActivity.NewMsgReceiver);
	}

	@Test
	public void surveyIsVotedFromItsThread() throws Exception {
		Shop.start().send("10001", SURVEY);
		Activity list = notified();
		((ListView) list.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		ChatActivity thread = Screens.next(ChatActivity.class, 3000);
		assertTrue(shows(thread, "满意"));
		View survey = thread.findViewById(R.id.radioGroup1);
		((ViewGroup) survey).getChildAt(0).performClick();
		View vote = ((View) survey.getParent()).findViewById(R.id.btnvote);
		vote.performClick();
		// The vote button hides once the vote has been sent.
		assertTrue(Screens.waitFor(() -> vote.getVisibility() == View.GONE, 10000));
		JSONObject got = new JSONObject(last("xmpp").get("body"));
		assertEquals("zdmyddc", got.getString("msgId"));
		// The vote's msgBody is a JSON array string holding the chosen optionId.
		assertEquals("1", new JSONArray(got.getString("msgBody")).getJSONObject(0).getString("optionId"));
		// The vote is also stored locally as one VoteInfo row.
		assertEquals(1, db.findAll(VoteInfo.class).size());
	}

	@Test
	public void notifierHonoursSoundAndNotificationSettings() {
		SettingActivity settings = me(2, SettingActivity.class);
		// Entry 2 of the Me tab is SettingActivity. Clicking chk_sound makes the next notification
		// silent while it still vibrates.
		settings.findViewById(R.id.chk_sound).performClick();
		Shop.start().send("10001", "{\"msgType\":\"0\",\"msgBody\":\"到店了吗\",\"title\":\"\"}");
		assertTrue(Screens.waitFor(() -> shadowOf(nm()).getAllNotifications().size() == 1, 10000));
		Notification n = shadowOf(nm()).getAllNotifications().get(0);
		assertNull(n.sound);
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		nm().cancelAll();
		// Clicking chk_notice stops notifications: the second message is stored, but nothing is
		// posted.
		settings.findViewById(R.id.chk_notice).performClick();
		Shop.start().send("10001", "{\"msgType\":\"0\",\"msgBody\":\"还在吗\",\"title\":\"\"}");
		assertTrue(Screens.waitFor(() -> db.findAllByWhere(SubMsgInfo.class, "msgType='0'").size() == 2, 10000));
		// Idling first means a count of zero shows no notification was posted, not that it was
		// still pending.
		Screens.idle(500);
		assertEquals(0, shadowOf(nm()).getAllNotifications().size());
	}

	@Test
	public void eachNotificationOpensItsOwnThread() {
		Shop.start().send("10001", "{\"msgType\":\"5\",\"msgBody\":\"{\\\"msgFlag\\\":\\\"1\\\",\\\"time\\\":\\\"2015-03-01\\\",\\\"content\\\":\\\"该做保养了\\\",\\\"coordinate\\\":\\\"\\\"}\"}");
		// The reminder's intent is kept before the chat message arrives and its notification
		// becomes entry 0.
		assertTrue(Screens.waitFor(() -> shadowOf(nm()).getAllNotifications().size() == 1, 10000));
		PendingIntent reminder = shadowOf(nm()).getAllNotifications().get(0).contentIntent;
		Shop.start().send("10001", "{\"msgType\":\"0\",\"msgBody\":\"到店了吗\",\"title\":\"\"}");
		assertTrue(Screens.waitFor(() -> db.findAllByWhere(SubMsgInfo.class, "msgType='0'").size() == 1, 10000));
		Screens.idle(500);
		PendingIntent chat = shadowOf(nm()).getAllNotifications().get(0).contentIntent;
		// Both kept intents must still open their own threads, each showing its own message.
		assertTrue(shows(Robolectric.buildActivity(ChatActivity.class, shadowOf(chat).getSavedIntent()).setup().get(), "到店了吗"));
		assertTrue(shows(Robolectric.buildActivity(ChatActivity.class, shadowOf(reminder).getSavedIntent()).setup().get(), "该做保养了"));
	}

	@Test
	public void orderReplyLandsInOrderList() throws Exception {
		// The order form is built directly, not reached from a tab.
		OrderActivity form = Robolectric.buildActivity(OrderActivity.class).setup().get();
		((EditText) form.findViewById(R.id.message_title)).setText("换机油");
		((EditText) form.findViewById(R.id.message_text)).setText("周六上午到店");
		form.findViewById(R.id.chat_send).performClick();
		assertTrue(Screens.waitFor(form::isFinishing, 10000));
		// The msgId the form sent is reused in the shop's reply, so the reply belongs to that
		// order.
		String msgId = new JSONObject(last("xmpp").get("body")).getString("msgId");
		Shop.start().send("10001", "{\"msgType\":\"2\",\"msgId\":\"" + msgId
				+ "\",\"title\":\"换机油\",\"msgBody\":\"{\\\"orderTime\\\":\\\"2099-01-02 9:00\\\",\\\"orderTips\\\":\\\"请准时到店\\\"}\"}");
		Activity list = notified();
		assertTrue(list instanceof OrderListActivity);
		assertTrue(shows(list, "换机油"));
		// orderTime from the reply's msgBody is stored as msgExtData of the type-2 MainMsgInfo.
		assertEquals("2099-01-02 9:00", db.findAllByWhere(MainMsgInfo.class, "msgType='2'").get(0).getMsgExtData());
	}

	@Test
	public void sellFormDropsTheSeriesWhenTheBrandChanges() {
		app.sendBroadcast(new Intent("org.androidpn.client.SHOW_NOTIFICATION").setPackage(app.getPackageName())
				.putExtra("NOTIFICATION_MESSAGE_TYPE", "4"));
		CarSellActivity sell = (CarSellActivity) notified();
		ListView rows = (ListView) sell.findViewById(R.id.list);
		assertTrue(Screens.waitFor(() -> ((Spinner) rows.getChildAt(3).findViewById(R.id.spinner1)).getSelectedItem() != null, 10000));
		// the other brand is picked and the form sent before that brand's series arrive
		Spinner brand = (Spinner) rows.getChildAt(1).findViewById(R.id.spinner1);
		brand.setSelection(1);
		// The listener is called by hand so the brand change takes effect at once, before the new
		// brand's series can arrive.
		brand.getOnItemSelectedListener().onItemSelected(brand, null, 1, 1);
		sell.findViewById(R.id.submit).performClick();
		// The submit is refused with a toast and the form stays open.
		assertEquals("车型不能为空", ShadowToast.getTextOfLatestToast());
	}

	private void row(String msgId, String type, String body) {
		// Saves a SubMsgInfo row for 10001 with the given msgId, type and body, a fixed time, and
		// msgIsOut and msgUnreadFlag both "0".
		SubMsgInfo info = new SubMsgInfo();
		info.setMsgId(msgId);
		info.setMsgType(type);
		info.setMsgBody(body);
		info.setMsgTime("2015-03-01 09:00:00");
		info.setMsgIsOut("0");
		info.setMsgUnreadFlag("0");
		info.setUserId("10001");
		db.save(info);
	}

	/** Opens 10001's thread of that type as the message centre and the car tab do, and waits for its rows. */
	private ChatActivity thread(String type, Integer flag) {
		MainMsgInfo msg = new MainMsgInfo();
		// init runs before the type and user are set on the MainMsgInfo.
		msg.init();
		msg.setMsgType(type);
		msg.setUserId("10001");
		Intent intent = new Intent(app, ChatActivity.class).putExtra("msg", msg);
		// flag is added only when given: 1 for the type-5 thread in the delete-all test, 0 for the
		// type-5 thread opened on top.
		if (flag != null)
			intent.putExtra("flag", flag);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		// The thread counts as ready once its list shows at least one row. The limit is 5 seconds.
		assertTrue(Screens.waitFor(() -> list.getChildCount() > 0, 5000));
		return chat;
	}

	/** Long-presses the thread's first row and picks item i of its menu (0 删除, 1 全部删除). */
	private static void menu(ChatActivity chat, int i) {
		ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
		// After the long press, the context menu is built by hand with ContextMenuBuilder and item
		// i goes to the activity's onContextItemSelected.
		list.getChildAt(0).performLongClick();
		ContextMenuBuilder menu = new ContextMenuBuilder(chat);
		list.createContextMenu(menu);
		chat.onContextItemSelected(menu.getItem(i));
		// The short idle lets the deletion finish before the test reads the database.
		Screens.idle(100);
	}

	@Test
	public void deleteAllOfPowerOffAlarmsKeepsOtherReminders() {
		row("10001_5", "5", "{\"msgFlag\":\"takeBattery\",\"time\":\"2015-03-01\",\"content\":\"车辆断电\",\"coordinate\":\"\"}");
		row("10001_5", "5", "{\"msgFlag\":\"1\",\"time\":\"2015-03-01\",\"content\":\"该做保养了\",\"coordinate\":\"\"}");
		row("10002_7", "7", "{\"msgFlag\":\"takeBattery\",\"time\":\"2015-03-01\",\"content\":\"车辆断电\",\"coordinate\":\"\"}");
		// Deleting all in the type-5 thread with flag 1 must remove only 10001_5's power-off row.
		// Its reminder row and the type-7 row stay.
		menu(thread("5", 1), 1);
		assertTrue(db.findAllByWhere(SubMsgInfo.class, "msgId='10001_5' and msgBody like '%车辆断电%'").isEmpty());
		assertEquals(1, db.findAllByWhere(SubMsgInfo.class, "msgId='10001_5' and msgBody like '%该做保养了%'").size());
		assertEquals(1, db.findAllByWhere(SubMsgInfo.class, "msgId='10002_7'").size());
	}

	@Test
	public void deleteInAThreadUnderAnotherDeletesItsOwnRow() {
		row("10001", "0", "到店了吗");
		row("10001_5", "5", "{\"msgFlag\":\"1\",\"time\":\"2015-03-01\",\"content\":\"该做保养了\",\"coordinate\":\"\"}");
		ChatActivity chat = thread("0", null);
		// the reminders opened on top of it, e.g. from their notification
		thread("5", 0);
		// The delete acts on the type-0 thread even though the type-5 thread was opened after it.
		// Only 10001's type-0 row goes.
		menu(chat, 0);
		assertTrue(db.findAllByWhere(SubMsgInfo.class, "msgId='10001' and msgType='0'").isEmpty());
		assertEquals(1, db.findAllByWhere(SubMsgInfo.class, "msgId='10001_5'").size());
	}
}
