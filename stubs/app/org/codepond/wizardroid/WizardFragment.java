package org.codepond.wizardroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.codepond.wizardroid.persistence.ContextManager;

/**
 * Stand-in for WizarDroid's WizardFragment: a support Fragment hosting a {@link Wizard}. The
 * subclass inflates a layout holding a view with id {@code step_container}, where the steps are
 * shown; the first step appears when the fragment starts. Its own context fields are loaded from
 * the wizard context before {@link #onStepChanged()} and {@link #onWizardComplete()}.
 */
public abstract class WizardFragment extends Fragment {

    /** Name of the id resource of the view the steps are placed in. */
    public static final String STEP_CONTAINER = "step_container";

    protected Wizard wizard;

    public abstract WizardFlow onSetup();

    /** Called after the wizard has moved to a new step; {@code wizard.getCurrentStep()} is it. */
    public void onStepChanged() {
    }

    /** Called when goNext is asked on the last step. */
    public void onWizardComplete() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int containerId = getResources().getIdentifier(STEP_CONTAINER, "id", getActivity().getPackageName());
        wizard = new Wizard(onSetup(), getChildFragmentManager(), containerId, new Wizard.WizardCallbacks() {
            @Override
            public void onStepChanged() {
                wizard.getContextManager().loadStepContext(WizardFragment.this);
                WizardFragment.this.onStepChanged();
            }

            @Override
            public void onWizardComplete() {
                wizard.getContextManager().loadStepContext(WizardFragment.this);
                WizardFragment.this.onWizardComplete();
            }
        });
        initContextManager();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (wizard.getCurrentStep() == null) {
            wizard.setCurrentStep(0);
        }
    }

    /** Starts the wizard over with an empty context. */
    protected void initContextManager() {
        wizard.setContextManager(new ContextManager());
    }
}
