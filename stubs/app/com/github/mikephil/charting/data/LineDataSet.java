/*
 * Holds a copy of the given entries and the line's styling values.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet: a labelled list of entries drawn as one line. Only
 * the colour and line width are used when drawing; the other styling setters just keep values.
 */
public class LineDataSet implements ILineDataSet {

    private final List<Entry> mEntries = new ArrayList<>();
    private final String mLabel;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private int mColor = Color.BLUE;
    private int mCircleColor;
    private float mLineWidth = 1f;
    private float mCircleRadius;
    private int mFillAlpha;
    private int mFillColor;
    private int mHighLightColor;
    private int mValueTextColor;
    private float mValueTextSize;
    private boolean mDrawValues = true;

    public LineDataSet(List<Entry> entries, String label) {
        if (entries != null) {
            // Entries are copied, so later changes to the caller's list go unseen;
            // MPAndroidChart's DataSet keeps that list itself and swaps null for an empty one.
            mEntries.addAll(entries);
        }
        mLabel = label;
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public boolean addEntry(Entry entry) {
        return mEntries.add(entry);
    }

    @Override
    public int getColor() {
        return mColor;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }
}
