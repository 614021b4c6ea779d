/*
 * Runs a three-step wizard made of BluetoothStep1, BluetoothStep2 and BluetoothStep3 inside a
 * custom layout with its own next and previous buttons. The fields marked @ContextVariable are
 * shared with the steps through the wizard library's context, which is how the values entered in
 * the steps reach onWizardComplete. On completion it passes newPassword, newName and mDeviceAddr
 * to the hosting activity, so this fragment must live inside BluetoothSetUpActivity.
 */
package com.talralin.iforces.views.communicationSetUp.bluetooth;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talralin.iforces.R;

import org.codepond.wizardroid.WizardFlow;
import org.codepond.wizardroid.WizardFragment;
import org.codepond.wizardroid.persistence.ContextVariable;

public class BluetoothSetUpWizard extends WizardFragment implements View.OnClickListener {
    
    private static final String TAG = BluetoothSetUpWizard.class.getSimpleName();
    
    private Button nextButton, previousButton;
    
    @ContextVariable
    private int rssi;
    
    @ContextVariable
    private String mDeviceAddr, newName, newPassword;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The custom layout must contain both button ids, because they are looked up and wired
        // without a null check.
        View wizardLayout = inflater.inflate(R.layout.custom_wizard, container, false);
        nextButton = wizardLayout.findViewById(R.id.wizard_next_button);
        nextButton.setOnClickListener(this);
        previousButton = wizardLayout.findViewById(R.id.wizard_previous_button);
        previousButton.setOnClickListener(this);
        return wizardLayout;
    }
    
    @Override
    public WizardFlow onSetup() {
        return new WizardFlow.Builder().addStep(BluetoothStep1.class)
                .addStep(BluetoothStep2.class).addStep(BluetoothStep3.class).create();
    }
    
    @Override
    public void onStepChanged() {
        super.onStepChanged();
        // Calls onCreateStep on the step that just became current, so a step sets itself up again
        // each time it is shown.
        wizard.getCurrentStep().onCreateStep();
    }
    
    @Override
    public void onWizardComplete() {
        super.onWizardComplete();

        Log.d(TAG, "Wizard Complete");
        // The cast requires the host to be BluetoothSetUpActivity; any other host throws
        // ClassCastException here.
        BluetoothSetUpActivity bluetoothSetUpActivity = (BluetoothSetUpActivity) getActivity();
        Log.d(TAG, "onWizardComplete " + newName + " " + newPassword + " " + mDeviceAddr);
        bluetoothSetUpActivity.setValuesAndFinish(newPassword, newName, mDeviceAddr);
        
    }
    
    /**
     * Handles clicks on the wizard's next and previous buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.wizard_next_button:
            // The current step decides whether moving on is allowed, so a step can block progress
            // until its input is valid.
            if (wizard.getCurrentStep().canGoNext()) {
                Log.d(TAG, wizard + "");
                wizard.goNext();
            }
            break;
        case R.id.wizard_previous_button:
            if (wizard.getCurrentStep().canGoPrevious())
                wizard.goBack();
            break;
        }
        
        updateWizardControls();
    }
    
    private void updateWizardControls() {
    }
    
    public void goNext() {
        wizard.goNext();
    }
    
   
    
    public boolean isLastStep() {
        return wizard.isLastStep();
    }
    
    /**
     * The current step is torn down first. From the first step back closes the activity, and from
     * any later step it returns to the first step rather than going back one step.
     */
    public void onBackPressed() {
        wizard.getCurrentStep().onStepDestroy();
        if (wizard.isFirstStep()) {
            getActivity().finish();
        }
        else {
            reinitWizard();
        }
    }
    
    public void reinitWizard() {
        wizard.setCurrentStep(0);
        // Runs after the step index is reset to 0 and re-initialises the context that holds the
        // shared @ContextVariable fields.
        initContextManager();
    }
    
    
    
}
