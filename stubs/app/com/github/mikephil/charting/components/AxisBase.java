package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's AxisBase: settings shared by the x and y axes.
 */
public abstract class AxisBase extends ComponentBase {

    protected boolean mDrawGridLines = true;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }
}
