/*
 * Robolectric tests for the map screens, built from Intents and driven by direct calls on views
 * and on the map's marker listener, that check map state, list rows, the backend's recorded calls
 * and the Intents the screens start. setUp starts the backend and sets the device position before
 * any screen exists, so each screen reads that position when it is created. Pins are told apart
 * through markers(), which reads the "flag" int in each overlay's extra info. Replies arrive
 * later, so each test runs the main looper through Screens.waitFor or Screens.idle before it
 * checks anything that depends on a reply.
 */
package cn.alvato.carbox;

import static cn.alvato.carbox.Screens.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import cn.alvato.carbox.data.MapInfo;
import cn.alvato.carbox.data.SharedAdapter;
import cn.alvato.carbox.ui.BaiduMapActivity;
import cn.alvato.carbox.ui.shop.AddressActivity;
import cn.alvato.friend.ui.MessageActivity;
import cn.alvato.friend.ui.PYFriendActivity;
import cn.alvato.map.PoiActivity;
import cn.alvato.map.PoiSearchActivity;
import cn.alvato.map.new_PoiSearchActivity;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screens: POI categories, place search, friends on the map, a shared position, the 4S shop. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
	/**
	 * Values of the "flag" int in a marker's extra info; markers() keeps only overlays carrying
	 * the asked-for value.
	 */
	private static final int FLAG_CAR = 0, FLAG_FRIEND = 1, FLAG_POI = 2;

	@Before
	public void setUp() {
		// Runs before each test, so the calls that last() and Backend.recorded() read come from
		// this test's screens.
		Backend.start();
		// the device's position (stand-in LocationClient): near Xizhimen, Beijing
		System.setProperty("baidu.location.lat", "39.9440");
		// Set before a screen is built; placeSearchKeepsTheKeywordAndSharesAPinsAddress relies on
		// this, since the new search map opens centred on latitude 39.9440.
		System.setProperty("baidu.location.lng", "116.3600");
	}

	/** Logs in on the login screen, which saves the 4S shop info. */
	private static void login() {
		// The login screen finishing means the sign-in succeeded; if it has not finished within 10
		// s, the assertion fails.
		assertTrue(Screens.waitFor(Screens.signIn("10001")::isFinishing, 10000));
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// An Intent made with new Intent() has no component, so the class name is set to match the
		// screen; setup() then takes the activity through creation to resumed.
		return Robolectric.buildActivity(screen, intent.setClassName("cn.alvato.carbox", screen.getName())).setup().get();
	}

	private static BaiduMap map(Activity screen, int id) {
		// Throws ClassCastException if the id is not a MapView.
		return ((MapView) screen.findViewById(id)).getMap();
	}

	/**
	 * Collects the markers whose extra info has "flag" equal to the given value, in the order
	 * getOverlays() returns them.
	 */
	private static List<Marker> markers(BaiduMap map, int flag) {
		List<Marker> ls = new ArrayList<Marker>();
		// Overlays with no extra info, or with no "flag" (read as -1), are skipped; a flagged
		// overlay is cast to Marker.
		for (Overlay o : map.getOverlays())
			if (o.getExtraInfo() != null && o.getExtraInfo().getInt("flag", -1) == flag)
				ls.add((Marker) o);
		return ls;
	}

	private static String row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row; texts() ends each visible text
		// with a newline, so a row's first text is its first line.
		return Screens.texts(list.getAdapter().getView(position, null, list));
	}

	@Test
	public void poiCategoryShowsNumberedPinsAndAListAroundTheLastFix() {
		// the last fix, stored as the main screen's location listener does
		SharedAdapter.setNowLocal(RuntimeEnvironment.getApplication(), new LatLng(39.9440, 116.3600));
		// The search this screen starts is centred on the fix saved just above through
		// SharedAdapter.setNowLocal.
		PoiActivity poi = open(PoiActivity.class, new Intent());
		GridView grid = (GridView) poi.findViewById(R.id.grid);
		// Tapping position 0 of the 12 entries starts new_PoiSearchActivity, which Screens.next
		// builds from the started Intent.
		assertEquals(12, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		new_PoiSearchActivity search = Screens.next(new_PoiSearchActivity.class, 5000);
		ListView list = (ListView) search.findViewById(R.id.listview_poi);
		// The adapter appears only once the search reply has been handled, so the test waits for
		// it instead of reading it at once.
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null, 10000));
		assertEquals("加油站", last("search2").get("key"));
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(row(list, 0).startsWith("中国石化西直门加油站\n"));
		BaiduMap map = map(search, R.id.bmapView);
		assertEquals(3, markers(map, FLAG_POI).size());
		// The camera has moved off the fix at 39.9440 to 39.9415, the latitude the results put it
		// on.
		assertEquals(39.9415, map.getMapStatus().target.latitude, 1e-9);
	}

	@Test
	public void placeSearchKeepsTheKeywordAndSharesAPinsAddress() {
		PoiSearchActivity search = open(PoiSearchActivity.class, new Intent());
		BaiduMap map = map(search, R.id.bmapView);
		assertEquals(39.9440, map.getMapStatus().target.latitude, 1e-9);
		((TextView) search.findViewById(R.id.searchtext)).setText("停车场");
		search.findViewById(R.id.searchbtn).performClick();
		ListView list = (ListView) search.findViewById(R.id.listview_poi);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null, 10000));
		assertEquals(2, list.getAdapter().getCount());
		// The keyword is kept in the "SP" preferences under "LIST_KEY".
		assertEquals("停车场", search.getSharedPreferences("SP", 0).getString("LIST_KEY", ""));

		Marker pin = markers(map, FLAG_POI).get(0);
		// Calls the registered listener directly, as a tap on the pin would.
		map.getOnMarkerClickListener().onMarkerClick(pin);
		// Gives the screen's posted work time to fill the bubble.
		Screens.idle(100);
		assertEquals("西直门停车场", ((TextView) search.findViewById(R.id.map_bubbleTitle)).getText().toString());
		search.findViewById(R.id.map_share).performClick();
		Intent share = shadowOf(search).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), share.getComponent().getClassName());
		// KEY_GPS_COOR is "lng,lat" while KEY_GPS_ADDR is "lat,lng": 116.359,39.939 against
		// 39.939,116.359.
		assertEquals("116.359,39.939", share.getStringExtra("KEY_GPS_COOR"));
		assertEquals("39.939,116.359", share.getStringExtra("KEY_GPS_ADDR"));
	}

	@Test
	public void pickModeListTapReturnsThePlaceToTheCaller() {
		MapInfo here = new MapInfo();
		here.setLat(39.9440);
		here.setLon(116.3600);
		// Starting with a DATA_MAPINFO and requestCode 199 turns a list tap into a result for the
		// caller instead of a map action.
		PoiSearchActivity search = open(PoiSearchActivity.class, new Intent().putExtra("DATA_MAPINFO", here).putExtra("requestCode", 199));
		((TextView) search.findViewById(R.id.searchtext)).setText("加油站");
		search.findViewById(R.id.searchbtn).performClick();
		ListView list = (ListView) search.findViewById(R.id.listview_poi);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null, 10000));
		list.performItemClick(null, 1, 0);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		MapInfo picked = shadowOf(search).getResultIntent().getParcelableExtra("DATA_MAPINFO");
		assertEquals("北京市海淀区学院路30号", picked.getAddre());
		// getGps() gives "lng,lat" for the picked place.
		assertEquals("116.352,39.988", picked.getGps());
	}

	@Test
	public void friendsAndMyCarOnTheMap() {
		// A signed-in account is needed, since the friend list and the car lookup both use uid
		// 10001.
		login();
		PYFriendActivity friends = open(PYFriendActivity.class, new Intent());
		assertTrue(Screens.waitFor(() -> !Backend.recorded("getfriends").isEmpty(), 10000));
		// The getfriends call is only the request; the extra idle lets its reply be handled before
		// the map button is pressed.
		Screens.idle(500);
		friends.findViewById(R.id.friend_onmap).performClick();
		PoiSearchActivity search = Screens.next(PoiSearchActivity.class, 5000);
		BaiduMap map = map(search, R.id.bmapView);
		assertTrue(Screens.waitFor(() -> markers(map, FLAG_FRIEND).size() == 2, 10000));
		// Both friends' uids go in one getlocbatch call, comma-joined in list order.
		assertEquals("10002,10003", last("getlocbatch").get("uids"));
		// Marker 1 is the second friend, so the bubble title shows uid 10003.
		map.getOnMarkerClickListener().onMarkerClick(markers(map, FLAG_FRIEND).get(1));
		assertEquals("10003", ((TextView) search.findViewById(R.id.map_bubbleTitle)).getText().toString());

		search.findViewById(R.id.btn_quest_locat_car).performClick();
		assertTrue(Screens.waitFor(() -> markers(map, FLAG_CAR).size() == 1, 10000));
		assertEquals("10001", last("getlocation").get("uid"));
		// After the car's location arrives, the camera is centred on the car marker's latitude.
		assertEquals(markers(map, FLAG_CAR).get(0).getPosition().latitude, map.getMapStatus().target.latitude, 1e-9);
	}

	@Test
	public void nearbyFriendListIsDrawnOnTheMap() {
		// In each friend entry, x is the longitude and y the latitude.
		String json = "{\"result\":[{\"uid\":\"10002\",\"x\":116.338,\"y\":39.9695,\"online\":true,\"a\":90},"
				+ "{\"uid\":\"10003\",\"x\":116.4102,\"y\":39.9451,\"online\":false,\"a\":0}]}";
		PoiSearchActivity search = open(PoiSearchActivity.class, new Intent().putExtra("fri_list", json));
		BaiduMap map = map(search, R.id.bmapView);
		assertTrue(Screens.waitFor(() -> markers(map, FLAG_FRIEND).size() == 2, 1000));
		// The map zooms to 14 and centres on the first friend, y 39.9695.
		assertEquals(14.0f, map.getMapStatus().zoom, 0);
		assertEquals(39.9695, map.getMapStatus().target.latitude, 1e-9);
	}

	@Test
	public void searchRefusesAnEmptyKeywordAndReportsNoHitsOrNoFriends() {
		PoiSearchActivity search = open(PoiSearchActivity.class, new Intent());
		TextView text = (TextView) search.findViewById(R.id.searchtext);
		// The call count is kept so the next press can be shown to send no search.
		int searches = Backend.recorded("search").size();
		search.findViewById(R.id.searchbtn).performClick();
		assertEquals("不能为空", text.getError().toString());
		assertEquals(searches, Backend.recorded("search").size());
		text.setText("机场");
		search.findViewById(R.id.searchbtn).performClick();
		assertTrue(Screens.waitFor(() -> "没有查询到数据".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("机场", last("search").get("key"));
		// No user is signed in in this test, so the friend button reports that there are no
		// friends.
		search.findViewById(R.id.btn_quest_locat_friend).performClick();
		assertEquals("您没有任何好友", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharedPositionShowsItsAddressAndIsSentOn() {
		MapInfo info = new MapInfo();
		info.setLat(39.94);
		info.setLon(116.37);
		BaiduMapActivity screen = open(BaiduMapActivity.class, new Intent().putExtra("DATA_MAPINFO", info));
		BaiduMap map = map(screen, R.id.car_mapview);
		// The only overlay is the marker for the passed position.
		Marker marker = (Marker) map.getOverlays().get(0);
		assertEquals(39.94, map.getMapStatus().target.latitude, 0);
		map.getOnMarkerClickListener().onMarkerClick(marker);
		map.getOnMarkerClickListener().onMarkerClick(marker); // a second tap shows the same popup again
		Screens.idle(100);
		// With no place name shown, the address view shows the coordinates as lat,lng after a
		// label.
		assertEquals("位置：39.94,116.37", ((TextView) screen.findViewById(R.id.address)).getText().toString());
		screen.findViewById(R.id.map_share).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("116.37,39.94", share.getStringExtra("KEY_GPS_COOR"));
		assertEquals("39.94,116.37", share.getStringExtra("KEY_GPS_ADDR"));
	}

	@Test
	public void navigationStyleOffersTheMapAppAtOnce() {
		MapInfo info = new MapInfo();
		// Flag 1 makes the screen open in navigation style: the address shows a placeholder and a
		// dialog comes up at once.
		info.setFlag(1);
		info.setLat(39.94);
		info.setLon(116.37);
		BaiduMapActivity screen = open(BaiduMapActivity.class, new Intent().putExtra("DATA_MAPINFO", info));
		assertEquals("正在定位起始位置", ((TextView) screen.findViewById(R.id.address)).getText().toString());
		// The positive button starts an ACTION_VIEW Intent, checked below after the looper runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(100);
		assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void shopIsMarkedWithItsAddressAndCanBeShared() {
		// Login stores the 4S shop info that AddressActivity reads.
		login();
		AddressActivity screen = open(AddressActivity.class, new Intent());
		assertEquals("示例4S店", ((TextView) screen.findViewById(R.id.car_view_title)).getText().toString());
		BaiduMap map = map(screen, R.id.car_mapview);
		Marker shop = (Marker) map.getOverlays().get(0);
		assertEquals(39.9466, shop.getPosition().latitude, 0);
		map.getOnMarkerClickListener().onMarkerClick(shop);
		map.getOnMarkerClickListener().onMarkerClick(shop); // a second tap shows the same bubble again
		assertEquals("北京市海淀区西直门北大街\n32号", ((TextView) screen.findViewById(R.id.map_bubbleTitle)).getText().toString());
		((CheckBox) screen.findViewById(R.id.checkBox_satellite)).setChecked(true);
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
		// The camera is moved away to 0,0 so that the refresh button can be seen to recentre on
		// the shop at 39.9466.
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(0, 0)));
		screen.findViewById(R.id.car_refresh_btn).performClick();
		assertEquals(39.9466, map.getMapStatus().target.latitude, 0);
		screen.findViewById(R.id.map_share).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals("116.3705,39.9466", share.getStringExtra("KEY_GPS_COOR"));
		screen.findViewById(R.id.map_nav).performClick();
		// The nav button opens a dialog instead of starting a screen.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void poiPinSharedBeforeItsAddressArrivesIsHeldBack() {
		SharedAdapter.setNowLocal(RuntimeEnvironment.getApplication(), new LatLng(39.9440, 116.3600));
		PoiActivity poi = open(PoiActivity.class, new Intent());
		((GridView) poi.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		new_PoiSearchActivity search = Screens.next(new_PoiSearchActivity.class, 5000);
		ListView list = (ListView) search.findViewById(R.id.listview_poi);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null, 10000));
		BaiduMap map = map(search, R.id.bmapView);
		Marker pin = markers(map, FLAG_POI).get(0);
		map.getOnMarkerClickListener().onMarkerClick(pin);
		search.findViewById(R.id.map_share).performClick();
		// With the pin's address not yet arrived, the first share starts nothing.
		assertNull(shadowOf(search).getNextStartedActivity());
		Screens.idle(100);
		search.findViewById(R.id.map_share).performClick();
		Intent share = shadowOf(search).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), share.getComponent().getClassName());
		// The shared address, newlines removed, is the pin's lat,lng joined as Java writes the two
		// doubles.
		assertEquals(pin.getPosition().latitude + "," + pin.getPosition().longitude, share.getStringExtra("KEY_GPS_ADDR").replace("\n", ""));
	}
}
