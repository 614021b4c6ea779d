package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineData: the data sets shown by a LineChart.
 */
public class LineData {

    private final List<ILineDataSet> mDataSets = new ArrayList<>();
    private int mValueTextColor;

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /** Returns the data set at the index, or null when there is none. */
    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < mDataSets.size() ? mDataSets.get(index) : null;
    }

    public void addDataSet(ILineDataSet set) {
        mDataSets.add(set);
    }

    /** Adds the entry to the data set at the given index. */
    public void addEntry(Entry entry, int dataSetIndex) {
        mDataSets.get(dataSetIndex).addEntry(entry);
    }

    /** Nothing is cached here, so there is nothing to recompute. */
    public void notifyDataChanged() {
    }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }
}
