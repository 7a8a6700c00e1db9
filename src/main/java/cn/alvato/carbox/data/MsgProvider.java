/*
 * Exposes the message store through a ContentProvider. Queries on the msg URIs read MainMsgInfo
 * rows through FinalDb. Each insert saves a SubMsgInfo row and adds a MainMsgInfo row only for a
 * msgId not yet stored. update and delete accept the same two URI forms, notify observers of that
 * URI and return zero. The matcher built in the static block decides which URIs are accepted, and
 * any other URI throws IllegalArgumentException.
 */
package cn.alvato.carbox.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import cn.alvato.carbox.data.Msgs.Msg;

import net.tsz.afinal.FinalDb;

public class MsgProvider extends ContentProvider {
	
	private static HashMap<String, String> msgProjectionMap;
	
	private static final int EMPLOYEE = 1;
	
	private static final int EMPLOYEE_ID = 2;
	
	private static final UriMatcher sUriMatcher;
	
	private DBHelper dbHelper;
	
	private FinalDb finalDb;
	
	
	@Override
	public boolean onCreate() {
		// FinalDb does every entity read and write on carbox.db; DBHelper is only asked for a
		// writable database in update and delete.
		finalDb = FinalDb.create(getContext(), "carbox.db");
		dbHelper = new DBHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The collection URI and the single-id URI run the same query; the id segment is not added
		// to the filter.
		switch (sUriMatcher.match(uri)) {
		case EMPLOYEE:
		case EMPLOYEE_ID:
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = Msg.DEFAULT_SORT_ORDER;
			}
			String where = "";
			// selection is used as a format string with the quoted arguments: "msgId='%s'" with
			// args {"a'b"} becomes msgId='a''b'; ? placeholders are not bound.
			if (!TextUtils.isEmpty(selection)) {
				where = String.format(selection, (Object[]) quoteArgs(selectionArgs));
			}
			Cursor c = finalDb.findAllCursorByWhere(MainMsgInfo.class, where, sortOrder);
			// Lets the notifyChange calls in update and delete reach cursors returned from here.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;

		default:
			throw new IllegalArgumentException("Uri错误！ " + uri);
		}
	}

	// single quotes are doubled so an argument can't break out of its literal
	private static String[] quoteArgs(String[] args) {
		// Null elements stay null, which String.format prints as the text null.
		if (args == null) {
			return null;
		}
		String[] quoted = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			quoted[i] = args[i] == null ? null : args[i].replace("'", "''");
		}
		return quoted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// single quotes are doubled so the id can't break out of the literal
		List<MainMsgInfo> list = finalDb.findAllByWhere(MainMsgInfo.class, "msgId='" + String.valueOf(values.getAsString("msgId")).replace("'", "''") +"'");
		// The lookup above finds existing main rows by msgId; a main row is created only when none
		// exists and the id is non-null, non-empty and not "0".
		if (list == null || list.size() == 0) {
			String msgId = values.getAsString("msgId");
			if(msgId != null && !msgId.equals("") && !msgId.equals("0")){
				MainMsgInfo msg = new MainMsgInfo();
				finalDb.saveBindId(msg,values);
			}
		}
		// The SubMsgInfo row is saved on every insert, including repeated ids and ids refused for
		// the main row.
		SubMsgInfo subMsg = new SubMsgInfo();
		finalDb.saveBindId(subMsg,values);
		
		// Returns null rather than a URI for the new row.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		dbHelper.getWritableDatabase();
		String muUri;
		switch (sUriMatcher.match(uri)) {
		case EMPLOYEE:
			break;
		case EMPLOYEE_ID:
			// The second path segment is the numeric id matched by msg/#.
			muUri = uri.getPathSegments().get(1);

			break;
		default:
			throw new IllegalArgumentException("错误的 URI " + uri);
		}
		// Observers of the URI are notified even though 0 rows are reported.
		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		dbHelper.getWritableDatabase();
		String muUri;
		switch (sUriMatcher.match(uri)) {
		case EMPLOYEE:
			break;
		case EMPLOYEE_ID:
			muUri = uri.getPathSegments().get(1);

			break;
		default:
			throw new IllegalArgumentException("错误的 URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}
	
	static{
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// "msg" matches the whole collection and "msg/#" one numeric id under it.
		sUriMatcher.addURI(Msgs.AUTHORITY, "msg", EMPLOYEE);
		sUriMatcher.addURI(Msgs.AUTHORITY, "msg/#", EMPLOYEE_ID);
		
        msgProjectionMap = new HashMap<String, String>();
        msgProjectionMap.put(Msg._ID, Msg._ID);
        msgProjectionMap.put(Msg.TITLE, Msg.TITLE);
        msgProjectionMap.put(Msg.TIME, Msg.TIME);
        msgProjectionMap.put(Msg.TYPE, Msg.TYPE);
        msgProjectionMap.put(Msg.MESSAGE, Msg.MESSAGE);
        msgProjectionMap.put(Msg.SHOPID, Msg.SHOPID);
	}

}
