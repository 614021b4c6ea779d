package org.codepond.wizardroid;

import android.support.v4.app.Fragment;

/**
 * Stand-in for WizarDroid's WizardStep: one page of a wizard, a support Fragment. The wizard
 * creates a new instance each time the step is shown, loads its context fields first, and calls
 * {@link #onExit(int)} when the step is left with next or back.
 */
public abstract class WizardStep extends Fragment {

    public static final int EXIT_NEXT = 0;
    public static final int EXIT_PREVIOUS = 1;

    /** Called through the wizard fragment's onStepChanged once the step is current. */
    public void onCreateStep() {
    }

    /** Called when the wizard leaves this step, with {@link #EXIT_NEXT} or {@link #EXIT_PREVIOUS}. */
    public void onExit(int exitCode) {
    }

    public boolean canGoNext() {
        return true;
    }

    public boolean canGoPrevious() {
        return true;
    }

    /** Called by the wizard's owner before the step is dropped without being exited. */
    public void onStepDestroy() {
    }
}
