/*
 * Exposes the message table through a ContentProvider under the authority
 * cn.alvato.chat.provider.MessageProvider. Reads use "messages" for a query filtered by the
 * caller, or "message/#" for a single messageid. Insert, delete and update each accept only their
 * own path ("insert", "delete", "update") and throw IllegalArgumentException for any other URI.
 * After each write, the provider notifies observers of the base URI.
 */
package cn.alvato.chat.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.alvato.chat.db.MyDBOpenHelper;

/**
 * @desc 消息内容提供者
 */
public class MessageProvider extends ContentProvider {

	// 初始化UriMatcher
	public static final int ALL_MESSAGE = 1;
	public static final int MESSAGE = 2;
	public static final int INSERT = 3;
	public static final int DELETE = 4;
	public static final int UPDATE = 5;
	public static final UriMatcher matcher;
	static {
		// NO_MATCH is the code returned for any URI not added below, so such URIs fall to each
		// method's default branch.
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI("cn.alvato.chat.provider.MessageProvider", "messages", ALL_MESSAGE);
		// # matches only a numeric segment, so a URI such as message/abc returns NO_MATCH.
		matcher.addURI("cn.alvato.chat.provider.MessageProvider", "message/#", MESSAGE);
		matcher.addURI("cn.alvato.chat.provider.MessageProvider", "insert", INSERT);
		matcher.addURI("cn.alvato.chat.provider.MessageProvider", "delete", DELETE);
		matcher.addURI("cn.alvato.chat.provider.MessageProvider", "update", UPDATE);
	}

	private MyDBOpenHelper openHelper;
	Uri baseuri = Uri.parse("content://cn.alvato.chat.provider.MessageProvider");

	@Override
	public boolean onCreate() {
		openHelper = new MyDBOpenHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// 匹配Uri
		int result = matcher.match(uri);
		// The database is opened before the match result is checked, so an unknown URI still opens
		// it before the exception is thrown.
		SQLiteDatabase database = openHelper.getReadableDatabase();
		Cursor cursor = null;
		switch (result) {
		case ALL_MESSAGE:
			// 所有消息
			if (database.isOpen()) {
				// Projection and sortOrder are ignored; only the caller's selection and
				// selectionArgs are applied, and every column is returned.
				cursor = database.query("message", null,
						selection, selectionArgs, null, null, null);
			}
			break;
		case MESSAGE:
			// 单条消息；数据库未打开时按无法识别处理
			long id = ContentUris.parseId(uri);
			if (database.isOpen()) {
				cursor = database.query("message", null,
						"messageid=?", new String[] { id + "" }, null, null,
						null);
				break;
			}
		default:
			throw new IllegalArgumentException("uri 不能被识别 ");
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Only the two read paths have a MIME type; insert, delete, update and unknown URIs all
		// return null.
		int result = matcher.match(uri);
		String str = null;
		switch (result) {
		case ALL_MESSAGE:
			str = "vnd.android.cursor.dir/message";
			break;
		case MESSAGE:
			str = "vnd.android.cursor.item/message";
			break;
		}
		return str;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int result = matcher.match(uri);
		switch (result) {
		case INSERT:
			SQLiteDatabase database = openHelper.getWritableDatabase();
			// Passing mid as the null-column hack lets an empty values set still insert a row,
			// with mid written as NULL so autoincrement assigns it.
			database.insert("message", "mid", values);
			getContext().getContentResolver().notifyChange(baseuri, null);
			// Returns the request URI itself rather than one that carries the new row id.
			return uri;
		default:
			throw new IllegalArgumentException("uri 不能被识别 ");
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = matcher.match(uri);
		switch (result) {
		case DELETE:
			SQLiteDatabase database = openHelper.getWritableDatabase();
			// A null selection removes every row in the table.
			int count = database.delete("message", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(baseuri, null);
			return count;
		default:
			throw new IllegalArgumentException("uri 不能被识别 ");
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = matcher.match(uri);
		switch (result) {
		case UPDATE:
			SQLiteDatabase database = openHelper.getWritableDatabase();
			// As with delete, a null selection applies the values to every row.
			int count = database.update("message", values, selection,selectionArgs);
			getContext().getContentResolver().notifyChange(baseuri, null);
			return count;
		default:
			throw new IllegalArgumentException("uri 不能被识别 ");
		}
	}
}
