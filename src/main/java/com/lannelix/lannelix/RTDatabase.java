/*
 * SQLiteOpenHelper that places its database file under LannelixUtils.dbLocation. When the file is
 * first created it makes a system table with key, data and record-type columns and an errors table
 * with time and error columns, both guarded by IF NOT EXISTS.
 */
package com.lannelix.lannelix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RTDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "RTDatabase";
    private static final int DATABASE_VERSION = 1;

    private static final String SYSTEM_CREATE = "create table IF NOT EXISTS LannelixSystemTable " +
            "(keyfield text, datafield text, rectype text);";
    private static final String ERRORS_CREATE = "create table IF NOT EXISTS LannelixErrorsTable " +
            "(timefield text, error text);";

    public RTDatabase(Context context){
        // The path is dbLocation joined directly to the name, so any directory separator must
        // already end dbLocation.
        super(context, LannelixUtils.dbLocation + DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SYSTEM_CREATE);
        sqLiteDatabase.execSQL(ERRORS_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
