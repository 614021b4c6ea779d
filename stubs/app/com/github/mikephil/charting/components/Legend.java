package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend; its settings are only kept.
 */
public class Legend extends ComponentBase {

    public enum LegendForm {
        SQUARE, CIRCLE, LINE
    }

    private LegendForm mForm = LegendForm.SQUARE;

    public void setForm(LegendForm form) {
        mForm = form;
    }
}
