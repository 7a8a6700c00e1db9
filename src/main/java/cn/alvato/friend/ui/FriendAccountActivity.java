/*
 * Shows one friend's profile (id, nickname and a round avatar) built from the "fid" and "name"
 * intent extras. From this screen the user can rename, delete, message or look up the friend.
 * Rename and delete call the network on worker threads, which post their result to mHandler under
 * codes 100101 and 1002. That handler, running on the UI thread, closes the progress dialog and
 * then either refreshes the nickname, finishes, or shows a failure toast. The avatar is loaded
 * through a Volley queue kept in m_queue and stopped in onDestroy. mHandlerForGetCarAddress opens
 * a map for REQUEST_CARADDR messages that carry a car position.
 */
package cn.alvato.friend.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.data.MapInfo;
import cn.alvato.carbox.ui.BaiduMapActivity;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.carbox.ui.car.CarActivity;
import cn.alvato.carbox.util.SoapRequest;
import cn.alvato.friend.common.App;
import cn.alvato.friend.common.CommonHelper;
import cn.alvato.friend.common.FriendInfo;
import cn.alvato.friend.common.NetWorkUtil;
import cn.alvato.friend.common.Tips;
import cn.alvato.friend.data.UserManger;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

public class FriendAccountActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {

	private TextView m_id;
	private TextView m_nickname;
	private ImageView m_Face;
	private ImageButton m_btnLocation;
	private Button m_btnMsg;
	private ImageButton m_btnDel;
	private ImageButton goback;
	private ImageButton m_btnedit;
	private FriendInfo m_info;
	private RequestQueue m_queue;
	/**
	 * Message code that mHandlerForGetCarAddress reacts to.
	 */
	private static final int REQUEST_CARADDR = 10003;

	
	
	@Override
	protected void onDestroy() {
		// m_queue is set only once setupViews has started the avatar request, hence the null
		// check. Stopping it halts the queue's dispatcher threads once the screen is gone.
		if (m_queue != null) {
			m_queue.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_account);
		this.m_info = new FriendInfo();
		String name = this.getIntent().getStringExtra("name");
		String uid = this.getIntent().getStringExtra("fid");
		// The "fid" extra must be a decimal int string. A missing or non-numeric value makes
		// parseInt throw and aborts the screen.
		this.m_info.fid = Integer.parseInt(uid);
		this.m_info.name = name;
		setupViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setupViews() {
		goback = (ImageButton) findViewById(R.id.friend_acount_back);
		m_id = (TextView) findViewById(R.id.friend_acount_id);
		m_Face = (ImageView) findViewById(R.id.friend_acount_face);
		m_nickname = (TextView) findViewById(R.id.friend_acount_nickname);
		m_btnLocation = (ImageButton) findViewById(R.id.friend_acount_location);
		m_btnMsg = (Button) findViewById(R.id.friend_acount_msg);
		m_btnDel = (ImageButton) findViewById(R.id.friend_acount_del);
		m_btnedit = (ImageButton) findViewById(R.id.friend_acount_edit);

		m_btnLocation.setOnClickListener(this);
		m_btnMsg.setOnClickListener(this);
		m_btnDel.setOnClickListener(this);
		goback.setOnClickListener(this);
		m_btnedit.setOnClickListener(this);

		m_id.setText("ID:" + String.format("%d", m_info.fid));
		m_nickname.setText(m_info.name);
		System.out.println( m_info.name);
		// The avatar URL is derived from the friend id alone.
		showImageByImageRequest(NetWorkUtil.GetFaceUrl(m_info.fid));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.friend_acount_back: {
			finish();
		}
			break;
		case R.id.friend_acount_location: {
			Intent intent = new Intent();
			intent.setClass(this, CarActivity.class);
			intent.putExtra("uid", String.valueOf(m_info.fid));
			cn.alvato.carbox.util.CommonHelper.startActivityByIntent(this, intent);
		}
			break;
		case R.id.friend_acount_edit: {
			inputTitleDialog();
		}
			break;
		case R.id.friend_acount_del: {
			// DelFriend takes a list of ids, so the single friend is wrapped in one.
			ArrayList<Integer> fids = new ArrayList<Integer>();
			fids.add(m_info.fid);

			// 删除好友
			Thread del = new Thread(new DeleteThread(fids));
			del.start();
			// The progress dialog opened here is closed by mHandler when DeleteThread posts code
			// 1002.
			CommonHelper.showProgress(this, "loading");
		}
			break;
		case R.id.friend_acount_msg: {

			Intent localIntent = new Intent(this, MessageActivity.class);
			// The message screen receives the friend id as a decimal string under "carid" and the
			// name under "carname".
			localIntent.putExtra("carid", String.format("%d", m_info.fid));
			localIntent.putExtra("carname", m_info.name);
			startActivity(localIntent);
		}
			break;

		}
	}

