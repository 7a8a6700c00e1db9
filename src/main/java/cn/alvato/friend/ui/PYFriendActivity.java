/*
 * Shows the signed-in user's friends as a list grouped under pinyin initials, with a touchable A–Z
 * index bar, a floating letter bubble and a search box. Friend rows come from a local
 * dbFriendHelper cursor. getMyFriends turns them into grouping collections on the shared App
 * object and copies those into this activity's lists, which the inner Adapter reads. On each
 * resume, a background JustUpdate pulls newer friends from the network into the database and posts
 * message 1001; the main-thread handler then re-queries and redraws. getMyFriends must run before
 * the adapter, the search names or the index positions are used, since all of them read its
 * output.
 */
package cn.alvato.friend.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.alvato.carbox.R;
import cn.alvato.carbox.ui.BaseSwipeBackActivity;
import cn.alvato.friend.common.App;
import cn.alvato.friend.common.DateListView;
import cn.alvato.friend.common.FriendsResult;
import cn.alvato.friend.common.ImageLoaders;
import cn.alvato.friend.common.NetWorkUtil;
import cn.alvato.friend.common.TextUtil;
import cn.alvato.friend.common.dbFriendHelper;
import cn.alvato.friend.data.UserManger;
import cn.alvato.map.PoiSearchActivity;
import cn.alvato.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PYFriendActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {
	private ListView list;
	private View near_friend;
	private Button friend_add_btn, btn_on, friend_send_msg_btn;
	private ImageButton m_back, m_btnAdd;
	private TextView overlay;
	private OverlayThread overlayThread;
	private WindowManager windowManager;
	private ImageView fri_img;
	private TextView fri_name, fri_uid, near_friend_res;
	private RelativeLayout near_firend_result,fri_one;
	private ListView near_list;
	private RelativeLayout friendList,nearFriendList;
	private LinearLayout datalist, namelist,add_btn_layout;
	private View friend_onmap;
	private App app;
	private int num;
	private Button btn;
	private boolean mStop = false;
	/**
	 * User ID seen at the last resume. It is 0 until the first resume, which lets onResume tell a
	 * first showing apart from a change of signed-in user.
	 */
	private int m_nowCarId = 0;
	private ImageLoaders imageLoaders;
	private Cursor m_cursor;
	private Adapter adapter;
	private dbFriendHelper m_db;
	/**
	 * Activity copies of the App collections: all friends, the start position of each section, and
	 * the sorted section letters. The last two are index-aligned with each other.
	 */
	private List<FriendsResult> mMyFriendsResults = new ArrayList<FriendsResult>();
	private List<Integer> mMyFriendsPosition = new ArrayList<Integer>();
	private List<String> mMyFriendsFirstName = new ArrayList<String>();
	private List<FriendsResult> mYlist = new ArrayList<FriendsResult>();
	private TextUtil mTextUtil = new TextUtil();
	/**
	 * 1 while the add/send pop-up row is shown and 0 while it is hidden; onClick flips it.
	 */
	private int add_f = 0;
	/**
	 * Suggestion strings for the search box, replaced by initArrayStr with an array sized to the
	 * friend count.
	 */
	private String[] names = new String[100];
	@Override
	protected void onResume() {
		super.onResume();
		// Runs one network sync off the main thread; success posts 1001 so the list reloads.
		new Thread(new JustUpdate()).start();
		Log.d("listview", list.getHeight() + "");
		int uid = UserManger.getInstance().getID();
		// Reloads only when a different user is signed in than at the last resume. The first
		// resume is skipped because onCreate already loaded the list.
		if (m_nowCarId != uid && m_nowCarId != 0) {
			m_cursor.close();
			m_cursor = m_db.selectAll(UserManger.getInstance().getID());
			getMyFriends(m_cursor);
		}
		m_nowCarId = uid;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend);
		String[] indexLabels = new String[] { "#", "A", "B", "C", "D", "E",
				"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
				"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
		m_db = new dbFriendHelper(this);
		setupViews();
		app = (App) getApplication();
		m_cursor = m_db.selectAll(UserManger.getInstance().getID());
		// Grouping is built only when the cursor has rows; with none, the lists stay empty and the
		// adapter shows nothing.
		if (m_cursor.getCount() > 0)
			getMyFriends(m_cursor);
		// Created before showMyselfInList, which uses it to load the user's own face.
		imageLoaders = new ImageLoaders(this);
		showMyselfInList();
		adapter = new Adapter();
		list.setAdapter(adapter);
		DateListView datelistview = new DateListView(this, indexLabels, 18);
		datalist.addView(datelistview);
		datelistview
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		// The overlay must exist before the index bar reports a touch, since the listener writes
		// to it.
		initOverlay();
		overlayThread = new OverlayThread();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Maps the flat list position to a section and an offset inside that letter's
				// group. With section starts 0, 2 and 5, position 3 gives section 1 and item 1 of
				// that group.
				int section = adapter.getSectionForPosition(position);
				FriendsResult result = app.mMyFriendsGroupByFirstName.get(mMyFriendsFirstName
						.get(section)).get(
						position - adapter.getPositionForSection(section));
				Intent localIntent = new Intent(PYFriendActivity.this,
						FriendAccountActivity.class);

				localIntent.putExtra("fid", result.getUid() + "");
				localIntent.putExtra("name", result.getName());
				startActivity(localIntent);

			}
		});
		AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.autocomplete_txt);
		// Must follow getMyFriends in onCreate, since the suggestions are read from
		// mMyFriendsResults.
		initArrayStr();
		// This local ArrayAdapter shadows the adapter field only inside onCreate.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.autotext, names);
		autoCompleteTextView.setAdapter(adapter);
		autoCompleteTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String txt = s.toString();
				// entries have the form "uid(name)"
				if (s != null && s.length() > 0) {
					// A picked suggestion such as "42(Li)" gives uid "42" and name "Li", and the
					// single-friend card replaces the list. Text without both parentheses, or
					// empty text, brings the list back.
					if (txt.contains("(") && txt.indexOf(")") > txt.indexOf("(")
							&& isUidText(txt.substring(0, txt.indexOf("(")))) {
						String uid = txt.substring(0, txt.indexOf("("));
						String name = txt.substring(txt.indexOf("(") + 1,
								txt.indexOf(")"));
						fri_name.setText(name);
						// Written as " (ID:42)". The friend_one click handler reads the uid back
						// from between ':' and ')'.
						fri_uid.setText(" (ID:" + uid + ")");
						ImageLoaders im = new ImageLoaders(PYFriendActivity.this);
						im.DisplayImage(NetWorkUtil.GetFaceUrl(Integer.parseInt(uid)),fri_img);
						fri_one.setVisibility(View.VISIBLE);
						friendList.setVisibility(View.GONE);
					}else{
						fri_one.setVisibility(View.GONE);
						friendList.setVisibility(View.VISIBLE);
					}
				}else{
					fri_one.setVisibility(View.GONE);
					friendList.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Fills the fixed row above the list with a fixed label, the user name and the user's face.
	 * Tapping it opens MessageActivity for the user's own ID.
	 */
	private void showMyselfInList() {

		View view = (View) findViewById(R.id.me);
		TextView name = (TextView) view
				.findViewById(R.id.friends_item_name_me);
		name.setText("自己");
		TextView uid = (TextView) view.findViewById(R.id.friends_item_uid_me);
		uid.setText(UserManager.getInstance().GetUserName() + "");
		ImageView imageView = (ImageView) view.findViewById(R.id.loctionpic_me);
		imageLoaders.DisplayImage(
				NetWorkUtil.GetFaceUrl(UserManger.getInstance().getID()),
				imageView);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent localIntent = new Intent(PYFriendActivity.this,
						MessageActivity.class);
				localIntent.putExtra("carid", String.format("%d", UserManger.getInstance().getID()));
				localIntent.putExtra("carname", "自己");
				startActivity(localIntent);
			}
		});
	}

	/**
	 * Looks up the views and routes all button clicks to this activity's onClick. It must run
	 * before anything touches these fields.
	 */
	private void setupViews() {

		list = (ListView) findViewById(R.id.resultsList);
		m_btnAdd = (ImageButton) findViewById(R.id.friend_add);
		near_friend = (View) findViewById(R.id.friend_near);
		friend_onmap = (View) findViewById(R.id.friend_onmap);
		friendList = (RelativeLayout)findViewById(R.id.friend_list);
		datalist = (LinearLayout) findViewById(R.id.datelist);
		add_btn_layout = (LinearLayout) findViewById(R.id.add_btn_layout);
		friend_add_btn = (Button) findViewById(R.id.add_friend);
		friend_send_msg_btn = (Button) findViewById(R.id.send_msg);
		fri_img = (ImageView) findViewById(R.id.fri_img);
		fri_name = (TextView) findViewById(R.id.fri_name);
		fri_uid = (TextView) findViewById(R.id.fri_uid);
		fri_one = (RelativeLayout) findViewById(R.id.friend_one);
		m_back = (ImageButton) findViewById(R.id.friendback);
		m_btnAdd.setOnClickListener(this);
		near_friend.setOnClickListener(this);
		friend_onmap.setOnClickListener(this);
		m_back.setOnClickListener(this);
		friend_add_btn.setOnClickListener(this);
		friend_send_msg_btn.setOnClickListener(this);
		fri_one.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.friendback:
			onBackPressed();
			break;
		case R.id.friend_add:
			// Each press toggles the pop-up row; the other menu actions below close it and reset
			// the flag.
			if (add_f == 0) {
				add_btn_layout.setVisibility(View.VISIBLE);
				add_f = 1;
			} else {
				add_btn_layout.setVisibility(View.GONE);
				add_f = 0;
			}
			break;
		case R.id.friend_near:
			Intent localIntent2 = new Intent(PYFriendActivity.this,
					NearFriendActivity.class);
			startActivity(localIntent2);
			add_btn_layout.setVisibility(View.GONE);
			add_f = 0;
			break;
		case R.id.friend_onmap:
			Intent localIntent3 = new Intent(PYFriendActivity.this,
					PoiSearchActivity.class);
			localIntent3.putExtra("friend", "friend");
			startActivity(localIntent3);
			break;
		case R.id.friend_one:
			Intent inent = new Intent(this,FriendAccountActivity.class);
			// Recovers the uid from the " (ID:42)" text set in afterTextChanged, that is, the
			// characters after ':' up to ')'.
			int st = fri_uid.getText().toString().indexOf(":");
			int end = fri_uid.getText().toString().indexOf(")");
			inent.putExtra("fid",fri_uid.getText().toString().substring(st+1,end));
			inent.putExtra("name", fri_name.getText().toString());
			startActivity(inent);
			break;
		case R.id.add_friend:
			Intent intent = new Intent(PYFriendActivity.this, FriendAddActivity.class);
			startActivity(intent);
			add_btn_layout.setVisibility(View.GONE);
			add_f = 0;
			break;
		case R.id.send_msg:
			Intent localIntent = new Intent(PYFriendActivity.this,
					MessageActivity.class);
			startActivity(localIntent);
			add_btn_layout.setVisibility(View.GONE);
			add_f = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Caches one row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView alpha;
		ImageView alpha_line;
		TextView name;
		ImageView arrow;
		TextView uid;
		ImageView face;
	}

	/**
	 * Serves rows from the grouped App map using the activity's section letters and start
	 * positions. The count is the total friend count, which equals the sum of the group sizes when
	 * getMyFriends completed.
	 */
	private class Adapter extends BaseAdapter implements SectionIndexer {
		private int index = -1;

		@Override
		public int getCount() {
			return mMyFriendsResults.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(PYFriendActivity.this)
						.inflate(R.layout.friends_item, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView
						.findViewById(R.id.friends_item_alpha);
				holder.alpha_line = (ImageView) convertView
						.findViewById(R.id.friends_item_alpha_line);
				holder.name = (TextView) convertView
						.findViewById(R.id.friends_item_name);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.friends_item_arrow);
				holder.uid = (TextView) convertView
						.findViewById(R.id.friends_item_uid);

				holder.face = (ImageView) convertView
						.findViewById(R.id.loctionpic);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// Same mapping as the click handler: find the section, then the offset from that
			// section's start.
			int section = getSectionForPosition(position);
			FriendsResult result = app.mMyFriendsGroupByFirstName.get(mMyFriendsFirstName
					.get(section)).get(
					position - getPositionForSection(section));
			mYlist.add(result);
			// show the letter header only on the first item of a section
			if (getPositionForSection(section) == position) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(mMyFriendsFirstName.get(section));
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			holder.name.setText(result.getName());
			holder.uid.setText("(ID:" + result.getUid() + ")");
			holder.arrow.setVisibility(View.GONE);

			if (holder.face != null) {
				imageLoaders.DisplayImage(NetWorkUtil.GetFaceUrl(result.getUid()), holder.face);
			}
			return convertView;
		}

		public void showMenu(int menuIndex) {
			index = menuIndex;
		}

		@Override
		public Object[] getSections() {
			return mMyFriendsFirstName.toArray();
		}

		@Override
		public int getPositionForSection(int section) {
			// Returns -1 for an out-of-range section instead of throwing.
			if (section < 0 || section >= mMyFriendsFirstName.size()) {
				return -1;
			}
			return mMyFriendsPosition.get(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			if (position < 0 || position >= mMyFriendsResults.size()) {
				return -1;
			}
			// binarySearch over the ascending section starts returns the index on an exact hit,
			// otherwise -(insertion point)-1; -index-2 is then the section whose range holds the
			// position. With starts 0, 3 and 5, position 4 makes the search return -3, which gives
			// section 1.
			int index = Arrays.binarySearch(mMyFriendsPosition.toArray(),
					position);
			return index >= 0 ? index : -index - 2;
		}
	}

	/**
	 * Shows the touched letter in the bubble and jumps the list to that letter's first row when
	 * such a group exists. Letters with no friends only show the bubble.
	 */
	private class LetterListViewListener implements
			DateListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {
			overlay.setText(new StringBuilder().append(s).toString());
			overlay.setVisibility(View.VISIBLE);
			if (app.mMyFriendsFirstNamePosition.get(s) != null)
				list.setSelection(app.mMyFriendsFirstNamePosition.get(s));
			// Restarting the delayed hide on each touch keeps the bubble up until 500 ms after the
			// last letter change.
			mHandler.removeCallbacks(overlayThread);
			mHandler.postDelayed(overlayThread, 500);
		}
	}

	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Created on the main thread as the activity is constructed, so messages sent from worker
	 * threads are handled where views may be changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				m_cursor.close();
				// Builds a fresh cursor for the current user and rebuilds the grouping from it
				// before redrawing.
				m_cursor = m_db.selectAll(UserManger.getInstance().getID());
				getMyFriends(m_cursor);
				list.invalidateViews();
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Loops until onDestroy sets mStop. After a successful sync it posts 1001 and waits 30 s;
	 * after a failure it retries in 1 s. An interrupt only cuts a wait short.
	 */
	public class UpdateThread implements Runnable {

		@Override
		public void run() {
			boolean bret;
			while (mStop == false) {
				bret = UpdateFriends();
				if (bret == true) {
					mHandler.sendEmptyMessage(1001);
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
					}
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}

		}
	}

	/**
	 * One-shot form of the sync loop, started on every resume.
	 */
	public class JustUpdate implements Runnable {

		@Override
		public void run() {
			boolean bret;
			bret = UpdateFriends();
			if (bret == true) {
				mHandler.sendEmptyMessage(1001);
			}

		}
	}

	/**
	 * Asks the server to delete the given friend IDs for the uid captured when the object was
	 * built. On success it resyncs the database and posts 1003; otherwise it posts 1002.
	 */
	public class DeleteThread implements Runnable {
		int uid = UserManger.getInstance().getID();
		ArrayList<Integer> fids;

		public DeleteThread(ArrayList<Integer> fids) {
			this.fids = fids;
		}

		@Override
		public void run() {
			boolean bret = NetWorkUtil.DelFriend(uid, fids);
			if (bret == true) {
				UpdateFriends();
				mHandler.sendEmptyMessage(1003);
			} else {
				mHandler.sendEmptyMessage(1002);
			}

		}
	}

	@Override
	public void onDestroy() {
		Log.d("friend", "onDestroy");
		// Stops any UpdateThread loop at its next check.
		mStop = true;
		m_cursor.close();
		m_db.close();
		// The overlay was added straight to the WindowManager, so it must be removed here or its
		// window outlives the activity.
		windowManager.removeView(overlay);
		super.onDestroy();
	}

	/**
	 * Makes a blocking network call, so here it is only called from worker threads. It fetches
	 * friends changed since the database's stored last update time for the current user and saves
	 * them. It returns the network call's result; on failure the database is left as it was.
	 */
	private boolean UpdateFriends() {
		List<FriendsResult> friends = new ArrayList<FriendsResult>();
		int lastTime;
		boolean bret;
		int uid = UserManger.getInstance().getID();
		lastTime = m_db.getLastUpdateTime(uid);
		bret = NetWorkUtil.GetFriends(uid, friends, lastTime);
		if (bret == true) {
			m_db.saveAll(UserManger.getInstance().getID(), friends);
		}
		return bret;
	}

	/**
	 * Clears all lists, then reads each cursor row (column 2 is the uid, column 3 the name). For
	 * each friend it derives the pinyin and its upper-cased first letter, and files the friend
	 * under that letter or "#". After the letters are sorted, each letter's start position is the
	 * running sum of the earlier group sizes: groups # with 2, A with 3 and B with 1 give starts
	 * 0, 2 and 5.
	 */
	private void getMyFriends(Cursor myCursor) {
		clearList();
		// Any exception ends the scan early and is dropped; whatever was gathered so far is still
		// copied below.
		try {
			while (myCursor.moveToNext()) {
				myCursor.getString(3);
				FriendsResult result = new FriendsResult();
				result.setUid(myCursor.getInt(2));
				result.setName(myCursor.getString(3));
				result.setName_pinyin(mTextUtil.getStringPinYin(result
						.getName()));
				if (!TextUtils.isEmpty(result.getName_pinyin()))
					result.setName_first(result.getName_pinyin()
							.substring(0, 1).toUpperCase());
				app.mMyFriendsResults.add(result);
				// group by first pinyin letter; anything else goes under "#"
				if (result.getName_first() != null && result.getName_first().matches("^[a-z,A-Z].*$")) {
					if (app.mMyFriendsFirstName.contains(result.getName_first()) == true) {
						app.mMyFriendsGroupByFirstName.get(
								result.getName_first()).add(result);
					} else {
						app.mMyFriendsFirstName.add(result.getName_first());
						List<FriendsResult> list = new ArrayList<FriendsResult>();
						list.add(result);
						app.mMyFriendsGroupByFirstName.put(
								result.getName_first(), list);
					}
				} else {
					if (app.mMyFriendsFirstName.contains("#") == true) {
						app.mMyFriendsGroupByFirstName.get("#").add(result);
					} else {
						app.mMyFriendsFirstName.add("#");
						List<FriendsResult> list = new ArrayList<FriendsResult>();
						list.add(result);
						app.mMyFriendsGroupByFirstName.put("#", list);
					}
				}
			}

			// String order puts "#" before "A", so the non-letter group comes first.
			Collections.sort(app.mMyFriendsFirstName);
			int position = 0;
			for (int i = 0; i < app.mMyFriendsFirstName.size(); i++) {
				app.mMyFriendsFirstNamePosition.put(app.mMyFriendsFirstName.get(i),
						position);
				app.mMyFriendsPosition.add(position);
				position += app.mMyFriendsGroupByFirstName.get(app.mMyFriendsFirstName.get(i)).size();
			}
		} catch (Exception e) {
		}
		// Copies the App collections into the activity's own lists that the adapter reads.
		mMyFriendsResults.addAll(app.mMyFriendsResults);
		mMyFriendsPosition.addAll(app.mMyFriendsPosition);
		mMyFriendsFirstName.addAll(app.mMyFriendsFirstName);
	}

	/**
	 * Adds the letter bubble as a separate, non-touchable, non-focusable window over the app,
	 * hidden until a letter is touched.
	 */
	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(this);
		overlay = (TextView) inflater.inflate(
				R.layout.overlay, null);
		overlay.setVisibility(View.GONE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}
	
	/**
	 * Empties both the activity lists and the shared App collections, so getMyFriends starts from
	 * nothing and no friend is counted twice.
	 */
	public void clearList(){
		mMyFriendsResults.clear();
		mMyFriendsPosition.clear();
		mMyFriendsFirstName.clear();
		app.mMyFriendsResults.clear();
		app.mMyFriendsFirstName.clear();
		app.mMyFriendsGroupByFirstName.clear();
		app.mMyFriendsFirstNamePosition.clear();
		app.mMyFriendsPosition.clear();
	}
	
	/**
	 * Builds one "uid(name)" string per friend, the form afterTextChanged parses back. It reflects
	 * the list only at the time it is called.
	 */
	public void initArrayStr(){
		names = new String[mMyFriendsResults.size()];
		for(int i=0;i<mMyFriendsResults.size();i++){
			names[i] = mMyFriendsResults.get(i).getUid()+"("+mMyFriendsResults.get(i).getName()+")";
		}
	}

	private static boolean isUidText(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
