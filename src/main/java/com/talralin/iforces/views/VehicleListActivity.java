/*
 * Lists the rows of the vehicles table through a cursor adapter, with an empty-text view shown
 * when there are none. The add button opens the edit screen without extras, which selects add
 * mode. A row click opens it with that row's id and an "Editing <name>" title. The cursor is
 * opened in onCreate, replaced by a fresh query in onRestart when returning from the edit screen,
 * and released in onDestroy.
 */
package com.talralin.iforces.views;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talralin.iforces.R;
import com.talralin.iforces.adapter.VehicleCursorAdapter;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;

public class VehicleListActivity extends BaseActivity {

    private final static String TAG = VehicleListActivity.class.getSimpleName();
    private Button mAddVehicle;
    private ArrayAdapter<String> mVehiclesAdapter;
    private VehicleDBHelper mVehicleDBHelper;
    private ListView mListView;
    private SettingsManager mSettingsManager;

    @Override
    protected void onStart() {
        super.onStart();
        // Assigned here rather than in onCreate; the click and menu handlers that use it run only
        // after onStart.
        mSettingsManager = SettingsManager.getInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.vehicle_list));

        mAddVehicle = (Button) findViewById(R.id.addVehicle);
        mAddVehicle.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               mSettingsManager.setAppStatus(true);
                                               Intent intent = new Intent(VehicleListActivity.this, VehicleAddUpdateActivity.class);
                                               startActivity(intent);
                                           }
                                       }
        );
        mVehicleDBHelper = VehicleDBHelper.getInstance(this);
        SQLiteDatabase database = mVehicleDBHelper.getWritableDatabase();

        // CursorAdapter needs an _id column, so id is aliased to _id. The "*" keeps the original
        // id column, which is read on click. The query runs again in onRestart.
        Cursor vehicleCursor = database.rawQuery("SELECT id _id,* FROM vehicles", null);
        mListView = (ListView) findViewById(R.id.listview_vehicles);
        VehicleCursorAdapter adapter = new VehicleCursorAdapter(this, vehicleCursor, 0);
        mListView.setAdapter(adapter);

        TextView emptyText = (TextView) findViewById(R.id.emptyText);
        mListView.setEmptyView(emptyText);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                             @Override
                                             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                 mSettingsManager.setAppStatus(true);
                                                 // The adapter returns its cursor moved to the
                                                 // clicked row, so columns are read from that
                                                 // position.
                                                 Cursor cursor = (Cursor) mListView.getItemAtPosition(position);
                                                 // Reads the original id column as a string, because
                                                 // the edit screen expects "vehicle_id" as a String
                                                 // extra.
                                                 String vehicle_id = cursor.getString(cursor.getColumnIndex("id"));
                                                 String vehicle_name = cursor.getString(cursor.getColumnIndex("vehicleName"));
                                                 Intent intent = new Intent(getApplicationContext(), VehicleAddUpdateActivity.class);
                                                 intent.putExtra("vehicle_id", vehicle_id);
                                                 intent.putExtra("title", "Editing " + vehicle_name);
                                                 startActivity(intent);
                                             }
                                         }
        );
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from adding or editing a vehicle: read the rows again (the old cursor is closed).
        ((VehicleCursorAdapter) mListView.getAdapter()).changeCursor(mVehicleDBHelper.getWritableDatabase().rawQuery("SELECT id _id,* FROM vehicles", null));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((VehicleCursorAdapter) mListView.getAdapter()).changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onOptionsItemSelected(item);
                // Closes the list without an exit animation; the value returned is still whatever
                // the superclass reports.
                this.finish();
                overridePendingTransition(0, 0);

                mSettingsManager.setAppStatus(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
