/*
 * Runs the first step of a Bluetooth setup wizard. When the step is created it checks for an
 * adapter, asks the user to turn Bluetooth on if it is off, then starts a BLE scan. Scan results
 * hop to the UI thread and are added, one per address, to both mDevices and the list adapter, so a
 * row position is also an index into mDevices. Tapping a row stops the scan, writes the address,
 * display name and step number into the wizard's context variables and advances the wizard;
 * destroying the step or its view stops the scan too.
 */
package com.talralin.iforces.views.communicationSetUp.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talralin.iforces.R;

import org.codepond.wizardroid.WizardStep;
import org.codepond.wizardroid.persistence.ContextVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for BLE devices while the step is shown and lists them. Picking one stores its address
 * and name in the wizard context and moves on to the login step.
 */
public class BluetoothStep1 extends WizardStep {

    private static final String TAG = BluetoothStep1.class.getSimpleName();

    /**
     * Request code that lets onActivityResult tell the enable-Bluetooth reply apart from other
     * results.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    @ContextVariable
    private String mDeviceAddr;

    @ContextVariable
    private String mDeviceName;

    @ContextVariable
    private int mCurrentStep;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Holds what startLeScan returned, so stopScan calls stopLeScan only for a scan that actually
     * began, and repeated stopScan calls do nothing.
     */
    private boolean mScanning;

    /**
     * Kept parallel to mDeviceListAdapter: both grow only in addDevice and are cleared together in
     * startScan, so row i shows mDevices.get(i).
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();

    private ArrayAdapter<String> mDeviceListAdapter;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            Activity activity = getActivity();
            // A result can arrive after the fragment has left its activity; it is then dropped.
            if (activity == null) {
                return;
            }
            // Scan results may arrive on a binder thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device);
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_bluetooth_step1, container, false);
        ListView deviceList = v.findViewById(R.id.device_list);
        deviceList.setEmptyView(v.findViewById(R.id.device_list_empty));
        mDeviceListAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        deviceList.setAdapter(mDeviceListAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickDevice(mDevices.get(position));
            }
        });

        BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter can return null on hardware without Bluetooth; onCreateStep tests for that.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return v;
    }

    @Override
    public void onCreateStep() {
        super.onCreateStep();
        getActivity().setTitle(getString(R.string.ble_set_up_step1_title));
        if (mBluetoothAdapter == null) {
            Toast.makeText(getContext(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            // Without an adapter the whole activity is closed, not just this step.
            getActivity().finish();
        } else if (!mBluetoothAdapter.isEnabled()) {
            // The scan waits for the user's answer; onActivityResult starts it only on RESULT_OK.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            startScan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                startScan();
            } else {
                // On refusal only a toast is shown; the list stays empty and no new request is
                // made.
                Toast.makeText(getContext(), R.string.error_bluetooth_not_enabled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startScan() {
        // Clearing both lists together keeps positions aligned when a scan restarts.
        mDevices.clear();
        mDeviceListAdapter.clear();
        mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
        Log.i(TAG, "LE scan started: " + mScanning);
    }

    private void stopScan() {
        if (mScanning) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }
    }

    private void addDevice(BluetoothDevice device) {
        // Linear search by address drops repeated advertisements: a device seen three times still
        // gives one row.
        for (BluetoothDevice known : mDevices) {
            if (known.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        mDevices.add(device);
        // The row shows the name over the address; for a nameless device the address appears on
        // both lines.
        mDeviceListAdapter.add(displayName(device) + "\n" + device.getAddress());
    }

    /** A device that advertises no name goes by its address. */
    private static String displayName(BluetoothDevice device) {
        return device.getName() != null ? device.getName() : device.getAddress();
    }

    private void pickDevice(BluetoothDevice device) {
        // The scan is stopped first, so no rows are added while the wizard moves past this step.
        stopScan();
        mDeviceAddr = device.getAddress();
        mDeviceName = displayName(device);
        mCurrentStep = 2;
        Log.i(TAG, "picked " + mDeviceName + " " + mDeviceAddr);
        // The fragment in tutorial_wizard_fragment is cast to BluetoothSetUpWizard; any other
        // fragment type there throws ClassCastException.
        BluetoothSetUpWizard currentFragment = (BluetoothSetUpWizard) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.tutorial_wizard_fragment);
        currentFragment.goNext();
    }

    @Override
    public boolean canGoNext() {
        // In this class mDeviceAddr is set only by pickDevice, so Next is allowed once a device
        // has been chosen.
        return mDeviceAddr != null;
    }

    @Override
    public void onStepDestroy() {
        stopScan();
    }

    @Override
    public void onDestroyView() {
        // The scan is stopped before the view goes, so no further results are pushed into this
        // view's adapter.
        stopScan();
        super.onDestroyView();
    }
}
