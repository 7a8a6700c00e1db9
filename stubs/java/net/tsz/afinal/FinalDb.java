// Stand-in for afinal's FinalDb (net.tsz.afinal), a library no registry serves: stores bean objects in SQLite tables mapped by reflection, one database per name.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.reflect.ClassUtils;

public class FinalDb {
	private static final String TAG = "FinalDb";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final HashMap<String, FinalDb> daoMap = new HashMap<String, FinalDb>();

	private final SQLiteDatabase db;
	private boolean debug;

	public interface DbUpdateListener {
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static FinalDb create(Context context) {
		return create(context, "afinal.db");
	}

	public static FinalDb create(Context context, String dbName) {
		return getInstance(context, dbName, false, 0, null);
	}

	public static FinalDb create(Context context, String dbName, boolean isDebug) {
		return getInstance(context, dbName, isDebug, 0, null);
	}

	/**
	 * With a version the database's user_version is checked: a lower stored version runs the
	 * listener's onUpgrade (without a listener every table is dropped), then the version is stored.
	 */
	public static FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion,
			DbUpdateListener dbUpdateListener) {
		return getInstance(context, dbName, isDebug, dbVersion, dbUpdateListener);
	}

	private static synchronized FinalDb getInstance(Context context, String dbName, boolean isDebug,
			int dbVersion, DbUpdateListener listener) {
		// Debug and version are applied on every call here, even to a database opened by an
		// earlier call. afinal keeps the first FinalDb made for a name and ignores the settings of
		// later calls.
		FinalDb dao = daoMap.get(dbName);
		if (dao == null || !dao.db.isOpen()) {
			Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			SQLiteDatabase database = app.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			dao = new FinalDb(database);
			daoMap.put(dbName, dao);
		}
		if (isDebug) {
			dao.debug = true;
		}
		if (dbVersion > 0) {
			dao.checkVersion(dbVersion, listener);
		}
		return dao;
	}

	/**
	 * A stored version above newVersion is kept without error here. afinal opens through
	 * SQLiteOpenHelper, whose default onDowngrade throws in that case. The upgrade and the version
	 * write also run outside a transaction here, which SQLiteOpenHelper does not do.
	 */
	private void checkVersion(int newVersion, DbUpdateListener listener) {
		int oldVersion = db.getVersion();
		if (oldVersion == newVersion) {
			return;
		}
		if (oldVersion != 0 && oldVersion < newVersion) {
			if (listener != null) {
				listener.onUpgrade(db, oldVersion, newVersion);
			} else {
				dropAllTables();
			}
		}
		if (oldVersion < newVersion) {
			db.setVersion(newVersion);
		}
	}

	private void dropAllTables() {
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>'sqlite_sequence' AND name<>'android_metadata'", null);
		List<String> names = new ArrayList<String>();
		while (cursor.moveToNext()) {
			names.add(cursor.getString(0));
		}
		cursor.close();
		for (String name : names) {
			db.execSQL("DROP TABLE IF EXISTS \"" + name + "\"");
		}
	}

	private void checkTableExist(Class<?> clazz) {
		db.execSQL(SqlBuilder.getCreatTableSQL(clazz));
	}

	private void debugSql(String sql) {
		if (debug) {
			Log.d(TAG, sql);
		}
	}

	// ------------------------------------------------------------ save

	public void save(Object entity) {
		insert(entity);
	}

	/**
	 * Saves the bean and sets the generated id on it.
	 */
	public boolean saveBindId(Object entity) {
		long rowId = insert(entity);
		if (rowId == -1) {
			return false;
		}
		setIdValue(entity, rowId);
		return true;
	}

	/**
	 * Copies the values whose keys are columns of the bean into the bean, then saves it and sets
	 * the generated id.
	 */
	public boolean saveBindId(Object entity, ContentValues values) {
		Class<?> clazz = entity.getClass();
		for (Field field : ClassUtils.getPropertyFields(clazz)) {
			String column = ClassUtils.getColumnName(field);
			if (values.containsKey(column)) {
				Object value = values.get(column);
				setFieldValue(entity, field, value == null ? null : value.toString());
			}
		}
		return saveBindId(entity);
	}

	private long insert(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTableExist(clazz);
		ContentValues cv = toContentValues(entity, true);
		Field id = ClassUtils.getPrimaryKeyField(clazz);
		if (id.getType() == String.class) {
			Object idValue = getFieldValue(entity, id);
			if (idValue != null) {
				cv.put(id.getName(), (String) idValue);
			}
		}
		return insert(ClassUtils.getTableName(clazz), cv);
	}

