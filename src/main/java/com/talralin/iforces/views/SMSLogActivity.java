/*
 * Shows the most recent vehicle SMS log entries in a RecyclerView with dividers and an up button.
 * onCreate builds the list synchronously through getData. getData first purges old logs, then
 * joins smsLog to vehicles on simcard and fetches the newest 100 rows. It turns each row into an
 * SMSLog, reformatting the stored GMT timestamp into local day-first form.
 */
package com.talralin.iforces.views;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.talralin.iforces.DividerItemDecoration;
import com.talralin.iforces.R;
import com.talralin.iforces.adapter.SMSLogsAdapter;
import com.talralin.iforces.data.SMSLog;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SMSLogActivity extends BaseActivity {
    private static final String TAG = SMSLogActivity.class.getSimpleName();
    private VehicleDBHelper mVehicleDBHelper;
    private SettingsManager mSettingsManager;

    @Override
    protected void onStart() {
        super.onStart();
        mSettingsManager = SettingsManager.getInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Vehicle Logs");

        RecyclerView rvLogs = (RecyclerView) findViewById(R.id.rvLogs);
        // getData runs on the calling thread, so the database purge and query finish before the
        // screen is laid out.
        SMSLogsAdapter adapter = new SMSLogsAdapter(getData());
        rvLogs.setAdapter(adapter);
        rvLogs.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        rvLogs.addItemDecoration(itemDecoration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public List<SMSLog> getData(){
        Log.d(TAG,"get data");
        List<SMSLog> data = new ArrayList<>();
        // The purge below runs before the read opens, so the query sees the table as it is after
        // the purge.
        mVehicleDBHelper = VehicleDBHelper.getInstance(this);

        //delete logs older than 3 months
        mVehicleDBHelper.deleteLogs3Months();

        SQLiteDatabase db = mVehicleDBHelper.getReadableDatabase();
        // This is an inner join on simcard, so a log with no matching vehicle is left out, and a
        // simcard shared by two vehicles yields that log twice. Sorting uses datetime() on the
        // stored text, and LIMIT keeps only the 100 newest rows.
        String rawQuery = "SELECT s.*, v.vehicleName FROM smsLog AS s, vehicles AS v " +
                "WHERE s.simcard = v.simcard ORDER BY datetime(s.receiveDateTime) DESC LIMIT 100";

        Cursor c;
        c = db.rawQuery(rawQuery, null);
        // looping through all rows and adding to list
        if (c != null) {
            Log.d(TAG,"c not null");
            while (c.moveToNext()) {
                Log.d(TAG, "move to next");
                SMSLog log = new SMSLog();

                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing
                // from the result. In that case the loop stops and the cursor below is not closed.
                String start_dt = c.getString(c.getColumnIndexOrThrow("receiveDateTime"));
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // The stored text is read as GMT, while newFormat uses the device's default zone.
                // For example, 14:30 in storage shows as 16:30 on a device two hours ahead of GMT.
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date;
                try {
                    date = df.parse(start_dt);
                    SimpleDateFormat newFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                    log.receiveDateTime = newFormat.format(date);
                } catch (ParseException e) {
                    // If parsing fails, the row is still added, with receiveDateTime left at
                    // whatever SMSLog sets by default.
                    Log.e(TAG, "Parsing datetime failed", e);
                }


                log.vehicleName = c.getString(c.getColumnIndexOrThrow("vehicleName"));
                log.simcard = c.getString(c.getColumnIndexOrThrow("simcard"));
                log.command = c.getString(c.getColumnIndexOrThrow("command"));
                // Any positive stored value counts as key on: 1 gives true, while 0 or a negative
                // value gives false.
                log.keyOn = (c.getInt(c.getColumnIndexOrThrow("keyOn"))>0);
                log.battery = c.getDouble(c.getColumnIndexOrThrow("battery"));
                log.speed = c.getInt(c.getColumnIndexOrThrow("speed"));
                log.lat = c.getDouble(c.getColumnIndexOrThrow("lat"));
                log.lon = c.getDouble(c.getColumnIndexOrThrow("lon"));
                data.add(log);
            }
            // Reached only when the loop ends normally. The list holds plain objects, so it does
            // not depend on the cursor after this point.
            c.close();
        } else {
            Log.d(TAG,"c is null");
        }
        Log.d(TAG,"data :" + data);
        return data;
    }
}
