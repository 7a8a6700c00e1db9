/*
 * Robolectric tests for the 4S shop tab, run signed in as 10001 with the tab switched on in setUp.
 * A ChatClient binder is registered for the XMPP service component, and every message the screens
 * send through it is captured in sent, so order and complaint tests can read the JSON and then
 * acknowledge it by broadcasting SEND_SUCCESS with its packet id. Screens are reached through the
 * tab's grid via open(), through started() for Intents the tab itself fires, and through tapRow()
 * for list rows. tearDown destroys what Screens.next built and unbinds every bound connection.
 */
package cn.alvato.carbox;

import static cn.alvato.carbox.Screens.shows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.*;

import backend.Backend;
import cn.alvato.carbox.data.*;
import cn.alvato.carbox.ui.common.WebViewActivity;
import cn.alvato.carbox.ui.fragment.Shop4sFragment_new;
import cn.alvato.carbox.ui.goods.*;
import cn.alvato.carbox.ui.message.*;
import cn.alvato.carbox.ui.shop.*;
import cn.alvato.chat.service.ChatClient;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** The 4S shop tab: shop info, news, goods, used cars, orders, complaints and surveys. */
@RunWith(RobolectricTestRunner.class)
public class ShopTabTest {
	/** What the screens handed to the chat service: {to, body, packetId}. */
	private final List<String[]> sent = new ArrayList<>();
	/**
	 * The application the chat binder and permissions are registered on and that broadcasts are
	 * sent from.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * fromJson parses leniently, so the single-quoted, unquoted-key rows the tests store in the
	 * database are accepted.
	 */
	private static final Gson GSON = new Gson();

