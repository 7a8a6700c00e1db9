/*
 * Wraps the message table created by MyDBOpenHelper with an insert, a delete, an update and
 * lookups, all keyed by messageid. Each method opens the database, runs its one statement and
 * closes the database again, so no connection is held between calls. findAllbyCursor is the
 * exception: it returns a live cursor and leaves its database open. Rows are matched by messageid,
 * not by the autoincrement mid key, and that column has no unique constraint, so delete and update
 * act on every row that shares a messageid.
 */
package cn.alvato.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MessageDBDao {
	private MyDBOpenHelper dbOpenHelper;
	private Context context;
	
	 public MessageDBDao(Context context)
	  {
	    this.context = context;
	    dbOpenHelper = new MyDBOpenHelper(context);
	  }
	 
	  public void add(String messageid, String body, String toJid, String fromJid, String type, int isSend , int flag)
	  {
		  SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
		  // The body runs only when the database opened; otherwise the call does nothing and
		  // throws nothing.
		  if(database.isOpen())
		  {
			  ContentValues values = new ContentValues();
			  values.put("messageid", messageid);
			  values.put("body", body);
			  values.put("toJid", toJid);
			  values.put("fromJid", fromJid);
			  values.put("type", type);
			  values.put("isSend", isSend);
			  values.put("flag", flag);
			  database.insert("message", null, values);
			  database.close();
		  }
	  }
	  
	  public void delete(String messageid)
	  {
		  SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
		  if(database.isOpen())
		  {
			  database.delete("message", "messageid=?", new String[]{messageid});
			  database.close();
		  }
	  }
	  
	  public void update(String messageid, int isSend)
	  {
		  SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
		  if(database.isOpen())
		  {
			  ContentValues values = new ContentValues();
			  values.put("isSend", isSend);
			  // Sets isSend on every row with this messageid; if no row matches, the table is left
			  // unchanged.
			  database.update("message", values, "messageid=?", new String[]{messageid});
			  database.close();
		  }
	  }
	  
	  public boolean find(String messageid)
	  {
		  boolean result = false;
		  SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		  if(database.isOpen())
		  {
			  Cursor cursor  = database.query("message", null, "messageid=?", new String[]{messageid}, null, null, null);
			  // moveToFirst is true only when at least one row matched, so the result means "at
			  // least one row exists".
			  if(cursor.moveToFirst()){
				  result = true;
			  }
			  cursor.close();
			  database.close();
		  }
		  return result;
	  }
	  
	  public boolean find(String messageid, int isSend)
	  {
		  boolean result = false;
		  SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		  if(database.isOpen())
		  {
			  // isSend is bound as its decimal text, e.g. 1 becomes "1"; SQLite applies the
			  // integer column's affinity when comparing, so it still matches the stored 1.
			  Cursor cursor  = database.query("message", null, "messageid = ? and isSend = ?", new String[]{messageid,isSend+""}, null, null, null);
			  if(cursor.moveToFirst()){
				  result = true;
			  }
			  cursor.close();
			  database.close();
		  }
		  return result;
	  }
	  
	  public List<Message> findAll()
	  {
		  // Stays null only if the database did not open; an empty table gives an empty list
		  // instead.
		  List<Message> messages = null;
		  SQLiteDatabase database =  dbOpenHelper.getReadableDatabase();
		  if(database.isOpen())
		  {
			  Cursor cursor = database.query("message", null, null, null, null, null, null);
			  messages = new ArrayList<Message>();
			  while(cursor.moveToNext())
			  {
				Message message = new Message();
				// Columns are looked up by name, so their order in the CREATE TABLE statement does
				// not matter here.
				String messageId = cursor.getString(cursor.getColumnIndex("messageid"));
				String body = cursor.getString(cursor.getColumnIndex("body"));
				String from = cursor.getString(cursor.getColumnIndex("fromJid"));
				String to = cursor.getString(cursor.getColumnIndex("toJid"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				int isSend = cursor.getInt(cursor.getColumnIndex("isSend"));
				int flag = cursor.getInt(cursor.getColumnIndex("flag"));
				message.setMessageId(messageId);
				message.setBody(body);
				message.setFrom(from);
				message.setTo(to);
				message.setType(type);
				message.setIsSend(isSend);
				message.setFlag(flag);
				messages.add(message);
			}
			cursor.close();
			database.close();
		}
		return messages;
	}
	  
	  /**
	   * Returns a cursor over all rows, or null if the database did not open; the database is not
	   * closed here, so the caller owns the cursor and must close it.
	   */
	  public Cursor findAllbyCursor()
	  {
		  SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		  if(database.isOpen())
		  {
			  return database.query("message", null, null, null, null, null, null);
		  }
		  return null;
	  }
}
