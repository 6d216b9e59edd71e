/*
 * Opens the app's SQLite database as a single shared helper built on the application context. The
 * file name comes from Common.getCurrentDBName. Creating the database, or any change of
 * DB_VERSION, drops every table, clears the city revisions saved in Settings and recreates the
 * tables empty. Raw queries go through a cached database handle that is reopened when it is
 * missing or closed.
 */
package ru.galleza.application.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    public static String DB_NAME = "galleza.database.db3";
    private static final String DROP_TABLE_PREFF = "DROP TABLE IF EXISTS ";
    /**
     * Raising this value makes the next open run onUpgrade, which deletes all local data,
     * including orders.
     */
    private static final int DB_VERSION = 36;

    /**
     * Built lazily by getInstance and then shared by every caller.
     */
    private static DatabaseHelper sInstance;

    /**
     * Cached handle reused by getCursor and replaced by upgradeDatabase; it may be closed behind
     * the helper's back, so callers check isOpen before use.
     */
    private SQLiteDatabase db;

    /**
     * The synchronized method and both nested blocks all lock the class monitor, which Java allows
     * to be locked again by the same thread, so the instance is created at most once. The log line
     * runs on every call, not only when the database is first opened.
     */
    public static synchronized DatabaseHelper getInstance() {
        synchronized (DatabaseHelper.class) {
            synchronized (DatabaseHelper.class) {
//			Use the application context, which will ensure that you don't accidentally leak an Activity's context.
                if (sInstance == null) {
                    sInstance = new DatabaseHelper(GallezaApp.getContext());
                }
            }
            LogUtils.e("DATABASE", "opened " + Thread.currentThread());
            return sInstance;
        }
    }


    /**
     * Logs the calling thread, then lets SQLiteOpenHelper close any database it has open.
     */
    @Override
    public synchronized void close() {
        LogUtils.e("DATABASE", "closed " + Thread.currentThread());
        super.close();
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private DatabaseHelper(Context context) {
        super(context, Common.getCurrentDBName(context), null, DB_VERSION);
    }

    /**
     * Closes the cached handle first, so getWritableDatabase opens the file again; that open is
     * where SQLiteOpenHelper runs onCreate or onUpgrade if the stored version differs from
     * DB_VERSION.
     */
    public void upgradeDatabase() throws IOException {
        if (db != null && db.isOpen())
            db.close();

        db = getWritableDatabase();

    }


    /**
     * The handle is reopened for reading if it is missing or closed. The result is null only if no
     * handle could be obtained. The caller owns the returned cursor and must close it, and the
     * query text runs as given, with no bound arguments.
     */
    public Cursor getCursor(String query) {
        if (db == null || !db.isOpen())
            db = getReadableDatabase();

        Cursor cursor = null;

        if (db != null)
            cursor = db.rawQuery(query, null);
        return cursor;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        createAll(db);
    }

    /**
     * City revisions in Settings are cleared before the tables are created, so that saved
     * revisions do not outlive the data of the tables being emptied.
     */
    private void createAll(SQLiteDatabase db) {
        Settings settings = new Settings(GallezaApp.getContext());

        settings.removeCityRevisions();

        createAllTables(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // any version change rebuilds the schema from scratch
        dropAll(db);
        // Dropping must come first, because these CREATE TABLE statements have no IF NOT EXISTS
        // and would fail on tables that still exist.
        createAll(db);
    }

    /**
     * The orders schema here is repeated in dropOnLogout, so a change to its columns must be made
     * in both places.
     */
    private void createAllTables(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE city (tId TEXT PRIMARY KEY,id INTEGER,name TEXT,country TEXT,code TEXT,revision INTEGER,sort INTEGER,phones TEXT, latitude REAL, longitude REAL, guid TEXT, region_id TEXT )");

        db.execSQL("CREATE TABLE office (id INTEGER PRIMARY KEY,name TEXT,metro TEXT,city_id BIGINT,revision INTEGER,comments TEXT,address TEXT,way TEXT,latitude REAL,longitude REAL,serviceList TEXT, guid TEXT)");

        db.execSQL("CREATE TABLE service (id INTEGER PRIMARY KEY,name TEXT,block_id INTEGER,revision INTEGER)");

        db.execSQL("CREATE TABLE rubric (id INTEGER PRIMARY KEY,title TEXT,sort INTEGER,color TEXT,type INTEGER,revision INTEGER,parent_id BIGINT,has_tests INTEGER,title_lower TEXT)");

        db.execSQL("CREATE TABLE test (id INTEGER PRIMARY KEY,title TEXT,  description TEXT,interpretation TEXT,indication TEXT,  preparation TEXT,composition TEXT,group_id BIGINT,  pricecode TEXT,method TEXT,type INTEGER,material TEXT,serviceList TEXT,   urgent INTEGER,revision INTEGER,sort INTEGER,title_lower TEXT,   description_lower TEXT, pricecode_lower TEXT, vnd INTEGER, covidTest INTEGER)");

        db.execSQL("CREATE TABLE price (id TEXT PRIMARY KEY,city_id INTEGER,revision INTEGER,price REAL,test_id INTEGER,period INTEGER,currency TEXT)");

        db.execSQL("CREATE TABLE preorderprice (pricecode TEXT PRIMARY KEY,guid TEXT, preorderPrice INTEGER, preorderAvailable INTEGER)");

        db.execSQL("CREATE TABLE workhour(monday TEXT, tuesday TEXT, wednesday TEXT, thursday TEXT, friday TEXT, saturday TEXT, sunday TEXT, service_id BIGINT, office_id BIGINT, description TEXT)");

        db.execSQL("CREATE TABLE revision (id Text PRIMARY KEY,name TEXT,revision INTEGER, city_id INTEGER)");

        db.execSQL("CREATE TABLE orders (id TEXT PRIMARY KEY,userSurname TEXT,userFirstName TEXT,userBirthDate TEXT,userMiddleName TEXT,orderDate TEXT,orderId TEXT,deadline TEXT,status TEXT,price REAL,country TEXT, visitId TEXT, orDate BIGINT)");
    }

    /**
     * Drops each table that createAllTables creates. IF EXISTS keeps a table that is already
     * missing from aborting the upgrade.
     */
    private void dropAll(SQLiteDatabase db) {
        db.execSQL(DROP_TABLE_PREFF + "city");
        db.execSQL(DROP_TABLE_PREFF + "office");
        db.execSQL(DROP_TABLE_PREFF + "service");
        db.execSQL(DROP_TABLE_PREFF + "rubric");
        db.execSQL(DROP_TABLE_PREFF + "test");
        db.execSQL(DROP_TABLE_PREFF + "preorderprice");
        db.execSQL(DROP_TABLE_PREFF + "price");
        db.execSQL(DROP_TABLE_PREFF + "workhour");
        db.execSQL(DROP_TABLE_PREFF + "revision");
        db.execSQL(DROP_TABLE_PREFF + "orders");
    }

    /**
     * Despite the name, this only deletes the rows; the preorderprice table and its schema stay in
     * place.
     */
    public void dropPreorderPrice(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + "preorderprice");
    }

    /**
     * Drops orders and recreates it empty with the same columns as in createAllTables; all other
     * tables are left untouched.
     */
    public void dropOnLogout(SQLiteDatabase db) {
        db.execSQL(DROP_TABLE_PREFF + "orders");
        db.execSQL("CREATE TABLE orders (id TEXT PRIMARY KEY,userSurname TEXT,userFirstName TEXT,userBirthDate TEXT,userMiddleName TEXT,orderDate TEXT,orderId TEXT,deadline TEXT,status TEXT,price REAL,country TEXT, visitId TEXT, orDate BIGINT)");
    }

}
