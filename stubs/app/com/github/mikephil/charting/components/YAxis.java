package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis; its settings are only kept.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mAxisDependency;

    public YAxis(AxisDependency axisDependency) {
        mAxisDependency = axisDependency;
    }
}
