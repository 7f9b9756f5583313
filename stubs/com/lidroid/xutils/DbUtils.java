// Stand-in for the xUtils library: only what this app calls.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores entities in SQLite, one table per class, made from the class's own fields on first use.
 * Static and transient fields are not columns; the int field "id" is the key the database assigns.
 * Columns are int (INTEGER) or String (TEXT), the types the entities use. Values are always bound
 * as parameters.
 */
public class DbUtils {

	private static final String DB_NAME = "xUtils.db";
	private static final String ID = "id";
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

	private final SQLiteDatabase db;
	private final Set<Class<?>> createdTables = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * One instance, and one open database, per database file.
	 */
	public static synchronized DbUtils create(Context context) {
		String path = context.getDatabasePath(DB_NAME).getPath();
		DbUtils dbUtils = INSTANCES.get(path);
		if (dbUtils == null) {
			dbUtils = new DbUtils(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
			INSTANCES.put(path, dbUtils);
		}
		return dbUtils;
	}

	/**
	 * Returns every stored row of the class, in insertion order; an empty list when there is none.
	 */
	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		List<T> list = new ArrayList<T>();
		Cursor cursor = null;
		try {
			// A class with no table yet gets one made and an empty list back here, where the
			// library returns null for a table that does not exist.
			cursor = db.query(table(entityType), null, null, null, null, null, ID);
			Constructor<T> constructor = entityType.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				T entity = constructor.newInstance();
				for (Field field : columns(entityType)) {
					read(cursor, cursor.getColumnIndexOrThrow(field.getName()), entity, field);
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Inserts every column but id, then sets the id the database assigned into the entity.
	 */
	public void save(Object entity) throws DbException {
		try {
			String table = table(entity.getClass());
			long rowId = db.insertOrThrow(table, null, values(entity, null));
			// This stub's save always writes the new id into the entity; the library's save leaves
			// it alone and saveBindingId writes it back.
			idField(entity.getClass()).setInt(entity, (int) rowId);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/**
	 * Writes the named columns of the row with the entity's id.
	 */
	public void update(Object entity, String... updateColumnNames) throws DbException {
		try {
			String table = table(entity.getClass());
			db.update(table, values(entity, updateColumnNames), ID + " = ?", idArgs(entity));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/**
	 * Deletes the row with the entity's id.
	 */
	public void delete(Object entity) throws DbException {
		try {
			db.delete(table(entity.getClass()), ID + " = ?", idArgs(entity));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		try {
			db.delete(table(entityType), whereBuilder.getSelection(), whereBuilder.getArgs());
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/**
	 * Returns the table name of the class, creating its table the first time.
	 */
	private String table(Class<?> type) {
		String name = type.getName().replace('.', '_');
		if (!createdTables.contains(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
			List<Field> fields = columns(type);
			for (int i = 0; i < fields.size(); i++) {
				Field field = fields.get(i);
				sql.append(i == 0 ? "" : ", ").append(field.getName()).append(' ');
				if (field.getName().equals(ID)) {
					sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
				} else {
					sql.append(field.getType() == int.class ? "INTEGER" : "TEXT");
				}
			}
			db.execSQL(sql.append(')').toString());
			createdTables.add(type);
		}
		return name;
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static Field idField(Class<?> type) throws NoSuchFieldException {
		Field field = type.getDeclaredField(ID);
		field.setAccessible(true);
		return field;
	}

	private static String[] idArgs(Object entity) throws Exception {
		return new String[] { String.valueOf(idField(entity.getClass()).getInt(entity)) };
	}

	/**
	 * The named columns, or all but id when names is null.
	 */
	private static ContentValues values(Object entity, String[] names) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			String name = field.getName();
			boolean wanted = names == null ? !name.equals(ID) : Arrays.asList(names).contains(name);
			if (!wanted) {
				continue;
			}
			Object value = field.get(entity);
			if (value instanceof Integer) {
				values.put(name, (Integer) value);
			} else {
				// Only int and String fields are handled: a value of any other type fails this
				// cast and comes out as a DbException, while the library converts many more column
				// types.
				values.put(name, (String) value);
			}
		}
		return values;
	}

	private static void read(Cursor cursor, int index, Object entity, Field field) throws IllegalAccessException {
		if (field.getType() == int.class) {
			field.setInt(entity, cursor.getInt(index));
		} else {
			field.set(entity, cursor.getString(index));
		}
	}
}
