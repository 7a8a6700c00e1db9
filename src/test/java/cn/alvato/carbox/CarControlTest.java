/*
 * Drives the car-control tab of the main screen under Robolectric: each test logs in and opens tab
 * 3. It then clicks controls and answers the password dialog. It checks the commands recorded for
 * Backend's carManage call, the redrawn icons, the toasts and the CarManageInfo rows in carbox.db.
 * Status reports come in as the BROADCAST_NEW_MANAGE broadcast that report() builds. Account 10001
 * gets the full panel and 10002 the short grid panel, each from a different fragment singleton.
 */
package cn.alvato.carbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import backend.Backend;
import com.android.internal.view.menu.ContextMenuBuilder;
import cn.alvato.carbox.data.CarManageInfo;
import cn.alvato.carbox.ui.LeftAndRightActivity;
import cn.alvato.carbox.ui.car.CarManageLogActivity;
import cn.alvato.carbox.ui.common.MainButtons;
import cn.alvato.carbox.ui.fragment.CarManageFragment_new;
import cn.alvato.carbox.ui.fragment.CarManageFragment_new_s;

import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarControlTest {
	private LeftAndRightActivity main;

	@Before
	public void setUp() {
		Backend.start();
		// Without this, sent().get(0) could return a command recorded by an earlier test.
		Backend.clearRecorded();
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	/** Logs in and opens the car-control tab (tab 3); returns the tab's view. */
	private View carTab(String account) {
		main = Screens.login(account);
		main.findViewById(R.id.gl_index_radio3).performClick();
		Screens.idle(100);
		// Picks the fragment by account: 10001 uses CarManageFragment_new and any other account
		// uses CarManageFragment_new_s; the 100 ms idle lets the tab's view be built first.
		return account.equals("10001") ? CarManageFragment_new.getInst().getView() : CarManageFragment_new_s.getInst().getView();
	}

	/** Types the password into the `input` dialog and presses confirm or cancel. */
	private static void answer(String pwd, int button) {
		// Acts on the most recent dialog, so it must be called right after the click that opened
		// it; button is R.id.confirm or R.id.cancel.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.pwd)).setText(pwd);
		d.findViewById(button).performClick();
		Screens.idle(100);
	}

	private static List<Map<String, String>> sent() {
		return Backend.recorded("carManage");
	}

	private static void report(String body) {
		Intent i = new Intent("cn.alvato.carbox.BROADCAST_NEW_MANAGE").putExtra("UUID", "u-1");
		// A null body sends the broadcast with only the UUID extra, which is the empty report the
		// short-panel test expects to be ignored.
		RuntimeEnvironment.getApplication().sendBroadcast(body == null ? i : i.putExtra("NOTIFICATION_MESSAGE", body));
		Screens.idle(100);
	}

	private static int drawn(View v, int id) {
		// Gives the resource id the drawable was created from, so icons are compared by resource
		// and not by pixels.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void commandAsksPasswordSendsAndRedraws() {
		View tab = carTab("10001");
		tab.findViewById(R.id.img_btn1).performClick();
		answer("0000", R.id.confirm);
		// A wrong password must only toast and send nothing; the retry with 1234 is the one that
		// gets through.
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(sent().isEmpty());
		tab.findViewById(R.id.img_btn1).performClick();
		answer("1234", R.id.confirm);
		assertTrue(Screens.waitFor(() -> tab.findViewById(R.id.deng).getVisibility() == View.VISIBLE, 5000));
		Map<String, String> call = sent().get(0);
		// Joined into one string so a mismatch shows uid, op and s together; img_btn1 sends op 7
		// with s 1.
		assertEquals("10001/7/1", call.get("uid") + "/" + call.get("op") + "/" + call.get("s"));
		List<CarManageInfo> log = FinalDb.create(main, "carbox.db").findAllByWhere(CarManageInfo.class, " uid='10001'");
		// The newest log row for 10001 must carry code 4096 for this command.
		assertEquals(4096, (int) log.get(log.size() - 1).getCode());
	}

	@Test
	public void statusReportRedrawsAndToasts() {
		View tab = carTab("10001");
		assertEquals(R.drawable.lock_o, drawn(tab, R.id.lock_img));
		// 落锁 (op 2 s 1 = 4) done: result 1 in bits 30-31, door-locked bit 10 and fuel-cut bit 9 set
		report("{\"opCode2\":" + ((1 << 30) | (1 << 9) | (1 << 8)) + ",\"opCode1\":4,\"tmpInt\":0,\"time\":1}");
		// The report sets opCode2 to 1073741824 + 512 + 256 = 1073742592 and opCode1 to 4, and the
		// toast, the closed-lock icon and the two visible views must all follow from it.
		assertEquals("【落锁】执行成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.lock_c, drawn(tab, R.id.lock_img));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.center_duanyou).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.img_btn3_s).getVisibility());
	}

	@Test
	public void cancelledCommandChangesNoState() {
		View tab = carTab("10001");
		tab.findViewById(R.id.img_btn1).performClick();
		// Cancelling the first dialog must leave no pending command, so the confirmed img_btn9
		// command shows only its own indicator and the lamp view stays gone.
		answer("", R.id.cancel);
		tab.findViewById(R.id.img_btn9).performClick();
		answer("1234", R.id.confirm);
		assertTrue(Screens.waitFor(() -> tab.findViewById(R.id.xunche_img).getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, tab.findViewById(R.id.deng).getVisibility());
		tab.findViewById(R.id.zdsc).performClick();
		answer("1234", R.id.confirm);
		// Two sends in all, because the cancelled command never reached Backend; index 1 is the
		// zdsc command, with op 9 and s 1.
		assertTrue(Screens.waitFor(() -> sent().size() == 2, 5000));
		assertEquals("9/1", sent().get(1).get("op") + "/" + sent().get(1).get("s"));
	}

	@Test
	public void shortPanelTogglesFuelCutAndIgnoresEmptyReport() {
		View tab = carTab("10002");
		GridView grid = (GridView) tab.findViewById(R.id.grid);
		// The short panel has one tile; clicking it and confirming sends op 1 with s 1 and
		// retitles the tile.
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		answer("1234", R.id.confirm);
		assertTrue(Screens.waitFor(() -> "闭合油路".equals(((MainButtons) grid.getAdapter().getItem(0)).getTitle()), 5000));
		assertEquals("1/1", sent().get(0).get("op") + "/" + sent().get(0).get("s"));
		// An empty report comes first, then a real one with opCode2 1 << 30 = 1073741824 and
		// opCode1 2; only the real one may set the toast and turn the title back.
		report(null);
		report("{\"opCode2\":" + (1 << 30) + ",\"opCode1\":2,\"tmpInt\":0,\"time\":1}");
		assertEquals("【闭合油路】成功", ShadowToast.getTextOfLatestToast());
		assertEquals("断开油路", ((MainButtons) grid.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void logShowsCommandsAndDeletesOnlyThisUsersRows() {
		View tab = carTab("10001");
		FinalDb db = FinalDb.create(main, "carbox.db");
		// The table is emptied, then one row of 10002 and two of 10001 are saved, so the list must
		// show exactly two rows.
		db.deleteByWhere(CarManageInfo.class, null);
		db.save(row("10002", 4, null));
		db.save(row("10001", 4096, null));
		db.save(row("10001", 12, "{\"opCode2\":" + (1 << 30) + ",\"opCode1\":16,\"tmpInt\":0,\"time\":1}"));
		tab.findViewById(R.id.carlog).performClick();
		CarManageLogActivity log = Screens.next(CarManageLogActivity.class, 5000);
		ListView list = (ListView) log.findViewById(R.id.listview);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2, 5000));
		String texts = Screens.texts(list);
		assertTrue(texts, texts.startsWith("寻车\n指令执行成功\n") && texts.contains("开灯\n"));
		// long-press the first row and pick "全部删除" from the context menu it builds
		list.getChildAt(0).performLongClick();
		ContextMenuBuilder menu = new ContextMenuBuilder(log);
		list.createContextMenu(menu);
		assertEquals("全部删除", menu.getItem(1).getTitle());
		// Item 1 is the delete-all entry; it must remove both rows of 10001 and leave the 10002
		// row in carbox.db.
		log.onContextItemSelected(menu.getItem(1));
		Screens.idle(100);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(1, db.findAllByWhere(CarManageInfo.class, null).size());
		assertFalse(db.findAllByWhere(CarManageInfo.class, " uid='10002'").isEmpty());
	}

	private static CarManageInfo row(String uid, int code, String body) {
		CarManageInfo info = new CarManageInfo();
		info.setUid(uid);
		info.setCode(code);
		info.setMsgBody(body);
		info.setSendTime("05月01 10:00:00");
		return info;
	}

	@Test
	public void reusedLogRowShowsOnlyItsOwnTimes() {
		View tab = carTab("10001");
		FinalDb db = FinalDb.create(main, "carbox.db");
		db.deleteByWhere(CarManageInfo.class, null);
		db.save(row("10001", 4096, null));
		CarManageInfo report = row("10001", 12, "{\"opCode2\":" + (1 << 30) + ",\"opCode1\":16,\"tmpInt\":0,\"time\":1}");
		// The report row has no send time and has a receive time in epoch milliseconds as text, so
		// the two rows fill different time fields.
		report.setSendTime(null);
		report.setReceiveTime(String.valueOf(System.currentTimeMillis()));
		db.save(report);
		tab.findViewById(R.id.carlog).performClick();
		CarManageLogActivity log = Screens.next(CarManageLogActivity.class, 5000);
		ListView list = (ListView) log.findViewById(R.id.listview);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000));
		// each row drawn into the other row's view, as scrolling reuses it
		for (int i = 0; i < 2; i++) {
			// Row 1 - i is built fresh and passed as convertView for row i; the result must read
			// the same as row i built from nothing, so no time text from the other row may
			// survive.
			View other = list.getAdapter().getView(1 - i, null, list);
			assertEquals(Screens.texts(list.getAdapter().getView(i, null, list)), Screens.texts(list.getAdapter().getView(i, other, list)));
		}
	}

	@Test
	public void commandDismissedWithTheBackKeyChangesNoState() {
		View tab = carTab("10001");
		tab.findViewById(R.id.img_btn1).performClick();
		// cancel() dismisses without clicking either button, and must still leave no pending
		// command behind.
		ShadowDialog.getLatestDialog().cancel(); // what the back key does
		Screens.idle(100);
		tab.findViewById(R.id.img_btn9).performClick();
		answer("1234", R.id.confirm);
		assertTrue(Screens.waitFor(() -> tab.findViewById(R.id.xunche_img).getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, tab.findViewById(R.id.deng).getVisibility());
	}
}
