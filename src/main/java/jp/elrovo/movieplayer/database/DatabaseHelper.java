/*
 * Owns the app's single SQLite connection. getInstance builds one helper per process, and onCreate
 * and onUpgrade keep the history_data and history_item schemas at version 7. openWrite or openRead
 * store the open database in mDb. The transaction, insert, update, delete and query wrappers all
 * act on that shared mDb, so one of the open methods must run before them or they throw
 * NullPointerException. Each open of an already-open handle takes an extra reference, which close
 * gives back.
 */
package jp.elrovo.movieplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import timber.log.Timber;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteDatabase.insert, which consults it only when the ContentValues are empty.
     */
    private String nullColumnHack = "NOT FOUND";
    public SQLiteDatabase mDb = null;
    public static final String DATABASE_NAME = "sumapura.db";
    /**
     * Second access key; the model queries that take an AR flag also return rows stored under this
     * key.
     */
    public static final String ACCESS_KEY_AR = "ar";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so each increase
     * needs a matching oldVersion block there.
     */
    public static final int DATABASE_VERSION = 7; // ※現在DBのバージョンを設定

    private static DatabaseHelper INSTANCE = null;



    private DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    /**
     * Synchronized lazy creation: the first caller's context and factory build the only instance,
     * and arguments from later calls are ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context, SQLiteDatabase.CursorFactory factory) {
        if (INSTANCE == null) {
            INSTANCE = new DatabaseHelper(context, factory);
        }

        return INSTANCE;
    }

    /**
     * Runs only for a brand-new database and builds the full version-7 schema directly, so such a
     * database does not go through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // データベースの作成
        createTableHistoryData(db);
        createTableHistoryItem(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Blocks are cumulative and run in order: a version 3 database runs all four blocks, while
        // a version 6 database runs only the last; no block alters history_item.
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + HistoryDataModel.TABLE_NAME + " ADD " + HistoryDataModel.AUTO_LINK + " text DEFAULT null");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE " + HistoryDataModel.TABLE_NAME + " ADD " + HistoryDataModel.DELETED + " boolean DEFAULT 'false'");
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE " + HistoryDataModel.TABLE_NAME + " ADD " + HistoryDataModel.PINCODE_FROM_DATE + " INTEGER");
            db.execSQL("ALTER TABLE " + HistoryDataModel.TABLE_NAME + " ADD " + HistoryDataModel.PINCODE_TO_DATE + " INTEGER");
            db.execSQL("ALTER TABLE " + HistoryDataModel.TABLE_NAME + " ADD " + HistoryDataModel.PLAY_FROM_DATE + " INTEGER");
            db.execSQL("ALTER TABLE " + HistoryDataModel.TABLE_NAME + " ADD " + HistoryDataModel.PLAY_TO_DATE + " INTEGER");
            db.execSQL("ALTER TABLE " + HistoryDataModel.TABLE_NAME + " ADD " + HistoryDataModel.DOWNLOADED + " boolean DEFAULT 'false'");
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE " + HistoryDataModel.TABLE_NAME + " ADD " + HistoryDataModel.ALBUM + " text DEFAULT null");
        }
    }

    private void createTableHistoryData(SQLiteDatabase db) {
        // データベースの作成
        Timber.d("createTableHistoryData");

        db.execSQL(HistoryDataModel.SQL_CREATE);
    }

    private void createTableHistoryItem(SQLiteDatabase db) {
        // データベースの作成
        Timber.d("createTableHistoryItem");

        db.execSQL(HistoryItemModel.SQL_CREATE);
    }

    /**
     * SQL_DROP has no IF EXISTS, so the table must exist when this runs.
     */
    private void dropTableHistoryData(SQLiteDatabase db) {
        Timber.d("dropTableHistoryData");

        db.execSQL(HistoryDataModel.SQL_DROP);
    }

    private void dropTableHistoryItem(SQLiteDatabase db) {
        Timber.d("dropTableHistoryItem");

        db.execSQL(HistoryItemModel.SQL_DROP);
    }

    public SQLiteDatabase getDb() {
        return this.mDb;
    }

    /**
     * Reuses mDb when it is open and writable, taking one more reference; otherwise asks the
     * helper for a writable database. If that throws, the exception is printed and the previous
     * mDb, possibly null or closed, is returned.
     */
    public SQLiteDatabase openWrite() {
        if( this.mDb == null ) {
            try {
                this.mDb = getWritableDatabase();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } else {
            if( !this.mDb.isOpen() || this.mDb.isReadOnly() ) {
                try {
                    this.mDb = getWritableDatabase();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            } else {
                this.mDb.acquireReference();
            }
        }
        return this.mDb;
    }

    /**
     * Same as openWrite, except that any open handle is reused, even a writable one, so a read
     * open never replaces an open writable connection.
     */
    public SQLiteDatabase openRead() {
        if( this.mDb == null ) {
            try {
                this.mDb = getReadableDatabase();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        } else {
            if( !this.mDb.isOpen() ) {
                try {
                    this.mDb = getReadableDatabase();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            } else {
                this.mDb.acquireReference();
            }
        }
        return this.mDb;
    }

    /**
     * Requires mDb set by an open method; begin, setTransactionSuccessful and end pair as in
     * SQLiteDatabase, and ending without marking success rolls the work back.
     */
    public void beginTransaction() {
        this.mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        this.mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        this.mDb.endTransaction();
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails; callers in the models test
     * for -1.
     */
    public long insert(String tableName, ContentValues values) {
        return this.mDb.insert(tableName, this.nullColumnHack, values);
    }

    public void delete(String tableName, String whereClause, String[] whereArgs) {
        this.mDb.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows changed, so 0 means no row matched whereClause.
     */
    public long update(String tableName, ContentValues values, String whereClause,
                       String[] whereArgs) {
        return this.mDb.update(tableName, values, whereClause, whereArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return this.mDb.rawQuery(sql, selectionArgs);
    }

    public void execQuery(String sql, String[] bindArgs) {
        this.mDb.execSQL(sql, bindArgs);
    }

    /**
     * Closes mDb only, releasing one reference, and does not call super.close(). The handle really
     * closes once every open has been matched: after three openWrite or openRead calls on the same
     * open handle, three close calls are needed.
     */
    @Override
    public void close() {
        this.mDb.close();
    }

}
