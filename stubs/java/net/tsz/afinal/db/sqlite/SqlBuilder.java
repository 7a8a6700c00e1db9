// Stand-in for afinal (net.tsz.afinal), a library no registry serves: builds the CREATE TABLE statement of a mapped bean class.
package net.tsz.afinal.db.sqlite;

import java.lang.reflect.Field;

import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.reflect.ClassUtils;

public class SqlBuilder {

	public static String getCreatTableSQL(Class<?> clazz) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(ClassUtils.getTableName(clazz)).append(" ( ");
		Field id = ClassUtils.getPrimaryKeyField(clazz);
		Class<?> idType = id.getType();
		if (idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class) {
			sql.append("\"").append(id.getName()).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
		} else {
			sql.append("\"").append(id.getName()).append("\" TEXT PRIMARY KEY");
		}
		for (Field field : ClassUtils.getPropertyFields(clazz)) {
			sql.append(", \"").append(ClassUtils.getColumnName(field)).append("\"");
			Class<?> type = field.getType();
			if (type == int.class || type == Integer.class || type == long.class || type == Long.class
					|| type == short.class || type == Short.class || type == byte.class || type == Byte.class) {
				sql.append(" INTEGER");
			} else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
				sql.append(" REAL");
			} else if (type == boolean.class || type == Boolean.class) {
				sql.append(" NUMERIC");
			} else {
				sql.append(" TEXT");
			}
			Property property = field.getAnnotation(Property.class);
			if (property != null && property.defaultValue().length() > 0) {
				sql.append(" DEFAULT '").append(property.defaultValue().replace("'", "''")).append("'");
			}
		}
		sql.append(" )");
		return sql.toString();
	}
}
