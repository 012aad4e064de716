/*
 * Wraps the SQLite file calllogs.db behind a helper and thin update, delete, query and insert
 * methods. open() must run first: it stores the writable database in the database field, which
 * every other method uses. Callers close it through the public helper field when they are done.
 * The nested helper creates five tables on first use and drops and recreates all of them when the
 * schema version changes.
 */
package com.selsafen.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAccess
{
    public final class DbOpenHelper extends SQLiteOpenHelper
    {

        @Override
        public final void onCreate(SQLiteDatabase sqlitedatabase)
        {
            // contacts_log is the table CallLogStore reads and writes. phone_book is the table
            // whose status column SipEngine.updatePhoneStatus sets to online or offline.
            sqlitedatabase.execSQL("create table contacts_log (_id integer primary key autoincrement,contact_id text, flag integer, noOfTimes integer, contactName text, time long, loggedHost text, totalMin text);");
            sqlitedatabase.execSQL("create table phone_book (_id integer primary key autoincrement,fname text, phno integer, status text);");
            sqlitedatabase.execSQL("create table im_messages (_id integer primary key autoincrement,from_no text, to_no text, type text, msg text, status text);");
            sqlitedatabase.execSQL("create table sms_history(_id integer primary key autoincrement, from_no text, to_no text, msg text, delivery_status, time long)");
            sqlitedatabase.execSQL("create table opcode(_id integer primary key autoincrement, opcode text,userName text, serverSent text, time long)");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
        {
            // Every table is dropped before onCreate runs again, so all stored rows are lost on
            // any version change.
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS contacts_log");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS phone_book");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS im_messages");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS sms_history");
            sqlitedatabase.execSQL("DROP TABLE IF EXISTS opcode");
            onCreate(sqlitedatabase);
        }

        DbOpenHelper(Context context)
        {
            // The version number is 6. Raising it makes existing databases go through onUpgrade,
            // which clears them.
            super(context, "calllogs.db", null, 6);
        }
    }


    private final Context context;
    public final DbOpenHelper helper;
    /**
     * This is null until open() runs, and update, delete, query and insert all dereference it.
     */
    private SQLiteDatabase database;


    public DbAccess(Context context)
    {
        this.context = context;
        helper = new DbOpenHelper(this.context);
    }

    public final int update(String tableName, ContentValues values, String whereClause, String[] whereArgs)
    {
        return database.update(tableName, values, whereClause, whereArgs);
    }

    public final int delete(String tableName, String whereClause)
    {
        // No where arguments are passed, so any values have to be written into the whereClause
        // text itself.
        return database.delete(tableName, whereClause, null);
    }

    public final Cursor query(String query)
    {
        return database.rawQuery(query, null);
    }

    public final Cursor query(String query, String[] args)
    {
        return database.rawQuery(query, args);
    }

    public final DbAccess open()
    {
        // The first call creates the file and runs onCreate. Later calls reopen the same database
        // after helper.close().
        database = helper.getWritableDatabase();
        return this;
    }

    public final void insert(String tableName, ContentValues values)
    {
        database.insert(tableName, null, values);
    }
}
