/*
 * Shows stored SMS log entries as rows with vehicle name, SIM card, receive time, key state,
 * command, battery and speed, each with two buttons. Show on map posts a LocationEvent built from
 * that row on the default EventBus, marks the app status in SettingsManager and closes the hosting
 * activity. Copy location puts the row's coordinates on the clipboard as plain text. Context and
 * settings are taken from the parent whenever a holder is created and are shared by all rows.
 */
package com.talralin.iforces.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talralin.iforces.R;
import com.talralin.iforces.data.LocationEvent;
import com.talralin.iforces.data.SMSLog;
import com.talralin.iforces.manager.SettingsManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SMSLogsAdapter extends RecyclerView.Adapter<SMSLogsAdapter.ViewHolder> {

    public static final String TAG = SMSLogsAdapter.class.getSimpleName();

    private List<SMSLog> mLogs;
    private Context mContext;
    private SettingsManager mSettingsManager;
    private SMSLog mCurrentLog;

    /**
     * Reads the row by its adapter position at click time, so the event carries that row's
     * vehicle, coordinates, time, speed, key state and battery; mContext must be an Activity,
     * since the cast is needed to finish it after posting.
     */
    private void onItemHolderClick(ViewHolder itemHolder) {
        final SMSLog currentLog = mLogs.get(itemHolder.getAdapterPosition());
        mSettingsManager.setAppStatus(true);
        EventBus.getDefault().post(new LocationEvent(currentLog.getVehicleName(), currentLog.getLat(), currentLog.getLon(), currentLog.getReceiveDateTime(), currentLog.getSpeed(), currentLog.getKeyOn(), currentLog.getBattery()));
        ((Activity) mContext).finish();
    }


    // Provide a suitable constructor (depends on the kind of dataset)
    public SMSLogsAdapter(List<SMSLog> logs) {
        // Keeps the given list itself, so later changes to it show up only after a notify call on
        // this adapter.
        mLogs = logs;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        mContext = parent.getContext();
        // mContext and mSettingsManager are only set here, so clicks and the clipboard rely on at
        // least one holder having been created, which any visible row implies.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mSettingsManager = SettingsManager.getInstance(mContext);
        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.list_item_logs, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView, this);
        return viewHolder;
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // mCurrentLog is overwritten by each bind, so it holds whichever row was bound last, not
        // the one that may be clicked later.
        mCurrentLog = mLogs.get(position);
        holder.vehicleNameText.setText(mCurrentLog.getVehicleName());
        holder.simcardText.setText(mCurrentLog.getSimcard());
        holder.receiveDateTimeText.setText(mCurrentLog.getReceiveDateTime());

        if (mCurrentLog.getKeyOn()) {
            holder.keyOnText.setText("Key On");
        } else {
            holder.keyOnText.setText("Key Off");
        }

        holder.commandText.setText(mCurrentLog.getCommand());
        // Units are appended to the raw values, e.g. battery 12.5 shows as 12.5V and speed 40 as
        // 40km/h.
        holder.batteryText.setText(mCurrentLog.getBattery() + "V");
        holder.speedText.setText(mCurrentLog.getSpeed() + "km/h");

    }

    @Override
    public int getItemCount() {
        return mLogs.size();
    }

    /**
     * Not static, so each holder reads the enclosing adapter's mLogs, mContext and mCurrentLog
     * directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView vehicleNameText;
        public TextView simcardText;
        public TextView receiveDateTimeText;
        public TextView keyOnText;
        public TextView commandText;
        public TextView batteryText;
        public TextView speedText;
        public Button showOnMapButton;
        public Button copyLocationButton;

        private SMSLogsAdapter mAdapter;


        public ViewHolder(View itemView, SMSLogsAdapter adapter) {
            super(itemView);
            mAdapter = adapter;
            vehicleNameText = (TextView) itemView.findViewById(R.id.vehicleNameText);
            simcardText = (TextView) itemView.findViewById(R.id.simcardText);
            receiveDateTimeText = (TextView) itemView.findViewById(R.id.receiveDateTimeText);
            keyOnText = (TextView) itemView.findViewById(R.id.keyOnText);
            commandText = (TextView) itemView.findViewById(R.id.commandText);
            batteryText = (TextView) itemView.findViewById(R.id.batteryText);
            speedText = (TextView) itemView.findViewById(R.id.speedText);
            showOnMapButton = (Button) itemView.findViewById(R.id.show_on_map_button);
            copyLocationButton = (Button) itemView.findViewById(R.id.copy_location_button);

            showOnMapButton.setOnClickListener(this);
            copyLocationButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Both buttons share this listener, so the view id decides which action runs; any
            // other id does nothing.
            switch (v.getId()) {
                case R.id.show_on_map_button:
                    mAdapter.onItemHolderClick(this);
                    break;
                case R.id.copy_location_button:
                    // Copy the location of the clicked row, not of the last bound one
                    int position = getAdapterPosition();
                    // NO_POSITION happens while the row is being removed or rebound, and the
                    // fallback then uses the last-bound row.
                    SMSLog log = position != RecyclerView.NO_POSITION ? mLogs.get(position) : mCurrentLog;
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip is latitude and longitude joined by a comma, e.g. 1.5 and 2.25 give
                    // "1.5,2.25".
                    ClipData clip = ClipData.newPlainText("gpscoordinates", log.getLat().toString() + "," + log.getLon().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, "Location copied.", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