	/**
	 * Created during activity construction, so it is bound to the main looper. Worker threads post
	 * results here, and the views are touched only on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// On success App.now_uid is set to 1 before finishing.
			case 1002: {
				// msg.obj is the boxed boolean that DeleteThread got from DelFriend.
				Boolean res = (Boolean) msg.obj;
				CommonHelper.closeProgress();

				if (!res) {
					Toast.makeText(FriendAccountActivity.this,
							getString(R.string.fail), Toast.LENGTH_SHORT)
							.show();
				} else {
					App.now_uid = 1;
					finish();
				}
			}
				break;
			case 100101:
				// On success UpdateThread has already stored the new name in m_info, so only the
				// label needs refreshing.
				Boolean res = (Boolean) msg.obj;
				if (res) {
					App.now_uid = 1;
					m_nickname.setText(m_info.name);
				} else {
					Toast.makeText(FriendAccountActivity.this,
							getString(R.string.fail), Toast.LENGTH_SHORT)
							.show();
				}
				CommonHelper.closeProgress();
				break;
			}
		}
	};
	public Handler mHandlerForGetCarAddress = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) { 
			case REQUEST_CARADDR: {
				CommonHelper.closeProgress();
				// arg1 of 0 and -1 each show a tip. Any other value means msg.obj carries a
				// SoapRequest.CarInfo whose point becomes the map's longitude and latitude.
				if (msg.arg1 == 0) {
					Tips.show("该好友没有位置点信息！");
				} else if (msg.arg1 == -1) {
					Tips.show("获取该好友位置信息失败，服务器故障或者网络故障！！");
				} else {
					SoapRequest.CarInfo carInfo = (SoapRequest.CarInfo) msg.obj;

					MapInfo mMapinfo = new MapInfo();
					Intent intent = new Intent();
					intent.setClass(FriendAccountActivity.this,
							BaiduMapActivity.class);
					mMapinfo.setFlag(0);
					mMapinfo.setLon(carInfo.pt.longitude);
					mMapinfo.setLat(carInfo.pt.latitude);

					intent.putExtra("DATA_MAPINFO", mMapinfo);
					CommonHelper.startActivityByIntent(FriendAccountActivity.this, intent);
				}
			}
				break;
			}

		};
	};
	/**
	 * Draws an opaque rounded rectangle with radius width/2, then draws the source with SRC_IN so
	 * its pixels survive only inside that shape. For the 200x200 avatar the radius is 100 and the
	 * result is a circle. A 201-wide image gets radius 100 through integer division, and
	 * non-square images come out as rounded rectangles.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = bitmap.getWidth()/2;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the destination's shape and takes the color from the bitmap, so everything
		// outside the rounded rectangle stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	private void showImageByImageRequest(String imageUrl) {
		RequestQueue queue = Volley.newRequestQueue(this);
		m_queue = queue;
		// The listener replaces the face view with the rounded bitmap. Any error only shows a
		// failure toast and leaves the current image in place.
		ImageRequest imageRequest = new ImageRequest(imageUrl,
				new Response.Listener<Bitmap>() {

					@Override
					public void onResponse(Bitmap response) {

						m_Face.setImageBitmap(getRoundedCornerBitmap(response));
					}
				}, 200,
				200, Bitmap.Config.ARGB_8888,
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(FriendAccountActivity.this,
								getString(R.string.fail), Toast.LENGTH_SHORT)
								.show();
					}
				});
		imageRequest.shouldCache();
		queue.add(imageRequest);
	}

	/**
	 * Empty input returns without a request, so the dialog just closes.
	 */
	private void inputTitleDialog() {
		final EditText inputServer = new EditText(this);
		inputServer.setFocusable(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_rename)).setView(inputServer)
				.setNegativeButton(getString(R.string.cancle), null);
		builder.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String inputName = inputServer.getText().toString();
						if (inputName == null || inputName.length() <= 0) {
							return;
						}
						CommonHelper.showProgress(FriendAccountActivity.this,
								"loding...");
						// The rename goes through AddFriend, called with the existing friend id
						// and the new name.
						new Thread(new UpdateThread(m_info.fid, inputName))
								.start();
					}
				});
		builder.show();
	}

	/**
	 * The one-argument constructor leaves name null, so the two-argument form is the one that
	 * supplies a new name.
	 */
	public class UpdateThread implements Runnable {
		private int carid = 0;
		private String name = null;

		public UpdateThread(int id) {
			carid = id;
		}

		public UpdateThread(int id, String name) {
			carid = id;
			this.name = name;
		}

		@Override
		public void run() {
			boolean bRet = NetWorkUtil.AddFriend(UserManger.getInstance()
					.getID(), carid, name);
			if (bRet)
				m_info.name = name;
			Message msg = mHandler.obtainMessage(100101, bRet);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * uid is read when the task is constructed in onClick, not when it runs. getID returns 0 when
	 * no valid id is available.
	 */
	public class DeleteThread implements Runnable {
		public DeleteThread(ArrayList<Integer> fids) {
			this.fids = fids;
		}

		@Override
		public void run() {
			boolean bret = NetWorkUtil.DelFriend(uid, fids);
			mHandler.obtainMessage(1002, bret).sendToTarget();
		}

		int uid = UserManger.getInstance().getID();
		ArrayList<Integer> fids;
	}

}
