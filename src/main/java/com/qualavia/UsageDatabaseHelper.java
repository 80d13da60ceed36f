/*
 * Creates the schema of InternetDataBase.db: one MonthlyDataSaver table with an autoincrement id
 * and the columns dates, Mobiles, Wifis and totals, which UsageDatabase reads by position. Any
 * version change drops the table and recreates it, discarding its rows.
 */
package com.qualavia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UsageDatabaseHelper extends SQLiteOpenHelper {

    private static String databaseName = "InternetDataBase.db";
    private static int databaseVersion = 1;

    public UsageDatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table " + "MonthlyDataSaver" + " ( id integer primary key autoincrement, dates, Mobiles text, Wifis text ,  totals  );";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("Drop Table " + "MonthlyDataSaver");
        onCreate(db);

    }
}
