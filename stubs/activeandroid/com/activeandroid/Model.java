// Replaces ActiveAndroid (the ORM, not served here) with a small working stand-in.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class of stored models. Each subclass is one table (named by {@link Table}) with an
 * "Id INTEGER PRIMARY KEY AUTOINCREMENT" column plus one column per {@link Column} field.
 * Subclasses need a no-arg constructor.
 */
public abstract class Model {
    private Long id;

    /** The row id; null until the model is saved or loaded. */
    public final Long getId() {
        return id;
    }

    /**
     * Inserts the row, or updates it when the model has an id; returns the id (null if an IGNORE
     * conflict dropped the insert). Then tells the table's observers (see ActiveAndroid).
     */
    public Long save() {
        Class<? extends Model> type = getClass();
        String table = tableName(type);
        SQLiteDatabase db = ActiveAndroid.getDatabase(type);
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(type)) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else {
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (id == null
                || db.update(table, values, "Id = ?", new String[] {id.toString()}) == 0) {
            if (id != null) {
                values.put("Id", id);
            }
            long rowId = db.insertOrThrow(table, null, values);
            id = rowId == -1 ? null : Long.valueOf(rowId);
        }
        ActiveAndroid.notifyChange(db, table);
        return id;
    }

    static String tableName(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    /** The @Column fields of the class and its superclasses. */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static String createTableSql(Class<? extends Model> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName(type)).append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == long.class || t == Long.class) {
            return "INTEGER";
        } else if (t == String.class) {
            return "TEXT";
        }
        throw new IllegalArgumentException("Unsupported column type " + t.getName());
    }

    /** Builds a model from the cursor's current row; NULL leaves primitive fields unset. */
    static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            ((Model) model).id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : columns(type)) {
                int i = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Class<?> t = field.getType();
                Object value;
                if (cursor.isNull(i)) {
                    if (t.isPrimitive()) {
                        continue;
                    }
                    value = null;
                } else if (t == long.class || t == Long.class) {
                    value = cursor.getLong(i);
                } else {
                    value = cursor.getString(i);
                }
                field.set(model, value);
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot load " + type.getName(), e);
        }
    }
}
