/*
 * Reads and writes rows of the MonthlyDataSaver table that UsageDatabaseHelper creates. Each
 * public method opens a writable database, runs one query or change, and closes it in finally, so
 * no connection stays open between calls. Columns are read by position: 1 is dates, 2 Mobiles, 3
 * Wifis and 4 totals, following the create statement. The getAll methods each run the same
 * full-table select, and callers pair their results by index. Errors are logged, leaving an empty
 * list, 0.0 or no change.
 */
package com.qualavia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class UsageDatabase {


    private UsageDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;

    public UsageDatabase(Context context) {
        this.context = context;
        dbHelper = new UsageDatabaseHelper(this.context);
    }

    /**
     * A failure to close is swallowed, so callers never see an exception from the finally blocks.
     */
    private void closeDatabase() {
        try {
            database.close();
        } catch (Exception ex) {

        }
    }

    /**
     * If opening fails, database keeps its previous value, and the query that follows throws into
     * the caller's catch.
     */
    private void openDatabase() {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception ex) {

        }
    }

    public Double getMobileByDate(String date) {
        openDatabase();
        double usageKb = 0.0;
        try {
            Cursor c = database.rawQuery("SELECT * from " + "MonthlyDataSaver" + " WHERE dates  = ?", new String[]{date});

            // Every matching row overwrites usageKb, so the last row wins: two rows with 10 and 20
            // give 20. No match gives 0.0.
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                //returns double, adjust column index according to column you want to pick
                usageKb = c.getDouble(2);
                c.moveToNext();
            }
            c.close();
        } catch (Exception ex) {
            Log.e("exception", ex.getMessage());
        } finally {
            closeDatabase();
        }
        return usageKb;
    }


    //get All
    public List<String> getAllDates() {
        openDatabase();
        List<String> records = new ArrayList<>();
        try {
            Cursor c = database.rawQuery("select * from " + "MonthlyDataSaver", null);

            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                records.add(c.getString(1));
                c.moveToNext();
            }
            c.close();
        } catch (Exception ex) {
            Log.e("exception", ex.getMessage());
        } finally {
            closeDatabase();
        }
        return records;
    }

    // update record

    public void updateRecord(String date, String mobile, String wifi, String total)
    {
        openDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("Mobiles", mobile);
            cv.put("Wifis", wifi);
            cv.put("totals", total);


            // Changes every row whose dates equals the argument; when none match, nothing is
            // written and no row is inserted.
            database.update("MonthlyDataSaver", cv, "dates = ?", new String[]{date});

        } catch (Exception ex) {
            Log.e("exception", ex.getMessage());
        } finally {
            closeDatabase();
        }

    }

    /**
     * The context is used only for the toast, which appears and is followed by true whether or not
     * the delete succeeded.
     */
    public boolean deleteAll(Context context) {
        openDatabase();
        try {
            database.delete("MonthlyDataSaver", null, null);

        } catch (Exception ex) {
            Log.e("exception here", ex.getMessage());
        } finally {
            closeDatabase();
        }
        Toast.makeText(context, "Data Deleted", Toast.LENGTH_SHORT).show();
        return true;

    }

    public Double getWifiByDate(String date) {
        openDatabase();
        double usageKb = 0.0;

        try {
            Cursor c = database.rawQuery("SELECT * from " + "MonthlyDataSaver" + " WHERE dates  = ?", new String[]{date});

            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                // Same last-row-wins lookup as getMobileByDate, reading column 3 (Wifis).
                usageKb = c.getDouble(3);
                c.moveToNext();
            }
            c.close();
        } catch (Exception ex) {
            Log.e("exception", ex.getMessage());
        } finally {
            closeDatabase();
        }
        return usageKb;
    }


    //get All Totals
    public List<Double> getAllTotals() {
        openDatabase();
        List<Double> records = new ArrayList<>();
        try {
            Cursor c = database.rawQuery("select * from " + "MonthlyDataSaver", null);

            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                // Column 4 is totals, which has no declared type, so getDouble converts whatever
                // was stored.
                records.add(c.getDouble(4));
                c.moveToNext();
            }
            c.close();
        } catch (Exception ex) {
            Log.e("exception", ex.getMessage());
        } finally {
            closeDatabase();
        }
        return records;
    }

    // insert

    public void insertRecord(String dates, String mobiles, String wifis, String totals)
    {
        // No check for an existing row with the same dates, so repeated inserts add duplicates
        // that later lookups resolve to the last one.
        openDatabase();
        Log.e("data inster", ""+dates);
        try {
            ContentValues cv = new ContentValues();
            cv.put("dates", dates);
            cv.put("Mobiles", mobiles);
            cv.put("Wifis", wifis);
            cv.put("totals", totals);
            database.insert("MonthlyDataSaver", null, cv);
        } catch (Exception ex) {
            Log.e("exception", ex.getMessage());
        } finally {
            closeDatabase();
        }

    }

    public List<Double> getAllMobiles() {
        openDatabase();
        List<Double> records = new ArrayList<>();
        try {
            Cursor c = database.rawQuery("select * from " + "MonthlyDataSaver", null);

            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                records.add(c.getDouble(2));
                c.moveToNext();
            }
            c.close();
        } catch (Exception ex) {
            Log.e("exception", ex.getMessage());
        } finally {
            closeDatabase();
        }
        return records;
    }

    public List<Double> getAllWifis() {
        openDatabase();
        List<Double> records = new ArrayList<>();
        try {
            Cursor c = database.rawQuery("select * from " + "MonthlyDataSaver", null);

            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                records.add(c.getDouble(3));
                c.moveToNext();
            }
            c.close();
        } catch (Exception ex) {
            Log.e("exception", ex.getMessage());
        } finally {
            closeDatabase();
        }
        return records;
    }

}
