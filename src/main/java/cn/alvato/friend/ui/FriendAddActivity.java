/*
 * Looks up a user by numeric id, shows their avatar clipped to a rounded shape, and adds them as a
 * friend under a typed name. Both the lookup and the add run on a background thread through
 * UpdateThread, which posts a boolean result to mHandler as message 1000 (lookup) or 1001 (add).
 * The handler closes the progress indicator shown before the thread started and reacts on the main
 * thread. A successful lookup builds a face URL from uid and loads it through a Volley queue that
 * is created lazily and stopped in onDestroy. An id passed in the "carid" extra starts a lookup as
 * soon as the screen opens.
 */
package cn.alvato.friend.ui;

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
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.friend.common.App;
import cn.alvato.friend.common.CommonHelper;
import cn.alvato.friend.common.NetWorkUtil;
import cn.alvato.friend.data.UserManger;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

public class FriendAddActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {

	private ImageButton m_btnBack;
	private ImageButton m_btnSearch;
	private ImageButton m_btnClear;
	private ImageView m_face;
	private EditText m_find_editText;
	private EditText m_name;
	private Button m_btnAdd;
	private LinearLayout m_linearLayout;
	private Button location;
	private String uid;
	private RequestQueue mQueue;


	private boolean mStop = false;

	/**
	 * Case 1000 parses the uid field. Before a lookup starts, findSearch or onCreate has set uid
	 * to the same id that findSearch already parsed, so the parse here succeeds.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000: {
				CommonHelper.closeProgress();
				boolean bRet = (Boolean) msg.obj;
				if (bRet) {
					String url = NetWorkUtil.GetFaceUrl(Integer.parseInt(uid));
					showImageByImageRequest(url);
				} else {
					Toast.makeText(FriendAddActivity.this,getString(R.string.tip_notexist),
							Toast.LENGTH_SHORT).show();
				}
			}
				break;
			case 1001: {
				CommonHelper.closeProgress();
				boolean bRet = (Boolean) msg.obj;
				if (bRet) {
					App.now_uid = 1;
					Toast.makeText(FriendAddActivity.this, getString(R.string.succuess),
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(FriendAddActivity.this, getString(R.string.fail),
							Toast.LENGTH_SHORT).show();
				}
			}
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_add);
		setupViews();
		// The extra may be absent, leaving uid null. The null-safe equals call runs first, so the
		// check does not throw, and findSearch receives the id directly instead of reading the
		// box.
		uid=this.getIntent().getStringExtra("carid");
		if(!"".equals(uid)&&uid!=null){
			findSearch(uid);
			m_find_editText.setText(uid);
		}
		
	}

	private void setupViews() {
		m_btnBack = (ImageButton) findViewById(R.id.btnback);
		m_btnSearch = (ImageButton) findViewById(R.id.btnsearch);
		m_face = (ImageView) findViewById(R.id.img_face);
		m_btnAdd = (Button) findViewById(R.id.btnadd);
		location = (Button) findViewById(R.id.location_near);
		m_btnBack.setOnClickListener(this);
		m_btnSearch.setOnClickListener(this);
		m_btnAdd.setOnClickListener(this);
		location.setOnClickListener(this);

		m_find_editText = (EditText) findViewById(R.id.fri_find_editText);
		m_name = (EditText) findViewById(R.id.name_editText);
	}

	/**
	 * A non-empty carid takes priority over the search box. Only the box path updates uid, because
	 * onCreate has already stored the extra. Input such as "12a" puts an error on the box and
	 * starts no thread.
	 */
	private void findSearch(String carid) {
		String id = "";
		CommonHelper.hideImputMethode(this);
		if(carid!=null && carid.length()>0){
			id=carid;
		}else if(m_find_editText.getText() != null
				&& m_find_editText.getText().length() > 0) {
			id = m_find_editText.getText().toString();
			uid=m_find_editText.getText().toString();
		}else{
			Toast.makeText(FriendAddActivity.this,"不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		int nid;
		try {
			nid = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			m_find_editText.setError(getString(R.string.tip_onlynum));
			m_find_editText.requestFocus();
			return;
		}
		CommonHelper.showProgress(this, "loading...");
		new Thread(new UpdateThread(nid)).start();
	}

	/**
	 * Checks run in order: the id is non-empty, numeric and not the user's own, it is not already
	 * in app.mMyFriendsResults, and the name is non-empty. The first failure marks its field and
	 * returns. The local uid hides the field of the same name.
	 */
	private void addFriend() {
		String uid = m_find_editText.getText().toString();
		String name = m_name.getText().toString();
		if (uid == null || uid.length() <= 0) {
			m_find_editText.setError(getString(R.string.tip_notnull));
			m_find_editText.requestFocus();
			return;
		}
		try {
			if (UserManger.getInstance().getID() == Integer.parseInt(uid)) {
				m_find_editText.setError(getString(R.string.tip_addself));
				m_find_editText.requestFocus();
				return;
			}
		} catch (NumberFormatException e) {
			m_find_editText.setError(getString(R.string.tip_onlynum));
			m_find_editText.requestFocus();
			return;
		}
		App app = (App) getApplication();
		for (int i = 0; i < app.mMyFriendsResults.size(); i++) {
			// This parse cannot throw, because the same string was parsed above.
			if (app.mMyFriendsResults.get(i).getUid() == Integer.parseInt(uid)) {
				m_find_editText.setError(getString(R.string.tip_hasexist));
				m_find_editText.requestFocus();
				return;
			}
		}
		if (name == null || name.length() == 0) {
			m_name.setError(getString(R.string.tip_notnull));
			m_name.requestFocus();
			return;
		}
		CommonHelper.hideImputMethode(this);
		CommonHelper.showProgress(this);
		new Thread(new UpdateThread(Integer.parseInt(uid), name)).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnback:
			finish();
			break;
		case R.id.btnsearch:
			findSearch(null);
			break;
		case R.id.btnadd:
			CommonHelper.hideImputMethode(this);
			addFriend();
			break;
		}
	}

	@Override
	public void onDestroy() {
		// mQueue stays null until a lookup succeeds, because showImageByImageRequest creates it on
		// first use.
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	/**
	 * A null name selects the lookup call, so the one-argument constructor means lookup and the
	 * two-argument one means add.
	 */
	public class UpdateThread implements Runnable {
		private int carid = 0;
		private String name = null;

		public UpdateThread(int cardid) {
			this.carid = cardid;
		}

		public UpdateThread(int carid, String name) {
			this.carid = carid;
			this.name = name;
		}

		/**
		 * Runs off the main thread, so it touches no views and passes every result to mHandler.
		 */
		public void run() {
			boolean bRet;
			Message msg;
			if (name == null) {
				bRet = NetWorkUtil.CheckUser(carid);
				msg = mHandler.obtainMessage(1000, Boolean.valueOf(bRet));
			} else {
				bRet = NetWorkUtil.AddFriend(
						UserManger.getInstance().getID(), carid, name);
				msg = mHandler.obtainMessage(1001, Boolean.valueOf(bRet));
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Fills a rounded rectangle with an opaque colour, then draws the source with SRC_IN so that
	 * only pixels inside that shape stay. For a square 200×200 image, the radius of 100 gives a
	 * circle.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		// The division is done in integers before conversion, so a width of 201 gives a radius of
		// 100.0.
		final float roundPx = bitmap.getWidth() / 2;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	private void showImageByImageRequest(String url) {
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(this);
		}
		RequestQueue queue = mQueue;
		// The 200, 200 arguments cap the decoded size, and one queue is shared by all calls.
		ImageRequest imageRequest = new ImageRequest(url,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						// Volley delivers this callback on the main thread, so setting the view
						// here is allowed.
						m_face.setImageBitmap(getRoundedCornerBitmap(response));
					}
				}, 200, 200, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the earlier face image stays, and only a toast is shown.
						Toast.makeText(FriendAddActivity.this, "fail",
								Toast.LENGTH_SHORT).show();
					}
				});
		imageRequest.shouldCache();
		queue.add(imageRequest);
	}
}
