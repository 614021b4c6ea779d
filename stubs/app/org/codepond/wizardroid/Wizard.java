package org.codepond.wizardroid;

import android.support.v4.app.FragmentManager;

import org.codepond.wizardroid.persistence.ContextManager;

/**
 * Stand-in for WizarDroid's Wizard: walks a {@link WizardFlow}, showing one new step instance at
 * a time in the wizard fragment's step container. Leaving a step stores its context fields;
 * showing one loads them. goNext on the last step completes the wizard.
 */
public class Wizard {

    interface WizardCallbacks {
        void onStepChanged();

        void onWizardComplete();
    }

    private final WizardFlow mFlow;
    private final FragmentManager mFragmentManager;
    private final int mContainerId;
    private final WizardCallbacks mCallbacks;
    private ContextManager mContextManager;
    private WizardStep mCurrentStep;
    private int mPosition = -1;

    Wizard(WizardFlow flow, FragmentManager fragmentManager, int containerId, WizardCallbacks callbacks) {
        mFlow = flow;
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
        mCallbacks = callbacks;
    }

    void setContextManager(ContextManager contextManager) {
        mContextManager = contextManager;
    }

    ContextManager getContextManager() {
        return mContextManager;
    }

    public WizardStep getCurrentStep() {
        return mCurrentStep;
    }

    public boolean isFirstStep() {
        return mPosition <= 0;
    }

    public boolean isLastStep() {
        return mPosition == mFlow.getStepsCount() - 1;
    }

    public void goNext() {
        mCurrentStep.onExit(WizardStep.EXIT_NEXT);
        mContextManager.persistStepContext(mCurrentStep);
        if (isLastStep()) {
            mCallbacks.onWizardComplete();
        } else {
            setCurrentStep(mPosition + 1);
        }
    }

    public void goBack() {
        if (isFirstStep()) {
            return;
        }
        mCurrentStep.onExit(WizardStep.EXIT_PREVIOUS);
        mContextManager.persistStepContext(mCurrentStep);
        setCurrentStep(mPosition - 1);
    }

    /** Shows a new instance of the step at the given position, without exiting the current one. */
    public void setCurrentStep(int position) {
        WizardStep step;
        try {
            step = mFlow.getSteps().get(position).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot create wizard step " + position, e);
        }
        mContextManager.loadStepContext(step);
        mPosition = position;
        mCurrentStep = step;
        mFragmentManager.beginTransaction().replace(mContainerId, step).commitNowAllowingStateLoss();
        mCallbacks.onStepChanged();
    }
}