	/**
	 * INSERT with quoted column names and the values bound as parameters; -1 when it fails.
	 */
	private long insert(String table, ContentValues cv) {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
		StringBuilder marks = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (String key : cv.keySet()) {
			if (args.size() > 0) {
				sql.append(',');
				marks.append(',');
			}
			sql.append('"').append(key).append('"');
			marks.append('?');
			args.add(cv.get(key));
		}
		// With no column values this still inserts a row with a NULL id, so saveBindId returns
		// true. afinal's saveBindId inserts nothing in that case and returns false.
		if (args.isEmpty()) {
			sql.append("\"id\") VALUES (NULL)");
		} else {
			sql.append(") VALUES (").append(marks).append(')');
		}
		debugSql(sql + " " + args);
		try {
			SQLiteStatement statement = db.compileStatement(sql.toString());
			try {
				bindArgs(statement, args);
				return statement.executeInsert();
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			Log.e(TAG, "insert failed: " + sql, e);
			return -1;
		}
	}

	/**
	 * UPDATE with quoted column names, the values bound as parameters, then the where arguments.
	 */
	private int update(String table, ContentValues cv, String where, String[] whereArgs) {
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		List<Object> args = new ArrayList<Object>();
		for (String key : cv.keySet()) {
			if (args.size() > 0) {
				sql.append(',');
			}
			sql.append('"').append(key).append("\"=?");
			args.add(cv.get(key));
		}
		if (where != null && where.trim().length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		if (whereArgs != null) {
			for (String a : whereArgs) {
				args.add(a);
			}
		}
		debugSql(sql + " " + args);
		SQLiteStatement statement = db.compileStatement(sql.toString());
		try {
			bindArgs(statement, args);
			return statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}

	private static void bindArgs(SQLiteStatement statement, List<Object> args) {
		for (int i = 0; i < args.size(); i++) {
			Object value = args.get(i);
			if (value instanceof Boolean) {
				statement.bindLong(i + 1, ((Boolean) value) ? 1 : 0);
			} else {
				DatabaseUtils.bindObjectToProgram(statement, i + 1, value);
			}
		}
	}

	// ------------------------------------------------------------ update

	/**
	 * Updates the row with the bean's id from the bean's non-null fields.
	 */
	public void update(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTableExist(clazz);
		Field id = ClassUtils.getPrimaryKeyField(clazz);
		Object idValue = getFieldValue(entity, id);
		if (idValue == null) {
			throw new RuntimeException("this entity[" + clazz + "]'s id value is null");
		}
		ContentValues cv = toContentValues(entity, false);
		if (cv.size() == 0) {
			return;
		}
		update(ClassUtils.getTableName(clazz), cv, "\"" + id.getName() + "\"=?",
				new String[] { String.valueOf(idValue) });
	}

	/**
	 * Updates the rows matching the where clause from the bean's non-null fields.
	 */
	public void update(Object entity, String strWhere) {
		Class<?> clazz = entity.getClass();
		checkTableExist(clazz);
		ContentValues cv = toContentValues(entity, false);
		if (cv.size() == 0) {
			return;
		}
		update(ClassUtils.getTableName(clazz), cv, strWhere, null);
	}

	/**
	 * Sets the given values in the bean class's table on the rows matching the where clause (all
	 * rows when it is null).
	 */
	public void update(Object entity, String strWhere, ContentValues values) {
		Class<?> clazz = entity.getClass();
		checkTableExist(clazz);
		if (values == null || values.size() == 0) {
			return;
		}
		update(ClassUtils.getTableName(clazz), values, strWhere, null);
	}

	// ------------------------------------------------------------ delete

	/**
	 * Deletes the row with the bean's id.
	 */
	public void delete(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTableExist(clazz);
		Field id = ClassUtils.getPrimaryKeyField(clazz);
		Object idValue = getFieldValue(entity, id);
		if (idValue == null) {
			throw new RuntimeException("getDeleteSQL:" + clazz + " id value is null");
		}
		debugSql("DELETE FROM " + ClassUtils.getTableName(clazz) + " WHERE id=" + idValue);
		db.delete(ClassUtils.getTableName(clazz), "\"" + id.getName() + "\"=?",
				new String[] { String.valueOf(idValue) });
	}

	public void deleteByWhere(Class<?> clazz, String strWhere) {
		checkTableExist(clazz);
		debugSql("DELETE FROM " + ClassUtils.getTableName(clazz) + " WHERE " + strWhere);
		db.delete(ClassUtils.getTableName(clazz), emptyToNull(strWhere), null);
	}

	// ------------------------------------------------------------ find

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		return findAllByWhere(clazz, strWhere, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
		Cursor cursor = findAllCursorByWhere(clazz, strWhere, orderBy);
		List<T> list = new ArrayList<T>();
		// An exception while reading rows propagates from here. afinal catches it and returns null
		// instead of a list.
		try {
			while (cursor.moveToNext()) {
				list.add(fromCursor(cursor, clazz));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * The rows matching the where clause (all rows when it is empty), in the given order.
	 */
	public Cursor findAllCursorByWhere(Class<?> clazz, String strWhere, String orderBy) {
		checkTableExist(clazz);
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(ClassUtils.getTableName(clazz));
		if (strWhere != null && strWhere.trim().length() > 0) {
			sql.append(" WHERE ").append(strWhere);
		}
		if (orderBy != null && orderBy.trim().length() > 0) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		debugSql(sql.toString());
		return db.rawQuery(sql.toString(), null);
	}

	// ------------------------------------------------------------ mapping

	private static String emptyToNull(String s) {
		return (s == null || s.trim().length() == 0) ? null : s;
	}

	/**
	 * The bean's stored fields as column values. Null fields take their @Property default on
	 * insert and are left out otherwise.
	 */
	private ContentValues toContentValues(Object entity, boolean forInsert) {
		ContentValues cv = new ContentValues();
		for (Field field : ClassUtils.getPropertyFields(entity.getClass())) {
			String column = ClassUtils.getColumnName(field);
			Object value = getFieldValue(entity, field);
			if (value == null) {
				Property property = field.getAnnotation(Property.class);
				if (property != null && property.defaultValue().length() > 0) {
					cv.put(column, property.defaultValue());
				}
				continue;
			}
			if (value instanceof String) {
				cv.put(column, (String) value);
			} else if (value instanceof Integer) {
				cv.put(column, (Integer) value);
			} else if (value instanceof Long) {
				cv.put(column, (Long) value);
			} else if (value instanceof Float) {
				cv.put(column, (Float) value);
			} else if (value instanceof Double) {
				cv.put(column, (Double) value);
			} else if (value instanceof Boolean) {
				cv.put(column, (Boolean) value);
			} else if (value instanceof Short) {
				cv.put(column, (Short) value);
			} else if (value instanceof Byte) {
				cv.put(column, (Byte) value);
			} else if (value instanceof java.util.Date) {
				cv.put(column, new SimpleDateFormat(DATE_FORMAT, Locale.US).format((java.util.Date) value));
			} else {
				cv.put(column, value.toString());
			}
		}
		return cv;
	}

	private <T> T fromCursor(Cursor cursor, Class<T> clazz) {
		T entity;
		try {
			java.lang.reflect.Constructor<T> ctor = clazz.getDeclaredConstructor();
			ctor.setAccessible(true);
			entity = ctor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("cannot create " + clazz, e);
		}
		Field id = ClassUtils.getPrimaryKeyField(clazz);
		int idIndex = cursor.getColumnIndex(id.getName());
		if (idIndex >= 0 && !cursor.isNull(idIndex)) {
			setFieldValue(entity, id, cursor.getString(idIndex));
		}
		for (Field field : ClassUtils.getPropertyFields(clazz)) {
			int index = cursor.getColumnIndex(ClassUtils.getColumnName(field));
			if (index < 0) {
				continue;
			}
			setFieldValue(entity, field, cursor.isNull(index) ? null : cursor.getString(index));
		}
		return entity;
	}

	private static Object getFieldValue(Object entity, Field field) {
		try {
			field.setAccessible(true);
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static void setIdValue(Object entity, long rowId) {
		Field id = ClassUtils.getPrimaryKeyField(entity.getClass());
		setFieldValue(entity, id, String.valueOf(rowId));
	}

	/**
	 * Sets a field from its stored text; null leaves primitives unchanged.
	 */
	private static void setFieldValue(Object entity, Field field, String value) {
		Class<?> type = field.getType();
		try {
			field.setAccessible(true);
			if (value == null) {
				if (!type.isPrimitive()) {
					field.set(entity, null);
				}
				return;
			}
			if (type == String.class) {
				field.set(entity, value);
			} else if (type == int.class || type == Integer.class) {
				field.set(entity, (int) Double.parseDouble(value));
			} else if (type == long.class || type == Long.class) {
				field.set(entity, Long.parseLong(value));
			} else if (type == float.class || type == Float.class) {
				field.set(entity, Float.parseFloat(value));
			} else if (type == double.class || type == Double.class) {
				field.set(entity, Double.parseDouble(value));
			} else if (type == boolean.class || type == Boolean.class) {
				field.set(entity, "1".equals(value) || "true".equalsIgnoreCase(value));
			} else if (type == short.class || type == Short.class) {
				field.set(entity, Short.parseShort(value));
			} else if (type == byte.class || type == Byte.class) {
				field.set(entity, Byte.parseByte(value));
			} else if (type == char.class || type == Character.class) {
				if (value.length() > 0) {
					field.set(entity, value.charAt(0));
				}
			} else if (type == java.util.Date.class) {
				field.set(entity, parseDate(value));
			} else if (type == java.sql.Date.class) {
				java.util.Date d = parseDate(value);
				field.set(entity, d == null ? null : new java.sql.Date(d.getTime()));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (NumberFormatException e) {
			Log.w(TAG, "cannot set " + field.getName() + " from \"" + value + "\"");
		}
	}

	private static java.util.Date parseDate(String value) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}
}
