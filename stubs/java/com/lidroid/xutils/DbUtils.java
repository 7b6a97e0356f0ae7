// Stand-in for the third-party ORM library: one SQLite table per entity class, one column per field, values bound as parameters.
package com.lidroid.xutils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

public class DbUtils {

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private final SQLiteDatabase database;
	private final Set<String> createdTables = new HashSet<String>();

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	public static DbUtils create(Context context, String dbDir, String dbName, int dbVersion, DbUpgradeListener listener) {
		DbUtils db = new DbUtils(SQLiteDatabase.openOrCreateDatabase(new File(dbDir, dbName), null));
		int oldVersion = db.database.getVersion();
		if (oldVersion < dbVersion) {
			if (oldVersion > 0 && listener != null) {
				listener.onUpgrade(db, oldVersion, dbVersion);
			}
			db.database.setVersion(dbVersion);
		}
		return db;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public void save(Object entity) throws DbException {
		try {
			ContentValues values = new ContentValues();
			Field idField = null;
			for (Field f : columns(entity.getClass())) {
				if ("id".equals(f.getName())) {
					idField = f;
				} else {
					put(values, f.getName(), f.get(entity));
				}
			}
			long id = database.insertOrThrow(table(entity.getClass()), null, values);
			if (idField != null) {
				if (idField.getType() == long.class || idField.getType() == Long.class) {
					idField.set(entity, id);
				} else {
					idField.set(entity, (int) id);
				}
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void update(Object entity, String... updateColumnNames) throws DbException {
		try {
			ContentValues values = new ContentValues();
			for (Field f : columns(entity.getClass())) {
				if (updateColumnNames.length == 0 && !"id".equals(f.getName())) {
					put(values, f.getName(), f.get(entity));
				}
			}
			for (String name : updateColumnNames) {
				Field f = column(entity.getClass(), name);
				put(values, name, f.get(entity));
			}
			database.update(table(entity.getClass()), values, "\"id\" = ?", new String[] { idOf(entity) });
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void delete(Object entity) throws DbException {
		try {
			database.delete(table(entity.getClass()), "\"id\" = ?", new String[] { idOf(entity) });
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		try {
			database.delete(table(entityType), whereBuilder.toSql(), whereBuilder.getArgs().toArray(new String[0]));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		try {
			database.delete(table(entityType), null, null);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void dropTable(Class<?> entityType) throws DbException {
		try {
			String name = tableName(entityType);
			database.execSQL("DROP TABLE IF EXISTS \"" + name + "\"");
			createdTables.remove(name);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
		return findFirst(Selector.from(entityType).where("id", "=", idValue));
	}

	public <T> T findFirst(Class<T> entityType) throws DbException {
		return findFirst(Selector.from(entityType));
	}

	/** Finds the first stored row whose columns equal the entity's non-null values (its id when it has one). */
	public <T> T findFirst(Object entity) throws DbException {
		Selector selector = Selector.from(entity.getClass());
		try {
			for (Field f : columns(entity.getClass())) {
				Object value = f.get(entity);
				if (value != null && !("id".equals(f.getName()) && ((Number) value).longValue() == 0)) {
					selector.and(f.getName(), "=", value);
				}
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
		return findFirst(selector);
	}

	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = query(selector, true);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	public <T> List<T> findAll(Class<T> entityType, WhereBuilder whereBuilder) throws DbException {
		return findAll(Selector.from(entityType).where(whereBuilder));
	}

	public <T> List<T> findAll(Selector selector) throws DbException {
		return query(selector, false);
	}

	public long count(Class<?> entityType) throws DbException {
		return count(Selector.from(entityType));
	}

	public long count(Selector selector) throws DbException {
		try {
			List<String> args = new ArrayList<String>();
			String sql = selector.toSql("COUNT(*)", table(selector.getEntityType()), true, args);
			Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
			try {
				return cursor.moveToFirst() ? cursor.getLong(0) : 0;
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Selector selector, boolean firstOnly) throws DbException {
		try {
			Class<?> type = selector.getEntityType();
			List<String> args = new ArrayList<String>();
			Cursor cursor = database.rawQuery(selector.toSql("*", table(type), false, args), args.toArray(new String[0]));
			List<T> result = new ArrayList<T>();
			try {
				List<Field> fields = columns(type);
				Constructor<?> ctor = type.getDeclaredConstructor();
				ctor.setAccessible(true);
				while ((!firstOnly || result.isEmpty()) && cursor.moveToNext()) {
					Object entity = ctor.newInstance();
					for (Field f : fields) {
						int i = cursor.getColumnIndex(f.getName());
						if (i >= 0 && !cursor.isNull(i)) {
							f.set(entity, read(cursor, i, f.getType()));
						}
					}
					result.add((T) entity);
				}
			} finally {
				cursor.close();
			}
			return result;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** The table name of an entity class, creating the table on first use. */
	private String table(Class<?> type) {
		String name = tableName(type);
		if (!createdTables.contains(name)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name).append("\" (");
			List<Field> fields = columns(type);
			for (int i = 0; i < fields.size(); i++) {
				String col = fields.get(i).getName();
				sql.append(i > 0 ? ", " : "").append('"').append(col).append("\" ")
						.append("id".equals(col) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(fields.get(i).getType()));
			}
			database.execSQL(sql.append(')').toString());
			createdTables.add(name);
		}
		return name;
	}

	private static String tableName(Class<?> type) {
		Table t = type.getAnnotation(Table.class);
		return t != null ? t.name() : type.getSimpleName();
	}

	/** Non-static, non-transient fields, superclass fields first. */
	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			List<Field> own = new ArrayList<Field>();
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
					f.setAccessible(true);
					own.add(f);
				}
			}
			fields.addAll(0, own);
		}
		return fields;
	}

	private static Field column(Class<?> type, String name) throws DbException {
		for (Field f : columns(type)) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		throw new DbException("no column " + name + " in " + type.getName());
	}

	private static String idOf(Object entity) throws Exception {
		return String.valueOf(column(entity.getClass(), "id").get(entity));
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		return "INTEGER";
	}

	private static void put(ContentValues values, String name, Object v) {
		if (v == null) {
			values.putNull(name);
		} else if (v instanceof Boolean) {
			values.put(name, ((Boolean) v) ? 1 : 0);
		} else if (v instanceof Integer || v instanceof Long) {
			values.put(name, ((Number) v).longValue());
		} else if (v instanceof Number) {
			values.put(name, ((Number) v).doubleValue());
		} else {
			values.put(name, v.toString());
		}
	}

	private static Object read(Cursor cursor, int i, Class<?> t) {
		if (t == int.class || t == Integer.class) {
			return cursor.getInt(i);
		}
		if (t == long.class || t == Long.class) {
			return cursor.getLong(i);
		}
		if (t == boolean.class || t == Boolean.class) {
			return cursor.getInt(i) != 0;
		}
		if (t == float.class || t == Float.class) {
			return cursor.getFloat(i);
		}
		if (t == double.class || t == Double.class) {
			return cursor.getDouble(i);
		}
		return cursor.getString(i);
	}
}
