/*
 * Runs the remote-control screen: a top bar with settings, vehicle-select and exit buttons, and a
 * mute toggle whose state lives in SettingsManager. onViewCreated looks up the views, loads the
 * saved mute value and attaches the listeners. Vehicle picks come back through
 * vehicleSelectedEvent, the SelectVehicleDialog listener method this fragment implements. It
 * updates the button label and passes the pick on to the host activity, which must implement
 * onCarItemSelectedListener. The settings button sets the app status, posts a STOP_SCAN event on
 * the default EventBus and opens SettingsActivity.
 */
package com.talralin.iforces.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.talralin.iforces.R;
import com.talralin.iforces.data.SingleMessageEvent;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.views.customView.SelectVehicleDialog;

import org.greenrobot.eventbus.EventBus;

import static android.support.v4.app.DialogFragment.STYLE_NORMAL;

public class RemoteFragment extends Fragment implements SelectVehicleDialog.SelectVehicleDialogListener {
    private static final String TAG = RemoteFragment.class.getSimpleName();
    /**
     * Set in onAttach and read only by vehicleSelectedEvent to reach the host's callback.
     */
    Activity mActivity;
    boolean mUserAuthenticated;
    boolean mRequirePassword;
    private SettingsManager mSettingsManager;

    private FrameLayout mOuterTopBar;
    private Button mSelectVehicleButton;
    private ImageButton mSettings;
    private ImageButton mExitButton;
    private ToggleButton mMuteToggle;
    private ImageView rssiSignalImage;
    private ImageView startEngineView;

    private ImageView speakBtnIcon;



    private ProgressBar speakBtnLoading;
    private ImageView speakBtnHighlight;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read after super.onAttach, so the host activity is already attached and getActivity
        // returns it.
        this.mActivity = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_remote, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This must run before the toggle is wired, because the checked-change listener writes
        // through mSettingsManager.
        mSettingsManager = SettingsManager.getInstance(getContext());

        mOuterTopBar = view.findViewById(R.id.outer_top_bar);
        mSettings = mOuterTopBar.findViewById(R.id.settingsButton);
        mSelectVehicleButton = mOuterTopBar.findViewById(R.id.selectVehicleButton);
        mExitButton = mOuterTopBar.findViewById(R.id.exitButton);

        // One shared listener serves all three top-bar buttons and picks the action by view id.
        mSettings.setOnClickListener(onClickListener);
        mSelectVehicleButton.setOnClickListener(onClickListener);
        mExitButton.setOnClickListener(onClickListener);

        mMuteToggle = view.findViewById(R.id.muteToggle);
        // The listener is attached before the saved value is applied. CompoundButton only fires on
        // a real change, so a saved mute of true calls setMute(true) again, while false on an
        // unchecked toggle calls nothing.
        mMuteToggle.setOnCheckedChangeListener(onCheckedChangeListener);
        mMuteToggle.setChecked(mSettingsManager.getMute());

        // Shows the vehicle selection dialog and dismisses it right away.
        FragmentManager fm = getFragmentManager();
        SelectVehicleDialog SelectVehicleDialogFragment = SelectVehicleDialog.newInstance("Select ServerVehicleResponse Dialog", true);
        // Uses request code 300, the same one the select button uses below.
        SelectVehicleDialogFragment.setTargetFragment(this, 300);
        SelectVehicleDialogFragment.setStyle(STYLE_NORMAL, R.style.dialog);
        SelectVehicleDialogFragment.show(fm, "fragment_edit_name");
        SelectVehicleDialogFragment.dismiss();

        // Exposed only through getRssiSignalImage, which returns null until this line has run.
        rssiSignalImage = view.findViewById(R.id.rssiSignalImage);

    }

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Mirrors the toggle into settings one to one: checked stores mute true, unchecked
            // stores false.
            if(isChecked){
                // mute on
                mSettingsManager.setMute(true);
            } else {
                mSettingsManager.setMute(false);
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            // Ids not listed here fall through and do nothing.
            switch (v.getId()) {

                case R.id.exitButton:

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AODBlackAlertDialogStyle);
                    // Set the Alert Dialog Message
                    builder.setTitle(getString(R.string.exit_app));
                    builder.setMessage(getString(R.string.exit_app_desc));
                    builder.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // finishAffinity finishes this activity and the ones below it
                                    // in the task that share its affinity, so "Yes" closes the
                                    // app's screens.
                                    getActivity().finishAffinity();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // "No" does not finish anything. It launches the home
                                            // screen, which only moves the app to the background.
                                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                                            startMain.addCategory(Intent.CATEGORY_HOME);
                                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(startMain);
                                            dialog.dismiss();
                                        }
                                    });
                    builder.show();

                    break;
                case R.id.selectVehicleButton:
                    FragmentManager fm = getFragmentManager();
                    // Passes false here where startup passes true. This is the dialog the user
                    // actually sees and interacts with.
                    SelectVehicleDialog SelectVehicleDialogFragment = SelectVehicleDialog.newInstance("Select ServerVehicleResponse Dialog", false);
                    SelectVehicleDialogFragment.setTargetFragment(RemoteFragment.this, 300);
                    SelectVehicleDialogFragment.setStyle(STYLE_NORMAL, R.style.dialog);
                    SelectVehicleDialogFragment.show(fm, "fragment_edit_name");
                    break;
                case R.id.settingsButton:
                    // The status flag and the STOP_SCAN event are both issued before
                    // SettingsActivity starts, so listeners see them before the new screen opens.
                    mSettingsManager.setAppStatus(true);
                    EventBus.getDefault().post(new SingleMessageEvent("STOP_SCAN"));
                    Intent intent = new Intent(getContext(), SettingsActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    public void vehicleSelectedEvent(String vehicleName, String id) {
        // The label changes before the cast. A host that lacks the interface still shows the new
        // name before the exception is thrown.
        mSelectVehicleButton.setText(vehicleName);
        try {
            // The host is cast on every pick. A failed cast is rethrown as a ClassCastException
            // whose message names the activity.
            mCallback = (RemoteFragment.onCarItemSelectedListener) mActivity;
            mCallback.onCarPicked(vehicleName, id);
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString()
                    + " must implement onCarItemSelectedListener");
        }
    }

    /**
     * Stays null until the first successful cast in vehicleSelectedEvent.
     */
    onCarItemSelectedListener mCallback;

    // Container Activity must implement this interface
    public interface onCarItemSelectedListener {
        public void onCarPicked(String carName, String carID);
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    public ImageView getStartEngineView() {
        return startEngineView;
    }

    public ImageView getRssiSignalImage() {
        return rssiSignalImage;
    }

}
