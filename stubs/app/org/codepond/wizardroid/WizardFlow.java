/*
 * create copies the builder's step classes into a read-only list, so later addStep calls leave
 * built flows unchanged.
 */
package org.codepond.wizardroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for WizarDroid's WizardFlow: the ordered list of step classes a wizard runs through.
 */
public class WizardFlow {

    private final List<Class<? extends WizardStep>> mSteps;

    private WizardFlow(List<Class<? extends WizardStep>> steps) {
        mSteps = Collections.unmodifiableList(steps);
    }

    public List<Class<? extends WizardStep>> getSteps() {
        return mSteps;
    }

    public int getStepsCount() {
        return mSteps.size();
    }

    public static class Builder {
        private final List<Class<? extends WizardStep>> mSteps = new ArrayList<>();

        public Builder addStep(Class<? extends WizardStep> stepClass) {
            mSteps.add(stepClass);
            return this;
        }

        public WizardFlow create() {
            if (mSteps.isEmpty()) {
                throw new IllegalStateException("A wizard flow needs at least one step");
            }
            return new WizardFlow(new ArrayList<>(mSteps));
        }
    }
}
