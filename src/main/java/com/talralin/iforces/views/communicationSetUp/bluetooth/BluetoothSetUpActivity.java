/*
 * Hosts the Bluetooth setup wizard, and once the wizard finishes, builds a new Vehicle from the
 * entered name, password and MAC address with default proximity settings. It then returns that
 * vehicle under "bluetooth_data_return" with RESULT_OK and closes, and it hands back presses to
 * the wizard.
 */
package com.talralin.iforces.views.communicationSetUp.bluetooth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.talralin.iforces.R;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.utility.AES;

import org.parceler.Parcels;

public class BluetoothSetUpActivity extends AppCompatActivity{
	
	private String TAG = BluetoothSetUpActivity.class.getSimpleName();
	
	private BluetoothSetUpWizard mBluetoothSetUpWizard;
	
	private Vehicle mVehicle = new Vehicle();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		Log.d(TAG,"Activity BluetoothSetUp onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_tutorial);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// The wizard fragment comes from the layout, so it must be declared there under this id
		// for back handling to work.
		mBluetoothSetUpWizard = (BluetoothSetUpWizard) getSupportFragmentManager().findFragmentById(R.id.tutorial_wizard_fragment);
		
	}
	
	/**
	 * Arguments arrive as password, name and MAC in that order, which is the order
	 * onWizardComplete uses. The password passes through AES.padZero with 7, and the threshold
	 * default of 70 is shown on the proximity screen as "RSSI: -70". Proximity starts off.
	 */
	public void setValuesAndFinish(String pass, String name, String mac) {
		Log.d(TAG,"values " + name + pass + mac);
		mVehicle.setBleDeviceName(name);
		mVehicle.setBlePassword(AES.padZero(pass, 7));
		mVehicle.setBleMacAddress(mac);
		mVehicle.setBleRSSI(70);
		mVehicle.setBleMargin(10);
		mVehicle.setBleProximity(false);
		Intent returnIntent = new Intent();
		returnIntent.putExtra("bluetooth_data_return",
				Parcels.wrap(mVehicle));
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// The system back action never runs here; the wizard either finishes the activity or
		// restarts itself.
		mBluetoothSetUpWizard.onBackPressed();
	}

}
