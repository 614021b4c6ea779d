/*
 * In this stub, setVisibleXRangeMaximum only sets which entries drawDataSet scales and draws, and
 * the legend and both axes are returned but never drawn, unlike MPAndroidChart, which draws them.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Stand-in for MPAndroidChart's LineChart: a plain view that draws each data set as a line,
 * scaled to the newest entries within the visible x range, with the description in a corner.
 * Touch, drag, scale, grid and axis settings are only kept.
 */
public class LineChart extends View {

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private LineData mData;
    private String mDescription;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mDrawGridBackground = true;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    private float mViewX;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(24f);
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setVisibleXRangeMaximum(float range) {
        mVisibleXRangeMaximum = range;
    }

    /**
     * Only stores x; drawDataSet never reads mViewX and always shows the newest entries, unlike
     * MPAndroidChart, where this scrolls the view so that x is at its left edge.
     */
    public void moveViewToX(float x) {
        mViewX = x;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 8f;
        if (mDescription != null) {
            canvas.drawText(mDescription, pad, getHeight() - pad, mTextPaint);
        }
        if (mData == null) {
            return;
        }
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            drawDataSet(canvas, mData.getDataSetByIndex(i), pad);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, float pad) {
        int count = set.getEntryCount();
        if (count < 2) {
            return;
        }
        float maxX = set.getEntryForIndex(count - 1).getX();
        float minX = Math.max(set.getEntryForIndex(0).getX(), maxX - mVisibleXRangeMaximum);
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() >= minX) {
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        float spanX = Math.max(maxX - minX, 1f);
        float spanY = Math.max(maxY - minY, 1f);
        float width = getWidth() - 2 * pad, height = getHeight() - 2 * pad;
        mLinePaint.setColor(set.getColor());
        mLinePaint.setStrokeWidth(set.getLineWidth());
        Float lastX = null, lastY = null;
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() < minX) {
                continue;
            }
            float x = pad + (e.getX() - minX) / spanX * width;
            float y = pad + (maxY - e.getY()) / spanY * height;
            if (lastX != null) {
                canvas.drawLine(lastX, lastY, x, y, mLinePaint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
