/*
 * Shows the rows of the vehicles table in a two-column grid, together with add-vehicle and
 * no-vehicle entries, and reports the user's choice to the target fragment through
 * SelectVehicleDialogListener. newInstance stores the arguments, and onCreateView builds the list
 * from a fresh database cursor. A click is handled by its view type: a vehicle reports its name
 * and id, NOVEHICLE reports "None" with a null id, and ADDVEHICLE opens VehicleAddUpdateActivity.
 * The chosen list position is saved in SettingsManager. When selFirst is set, that saved position
 * is reported again after one second, with no click needed.
 */
package com.talralin.iforces.views.customView;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talralin.iforces.DialogDecoration;
import com.talralin.iforces.R;
import com.talralin.iforces.adapter.SelectVehicleDialogAdapter;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.views.VehicleAddUpdateActivity;

public class SelectVehicleDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private final String TAG = SelectVehicleDialog.class.getSimpleName();

    private RecyclerView mList;
    private SelectVehicleDialogAdapter mAdapter;

    private String mStr;
    private Context mContext;
    private SettingsManager mSettingsManager;
    private VehicleDBHelper mVehicleDBHelper;
    private Boolean mSelFirst = false;

    /**
     * Implemented by the target fragment, which receives the chosen vehicle; vehicleId is null
     * when "None" is chosen.
     */
    public interface SelectVehicleDialogListener {
        void vehicleSelectedEvent(String vehicleName, String vehicleId);
    }

    private SelectVehicleDialogListener mCustomDialogEventListener;

    /**
     * Arguments go into the fragment's Bundle so they survive recreation by the framework;
     * selFirst is read back in setupRecyclerView.
     */
    public static SelectVehicleDialog newInstance(String title, Boolean selFirst) {
        Log.d("SelectVehicleDialog", "SelectVehicleDialog");
        SelectVehicleDialog frag = new SelectVehicleDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("selFirst", selFirst);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_vehicle_select, null);

        // mContext must be set before setupRecyclerView, because the layout manager, decoration
        // and getData all use it.
        mContext = getContext();

        mSettingsManager = SettingsManager.getInstance(mContext);

        setupRecyclerView(layout);

        return layout;
    }

    private void setupRecyclerView(View layout) {
        mList = (RecyclerView) layout.findViewById(R.id.section_list);

        mList.setLayoutManager(getLayoutManager());
        mList.addItemDecoration(getItemDecoration());

        RecyclerView.ItemAnimator animator = mList.getItemAnimator();
        animator.setAddDuration(1000);
        animator.setChangeDuration(1000);
        animator.setMoveDuration(1000);
        animator.setRemoveDuration(1000);

        mAdapter = getAdapter();
        mAdapter.setCursor(getData());
        mAdapter.setItem();
        mAdapter.setOnItemClickListener(this);

        mList.setAdapter(mAdapter);

        // The Handler is created on the thread running onCreateView, so the callback runs there
        // after 1000 ms and re-sends the stored selection without dismissing the dialog.
        if (getArguments().getBoolean("selFirst", false)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectLastSelectedVehicle();
                }
            }, 1000);
        }
    }

    /**
     * The three protected factories let a subclass swap the grid, decoration or adapter; this one
     * lays items out two per row, scrolling vertically.
     */
    protected RecyclerView.LayoutManager getLayoutManager() {
        return new GridLayoutManager(mContext, 2, GridLayoutManager.VERTICAL, false);
    }

    protected RecyclerView.ItemDecoration getItemDecoration() {
        return new DialogDecoration(mContext);
    }

    protected SelectVehicleDialogAdapter getAdapter() {
        return new SelectVehicleDialogAdapter();
    }

    /**
     * The position comes from the adapter's click callback and is resolved against the same
     * adapter. For example, clicking a vehicle at position 3 dismisses the dialog, sends that
     * vehicle's name and id, and stores 3 as the last selection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onitemclick:  " + position);

        int type = mAdapter.getItemViewType(position);

        // 0: vehicle item, 1: add vehicle / no vehicle item
        if (type == 0) {
            SelectVehicleDialogAdapter.VehicleItem item = (SelectVehicleDialogAdapter.VehicleItem) mAdapter.getItem(position);
                dismiss();

                // Precondition: a target fragment implementing the listener must be set; otherwise
                // the cast or the call throws.
                SelectVehicleDialogListener listener = (SelectVehicleDialogListener)getTargetFragment();
                listener.vehicleSelectedEvent(item.name, item.id);

                // The list position is stored, not the vehicle id, and selectLastSelectedVehicle
                // looks the item up again by this position.
                mSettingsManager.setLastSelectedVehicle(position);
        } else if (type == 1) {

            SelectVehicleDialogAdapter.AddVehicleItem item = (SelectVehicleDialogAdapter.AddVehicleItem) mAdapter.getItem(position);
            if (item.id.equals("ADDVEHICLE")) {
                dismiss();

                mSettingsManager.setAppStatus(true);
                Intent intent = new Intent(mContext, VehicleAddUpdateActivity.class);
                mContext.startActivity(intent);
            }else if (item.id.equals("NOVEHICLE")) {
                dismiss();

                SelectVehicleDialogListener listener = (SelectVehicleDialogListener)getTargetFragment();
                listener.vehicleSelectedEvent("None", null);

                mSettingsManager.setLastSelectedVehicle(position);
            }
        }
    }

    public Cursor getData() {
        mVehicleDBHelper = VehicleDBHelper.getInstance(mContext);

        SQLiteDatabase sqLiteDatabase = mVehicleDBHelper.getWritableDatabase();

        // id is aliased to _id, the column name Android cursor adapters expect, and the star still
        // returns every column of every row.
        Cursor vehicleCursor = sqLiteDatabase.rawQuery("SELECT id _id,* FROM vehicles", null);

        return vehicleCursor;
    }

    /**
     * Reads the stored position and acts only if the adapter says that position holds a selectable
     * entry. A type 1 entry reports "None" and a type 0 entry reports its vehicle. Unlike a click,
     * it neither dismisses the dialog nor saves anything.
     */
    public void selectLastSelectedVehicle() {
        int position = mSettingsManager.getLastSelectedVehicle();

        if (mAdapter.isVehicle(position)) {
            SelectVehicleDialogListener listener = (SelectVehicleDialogListener) getTargetFragment();

            int type = mAdapter.getItemViewType(position);

            if (type == 1) {
                listener.vehicleSelectedEvent("None", null);
            } else if (type == 0) {
                SelectVehicleDialogAdapter.VehicleItem item = (SelectVehicleDialogAdapter.VehicleItem) mAdapter.getItem(position);
                listener.vehicleSelectedEvent(item.name, item.id);
            }
        }
    }
}
