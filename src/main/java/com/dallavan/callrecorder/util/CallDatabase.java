/*
 * Keeps the recorded calls in one SQLite table behind a process-wide helper. getInstance builds
 * the helper once, and the framework calls onCreate to make the table when the file is first
 * created. insert adds a CallRecord as a row, and updateName rewrites one row's name by its id.
 */
package com.dallavan.callrecorder.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallavan.callrecorder.model.CallRecord;

/** The recorded calls, one row each. */
public class CallDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "call_records.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "call_records";

    private static CallDatabase instance;

    public static synchronized CallDatabase getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to whichever
            // activity or service asked first.
            instance = new CallDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private CallDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT,"
                + " name TEXT, call_type INTEGER, time INTEGER, file_path TEXT, duration INTEGER, date TEXT)");
    }

    /**
     * This is empty, so a column change in onCreate reaches only a newly created database file,
     * even if DATABASE_VERSION rises.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Returns the new row's id. */
    public long insert(CallRecord record) {
        ContentValues values = new ContentValues();
        values.put("phone_number", record.getPhoneNumber());
        values.put("name", record.getName());
        values.put("call_type", record.getCallType());
        values.put("time", record.getTime());
        values.put("file_path", record.getFilePath());
        values.put("duration", record.getDuration());
        values.put("date", record.getDate());
        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be added.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public void updateName(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // An id that matches no row updates nothing, and nothing reports it.
        getWritableDatabase().update(TABLE, values, "id = ?", new String[] {String.valueOf(id)});
    }
}
