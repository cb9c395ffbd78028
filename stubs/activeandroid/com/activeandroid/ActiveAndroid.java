// Replaces ActiveAndroid (the ORM, not served here) with a small working stand-in.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns the database, transactions and per-table change observers. Tables are created on first
 * use of a model class, so no list of models is needed.
 */
public final class ActiveAndroid {
    private static final String DATABASE_NAME = "anpod.db";

    private static final Map<String, List<Runnable>> OBSERVERS =
            new HashMap<String, List<Runnable>>();
    private static final Set<String> CREATED_TABLES = new HashSet<String>();
    private static final ThreadLocal<Transaction> TRANSACTION = new ThreadLocal<Transaction>() {
        @Override
        protected Transaction initialValue() {
            return new Transaction();
        }
    };
    private static volatile SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    /**
     * Opens the database on the application context. Always closes and replaces an earlier
     * instance (each Robolectric test has a new Application) and forgets tables and observers.
     */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(app, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        synchronized (CREATED_TABLES) {
            CREATED_TABLES.clear();
        }
        synchronized (OBSERVERS) {
            OBSERVERS.clear();
        }
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
        TRANSACTION.get().successful = true;
    }

    /**
     * Ends the transaction. When the outermost one commits, observers of every table saved to
     * during it are told; on rollback they are not.
     */
    public static void endTransaction() {
        SQLiteDatabase db = getDatabase();
        Transaction tx = TRANSACTION.get();
        tx.failed |= !tx.successful;
        tx.successful = false;
        db.endTransaction();
        if (!db.inTransaction()) {
            TRANSACTION.remove();
            if (!tx.failed) {
                for (String table : tx.changedTables) {
                    dispatch(table);
                }
            }
        }
    }

    /** Calls observer (on the saving thread) after rows of the model's table are saved. */
    public static void registerObserver(Class<? extends Model> type, Runnable observer) {
        String table = Model.tableName(type);
        synchronized (OBSERVERS) {
            List<Runnable> list = OBSERVERS.get(table);
            if (list == null) {
                list = new ArrayList<Runnable>();
                OBSERVERS.put(table, list);
            }
            list.add(observer);
        }
    }

    public static void unregisterObserver(Class<? extends Model> type, Runnable observer) {
        synchronized (OBSERVERS) {
            List<Runnable> list = OBSERVERS.get(Model.tableName(type));
            if (list != null) {
                list.remove(observer);
            }
        }
    }

    /** Runs a select on the model's table; used by com.activeandroid.query.From. */
    public static <T extends Model> List<T> query(Class<T> type, String where, String[] args,
            String orderBy, String limit) {
        Cursor cursor = getDatabase(type).query(Model.tableName(type), null, where, args,
                null, null, orderBy, limit);
        try {
            List<T> rows = new ArrayList<T>(cursor.getCount());
            while (cursor.moveToNext()) {
                rows.add(Model.load(type, cursor));
            }
            return rows;
        } finally {
            cursor.close();
        }
    }

    static SQLiteDatabase getDatabase() {
        SQLiteOpenHelper current = helper;
        if (current == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return current.getWritableDatabase();
    }

    /** The database, with the model's table created if needed. */
    static SQLiteDatabase getDatabase(Class<? extends Model> type) {
        SQLiteDatabase db = getDatabase();
        String table = Model.tableName(type);
        synchronized (CREATED_TABLES) {
            if (!CREATED_TABLES.contains(table)) {
                db.execSQL(Model.createTableSql(type));
                // A rollback would undo the CREATE, so only remember it outside transactions.
                if (!db.inTransaction()) {
                    CREATED_TABLES.add(table);
                }
            }
        }
        return db;
    }

    /** Tells the table's observers now, or when this thread's transaction commits. */
    static void notifyChange(SQLiteDatabase db, String table) {
        if (db.inTransaction()) {
            TRANSACTION.get().changedTables.add(table);
        } else {
            dispatch(table);
        }
    }

    private static void dispatch(String table) {
        List<Runnable> copy;
        synchronized (OBSERVERS) {
            List<Runnable> list = OBSERVERS.get(table);
            if (list == null) {
                return;
            }
            copy = new ArrayList<Runnable>(list);
        }
        for (Runnable observer : copy) {
            observer.run();
        }
    }

    /** Per-thread state of the open ActiveAndroid transaction. */
    private static final class Transaction {
        final Set<String> changedTables = new HashSet<String>();
        boolean successful;
        boolean failed;
    }
}
