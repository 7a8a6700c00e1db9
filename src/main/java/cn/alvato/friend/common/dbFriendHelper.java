/*
 * Keeps a local SQLite copy of each carid's friend list in table cit_friends of database
 * com.alvato.db, indexed on carid. The constructor makes sure the table exists, saveAll replaces
 * rows keyed by the server id kept in sid, and the select methods return open cursors the caller
 * must close. Rows stay until deleted by local id, by sid or all at once for a carid, and a
 * version upgrade drops and rebuilds the table.
 */
package cn.alvato.friend.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class dbFriendHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "com.alvato.db";
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_NAME = "cit_friends";
	
	/**
	 * Opened on carbox.db, a database separate from the one this helper manages.
	 */
	FinalDb fdb;
	
	public dbFriendHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		fdb = FinalDb.create(context, "carbox.db");
		// onCreate runs only when the database file is new, and the open inside tabbleIsExist
		// already triggers it then, so this branch creates the table and index only when
		// com.alvato.db exists without cit_friends.
		if (!tabbleIsExist(TABLE_NAME)) {
			 SQLiteDatabase dbDatabase = this.getWritableDatabase();
			 String sql =
					"Create table "+TABLE_NAME+"(id integer primary key autoincrement, " +
					"carid integer,friendid integer, friendname text,status integer," +
					"sid integer,utime integer);";
			 dbDatabase.execSQL(sql);
			 sql = "create index cit_friend_idxT1 on "+TABLE_NAME+"(carid)";
			 dbDatabase.execSQL(sql);
		 }
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql =
				"Create table "+TABLE_NAME+"(id integer primary key autoincrement, " +
				"carid integer,friendid integer, friendname text,status integer," +
				"sid integer,utime integer);";
		db.execSQL(sql);
		sql = "create index cit_friend_idxT1 on "+TABLE_NAME+"(carid)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade drops every cached friend; the table comes back empty.
		String sql = " DROP TABLE IF EXISTS "+TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
		
	}
	
	public boolean tabbleIsExist(String tabName) {
		boolean result = false;
		if (tabName == null) {
			return false;
		}
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			// Counts sqlite_master entries of type table with the trimmed name; a query error is
			// swallowed and reads as not existing.
			String sql = "select count(*) as c from Sqlite_master  where type ='table' " +
					"and name = ? ";
			Cursor cursor = db.rawQuery(sql, new String[]{tabName.trim()});
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();

		} catch (Exception e) {

		}
		return result;
	}

	public void saveAll(int carid, List friends) {
		 SQLiteDatabase db = this.getWritableDatabase();
		 FriendInfo info; 
		 ContentValues cv;
		 for (int i = 0; i < friends.size(); i++ ) {
			 info = (FriendInfo)friends.get(i);
			 // Deleting any row with the same sid and carid before inserting means saving a friend
			 // twice leaves one row; each element must be a FriendInfo or the cast throws.
			 deleteBySid(info.id, carid);
			 cv = new ContentValues();
			 cv.put("carid", carid);
			 cv.put("friendid", info.fid);
			 cv.put("friendname", info.name);
			 cv.put("sid", info.id);
			 cv.put("status", info.status);
			 cv.put("utime", info.utime);
			 db.insert(TABLE_NAME, null, cv);
		 }
	}
	
	public int getLastUpdateTime(int carid)
	{
		int iret = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		// The aggregate always yields one row, and ifnull turns an empty match into 0; e.g. stored
		// utimes 100 and 250 for the carid give 250.
		Cursor cursor = db.rawQuery("select  ifnull(max(utime), 0) as utime " +
				"from cit_friends where carid = ? ", new String[]{Integer.toString(carid)});
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			iret = cursor.getInt(0);
			cursor.close();
		}
		else 
		{
			cursor.close();
		}
		return iret;
	}


	public Cursor selectAll(int carid) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Aliasing id as _id lets the cursor feed Android's CursorAdapter; only rows with status 1
		// are listed, ordered by friendid.
		Cursor cursor = db.rawQuery("select id as _id,carid,friendid,friendname" +
				" from cit_friends where carid = ?  and status = 1 order by friendid", 
				new String[]{Integer.toString(carid)});
		return cursor;
	}
	
	public Cursor select(int carid, int friendid) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Unlike selectAll this ignores status and returns the local id without aliasing.
		Cursor cursor = db.rawQuery("select id,carid,friendid,friendname" +
				" from cit_friends where carid = ? and friendid = ?",
				new String[]{Integer.toString(carid), Integer.toString(friendid)});
		return cursor;
	}
	
	public void delete(int id,int carid) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes by local row id, which differs from the server id kept in sid.
		String where = "id = ? and carid = ?";
		String[] whereValue = {Integer.toString(id),Integer.toString(carid)};
		
		db.delete(TABLE_NAME, where, whereValue);
	}
	public void delete(int carid) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every cached friend of this carid.
		String where = "carid = ?";
		String[] whereValue = {Integer.toString(carid)};
		
		db.delete(TABLE_NAME, where, whereValue);
	}
	
	public void deleteBySid(int id,int carid) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Here id is the server id stored in sid, as saveAll passes it.
		String where = "sid = ? and carid = ?";
		String[] whereValue = {Integer.toString(id),Integer.toString(carid)};
		db.delete(TABLE_NAME, where, whereValue);
	}
}