	@Before
	public void setUp() {
		Backend.start();
		// the chat service's binder, so that MessageSender reaches the shop; the send itself is the XMPP tests' part
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, "cn.alvato.chat.service.XMPPService"),
				new ChatClient.Stub() {
					// Records {user, message, packetId}, with packetId used later as the
					// SEND_SUCCESS "messageId".
					public void sendMessage(String user, String message, String packetId) {
						sent.add(new String[] { user, message, packetId });
					}
					// Login and destroy do nothing here; only sends are checked.
					public void login(String account, String password) {}
					public void destroy() {}
				});
		// Granted so that the call button can start a tel: Intent.
		shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
		// gl_index_radio2 switches the main screen to the shop tab.
		Screens.login("10001").findViewById(R.id.gl_index_radio2).performClick();
		// Lets the tab's fragment come up before tests reach Shop4sFragment_new.getInst().
		Screens.idle(300);
	}

	@After
	public void tearDown() {
		// Without this, screens built by one test would still be in Screens' list for the next.
		Screens.closeAll();
		// drops the binder again (ChatServerUtil keeps it statically)
		for (ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections()))
			app.unbindService(c);
		// Lets the unbinds and destroys be processed before the next test's setUp.
		Screens.idle(100);
	}

	private static View shopTab() {
		// The shop tab's view, read through the fragment's static instance.
		return Shop4sFragment_new.getInst().getView();
	}

	/** Taps grid entry i of the shop tab and builds the screen it starts. */
	private static <T extends Activity> T open(int i, Class<T> screen) {
		((GridView) shopTab().findViewById(R.id.grid)).performItemClick(null, i, i);
		// Grid positions used across the tests: 0 news, 1 orders, 2 complaints, 3 surveys, 4
		// goods, 5 used cars.
		return Screens.next(screen, 5000);
	}

	/** Runs the action and returns the Intent of the screen it started. */
	private Intent started(Runnable action) {
		// Empties the started-activity queue so the Intent returned is the action's own; null
		// means the action started nothing.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		action.run();
		Screens.idle(100);
		return shadowOf(app).getNextStartedActivity();
	}

	private static ListView list(Activity a) {
		View v = a.findViewById(R.id.pull_refresh_list);
		// Screens with a pull-to-refresh list use its inner ListView, and others the plain
		// R.id.listView.
		return v != null ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) a.findViewById(R.id.listView);
	}

	private static Intent tapRow(Activity a, int position) {
		// The row position doubles as the item id.
		list(a).performItemClick(null, position, position);
		// Read from the activity's own queue, so only what this screen started is returned.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void shopTabShowsShopCallsItAndOpensItsSixEntries() {
		assertTrue(Screens.texts(shopTab()).contains("示例汽车销售服务有限公司"));
		Intent call = started(() -> shopTab().findViewById(R.id.call).performClick());
		// The shop's common number is dialled as a tel: URI.
		assertEquals("tel:010-88886666", call.getData().toString());
		assertEquals(AddressActivity.class.getName(), started(() -> shopTab().findViewById(R.id.location).performClick()).getComponent().getClassName());
		// Listed in grid order, so entry i is the screen expected from position i.
		Class<?>[] entries = { NewsActivity.class, OrderListActivity.class, ComplaintListActivity.class, InvestListActivity.class,
				GoodsActivity.class, GoodsCarActivity.class };
		for (int i = 0; i < entries.length; i++) {
			final int n = i;
			assertEquals(entries[i].getName(), started(() -> ((GridView) shopTab().findViewById(R.id.grid)).performItemClick(null, n, n)).getComponent().getClassName());
		}
		Shop4sInfo noTel = SharedAdapter.getInstance(app).getShopInfo(app);
		// With the common number blanked and saved, the call button must start nothing and show a
		// toast.
		noTel.setCommonTel("");
		SharedAdapter.getInstance(app).registerShopInfo(app, noTel);
		assertEquals(null, started(() -> shopTab().findViewById(R.id.call).performClick()));
		assertTrue(ShadowToast.showedToast("该4S店未设置常用号码"));
	}

	@Test
	public void newsListsTheShopsNewsRefreshesFromTheCacheAndOpensAnItem() {
		NewsActivity news = open(0, NewsActivity.class);
		assertTrue(shows(news, "保养套餐八折"));
		// The first load for shop 12 sends no uTime; the refresh checked below adds one.
		assertEquals("12", Backend.recorded("2000").get(0).get("shopId"));
		assertFalse(Backend.recorded("2000").get(0).containsKey("uTime"));
		((PullToRefreshListView) news.findViewById(R.id.pull_refresh_list)).setRefreshing();
		assertTrue(Screens.waitFor(() -> Backend.recorded("2000").size() == 2, 5000));
		assertTrue(Backend.recorded("2000").get(1).containsKey("uTime"));
		Intent page = tapRow(news, 1);
		// Row 1 opens the news page for id 303 through the url extra.
		assertEquals("http://api.example:8081/wap!showNews.action?id=303", page.getStringExtra("url"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertTrue(shows(web, "新闻详情"));
		// The WebView loads the same url the Intent carried.
		assertEquals(page.getStringExtra("url"), shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void goodsListTheShopsGoodsAndOpenAProductWithTheShopsPhone() {
		GoodsActivity goods = open(4, GoodsActivity.class);
		assertTrue(shows(goods, "全合成机油 4L"));
		assertTrue(shows(goods, "￥458"));
		((PullToRefreshListView) goods.findViewById(R.id.pull_refresh_list)).setRefreshing();
		assertTrue(Screens.waitFor(() -> Backend.recorded("4000").size() == 2, 5000));
		// The refresh's second "4000" call carries uTime, as in the news list.
		assertTrue(Backend.recorded("4000").get(1).containsKey("uTime"));
		Intent page = tapRow(goods, 2);
		assertEquals("http://www.mall-service.example:8081/wap!showProduct.action?id=402", page.getStringExtra("url"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		// A product page shows the shop's call button, which dials the shop's number.
		assertEquals(View.VISIBLE, web.findViewById(R.id.call).getVisibility());
		web.findViewById(R.id.call).performClick();
		assertEquals("tel:010-88886666", shadowOf(web).getNextStartedActivity().getData().toString());
	}

	@Test
	public void usedCarsListTheShopsCarsAndOpenACarWithTheShopsPhone() {
		GoodsCarActivity cars = open(5, GoodsCarActivity.class);
		assertTrue(shows(cars, "丰田卡罗拉 1.8L 2013款"));
		((PullToRefreshListView) cars.findViewById(R.id.pull_refresh_list)).setRefreshing();
		assertTrue(Screens.waitFor(() -> Backend.recorded("4001").size() == 2, 5000));
		// the row's shop info comes from the reply (it was overwritten with null before)
		Intent page = tapRow(cars, 1);
		assertEquals("http://www.mall-service.example:8081/wap!showCar.action?id=501", page.getStringExtra("url"));
		// The shop's phone reaches the car page as the "tel" extra.
		assertEquals("010-88886666", page.getStringExtra("tel"));
	}

	@Test
	public void aNewOrderGoesToTheShopAndIsListedOnceAcknowledged() throws Exception {
		OrderListActivity orders = open(1, OrderListActivity.class);
		assertTrue(shows(orders, "暂时没有任何消息"));
		orders.findViewById(R.id.gl_add).performClick();
		OrderActivity form = Screens.next(OrderActivity.class, 3000);
		form.findViewById(R.id.chat_send).performClick();
		// Sending with title and text both empty only shows a toast.
		assertTrue(ShadowToast.showedToast("消息和标题都不能为空"));
		((EditText) form.findViewById(R.id.message_title)).setText("换机油");
		((EditText) form.findViewById(R.id.message_text)).setText("周六上午到店");
		// radio0 picks the order type named in msgBody below.
		form.findViewById(R.id.radio0).performClick();
		form.findViewById(R.id.chat_send).performClick();
		// The message goes to "shop12", built from shop id 12.
		assertEquals("shop12", sent.get(0)[0]);
		JSONObject msg = new JSONObject(sent.get(0)[1]);
		assertEquals("2", msg.getString("msgType"));
		assertEquals("12", msg.getString("shopUid"));
		assertEquals("保养", new JSONObject(msg.getString("msgBody")).getString("orderTypeName"));
		// With no time picked, the order time ends in 9:00.
		assertTrue(new JSONObject(msg.getString("msgBody")).getString("orderTime").endsWith("9:00"));
		// Acknowledging the packet id is what finishes the form and lists the order.
		app.sendBroadcast(new Intent("cn.alvato.chat.SEND_SUCCESS").putExtra("messageId", sent.get(0)[2]));
		Screens.idle(300);
		assertTrue(form.isFinishing());
		assertTrue(shows(orders, "换机油"));
		Intent chat = tapRow(orders, 0);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// Tapping the listed order opens its chat thread with the same msgId as the sent message.
		assertEquals(msg.getString("msgId"), ((MainMsgInfo) chat.getParcelableExtra("msg")).getMsgId());
	}

	@Test
	public void anOutOfRangeOrderDateFallsBackToTomorrow() {
		OrderActivity form = Robolectric.buildActivity(OrderActivity.class).setup().get();
		form.findViewById(R.id.datepick).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Picks yesterday, which lies outside the allowed range of today up to one month ahead.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(100);
		assertTrue(ShadowToast.showedToast("只能选择今天以后1个月内的时间"));
		day.add(Calendar.DAY_OF_MONTH, 2);
		// Yesterday plus two days is tomorrow; months count from 0, hence +1, and the field ends
		// with a space.
		String tomorrow = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH) + " ";
		assertEquals(tomorrow, ((TextView) form.findViewById(R.id.datepick)).getText().toString());
	}

	@Test
	public void aComplaintGoesToTheShopAndTheListKeepsThreadsAfterOneWithoutMessages() throws Exception {
		// a complaint thread with no message in it comes first
		FinalDb.create(app, "carbox.db").save(GSON.fromJson("{msgId:'c0',msgType:'1',userId:'10001'}", MainMsgInfo.class));
		// The stored thread c0 has no messages, so the list must still show threads saved after
		// it.
		ComplaintListActivity complaints = open(2, ComplaintListActivity.class);
		complaints.findViewById(R.id.gl_add).performClick();
		ComplaintActivity form = Screens.next(ComplaintActivity.class, 3000);
		((EditText) form.findViewById(R.id.message_title)).setText("等待太久");
		((EditText) form.findViewById(R.id.message_text)).setText("保养等了三个小时");
		form.findViewById(R.id.chat_send).performClick();
		// A complaint is sent with msgType "1", and an order with "2".
		assertEquals("1", new JSONObject(sent.get(0)[1]).getString("msgType"));
		app.sendBroadcast(new Intent("cn.alvato.chat.SEND_SUCCESS").putExtra("messageId", sent.get(0)[2]));
		assertTrue(shows(complaints, "等待太久"));
	}

	@Test
	public void aSurveyIsListedOpensItsThreadAndLongPressDeletesIt() {
		// The same database file the screens use, so the rows saved here appear in their lists.
		FinalDb db = FinalDb.create(app, "carbox.db");
		// stored as ChatListener stores a survey from the shop
		db.save(GSON.fromJson("{msgId:'zdmyddc-2025-06-01',msgType:'3',title:'满意度调查',userId:'10001'}", MainMsgInfo.class));
		// The survey's message row shares its thread's msgId.
		db.save(GSON.fromJson("{msgId:'zdmyddc-2025-06-01',msgType:'3',userId:'10001',msgUnreadFlag:'1',msgBody:'{}'}", SubMsgInfo.class));
		InvestListActivity surveys = open(3, InvestListActivity.class);
		// Surveys come from the shop only, so the add button is hidden.
		assertEquals(View.GONE, surveys.findViewById(R.id.gl_add).getVisibility());
		assertTrue(shows(surveys, "满意度调查"));
		assertEquals(ChatActivity.class.getName(), tapRow(surveys, 0).getComponent().getClassName());
		// A long press on the row's mainLayout opens the menu; item 0 removes the survey.
		list(surveys).getChildAt(0).findViewById(R.id.mainLayout).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
		assertTrue(Screens.waitFor(() -> list(surveys).getCount() == 0, 3000));
		// The row stays in the database with msgDelFlag '1' while the list drops it.
		assertEquals(1, db.findAllByWhere(MainMsgInfo.class, "msgDelFlag='1'").size());
	}
}
