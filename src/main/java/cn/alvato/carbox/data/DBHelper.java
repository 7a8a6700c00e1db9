package cn.alvato.carbox.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.alvato.user.UserManager;

import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.reflect.ClassUtils;

/**
 * Opens carbox.db and resolves the table names of the afinal-mapped message and diary classes.
 */
public class DBHelper extends SQLiteOpenHelper {
	public final static String DATABASE_NAME = "carbox.db";
	/**
	 * Raising this version runs onUpgrade, which drops the message and diary tables, so all stored
	 * messages and diaries are lost.
	 */
	public final static int DATABASE_VERSION = 11;
	/**
	 * These names stay empty until a DBHelper has been constructed; any SQL built from them
	 * earlier refers to no table.
	 */
	public static String MAIN_MSG_TABLE_NAME = "";
	public static String SUB_MSG_TABLE_NAME = "";
	public static String DAIRY_TABLE = "";
	public static String DAIRY_TABLE_M = "";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		MAIN_MSG_TABLE_NAME = ClassUtils.getTableName(MainMsgInfo.class);
		SUB_MSG_TABLE_NAME = ClassUtils.getTableName(SubMsgInfo.class);
		DAIRY_TABLE = ClassUtils.getTableName(DiaryInfo.class);
		DAIRY_TABLE_M = ClassUtils.getTableName(DiaryMonth.class);
	}

	/**
	 * Sums two counts: unread sub-messages of the user's main messages that are not deleted and
	 * not type 0 or 3, plus unread type 0 sub-messages whose msgId equals the user, and unread
	 * type 3 or 5 sub-messages for the user.
	 */
	public int GetUnreadMsgNum() {
		SQLiteDatabase db = getWritableDatabase();
		String user = String.valueOf(UserManager.getInstance().GetUserName4Push());
		String sql = "select (A.num + B.num) as num"
				+ " from "
				+ "(select count(*) as num from "
				+ MAIN_MSG_TABLE_NAME
				+ " a, "
				+ SUB_MSG_TABLE_NAME
				+ " b where a.msgid = b.msgid and a.msgType not in ('0','3') and a.msgDelFlag='0' and b.msgUnreadFlag='1' and a.userId=?"
				+ ") A,"
				+ "(select count(*) as num from "
				+ SUB_MSG_TABLE_NAME
				+ " b where "
				+ " (b.msgUnreadFlag='1' and b.msgType = '0' and b.msgId=?"
				+ ") or"
				+ " (b.msgUnreadFlag='1' and b.msgType='3' and b.userId=?"
				+ ") or"
				+ " (b.msgUnreadFlag='1' and b.msgType='5' and b.userId=?"
				+ ") "
				+ ") B";
		// The same user value fills all four placeholders, in the order they appear in the SQL.
		Cursor c = db.rawQuery(sql, new String[] { user, user, user, user });
		int count;
		// A null cursor or an empty result both give 0.
		if (c == null)
			count = 0;
		else {
			count = c.getCount();
			int index, num = 0;
			if (count > 0) {
				c.moveToFirst();
				index = c.getColumnIndex("num");
				num = c.getInt(index);
			}
			count = num;
			c.close();
		}
		return count;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql;
		sql = SqlBuilder.getCreatTableSQL(MainMsgInfo.class);
		db.execSQL(sql);
		sql = SqlBuilder.getCreatTableSQL(SubMsgInfo.class);
		db.execSQL(sql);
	}

	/**
	 * Returns the number of type 5 sub-messages for the current user; rows are only printed.
	 */
	public int getTime() {
		SQLiteDatabase db = getWritableDatabase();
		String sql = "select msgTime,strftime('%s',msgTime) t from "
				+ SUB_MSG_TABLE_NAME + " where msgType='5' and userId=?";
		Cursor c = db.rawQuery(sql, new String[] {
				String.valueOf(UserManager.getInstance().GetUserName4Push()) });
		int index2;
		if (c != null) {
			int count = c.getCount();
			while (c.moveToNext()) {
				int index = c.getColumnIndex("msgTime");
				index2 = c.getColumnIndex("t");
				System.out.println("fff" + c.getString(index));
				System.out.println("fff" + c.getInt(index2));
			}
			c.close();
			return count;
		} else {
			return 0;
		}
	}

	/**
	 * Upgrading from any old version rebuilds from scratch; onCreate recreates only the two
	 * message tables, so the diary tables are not recreated here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + DAIRY_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DAIRY_TABLE_M);
		db.execSQL("DROP TABLE IF EXISTS " + MAIN_MSG_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + SUB_MSG_TABLE_NAME);
		onCreate(db);
	}
}
