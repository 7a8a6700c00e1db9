/*
 * Tests the friends feature against Backend, which records each request by command so tests can
 * read its parameters back through last. Most tests log in through Screens.login and wait until
 * the main screen's sync has filled App.mMyFriendsResults. They then open the friends list from
 * the Me tab. Others build MessageActivity or the friend screens directly from Intents and feed
 * them results with receiveResult. One test logs in to XMPP as ChatTest does, posts the sendmsg
 * request itself, and follows the notification to the message list. tearDown clears the location
 * properties and closes every screen.
 */
package cn.alvato.carbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.MultMessageListActivity;
import cn.alvato.chat.service.ChatReceiver;
import cn.alvato.chat.service.ChatServerUtil;
import cn.alvato.chat.service.Notifier;
import cn.alvato.chat.service.XMPPService;
import cn.alvato.friend.common.App;
import cn.alvato.friend.common.NetWorkUtil;
import cn.alvato.friend.ui.FriendAccountActivity;
import cn.alvato.friend.ui.FriendAddActivity;
import cn.alvato.friend.ui.MessageActivity;
import cn.alvato.friend.ui.NearFriendActivity;
import cn.alvato.friend.ui.PYFriendActivity;
import cn.alvato.friend.ui.PYFriendsSelectActivity;
import cn.alvato.util.FileSys;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@Before
	public void setUp() {
		// Backend answers the app's requests and keeps the record that last and Backend.recorded
		// read.
		Backend.start();
	}

	@After
	public void tearDown() {
		// Set only by nearbyListsUsersAroundTheLastFix but cleared after every test, so no later
		// test sees them.
		System.clearProperty("baidu.location.lat");
		System.clearProperty("baidu.location.lng");
		// the next login starts the main screen again only once this one is gone
		Screens.closeAll();
	}

	/** Logs in, opens the Me tab and its friends entry, and waits for the synced list. */
	private PYFriendActivity friends(String account, int atLeast) {
		LeftAndRightActivity main = Screens.login(account);
		// the main screen's sync has stored the friends before the list is opened
		App app = (App) main.getApplication();
		// atLeast is the number of friends the account must reach, e.g. 1 for 10002 and 2 for
		// 10001; the list waits for the same count below.
		assertTrue(Screens.waitFor(() -> app.mMyFriendsResults.size() >= atLeast, 5000));
		main.findViewById(R.id.gl_index_radio4).performClick();
		PYFriendActivity screen = Screens.me(4, PYFriendActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.resultsList);
		assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() >= atLeast, 5000));
		// A short idle lets the list lay out its rows so their texts can be read.
		Screens.idle(100);
		return screen;
	}

	private static String texts(Activity a) {
		return Screens.texts(a.getWindow().getDecorView());
	}

	/**
	 * Returns the newest recorded request of the command, or null when none was made, so waitFor
	 * can poll it with a null check.
	 */
	private static Map<String, String> last(String cmd) {
		List<Map<String, String>> ls = Backend.recorded(cmd);
		return ls.isEmpty() ? null : ls.get(ls.size() - 1);
	}

	@Test
	public void listShowsSyncedFriendsGroupedAndSyncsIncrementally() {
		PYFriendActivity screen = friends("10002", 1);
		String t = texts(screen);
		// Friends are grouped under a letter header: 10001 follows the header Z, with the ID in
		// parentheses on the next line.
		assertTrue(t, t.contains("Z\n张明\n(ID:10001)"));
		// the second sync (the list's resume after the main screen's) asks only for rows after the stored utime
		List<Map<String, String>> calls = Backend.recorded("getfriends");
		// The last getfriends request must carry a utime of at least this value; parseInt fails
		// the test if the parameter is missing.
		assertTrue(Integer.parseInt(calls.get(calls.size() - 1).get("utime")) >= 1704067200);
	}

	@Test
	public void searchFindsFriendAndOpensDetail() {
		PYFriendActivity screen = friends("10001", 2);
		((EditText) screen.findViewById(R.id.autocomplete_txt)).setText("10002(李华)");
		// Text of the form id(name) picks one friend, shown in the single-friend view that opens
		// the detail.
		assertTrue(texts(screen).contains("李华\n (ID:10002)"));
		screen.findViewById(R.id.friend_one).performClick();
		FriendAccountActivity detail = Screens.next(FriendAccountActivity.class, 2000);
		assertTrue(texts(detail).contains("李华\nID:10002"));
	}

	@Test
	public void detailRenamesAndDeletes() {
		// AddFriend is called straight against Backend so 10003 has one friend before its first
		// login.
		assertTrue(NetWorkUtil.AddFriend(10003, 10001, "张明"));
		PYFriendActivity screen = friends("10003", 1);
		((ListView) screen.findViewById(R.id.resultsList)).performItemClick(null, 0, 0);
		// The row click passes no view, only position 0, to open the first friend.
		FriendAccountActivity detail = Screens.next(FriendAccountActivity.class, 2000);
		assertTrue(texts(detail).contains("张明\nID:10001"));
		detail.findViewById(R.id.friend_acount_edit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("小芳");
		// The rename dialog's view is the EditText itself; confirming sends an addFriend request
		// carrying the new name.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> texts(detail).contains("小芳"), 5000));
		assertEquals("小芳", last("addFriend").get("name"));

		detail.findViewById(R.id.friend_acount_del).performClick();
		// Captured before the wait so it can still be checked after the detail screen has
		// finished.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(Screens.waitFor(detail::isFinishing, 5000));
		// Deleting sends delFriend with the friend's id under delete[] and then closes the detail.
		assertEquals("10001", last("delFriend").get("delete[]"));
		// the progress dialog is closed, so later ones show again
		assertFalse(progress.isShowing());
	}

	@Test
	public void addChecksTheIdAndAddsWithName() {
		PYFriendActivity screen = friends("10001", 2);
		screen.findViewById(R.id.friend_add).performClick();
		screen.findViewById(R.id.add_friend).performClick();
		FriendAddActivity add = Screens.next(FriendAddActivity.class, 2000);
		EditText id = (EditText) add.findViewById(R.id.fri_find_editText);
		EditText name = (EditText) add.findViewById(R.id.name_editText);
		name.setText("游客");
		// Four ids the add screen must refuse with an error on the field: empty, not digits, the
		// user's own id and an existing friend.
		for (String refused : new String[] { "", "abc", "10001", "10002" }) {
			id.setText(refused);
			add.findViewById(R.id.btnadd).performClick();
			assertNotNull(refused, id.getError());
		}
		id.setText("10753");
		// The search sends getUser for the id; add then posts addFriend with it as fid and the
		// typed name.
		add.findViewById(R.id.btnsearch).performClick();
		assertTrue(Screens.waitFor(() -> last("getUser") != null && "10753".equals(last("getUser").get("uid")), 5000));
		add.findViewById(R.id.btnadd).performClick();
		assertTrue(Screens.waitFor(add::isFinishing, 5000));
		assertEquals("10753", last("addFriend").get("fid"));
		assertEquals("游客", last("addFriend").get("name"));
	}

	@Test
	public void idFieldTakesDigitsOnlySoSearchWorks() {
		PYFriendActivity screen = friends("10001", 2);
		screen.findViewById(R.id.friend_add).performClick();
		screen.findViewById(R.id.add_friend).performClick();
		FriendAddActivity add = Screens.next(FriendAddActivity.class, 2000);
		// what the keyboard commits as the user types
		add.findViewById(R.id.fri_find_editText).onCreateInputConnection(new EditorInfo()).commitText("abc10753", 1);
		// The text is committed through the field's input connection as a keyboard would; of
		// "abc10753" only 10753 must reach the search.
		add.findViewById(R.id.btnsearch).performClick();
		assertTrue(Screens.waitFor(() -> last("getUser") != null && "10753".equals(last("getUser").get("uid")), 5000));
	}

	@Test
	public void nearbyListsUsersAroundTheLastFix() {
		// The last position fix is given through two system properties, latitude and longitude,
		// cleared in tearDown.
		System.setProperty("baidu.location.lat", "39.9695");
		System.setProperty("baidu.location.lng", "116.338");
		PYFriendActivity screen = friends("10001", 2);
		screen.findViewById(R.id.friend_near).performClick();
		NearFriendActivity near = Screens.next(NearFriendActivity.class, 2000);
		ListView list = (ListView) near.findViewById(R.id.resultsList);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
		Screens.idle(100);
		String t = texts(near);
		// Each row shows the id in parentheses and a distance in metres or kilometres; (?s) lets
		// .* cross line breaks.
		assertTrue(t, t.matches("(?s).*\\(ID:\\d+\\)\n距离：[\\d.]+(米|公里)\n.*"));
		String uid = ((TextView) list.getChildAt(0).findViewById(R.id.friends_item_name)).getText().toString();
		// The first row's message button opens MessageActivity addressed to that user, the id
		// followed by a semicolon.
		list.getChildAt(0).findViewById(R.id.to_msg).performClick();
		MessageActivity msg = Screens.next(MessageActivity.class, 2000);
		assertTrue(texts(msg).contains(uid + ";"));
	}

	@Test
	public void messageToPickedFriendsWithImageAndPlace() {
		// Mounted external storage lets the face folder and the saved photo be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Screens.login("10001");
		App app = (App) RuntimeEnvironment.getApplication();
		assertTrue(Screens.waitFor(() -> app.mMyFriendsResults.size() >= 2, 5000));
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
		start.putExtra("carid", "10002").putExtra("carname", "李华");
		// The place is given as an address and as coordinates, longitude first, which the send
		// must pass on as coor.
		start.putExtra(MessageActivity.KEY_GPS_ADDR, "海淀区").putExtra(MessageActivity.KEY_GPS_COOR, "116.338,39.9695");
		MessageActivity msg = Robolectric.buildActivity(MessageActivity.class, start).setup().get();
		assertTrue(texts(msg).contains("李华;"));

		msg.findViewById(R.id.btnsearch).performClick();
		Intent pick = shadowOf(msg).getNextStartedActivityForResult().intent;
		PYFriendsSelectActivity select = Robolectric.buildActivity(PYFriendsSelectActivity.class, pick).setup().get();
		((ListView) select.findViewById(R.id.fri_select_lv)).performItemClick(null, 0, 0);
		((ListView) select.findViewById(R.id.fri_select_lv)).performItemClick(null, 1, 1);
		// Rows 0 and 1 are picked; the send below expects 10002 and 10003 as recipients.
		select.findViewById(R.id.fri_select_ok).performClick();
		// the face folder the photo is saved in is made by the avatar loader of the select screen
		assertTrue(Screens.waitFor(() -> new File(FileSys.GetFaceDir()).isDirectory(), 5000));
		// The select screen's result Intent is handed back to the message screen as the reply to
		// its pick request.
		shadowOf(msg).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());

		msg.findViewById(R.id.message_image).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the image dialog starts the gallery; its result here is a 16×16 bitmap in the
		// data extra.
		shadowOf(dialog).clickOnItem(1);
		Intent gallery = shadowOf(msg).getNextStartedActivityForResult().intent;
		Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		shadowOf(msg).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// the screen keeps the uploaded picture's address once the upload's reply is handled
		assertTrue(Screens.waitFor(() -> ReflectionHelpers.getField(msg, "uploadImageUrl") != null, 5000));

		((EditText) msg.findViewById(R.id.map_message_text)).setText("到这里来");
		// the text field keeps the focus, as after typing
		shadowOf(msg).setCurrentFocus(msg.findViewById(R.id.map_message_text));
		// Clearing here makes last("sendmsg") the send below and nothing earlier.
		Backend.clearRecorded();
		msg.findViewById(R.id.map_message_send).performClick();
		assertTrue(Screens.waitFor(() -> last("sendmsg") != null, 5000));
		Map<String, String> sent = last("sendmsg");
		assertEquals("10001", sent.get("uid"));
		assertEquals("到这里来", sent.get("msg"));
		assertEquals("10002,10003", sent.get("uids"));
		assertEquals("116.338,39.9695", sent.get("coor"));
		// The image parameter is the uploaded picture's address, so it must contain the upload
		// path.
		assertTrue(sent.get("image"), sent.get("image").contains("/fileload/"));
	}

	@Test
	public void friendsMessageArrivesWithSenderTextPictureAndPlace() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// 10002's phone, logged in to the XMPP server as ChatTest does
		ReflectionHelpers.setStaticField(ChatServerUtil.class, "mChatClient", null);
		ReflectionHelpers.setStaticField(Notifier.class, "mIns", null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
				Robolectric.setupService(XMPPService.class).onBind(new Intent(app, XMPPService.class)));
		Screens.login("10002");
		assertTrue(Screens.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> ChatReceiver.LOGIN_SUCCESS.equals(i.getAction())), 10000));
		// what 10001's message screen posts (messageToPickedFriendsWithImageAndPlace)
		AjaxParams sent = new AjaxParams();
		// Flat pairs of name and value, put two at a time, matching what the message screen posts.
		String[] kv = { "uid", "10001", "pushid", "10001", "name", "张明", "msg", "在停车场等你", "uids", "10002",
				"image", "http://www.app-server.example:8081/fileload/pic10001.png", "coor", "116.338,39.9695" };
		for (int i = 0; i < kv.length; i += 2)
			sent.put(kv[i], kv[i + 1]);
		// The empty callback ignores the reply; the message is checked where it arrives, on
		// 10002's side.
		new FinalHttp().post("http://www.friendmsg.example:82/citapi/sendmsg", sent, new AjaxCallBack<String>() {
		});
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the first notification's text is the sender's name and the message; only
		// then is its Intent read.
		assertTrue(Screens.waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0
				&& "新消息:张明:\n在停车场等你".equals(String.valueOf(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText())), 10000));
		Intent target = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(MultMessageListActivity.class.getName(), target.getComponent().getClassName());
		MultMessageListActivity list = Robolectric.buildActivity(MultMessageListActivity.class, target).setup().get();
		assertTrue(Screens.waitFor(() -> texts(list).contains("张明:\n在停车场等你"), 5000));
		// the row loads the picture sent, and its map is centred on the place sent
		assertTrue(Screens.waitFor(() -> last("pic10001.png") != null, 5000));
		assertTrue(Screens.waitFor(() -> last("staticimage") != null, 5000));
		String[] centre = last("staticimage").get("center").split(",");
		assertEquals(116.338, Double.parseDouble(centre[0]), 1e-5);
		assertEquals(39.9695, Double.parseDouble(centre[1]), 1e-5);
		// No tearDown destroys the chat client in this class, so the test does it itself.
		ChatServerUtil.getInstance(app).destroy();
	}

	@Test
	public void friendWithoutPinyinNameIsListedUnderHash() {
		// A friend added with an empty name is listed under the # header with only the id.
		assertTrue(NetWorkUtil.AddFriend(10002, 10753, ""));
		PYFriendActivity screen = friends("10002", 2);
		assertTrue(texts(screen).contains("#\n(ID:10753)"));
	}

	@Test
	public void searchTextWithParenthesesAfterANameKeepsTheList() {
		PYFriendActivity screen = friends("10001", 2);
		((EditText) screen.findViewById(R.id.autocomplete_txt)).setText("李华(同事)");
		// A name followed by other text in parentheses is not the id(name) form, so the full list
		// stays and the single-friend view stays hidden.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.friend_list).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.friend_one).getVisibility());
	}

	@Test
	public void messageGoesToAFriendWhoseNameHasASpace() {
		Screens.login("10001");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
		// A space in the name must not change the recipients: uids is just the id.
		start.putExtra("carid", "10002").putExtra("carname", "Li Hua");
		MessageActivity msg = Robolectric.buildActivity(MessageActivity.class, start).setup().get();
		((EditText) msg.findViewById(R.id.map_message_text)).setText("你好");
		shadowOf(msg).setCurrentFocus(msg.findViewById(R.id.map_message_text));
		Backend.clearRecorded();
		msg.findViewById(R.id.map_message_send).performClick();
		assertTrue(Screens.waitFor(() -> last("sendmsg") != null, 5000));
		assertEquals("10002", last("sendmsg").get("uids"));
	}

	@Test
	public void galleryPictureGoesToTheCropAsPicked() {
		Screens.login("10001");
		MessageActivity msg = Robolectric.buildActivity(MessageActivity.class).setup().get();
		msg.findViewById(R.id.message_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(msg).getNextStartedActivityForResult().intent;
		// The gallery returns a content Uri; the crop Intent started next must carry that same Uri
		// with the crop action.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(msg).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(msg).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
	}
}
