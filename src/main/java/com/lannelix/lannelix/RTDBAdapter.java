/*
 * Wraps one SQLiteDatabase opened through RTDatabase, so open() must run before any other method,
 * because each of them uses the database field it sets. Most methods lock on the adapter so that
 * calls from different threads run one at a time, while the NoSync variants skip that lock.
 * Cursors from the select methods are returned open and the caller must close them, as tableExists
 * does with its own.
 */
package com.lannelix.lannelix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class RTDBAdapter {
    private RTDatabase dbHelper;
    private Context context;
    public MainActivity parent = null;
    public SQLiteDatabase database;

    public RTDBAdapter(Context c){

        this.context = c;
    }

    /**
     * Creates a new helper on each call and returns this, so construction and open can be chained.
     */
    public RTDBAdapter open() throws SQLException {
        dbHelper = new RTDatabase(this.context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close(){
        database.close();
    }

    public void executeSQL(String pSql){
        synchronized(this){
            database.execSQL(pSql);
        }
    }

    public Cursor selectSQL(String pSql){
        Cursor cursor;
        synchronized(this){
            // Only the rawQuery call is locked; rows are read from the cursor after the lock is
            // released.
            cursor = database.rawQuery(pSql, null);
        }

        return cursor;
    }

    public void systemExecuteSQL(String pSql){
        synchronized(this){
            database.execSQL(pSql);
        }
    }

    public Cursor systemSelectSQL(String pSql){
        Cursor cursor;
        synchronized(this){
            cursor = database.rawQuery(pSql, null);
        }
        return cursor;
    }

    public long insert(String tableName, ContentValues contentValues){
        long rowId;
        synchronized(this){
            // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
            rowId = database.insert(tableName, null, contentValues);
        }
        return rowId;
    }

    public long insertNoSync(String tableName, ContentValues contentValues){
        return database.insert(tableName, null, contentValues);
    }

    public void update(String pTableName, ContentValues pContentVals, String pWhere){
        synchronized(this){
            // pWhere is raw SQL with no bound arguments, and a null pWhere updates every row.
            database.update(pTableName, pContentVals, pWhere, null);
        }
    }

    public void updateNoSync(String pTableName, ContentValues pContentVals, String pWhere){
        database.update(pTableName, pContentVals, pWhere, null);
    }

    public long replace(String tableName, ContentValues contentValues){
        long rowId;
        synchronized(this){
            // On a unique-key conflict the old row is deleted and the new one inserted; returns
            // the row id or -1.
            rowId = database.replace(tableName, null, contentValues);
        }
        return rowId;
    }

    public long replaceNoSync(String tableName, ContentValues contentValues){
        return database.replace(tableName, null, contentValues);
    }

    public boolean tableExists(String pTableName){
        Cursor cursor;
        String tableName = pTableName;
        // strip surrounding backticks from quoted names
        if (tableName.startsWith("`")) tableName = tableName.substring(1, tableName.length() - 1);
        // The name is bound as a parameter, so quotes inside it need no escaping.
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        cursor = database.rawQuery(query, new String[]{tableName});
        // A count of exactly 1 means a table with that name was found, so "`Items`" is looked up
        // as Items.
        boolean exists = cursor.getCount() == 1;
        cursor.close();
        return exists;
    }
}
