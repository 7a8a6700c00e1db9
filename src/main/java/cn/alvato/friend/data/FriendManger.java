/*
 * Syncs the signed-in user's friend list from the server into a local database and rebuilds the
 * grouped index kept in the shared App object. Refresh runs the whole cycle on a new thread.
 * UpdateFriends saves the changes fetched since the stored update time, and the rows from
 * selectAll then go through getMyFriends(Cursor), which fills the App collections. The public
 * getMyFriends() reads the same rows into a plain list without syncing or grouping. Each read
 * reassigns m_cursor and closes it and m_db before returning.
 */
package cn.alvato.friend.data;

import android.database.Cursor;
import android.text.TextUtils;

import cn.alvato.carbox.CarBoxApp;
import cn.alvato.friend.common.App;
import cn.alvato.friend.common.FriendsResult;
import cn.alvato.friend.common.NetWorkUtil;
import cn.alvato.friend.common.TextUtil;
import cn.alvato.friend.common.dbFriendHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendManger {
	private dbFriendHelper m_db;
	private Cursor m_cursor;
	private TextUtil mTextUtil = new TextUtil();
	public App app;

	public FriendManger() {
		m_db = new dbFriendHelper(CarBoxApp.getApplication());
		app = CarBoxApp.mDemoApp;
	}

	public void Refresh() {
		new Thread() {
			@Override
			public void run() {
				UpdateFriends();
				m_cursor = m_db.selectAll(UserManger.getInstance().getID());
				int n = m_cursor.getCount();
				// With no rows the App collections keep their previous contents, because only
				// getMyFriends(Cursor) clears them.
				if (n > 0) {
					getMyFriends(m_cursor);
				}
				m_cursor.close();
				m_db.close();
			}
		}.start();
	}

	/**
	 * Column 2 gives the uid and column 3 the name. A read error is printed, and the rows read so
	 * far are still returned.
	 */
	public ArrayList getMyFriends() {
		ArrayList friendlist = new ArrayList();
		m_cursor = m_db.selectAll(UserManger.getInstance().getID());
		int n = m_cursor.getCount();
		if (n == 0) {
			m_cursor.close();
			m_db.close();
			return friendlist;
		}
		try {
			while (m_cursor.moveToNext()) {
				m_cursor.getString(3);
				FriendsResult fr = new FriendsResult();
				fr.setUid(m_cursor.getInt(2));
				fr.setName(m_cursor.getString(3));
				friendlist.add(fr);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		m_cursor.close();
		m_db.close();
		return friendlist;
	}

	private boolean UpdateFriends() {
		List flist = new ArrayList();
		int uid = UserManger.getInstance().getID();
		int lastTime = m_db.getLastUpdateTime(uid);
		// On false nothing is saved, and Refresh still reads whatever the database already holds.
		boolean bret = NetWorkUtil.GetFriends(uid, flist, lastTime);
		if (bret) {
			m_db.saveAll(UserManger.getInstance().getID(), flist);
		}
		return bret;
	}

	/**
	 * Rebuilds every App index from the cursor. Take pinyin first letters L, W and L, plus one
	 * name whose pinyin is empty. The groups become "#":1, "L":2 and "W":1. Sorting puts "#" first
	 * because it orders before uppercase letters, so the position map gives "#"→0, "L"→1, "W"→3
	 * and mMyFriendsPosition is [0, 1, 3].
	 */
	private void getMyFriends(Cursor myCursor) {
		app.mMyFriendsResults.clear();
		app.mMyFriendsFirstName.clear();
		app.mMyFriendsGroupByFirstName.clear();
		app.mMyFriendsFirstNamePosition.clear();
		app.mMyFriendsPosition.clear();
		try {
			while (myCursor.moveToNext()) {
				myCursor.getString(3);
				FriendsResult fr = new FriendsResult();
				fr.setUid(myCursor.getInt(2));
				fr.setName(myCursor.getString(3));
				fr.setName_pinyin(mTextUtil.getStringPinYin(fr.getName()));
				// Empty pinyin leaves the first letter unset, so the friend lands in the "#" group
				// below.
				if (!TextUtils.isEmpty(fr.getName_pinyin())) {
					fr.setName_first(fr.getName_pinyin().substring(0, 1)
							.toUpperCase());
				}
				// add to app.mMyFriendsResults
				app.mMyFriendsResults.add(fr);

				// group by first letter, anything else goes under "#"
				if (fr.getName_first() != null && fr.getName_first().matches("^[a-z,A-Z].*$")) {
					if (app.mMyFriendsFirstName.contains(fr.getName_first())) {
						app.mMyFriendsGroupByFirstName.get(fr.getName_first()).add(
								fr);
					} else {
						app.mMyFriendsFirstName.add(fr.getName_first());
						List<FriendsResult> newList = new ArrayList<FriendsResult>();
						newList.add(fr);
						app.mMyFriendsGroupByFirstName.put(fr.getName_first(),
								newList);
					}
				} else {
					if (app.mMyFriendsFirstName.contains("#")) {
						app.mMyFriendsGroupByFirstName.get("#").add(fr);
					} else {
						app.mMyFriendsFirstName.add("#");
						List<FriendsResult> newList = new ArrayList<FriendsResult>();
						newList.add(fr);
						app.mMyFriendsGroupByFirstName.put("#", newList);
					}
				}
			}

			Collections.sort(app.mMyFriendsFirstName);
			int totalSize = 0;
			// Each group's offset is the count of friends in all groups before it in sorted order,
			// which is its start when the groups are laid end to end.
			for (int i = 0; i < app.mMyFriendsFirstName.size(); i++) {
				app.mMyFriendsFirstNamePosition.put(
						app.mMyFriendsFirstName.get(i), totalSize);
				app.mMyFriendsPosition.add(totalSize);
				totalSize = totalSize
						+ app.mMyFriendsGroupByFirstName.get(
								app.mMyFriendsFirstName.get(i)).size();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
