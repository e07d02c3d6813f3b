/*
 * Stores one row per trip in the trip_status table, keyed by tdid. Both write methods build the
 * shared columns in tripValues, and a pick adds three fields of its own. Each write is an insert
 * with CONFLICT_REPLACE, so writing a trip again replaces its whole row. Columns the new write
 * leaves out, such as milage on a non-pick status, become null.
 */
package com.ellavio.nemt_cloud.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the status of each trip, as the driver last set it, online or offline.
 */
public class NEMTCloudDBHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "NEMTCloud.db";
    /**
     * Raising this number makes onUpgrade drop and rebuild the table, which loses every stored
     * status.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_TRIP_STATUS = "trip_status";

    public NEMTCloudDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tdid as primary key is what lets the replace-on-conflict insert keep a single row per
        // trip. Every column is TEXT, so statuses and mileage are stored as strings.
        db.execSQL("CREATE TABLE " + TABLE_TRIP_STATUS + " (tdid TEXT PRIMARY KEY, status TEXT, cluster_id TEXT,"
                + " drp_add TEXT, pck_add TEXT, milage TEXT, mode TEXT, timestamp TEXT, waittime TEXT, extra TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIP_STATUS);
        onCreate(db);
    }

    /** Writes a pick of the trip: its status, the start mileage and the driver's wait time. */
    public void UpdateDBTripPickStatus(String status, String tdid, String cluster_id, String drp_add, String milage,
                                       String mode, String timestamp, String waittime, String pck_add, String extra) {
        // Starts from the shared columns and adds the pick-only fields on top.
        ContentValues values = tripValues(status, tdid, cluster_id, drp_add, mode, timestamp, pck_add);
        values.put("milage", milage);
        values.put("waittime", waittime);
        values.put("extra", extra);
        writeTrip(values);
    }

    /** Writes any other status of the trip. */
    public void UpdateDBTripStatusArr(String status, String tdid, String cluster_id, String drp_add, String mode,
                                      String timestamp, String pck_add) {
        // milage, waittime and extra are left out, so replacing a picked trip's row clears them.
        writeTrip(tripValues(status, tdid, cluster_id, drp_add, mode, timestamp, pck_add));
    }

    private ContentValues tripValues(String status, String tdid, String cluster_id, String drp_add, String mode,
                                     String timestamp, String pck_add) {
        ContentValues values = new ContentValues();
        values.put("tdid", tdid);
        values.put("status", status);
        values.put("cluster_id", cluster_id);
        values.put("drp_add", drp_add);
        values.put("pck_add", pck_add);
        values.put("mode", mode);
        values.put("timestamp", timestamp);
        return values;
    }

    private void writeTrip(ContentValues values) {
        // On first use getWritableDatabase creates the database and runs onCreate. A row with an
        // existing tdid is deleted and the new one inserted in its place.
        getWritableDatabase().insertWithOnConflict(TABLE_TRIP_STATUS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
