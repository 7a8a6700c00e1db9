/*
 * Creates and opens the xmpp.db database at schema version 1, whose single message table is shared
 * by MessageDBDao and MessageProvider.
 */
package cn.alvato.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBOpenHelper extends SQLiteOpenHelper
{
	
	private static final String TABLE_NAME="message";
	private static final String DATABASE_NAME="xmpp.db";

	public MyDBOpenHelper(Context context)
	{
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// mid is the row key filled in by autoincrement; messageid is a separate text id with no
		// unique constraint, so duplicate messageids can be stored.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				   "(mid integer primary key autoincrement," +
				    "messageid varchar(30),"+
				   "body varchar(1000), " +
				   "toJid varchar(50)," +
				   "fromJid varchar(50), " +
				   "type varchar(20)," +
				   "isSend integer,"+
				   "flag integer)");
	}
	
	/**
	 * Does nothing, so raising the version above 1 would leave the existing table exactly as it
	 * is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	
	}

}
