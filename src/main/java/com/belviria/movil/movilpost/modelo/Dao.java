/*
 * Generic reflection mapper used by every model class. Each model keeps one static Dao bound to
 * its class and table. The finders build SQL and pass it to query, which binds arguments through
 * DB.args and fills public fields by column name. insert, update and save turn objects into
 * ContentValues through values, and every call goes through DB.openRead or DB.openWrite.
 */
package com.belviria.movil.movilpost.modelo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.belviria.movil.movilpost.db.DB;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Maps public fields to columns of the same name. A row fills every field named like one of its
 * columns, so a View subclass also gets its joined columns. Writes store only the fields of the
 * table's own class that are neither static nor transient, whatever the runtime class, and stamp
 * fecha_actualizacion.
 */
public class Dao<T> {

    /**
     * Class whose public fields define the written columns and whose id field is read and set.
     */
    final Class<T> type;
    final String table;

    Dao(Class<T> type, String table) {
        this.type = type;
        this.table = table;
    }

    /**
     * Null when no row has this id (0 included).
     */
    public T find(long id) {
        return first("id = ?", id);
    }

    public T findById(long id) {
        return find(id);
    }

    public T first(String where, Object... args) {
        // LIMIT 1 is appended after the whole where text, so a where may end in ORDER BY to choose
        // which row comes first.
        List<T> list = list(where + " LIMIT 1", args);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> findAll() {
        return query(type, "SELECT * FROM " + table + " ORDER BY id");
    }

    public List<T> list(String where, Object... args) {
        // The where text is pasted into the SQL as is; only args are bound as parameters.
        return query(type, "SELECT * FROM " + table + " WHERE " + where, args);
    }

    public long count(String where, Object... args) {
        // Counts the matching rows, converting arguments the same way queries do.
        return DatabaseUtils.queryNumEntries(DB.openRead(), table, where, DB.args(args));
    }

    /**
     * Sets the id of the object to the new row's id.
     */
    public long insert(T o) {
        // values never contains id, so SQLite assigns it. insertOrThrow throws on a constraint
        // failure, such as a missing foreign-key parent.
        long id = DB.openWrite().insertOrThrow(table, null, values(o));
        try {
            // Needs a public long field named id; any reflection error is rethrown unchecked.
            type.getField("id").setLong(o, id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    public int update(T o) {
        // Matches the row by the object's id; an id with no row updates nothing and returns 0.
        return DB.openWrite().update(table, values(o), "id = ?", DB.args(id(o)));
    }

    /**
     * Inserts when the id is 0, otherwise updates.
     */
    public void save(T o) {
        // An id of 0 means the object was never saved, since AUTOINCREMENT ids start at 1.
        if (id(o) == 0) insert(o);
        else update(o);
    }

    public int delete(T o) {
        return DB.openWrite().delete(table, "id = ?", DB.args(id(o)));
    }

    public int deleteAll() {
        return DB.openWrite().delete(table, null, null);
    }

    /**
     * Marks the row as updated now, e.g. a folio whose items changed.
     */
    public void touch(long id) {
        // Changes only fecha_actualizacion; an unknown id affects no row.
        DB.openWrite().execSQL("UPDATE " + table + " SET fecha_actualizacion = ? WHERE id = ?", DB.args(new Date(), id));
    }

    long id(T o) {
        try {
            return type.getField("id").getLong(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    ContentValues values(T o) {
        ContentValues v = new ContentValues();
        try {
            // getFields on the table class lists its public fields, inherited ones included, so
            // the extra fields of a subclass instance are never written.
            for (Field f : type.getFields()) {
                String n = f.getName();
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || n.equals("id")) continue;
                // The object's own field is stamped too, so the caller sees the time that was
                // stored.
                if (n.equals("fecha_actualizacion")) f.set(o, new Date());
                Object x = f.get(o);
                // Double is tested before Number so fractions are kept. Other numbers, such as int
                // and long, are stored as long, and a double[] as comma-joined text.
                if (x == null) v.putNull(n);
                else if (x instanceof Date) v.put(n, ((Date) x).getTime());
                else if (x instanceof Boolean) v.put(n, (Boolean) x ? 1 : 0);
                else if (x instanceof Double) v.put(n, (Double) x);
                else if (x instanceof Number) v.put(n, ((Number) x).longValue());
                else if (x instanceof double[]) v.put(n, join((double[]) x));
                else v.put(n, x.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return v;
    }

    /**
     * Runs any query and reads each row into a new instance of cls; columns with no field of that
     * name are skipped.
     */
    public static <V> List<V> query(Class<V> cls, String sql, Object... args) {
        List<V> list = new ArrayList<>();
        // try-with-resources closes the cursor even when reflection fails.
        try (Cursor c = DB.openRead().rawQuery(sql, DB.args(args))) {
            while (c.moveToNext()) {
                // Each row needs a public no-argument constructor on cls.
                V o = cls.getConstructor().newInstance();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    Field f;
                    try {
                        // Only public fields match, and transient ones are filled too; this is how
                        // aliased columns such as nombre or cat_desc reach a View.
                        f = cls.getField(c.getColumnName(i));
                    } catch (NoSuchFieldException e) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    // The field's type picks the cursor getter, and any type not listed is read as
                    // a string.
                    if (t == long.class) f.setLong(o, c.getLong(i));
                    else if (t == int.class) f.setInt(o, c.getInt(i));
                    else if (t == double.class) f.setDouble(o, c.getDouble(i));
                    else if (t == boolean.class) f.setBoolean(o, c.getInt(i) != 0);
                    else if (t == Date.class) f.set(o, c.isNull(i) ? null : new Date(c.getLong(i)));
                    else if (t == double[].class) f.set(o, split(c.getString(i)));
                    else f.set(o, c.getString(i));
                }
                list.add(o);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /**
     * Comma-joins the array; {1.5, 2.0} becomes "1.5,2.0".
     */
    static String join(double[] a) {
        StringBuilder s = new StringBuilder();
        for (double d : a) s.append(s.length() == 0 ? "" : ",").append(d);
        return s.toString();
    }

    static double[] split(String s) {
        String[] p = s == null || s.isEmpty() ? new String[0] : s.split(",");
        // The result always has at least 10 slots, padded with zeros. "1.5,2" gives 1.5, 2.0 and
        // eight zeros, and join then writes all ten back. Null or empty text gives ten zeros.
        double[] a = new double[Math.max(10, p.length)];
        for (int i = 0; i < p.length; i++) a[i] = Double.parseDouble(p[i]);
        return a;
    }
}
