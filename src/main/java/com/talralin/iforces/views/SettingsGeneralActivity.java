/*
 * Runs the general settings screen. Two switches show and write back boolean settings kept by the
 * SettingsManager singleton. Two rows open the change-password and vehicle-log screens through one
 * shared click listener.
 */
package com.talralin.iforces.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.talralin.iforces.R;
import com.talralin.iforces.manager.SettingsManager;

/**
 * General settings: require-password and notification-bar switches, change password, vehicle logs.
 */
public class SettingsGeneralActivity extends BaseActivity {

    /**
     * Fetched in onCreate and only read by the listeners afterwards, so it is set before any
     * switch or row can fire.
     */
    private SettingsManager mSettingsManager;

    private Switch mRequirePasswordSwitch;
    private Switch mNotificationBarSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_general);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.settings_general_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSettingsManager = SettingsManager.getInstance(this);

        mRequirePasswordSwitch = (Switch) findViewById(R.id.switch_require_password);
        // The stored value is applied before the listener is attached, so loading it does not
        // trigger a write back to the settings.
        mRequirePasswordSwitch.setChecked(mSettingsManager.getRequirePassword());
        mRequirePasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once; the screen has no separate save step.
                mSettingsManager.setRequirePassword(isChecked);
            }
        });

        mNotificationBarSwitch = (Switch) findViewById(R.id.switch_notification_bar);
        mNotificationBarSwitch.setChecked(mSettingsManager.getNotificationBar());
        mNotificationBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettingsManager.setNotificationBar(isChecked);
            }
        });

        LinearLayout changePassword = (LinearLayout) findViewById(R.id.layout_change_password);
        // Both rows share one listener, which tells them apart by view id.
        changePassword.setOnClickListener(onClickListener);
        LinearLayout vehicleLogs = (LinearLayout) findViewById(R.id.layout_vehicle_logs);
        vehicleLogs.setOnClickListener(onClickListener);
    }

    /**
     * As a field initializer this exists before onCreate attaches it. It touches mSettingsManager
     * only when clicked, and by then onCreate has set it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.layout_change_password:
                    // setAppStatus(true) is called right before startActivity in both branches, so
                    // it is in effect when the next screen starts.
                    mSettingsManager.setAppStatus(true);
                    intent = new Intent(SettingsGeneralActivity.this, SettingsGeneralPasswordActivity.class);
                    startActivity(intent);
                    break;
                case R.id.layout_vehicle_logs:
                    mSettingsManager.setAppStatus(true);
                    intent = new Intent(SettingsGeneralActivity.this, SMSLogActivity.class);
                    startActivity(intent);
                    break;
                // A click from any other view id does nothing.
                default:
                    break;
            }
        }
    };
}
