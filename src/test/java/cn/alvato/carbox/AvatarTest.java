/*
 * Checks under Robolectric that a new avatar picked on the account screen reaches the user's own
 * row in the friend list. The test logs in as 10001 and reads the width of that row's face bitmap.
 * It then picks an image through the account screen's choice dialog and a simulated gallery
 * result, waits for the toast and reads the width again. A width of 64 before and 16 after tells
 * the two images apart.
 */
package cn.alvato.carbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import backend.Backend;
import cn.alvato.carbox.ui.more.accountActivity;
import cn.alvato.friend.ui.PYFriendActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The user's own avatar after a change on the account screen. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {
	@Before
	public void setUp() {
		Backend.start();
		// External storage is reported as mounted, so any storage-state check on the avatar path
		// finds it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	/**
	 * Polls for up to 10 s until the self row's ImageView holds a BitmapDrawable exactly width
	 * pixels wide; any other kind of drawable counts as not loaded yet.
	 */
	private static boolean selfFaceWidth(PYFriendActivity friends, int width) {
		ImageView face = (ImageView) friends.findViewById(R.id.loctionpic_me);
		return Screens.waitFor(() -> face.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == width, 10000);
	}

	@Test
	public void newAvatarShowsInFriendListSelfRow() {
		Screens.login("10001").findViewById(R.id.gl_index_radio4).performClick();
		assertTrue(selfFaceWidth(Screens.me(4, PYFriendActivity.class), 64)); // the stand-in's face, now in the face folder
		accountActivity account = Screens.me(0, accountActivity.class);
		account.findViewById(R.id.more_acount_update_head).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Intent gallery = shadowOf(account).getNextStartedActivityForResult().intent;
		// Delivers RESULT_OK with a 16x16 bitmap under the "data" extra to the request the account
		// screen started, as if the gallery had returned it.
		shadowOf(account).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
		// Waits for the toast that reports a successful upload before checking the friend list
		// again.
		assertTrue(Screens.waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(selfFaceWidth(Screens.me(4, PYFriendActivity.class), 16));
	}
}
