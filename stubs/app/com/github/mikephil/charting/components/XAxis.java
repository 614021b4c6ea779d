package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis; its settings are only kept.
 */
public class XAxis extends AxisBase {

    private boolean mAvoidFirstLastClipping;

    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }
}
