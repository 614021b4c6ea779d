/*
 * Shows the settings menu. onCreate sets up the layout and toolbar, fetches the shared
 * SettingsManager and then calls initView, which binds each menu row to one click listener. The
 * account row starts hidden and becomes visible and clickable only if the manager reports a server
 * login when the screen is created. Each click calls setAppStatus(true) on the manager and then
 * opens the screen for that row.
 */
package com.talralin.iforces.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.talralin.iforces.R;
import com.talralin.iforces.manager.SettingsManager;

public class SettingsActivity extends BaseActivity {

    private String TAG = SettingsActivity.class.getSimpleName();

    private LinearLayout mLayoutVehicle;
    private LinearLayout mLayoutServer;
    private LinearLayout mLayoutSecurity;
    private LinearLayout mLayoutAccount;
    private LinearLayout mLayoutCommunication;

    private SettingsManager mSettingsManager;
    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"Activity Settings onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shows the toolbar's up arrow and relies on setSupportActionBar having run on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be set before initView runs, because initView reads the login state from it.
        mSettingsManager = SettingsManager.getInstance(this);

        // Setup Views
        initView();
    }

    private void initView() {
        mLayoutAccount = (LinearLayout) findViewById(R.id.layout_account);
        // Hidden first so a logged-out user never sees the row; INVISIBLE still keeps its space in
        // the layout.
        mLayoutAccount.setVisibility(View.INVISIBLE);

        mLayoutVehicle = (LinearLayout) findViewById(R.id.layout_vehicle);
        mLayoutVehicle.setOnClickListener(onClickListener);

        mLayoutServer = (LinearLayout) findViewById(R.id.layout_server);
        mLayoutServer.setOnClickListener(onClickListener);
        mLayoutSecurity = (LinearLayout) findViewById(R.id.layout_general);
        mLayoutSecurity.setOnClickListener(onClickListener);

        // The login state is read only once, here; nothing in onStart or in the click handler
        // checks it again.
        if(mSettingsManager.getServerIsLoggedIn()) {
            mLayoutAccount.setVisibility(View.VISIBLE);
            mLayoutAccount.setOnClickListener(onClickListener);
        }
    }

    /**
     * One listener serves every row and picks the branch by the clicked view's id. Each branch
     * sets the app status to true before starting its activity, so the manager is updated before
     * the next screen is launched.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.layout_server:
                    mSettingsManager.setAppStatus(true);
                    intent = new Intent(SettingsActivity.this, ServerActivity.class);
                    startActivity(intent);
                    break;
                case R.id.layout_vehicle:
                    mSettingsManager.setAppStatus(true);
                    intent = new Intent(SettingsActivity.this, VehicleListActivity.class);
                    startActivity(intent);
                    break;
                case R.id.layout_general:
                    mSettingsManager.setAppStatus(true);
                    intent = new Intent(SettingsActivity.this, SettingsGeneralActivity.class);
                    startActivity(intent);
                    break;
                case R.id.layout_account:
                    mSettingsManager.setAppStatus(true);
                    intent = new Intent(SettingsActivity.this, AccountListActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };
}
