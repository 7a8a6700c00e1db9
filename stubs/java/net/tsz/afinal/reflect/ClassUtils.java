// Stand-in for afinal (net.tsz.afinal), a library no registry serves: the bean-to-table mapping (table name, id field, stored fields, column names).
package net.tsz.afinal.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Transient;

public class ClassUtils {

	/**
	 * The class name with its dots replaced by '_'.
	 */
	public static String getTableName(Class<?> clazz) {
		return clazz.getName().replace('.', '_');
	}

	/**
	 * The field named id (or _id).
	 */
	public static Field getPrimaryKeyField(Class<?> clazz) {
		Field found = null;
		for (Field field : clazz.getDeclaredFields()) {
			if ("id".equals(field.getName())) {
				found = field;
				break;
			}
			if ("_id".equals(field.getName())) {
				found = field;
			}
		}
		if (found == null) {
			throw new RuntimeException("the class[" + clazz + "]'s idField is not exist");
		}
		found.setAccessible(true);
		return found;
	}

	/**
	 * The stored fields: every declared field of a base type except the id, static and transient
	 * fields and fields marked @Transient.
	 */
	public static List<Field> getPropertyFields(Class<?> clazz) {
		Field id = getPrimaryKeyField(clazz);
		List<Field> list = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (field.equals(id) || Modifier.isStatic(mod) || Modifier.isTransient(mod)
					|| field.isSynthetic() || field.getAnnotation(Transient.class) != null
					|| !isBaseType(field.getType())) {
				continue;
			}
			field.setAccessible(true);
			list.add(field);
		}
		return list;
	}

	public static String getColumnName(Field field) {
		Property property = field.getAnnotation(Property.class);
		if (property != null && property.column().trim().length() > 0) {
			return property.column().trim();
		}
		return field.getName();
	}

	private static boolean isBaseType(Class<?> type) {
		return type.isPrimitive() || type == String.class || type == Integer.class
				|| type == Long.class || type == Float.class || type == Double.class
				|| type == Boolean.class || type == Short.class || type == Byte.class
				|| type == Character.class || type == java.util.Date.class
				|| type == java.sql.Date.class;
	}
}
