/*
 * Stores vehicles and received SMS log entries in a local SQLite database, reached through one
 * process-wide helper built on SQLiteOpenHelper. Vehicles are written either by local row id
 * (addOrUpdateVehicle) or matched by server vehicle id (syncAddorUpdateVehicle). They are read
 * back as Vehicle objects by row id, by server id, or as the list of server-linked vehicles. Each
 * write runs in its own transaction that commits only once setTransactionSuccessful is reached, so
 * an unmatched or failing write is rolled back and only logged. Several readers close the shared
 * database handle when done, and the next getReadableDatabase or getWritableDatabase call reopens
 * it.
 */
package com.talralin.iforces.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talralin.iforces.data.SMSLog;
import com.talralin.iforces.data.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class VehicleDBHelper extends SQLiteOpenHelper {

    private static final String TAG = VehicleDBHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "revotrack.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which discards
     * every stored vehicle and log entry.
     */
    private static final int DATABASE_VERSION = 4;


    public static final String VEHICLE_TABLE = "vehicles";
    public static final String SMS_LOG_TABLE = "smsLog";

    /**
     * The single shared helper, created lazily inside the synchronized getInstance so that
     * concurrent first calls still produce only one instance.
     */
    private static VehicleDBHelper sInstance;

    /**
     * Static and reassigned on every getInstance call; onUpgrade reads it, which works because the
     * database can only be opened through an instance obtained from getInstance.
     */
    private static SettingsManager mSettingsManager;

    public static synchronized VehicleDBHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is used so the long-lived singleton keeps no reference to a
            // short-lived caller context.
            sInstance = new VehicleDBHelper(context.getApplicationContext());
        }

        // Runs on every call, not just the first, so the settings manager comes from the most
        // recent caller's context.
        mSettingsManager = SettingsManager.getInstance(context);

        return sInstance;
    }

    /**
     * Private so that callers must go through getInstance and share one helper.
     */
    private VehicleDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Both tables use this name for an INTEGER PRIMARY KEY column, which makes it the SQLite rowid
     * alias, so inserts that omit it get an id assigned automatically.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_RECEIVE_DATE_TIME = "receiveDateTime";

    //Vehicle
    public static final String COLUMN_VEHICLE_NAME = "vehicleName";
    public static final String COLUMN_NUMBER_PLATE = "numberPlate";
    public static final String COLUMN_VEHICLEIMAGE = "vehicleImage";
    public static final String COLUMN_SIMCARD = "simcard";
    public static final String COLUMN_SMSPASSWORD = "smsPassword";
    public static final String COLUMN_BLE_DEVICE_NAME = "bleDeviceName";
    public static final String COLUMN_BLE_MAC_ADDRESS = "bleMacAddress";
    public static final String COLUMN_BLE_PASSWORD = "blePassword";
    public static final String COLUMN_BLE_RSSI = "bleRSSI";
    public static final String COLUMN_BLE_PROXIMITY = "bleProximity";
    /**
     * The constant name differs from the stored column name, so any raw SQL must use
     * blePocketRSSI, not the constant's name.
     */
    public static final String COLUMN_BLE_MARGIN = "blePocketRSSI";
    public static final String COLUMN_SERVER_VEHICLE_ID = "serverVehicleId";

    //SMS LOG
    public static final String COLUMN_COMMAND = "command";
    public static final String COLUMN_BATTERY = "battery";
    public static final String COLUMN_SPEED = "speed";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LON = "lon";
    public static final String COLUMN_KEY_ON = "keyOn";


    // Database creation sql statement
    public static final String CREATE_VEHICLE_TABLE = "CREATE TABLE "
            + VEHICLE_TABLE + "(" + COLUMN_ID
            + " INTEGER PRIMARY KEY, "
            + COLUMN_VEHICLE_NAME + " TEXT, "
            + COLUMN_NUMBER_PLATE + " TEXT, "
            + COLUMN_VEHICLEIMAGE + " TEXT, "
            + COLUMN_BLE_DEVICE_NAME + " TEXT, "
            + COLUMN_BLE_MAC_ADDRESS + " TEXT, "
            + COLUMN_BLE_PASSWORD + " TEXT, "
            + COLUMN_BLE_RSSI + " INTEGER, "
            + COLUMN_BLE_PROXIMITY + " BOOLEAN, "
            + COLUMN_BLE_MARGIN + " INTEGER, "
            + COLUMN_SERVER_VEHICLE_ID + " TEXT, "
            + COLUMN_SIMCARD + " TEXT,"
            + COLUMN_SMSPASSWORD + " TEXT "
            + ")";

    /**
     * receiveDateTime is filled by SQLite with the current UTC time in 'YYYY-MM-DD HH:MM:SS' form,
     * because addSMSLog never sets it; deleteLogs3Months relies on that format for its comparison.
     */
    public static final String CREATE_SMS_LOG_TABLE = "CREATE TABLE "
            + SMS_LOG_TABLE + "(" + COLUMN_ID
            + " INTEGER PRIMARY KEY, "
            + COLUMN_RECEIVE_DATE_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
            + COLUMN_SIMCARD + " TEXT, "
            + COLUMN_COMMAND + " TEXT, "
            + COLUMN_BATTERY + " TEXT, "
            + COLUMN_SPEED + " TEXT,"
            + COLUMN_LAT + " TEXT,"
            + COLUMN_LON + " TEXT,"
            + COLUMN_KEY_ON + " TEXT"
            + ")";

    /**
     * Called by SQLiteOpenHelper only when the database file does not exist yet, and again from
     * onUpgrade after the tables are dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_VEHICLE_TABLE);
        db.execSQL(CREATE_SMS_LOG_TABLE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade ignores oldVersion and newVersion and always drops both tables, so no data
        // survives any version change.
        db.execSQL("DROP TABLE IF EXISTS " + VEHICLE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + SMS_LOG_TABLE);
        // The stored last-selected vehicle position would point at a deleted row, so it is reset
        // to 0.
        mSettingsManager.setLastSelectedVehicle(0);
        // Recreates both tables empty with the current schema.
        onCreate(db);
    }

    public void addOrUpdateVehicle(Vehicle mVehicle) {
        // A null row id sends the call down the insert branch, so this overload always adds a new
        // vehicle.
        addOrUpdateVehicle(mVehicle, null);
    }

    /**
     * vehicleID is the local row id as text; when it is given, the update commits only if exactly
     * one row matched, so an unknown id leaves the table unchanged without logging an error.
     */
    public void addOrUpdateVehicle(Vehicle mVehicle, String vehicleID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            values.put(COLUMN_VEHICLE_NAME, mVehicle.vehicleName);
            values.put(COLUMN_NUMBER_PLATE, mVehicle.numberPlate);
            values.put(COLUMN_SIMCARD, mVehicle.simcard);
            values.put(COLUMN_SMSPASSWORD, mVehicle.smsPassword);
            values.put(COLUMN_VEHICLEIMAGE, mVehicle.vehicleImage);

            // Together with the next check this always writes the server id column, storing SQL
            // NULL when it is absent. An update therefore clears any earlier server link and drops
            // the row from the IS NOT NULL server-vehicle queries.
            if (mVehicle.serverVehicleId != null)
                values.put(COLUMN_SERVER_VEHICLE_ID, mVehicle.serverVehicleId);

            if (mVehicle.serverVehicleId == null)
                values.putNull(COLUMN_SERVER_VEHICLE_ID);

            // BLE columns are written only when both name and MAC are present. Otherwise an update
            // keeps the row's existing BLE values and an insert leaves them NULL.
            if (mVehicle.bleDeviceName != null && mVehicle.bleMacAddress != null) {
                values.put(COLUMN_BLE_DEVICE_NAME, mVehicle.bleDeviceName);
                values.put(COLUMN_BLE_MAC_ADDRESS, mVehicle.bleMacAddress);
                values.put(COLUMN_BLE_PASSWORD, mVehicle.blePassword);
                values.put(COLUMN_BLE_RSSI, mVehicle.bleRSSI);
                values.put(COLUMN_BLE_MARGIN, mVehicle.bleMargin); //pocket
                values.put(COLUMN_BLE_PROXIMITY, mVehicle.bleProximity);
            }

            if (vehicleID != null) {
                // The id is bound to the placeholder rather than concatenated into the SQL text.
                int rows = db.update(VEHICLE_TABLE, values, COLUMN_ID + "= ?", new String[]{vehicleID});

                if (rows == 1) {
                    Log.d(TAG, "Updating Vehicle Success");
                    db.setTransactionSuccessful();
                }
            } else {
                Log.d(TAG, "Add New Vehicle Success");
                // insertOrThrow raises on failure instead of returning -1, so the catch below runs
                // and the transaction is rolled back.
                db.insertOrThrow(VEHICLE_TABLE, null, values);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            // Every exception is swallowed here, so callers cannot tell that the write failed.
            Log.e(TAG, "Error while trying to add vehicle to database");
        } finally {
            // endTransaction commits only if setTransactionSuccessful was called in this
            // transaction; otherwise everything done since beginTransaction is rolled back.
            db.endTransaction();
        }
    }

    /**
     * Upserts by server vehicle id instead of local row id. Unlike addOrUpdateVehicle, all BLE
     * columns are written unconditionally, so null BLE fields on the incoming vehicle overwrite
     * stored ones.
     */
    public void syncAddorUpdateVehicle(Vehicle mVehicle) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            values.put(COLUMN_VEHICLE_NAME, mVehicle.vehicleName);
            values.put(COLUMN_NUMBER_PLATE, mVehicle.numberPlate);
            values.put(COLUMN_SIMCARD, mVehicle.simcard);
            values.put(COLUMN_SMSPASSWORD, mVehicle.smsPassword);
            values.put(COLUMN_VEHICLEIMAGE, mVehicle.vehicleImage);
            values.put(COLUMN_SERVER_VEHICLE_ID, mVehicle.serverVehicleId);

            values.put(COLUMN_BLE_DEVICE_NAME, mVehicle.bleDeviceName);
            values.put(COLUMN_BLE_MAC_ADDRESS, mVehicle.bleMacAddress);
            values.put(COLUMN_BLE_PASSWORD, mVehicle.blePassword);
            values.put(COLUMN_BLE_RSSI, mVehicle.bleRSSI);
            values.put(COLUMN_BLE_PROXIMITY, mVehicle.bleProximity);
            values.put(COLUMN_BLE_MARGIN, mVehicle.bleMargin); //pocket


            // Every local row carrying this server id is updated, so if duplicates exist they all
            // receive the same values.
            int rows = db.update(VEHICLE_TABLE, values, COLUMN_SERVER_VEHICLE_ID + " = ?",
                    new String[]{String.valueOf(mVehicle.getServerVehicleId())});

            // No row carries this server id yet, so the same values are inserted as a new row with
            // a fresh local id.
            if (rows == 0) {
                Log.d(TAG, "Server vehicle dont exist. Adding to db.");
                db.insertOrThrow(VEHICLE_TABLE, null, values);
                db.setTransactionSuccessful();
            }else{
                Log.d(TAG, "Sync success");
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to add vehicle to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The three updateSingleColumn overloads differ only in the value type passed to
     * ContentValues.put. column must name an existing column of the vehicles table; otherwise the
     * update throws and is only logged. A null Integer stores NULL.
     */
    public void updateSingleColumn(String vehicleID, String column, Integer value) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(column, value);

            int rows = db.update(VEHICLE_TABLE, values, COLUMN_ID + "= ?",
                    new String[]{vehicleID});

            // Committing only on exactly one matched row means an unknown vehicleID writes
            // nothing.
            if (rows == 1) {
                Log.d(TAG, "Updating success : " + column + " with value =" + value);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to add vehicle to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The String overload, used for text columns such as names or addresses; a null value stores
     * NULL.
     */
    public void updateSingleColumn(String vehicleID, String column, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(column, value);

            int rows = db.update(VEHICLE_TABLE, values, COLUMN_ID + "= ?",
                    new String[]{vehicleID});

            if (rows == 1) {
                Log.d(TAG, "Updating success : " + column + " with value =" + value);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to add vehicle to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * ContentValues stores a boolean as 1 or 0, which the readers turn back into a boolean with
     * getInt > 0.
     */
    public void updateSingleColumn(String vehicleID, String column, boolean value) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(column, value);
            int rows = db.update(VEHICLE_TABLE, values, COLUMN_ID + "= ?",
                    new String[]{vehicleID});

            if (rows == 1) {
                Log.d(TAG, "Updating Success");
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.d(TAG, "Updating success : " + column + " with value =" + value);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Always inserts a new log row; receiveDateTime is omitted on purpose so the column default
     * stamps the time of insertion.
     */
    public void addSMSLog(SMSLog mSMSLog) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            values.put(COLUMN_SIMCARD, mSMSLog.simcard);
            values.put(COLUMN_COMMAND, mSMSLog.command);
            values.put(COLUMN_BATTERY, mSMSLog.battery);
            values.put(COLUMN_SPEED, mSMSLog.speed);
            values.put(COLUMN_LAT, mSMSLog.lat);
            values.put(COLUMN_LON, mSMSLog.lon);
            values.put(COLUMN_KEY_ON, mSMSLog.keyOn);

            Log.d(TAG, "Add New SMS Log Success");
            // Failures throw into the catch, which rolls the insert back and only logs.
            db.insertOrThrow(SMS_LOG_TABLE, null, values);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.d(TAG, "Error while trying to add sms log to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the current highest vehicle id. The MAX aggregate always yields exactly one row, so
     * the loop body runs once. On an empty table that row holds NULL.
     */
    public int getMaxId() {
        // For example, with ids 1, 3 and 7 this returns 7, and the next insert that omits id gets
        // 8.
        String query = "SELECT MAX(" + COLUMN_ID + ") AS max_id FROM " + VEHICLE_TABLE;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int id = 0;
        if (cursor.moveToFirst()) {
            do {
                id = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return id;
    }

    /**
     * Returns only the id and name columns with the cursor moved to its first row. The caller owns
     * the cursor and must close it; on an empty table the cursor has a count of 0.
     */
    public Cursor readData() {
        String[] allColumns = new String[]{COLUMN_ID,
                COLUMN_VEHICLE_NAME};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(VEHICLE_TABLE, allColumns, null, null, null,
                null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Deletes by local row id and returns true when at least one row was removed.
     */
    public boolean delete(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean deleteSuccessful = db.delete(VEHICLE_TABLE, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
        // Closes the shared handle; the next database call on this helper reopens it.
        db.close();
        return deleteSuccessful;
    }

    /**
     * Always returns a new Vehicle; when no row has this id its fields keep their defaults, so an
     * empty result looks like a blank vehicle. The local id is not copied into the result.
     */
    public Vehicle getVehicleDetails(String vehicleID) {
        Vehicle mVehicle = new Vehicle();

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Cursor vehicleCursor = db.rawQuery("SELECT " + COLUMN_ID + " _id,* FROM " + VEHICLE_TABLE + " WHERE " + COLUMN_ID + "= ?", new String[]{String.valueOf(vehicleID)});
            try {
                // id is the primary key, so at most one row matches and the loop body runs at most
                // once.
                if (vehicleCursor.moveToFirst()) {
                    do {
                        mVehicle.numberPlate = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_NUMBER_PLATE));
                        mVehicle.vehicleName = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_VEHICLE_NAME));
                        mVehicle.simcard = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_SIMCARD));
                        mVehicle.smsPassword = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_SMSPASSWORD));
                        mVehicle.vehicleImage = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_VEHICLEIMAGE));
                        mVehicle.bleDeviceName = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_BLE_DEVICE_NAME));
                        mVehicle.bleMacAddress = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_BLE_MAC_ADDRESS));
                        mVehicle.blePassword = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_BLE_PASSWORD));
                        mVehicle.bleRSSI = vehicleCursor.getInt(vehicleCursor.getColumnIndex(COLUMN_BLE_RSSI));
                        mVehicle.bleMargin = vehicleCursor.getInt(vehicleCursor.getColumnIndex(COLUMN_BLE_MARGIN));
                        // Turns the stored 1 or 0 back into a boolean.
                        mVehicle.bleProximity = vehicleCursor.getInt(vehicleCursor.getColumnIndex(COLUMN_BLE_PROXIMITY)) > 0;
                        mVehicle.serverVehicleId = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_SERVER_VEHICLE_ID));

                    } while (vehicleCursor.moveToNext());
                }
            } finally {
                try {
                    // Close failures are ignored so they cannot replace an exception thrown while
                    // reading.
                    vehicleCursor.close();
                } catch (Exception ignore) {
                }
            }
        } finally {
            try {
                db.close();
            } catch (Exception ignore) {
            }
        }

        return mVehicle;
    }

    /**
     * Looks a vehicle up by its server id; when several rows share that id, each pass of the loop
     * overwrites the fields, so the last row returned wins. No match yields a blank Vehicle.
     */
    public Vehicle getVehicleDetailsByServerId(String vehicleID) {
        Vehicle mVehicle = new Vehicle();

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Cursor vehicleCursor = db.rawQuery("SELECT * FROM " + VEHICLE_TABLE + " WHERE " + COLUMN_SERVER_VEHICLE_ID + "= ?", new String[]{String.valueOf(vehicleID)});
            try {
                if (vehicleCursor.moveToFirst()) {
                    do {
                        mVehicle.numberPlate = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_NUMBER_PLATE));
                        mVehicle.vehicleName = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_VEHICLE_NAME));
                        mVehicle.simcard = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_SIMCARD));
                        mVehicle.smsPassword = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_SMSPASSWORD));
                        mVehicle.vehicleImage = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_VEHICLEIMAGE));

                        mVehicle.bleDeviceName = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_BLE_DEVICE_NAME));
                        mVehicle.bleMacAddress = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_BLE_MAC_ADDRESS));
                        mVehicle.blePassword = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_BLE_PASSWORD));
                        mVehicle.bleRSSI = vehicleCursor.getInt(vehicleCursor.getColumnIndex(COLUMN_BLE_RSSI));
                        mVehicle.bleMargin = vehicleCursor.getInt(vehicleCursor.getColumnIndex(COLUMN_BLE_MARGIN));
                        mVehicle.bleProximity = vehicleCursor.getInt(vehicleCursor.getColumnIndex(COLUMN_BLE_PROXIMITY)) > 0;
                        mVehicle.serverVehicleId = vehicleCursor.getString(vehicleCursor.getColumnIndex(COLUMN_SERVER_VEHICLE_ID));


                    } while (vehicleCursor.moveToNext());
                }
            } finally {
                try {
                    vehicleCursor.close();
                } catch (Exception ignore) {
                }
            }
        } finally {
            try {
                db.close();
            } catch (Exception ignore) {
            }
        }

        return mVehicle;
    }

    /**
     * Builds a fresh Vehicle for each row that has a server id; local-only vehicles are skipped,
     * and an empty list is returned when none match.
     */
    public List<Vehicle> getAllServerVehicles() {
        List<Vehicle> vehicleList = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + VEHICLE_TABLE + " WHERE " + COLUMN_SERVER_VEHICLE_ID + " IS NOT NULL";

        SQLiteDatabase db = this.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            try {

                if (cursor.moveToFirst()) {
                    do {
                        Vehicle mVehicle = new Vehicle();
                        mVehicle.numberPlate = cursor.getString(cursor.getColumnIndex(COLUMN_NUMBER_PLATE));
                        mVehicle.vehicleName = cursor.getString(cursor.getColumnIndex(COLUMN_VEHICLE_NAME));
                        mVehicle.simcard = cursor.getString(cursor.getColumnIndex(COLUMN_SIMCARD));
                        mVehicle.smsPassword = cursor.getString(cursor.getColumnIndex(COLUMN_SMSPASSWORD));
                        mVehicle.vehicleImage = cursor.getString(cursor.getColumnIndex(COLUMN_VEHICLEIMAGE));

                        mVehicle.bleDeviceName = cursor.getString(cursor.getColumnIndex(COLUMN_BLE_DEVICE_NAME));
                        mVehicle.bleMacAddress = cursor.getString(cursor.getColumnIndex(COLUMN_BLE_MAC_ADDRESS));
                        mVehicle.blePassword = cursor.getString(cursor.getColumnIndex(COLUMN_BLE_PASSWORD));
                        mVehicle.bleRSSI = cursor.getInt(cursor.getColumnIndex(COLUMN_BLE_RSSI));
                        mVehicle.bleMargin = cursor.getInt(cursor.getColumnIndex(COLUMN_BLE_MARGIN));
                        mVehicle.bleProximity = cursor.getInt(cursor.getColumnIndex(COLUMN_BLE_PROXIMITY)) > 0;
                        mVehicle.serverVehicleId = cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_VEHICLE_ID));

                        // Each row gets its own Vehicle instance, unlike the single-object lookups
                        // above.
                        vehicleList.add(mVehicle);
                    } while (cursor.moveToNext());
                }
            } finally {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                }
            }
        } finally {
            try {
                // Closes the shared handle after the cursor; the helper reopens it on the next
                // call.
                db.close();
            } catch (Exception ignore) {
            }
        }


        return vehicleList;
    }

    /**
     * Returns one entry per vehicle row in table order, so duplicate SIM numbers are kept.
     */
    public List<String> getAllVehicleSimcardNumber() {
        List<String> simcardList = new ArrayList<>();
        String selectQuery = "SELECT " + COLUMN_SIMCARD + " FROM " + VEHICLE_TABLE;
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Index 0 is the only selected column, the SIM number.
                        String simcard = cursor.getString(0);
                        simcardList.add(simcard);
                    } while (cursor.moveToNext());
                }
            } finally {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                }
            }
        } finally {
            try {
                db.close();
            } catch (Exception ignore) {
            }
        }


        return simcardList;
    }

    //log management
    public void deleteLogs3Months() {
        Log.d(TAG, "Check and delete logs");

        SQLiteDatabase db = this.getWritableDatabase();

        // Both sides are UTC text in the same 'YYYY-MM-DD HH:MM:SS' form, so the string comparison
        // orders by time; a row received 91 days ago is removed and one received 89 days ago is
        // kept.
        String sql = "DELETE FROM " + SMS_LOG_TABLE + " WHERE " + COLUMN_RECEIVE_DATE_TIME + " <= datetime('now','-90 day')";
        db.execSQL(sql);
        db.close();
    }

    /**
     * Deletes every vehicle linked to a server id, keeps local-only vehicles, and returns how many
     * rows were removed.
     */
    public int removeServerVehicles() {
        SQLiteDatabase db = this.getWritableDatabase();
        int affected = db.delete(VEHICLE_TABLE, COLUMN_SERVER_VEHICLE_ID + " IS NOT NULL ", null);
        return affected;
    }
}
