/*
 * Shows a one-column list of vehicle commands in a dialog and turns a tapped entry into a
 * SingleMessageEvent posted on the default EventBus. onCreateView inflates the layout and wires a
 * RecyclerView to a CommandListDialogAdapter whose click listener is this fragment. onItemClick
 * then dismisses the dialog found under the tag "command_list_fragment" and maps the entry's
 * display name to a command code. Subscribers on the bus decide what each code does.
 */
package com.talralin.iforces.views.customView;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talralin.iforces.DialogDecoration;
import com.talralin.iforces.R;
import com.talralin.iforces.adapter.CommandListDialogAdapter;
import com.talralin.iforces.data.SingleMessageEvent;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.services.GPRSService;
import com.talralin.iforces.services.SMSService;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

public class CommandListDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private String TAG = CommandListDialog.class.getSimpleName();

    private RecyclerView mList;
    private CommandListDialogAdapter mAdapter;

    private Context mContext;

    boolean mSMSBound = false;
    boolean mGPRSBound = false;
    private SMSService mSMSService;
    private GPRSService mGPRSService;
    private Vehicle mVehicle;

    private SettingsManager mSettingsManager;

    private String mStr;

    private String mSimcard;
    private String mPassword;
    private CommandListDialogListener mCustomDialogEventListener;

    public interface CommandListDialogListener {
        void commandSelectedEvent(String commandName, String value);
    }

    /**
     * Stores the title and the Parcels-wrapped vehicle in the arguments bundle, which Android
     * keeps when it recreates the fragment.
     */
    public static CommandListDialog newInstance(String title, Vehicle vehicle) {
        CommandListDialog frag = new CommandListDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putParcelable("vehicle", Parcels.wrap(vehicle));
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Returns the default dialog; its content comes from the view built in onCreateView.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout params of the XML root are not resolved
        // against a parent.
        View layout = inflater.inflate(R.layout.dialog_commandlist, null);
        // Must be set before setupRecyclerView runs, because its layout manager and decoration are
        // built from this context.
        mContext = getContext();

        setupRecyclerView(layout);

        return layout;
    }

    private void setupRecyclerView(View layout) {
        mList = (RecyclerView) layout.findViewById(R.id.section_list);

        mList.setLayoutManager(getLayoutManager());

        mList.addItemDecoration(getItemDecoration());
        // Add, change, move and remove animations each last 1000 ms.
        mList.getItemAnimator().setAddDuration(1000);
        mList.getItemAnimator().setChangeDuration(1000);
        mList.getItemAnimator().setMoveDuration(1000);
        mList.getItemAnimator().setRemoveDuration(1000);

        mAdapter = getAdapter();
        // setItem runs before the adapter is attached to the list.
        mAdapter.setItem();
        // Taps on a row come back to onItemClick with that row's position.
        mAdapter.setOnItemClickListener(this);
        mList.setAdapter(mAdapter);
    }

    /**
     * These factory methods are protected, so a subclass can swap the layout manager, decoration
     * or adapter without touching setupRecyclerView.
     */
    protected RecyclerView.LayoutManager getLayoutManager() {
        // One column, vertical, not reversed.
        return new GridLayoutManager(mContext, 1, GridLayoutManager.VERTICAL, false);
    }

    protected RecyclerView.ItemDecoration getItemDecoration() {
        return new DialogDecoration(mContext);
    }

    protected CommandListDialogAdapter getAdapter() {
        return new CommandListDialogAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        CommandListDialogAdapter.CommandItem command = mAdapter.getItem(position);

        // The dialog is looked up by tag through the activity's fragment manager. If it was shown
        // under another tag, the lookup gives null and the dialog stays open while the event is
        // still posted.
        DialogFragment commandListDialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("command_list_fragment");
        if (commandListDialog != null) {
            commandListDialog.dismiss();
        }

        // Matching is on the exact display text, including case, spaces and "&"; a name with no
        // case here posts nothing. Display names and codes differ in places: "LOCATION NOW" posts
        // "LOCATION" and "SET SPEED LIMIT" posts "SPEED_LIMIT".
        switch (command.name) {

            case "LOCATION NOW":
                EventBus.getDefault().post(new SingleMessageEvent("LOCATION"));
                break;

            case "PANIC":
                EventBus.getDefault().post(new SingleMessageEvent("PANIC"));
                break;

            case "HIJACK MODE":
                EventBus.getDefault().post(new SingleMessageEvent("HIJACK_MODE"));
                break;

            case "FIND CAR":
                EventBus.getDefault().post(new SingleMessageEvent("FIND_CAR"));
                break;

            case "AUX RELEASE":
                EventBus.getDefault().post(new SingleMessageEvent("AUX_RELEASE"));
                break;

            case "VALET MODE":
                EventBus.getDefault().post(new SingleMessageEvent("VALET_MODE"));
                break;

            case "IMMOBILIZE":
                EventBus.getDefault().post(new SingleMessageEvent("IMMOBILIZE"));
                break;

            case "FORCE IMMOBILIZE":
                // This code and "CANCELIMMOBILIZE" have no underscore, unlike most multi-word
                // codes, so subscribers must compare them exactly as written.
                EventBus.getDefault().post(new SingleMessageEvent("FORCEIMMOBILIZE"));
                break;

            case "CANCEL IMMOBILIZE":
                EventBus.getDefault().post(new SingleMessageEvent("CANCELIMMOBILIZE"));
                break;

            case "NORMAL MODE":
                EventBus.getDefault().post(new SingleMessageEvent("NORMAL_MODE"));
                break;

            case "MAINTENANCE MODE":
                EventBus.getDefault().post(new SingleMessageEvent("MAINTENANCE_MODE"));
                break;

            case "TRANSPORT MODE":
                EventBus.getDefault().post(new SingleMessageEvent("TRANSPORT_MODE"));
                break;

            case "BYPASS SHOCK":
                EventBus.getDefault().post(new SingleMessageEvent("BYPASS_SHOCK"));
                break;

            case "BYPASS DOOR & SHOCK":
                // The code puts SHOCK before DOOR, the reverse of the display name.
                EventBus.getDefault().post(new SingleMessageEvent("BYPASS_SHOCK_DOOR"));
                break;

            case "ON USAGE MONITOR":
                EventBus.getDefault().post(new SingleMessageEvent("ON_USAGE_MONITOR"));
                break;

            case "OFF USAGE MONITOR":
                EventBus.getDefault().post(new SingleMessageEvent("OFF_USAGE_MONITOR"));
                break;

            case "SET SPEED LIMIT":
                EventBus.getDefault().post(new SingleMessageEvent("SPEED_LIMIT"));
                break;

            case "CANCEL SPEED LIMIT":
                EventBus.getDefault().post(new SingleMessageEvent("CANCEL_SPEED_LIMIT"));
                break;

            case "SET TEL 1":
                EventBus.getDefault().post(new SingleMessageEvent("SET_TEL_1"));
                break;

            case "SET TEL 2":
                EventBus.getDefault().post(new SingleMessageEvent("SET_TEL_2"));
                break;

            case "SET TEL 3":
                EventBus.getDefault().post(new SingleMessageEvent("SET_TEL_3"));
                break;

            case "SET TEL 4":
                EventBus.getDefault().post(new SingleMessageEvent("SET_TEL_4"));
                break;

            case "SET EMERGENCY 1":
                EventBus.getDefault().post(new SingleMessageEvent("SET_EMERGENCY_1"));
                break;

            case "SET EMERGENCY 2":
                EventBus.getDefault().post(new SingleMessageEvent("SET_EMERGENCY_2"));
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
