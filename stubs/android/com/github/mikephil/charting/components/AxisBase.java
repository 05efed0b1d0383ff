// Local stand-in of MPAndroidChart (AxisBase) for this project.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import java.util.Locale;

/** Axis range (data range or custom min/max), label values and their formatting. */
public abstract class AxisBase extends ComponentBase {
    public float[] mEntries = new float[0];
    public int mEntryCount;
    public int mDecimals;
    public float mAxisMinimum, mAxisMaximum, mAxisRange;
    protected boolean mCustomAxisMin, mCustomAxisMax;
    protected IAxisValueFormatter mAxisValueFormatter;
    protected int mGridColor = Color.GRAY, mAxisLineColor = Color.GRAY;
    protected float mAxisLineWidth = 1f;
    protected int mLabelCount = 6;
    protected boolean mForceLabels, mDrawLabels = true, mDrawGridLines = true, mDrawAxisLine = true;
    protected boolean mDrawGridLinesBehindData = true, mCenterAxisLabels;

    public int getGridColor() { return mGridColor; }
    public void setGridColor(int color) { mGridColor = color; }
    public int getAxisLineColor() { return mAxisLineColor; }
    public void setAxisLineColor(int color) { mAxisLineColor = color; }
    public float getAxisLineWidth() { return mAxisLineWidth; }
    public void setAxisLineWidth(float width) { mAxisLineWidth = width; }
    public void setDrawLabels(boolean enabled) { mDrawLabels = enabled; }
    public boolean isDrawLabelsEnabled() { return mDrawLabels; }
    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }
    public void setDrawAxisLine(boolean enabled) { mDrawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return mDrawAxisLine; }
    public void setDrawGridLinesBehindData(boolean enabled) { mDrawGridLinesBehindData = enabled; }
    public boolean isDrawGridLinesBehindDataEnabled() { return mDrawGridLinesBehindData; }
    public void setCenterAxisLabels(boolean enabled) { mCenterAxisLabels = enabled; }
    public int getLabelCount() { return mLabelCount; }
    /**
     * Counts are clamped to the range 0 to 25. The library's AxisBase raises any count below 2 to
     * 2.
     */
    public void setLabelCount(int count) { mLabelCount = Math.max(0, Math.min(25, count)); mForceLabels = false; }
    public void setLabelCount(int count, boolean force) { setLabelCount(count); mForceLabels = force; }
    /**
     * This gives null until a formatter is set. The library's getter puts in a
     * DefaultAxisValueFormatter for the current mDecimals in that case.
     */
    public IAxisValueFormatter getValueFormatter() { return mAxisValueFormatter; }
    public void setValueFormatter(IAxisValueFormatter f) { mAxisValueFormatter = f; }

    public float getAxisMinimum() { return mAxisMinimum; }
    public float getAxisMaximum() { return mAxisMaximum; }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
        mAxisRange = Math.abs(mAxisMaximum - min);
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - mAxisMinimum);
    }

    /** Sets the range from the data range unless a custom minimum/maximum was set. */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        setRange(min, max);
    }

    protected void setRange(float min, float max) {
        // A zero span widens only the ends that are not custom. The library widens both ends by 1.
        if (max - min == 0f) {
            if (!mCustomAxisMax) max += 1f;
            if (!mCustomAxisMin) min -= 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - min);
    }

    /** Label values: mLabelCount values spread evenly from min to max. */
    public void computeEntries(float min, float max) {
        // The labels are always spread evenly, and mForceLabels and mCenterAxisLabels are never
        // read. The library's axis renderer picks rounded intervals unless the count is forced.
        int n = mLabelCount;
        mEntries = new float[n];
        mEntryCount = n;
        if (n == 0) return;
        float step = n == 1 ? 0f : (max - min) / (n - 1);
        for (int i = 0; i < n; i++) mEntries[i] = min + i * step;
        mDecimals = step == 0f || Float.isNaN(step) || Float.isInfinite(step) ? 0 : Math.max(0, (int) Math.ceil(-Math.log10(Math.abs(step))));
    }

    public String getFormattedLabel(int index) {
        if (index < 0 || index >= mEntries.length) return "";
        float v = mEntries[index];
        if (mAxisValueFormatter != null) return mAxisValueFormatter.getFormattedValue(v, this);
        return String.format(Locale.US, "%." + mDecimals + "f", v);
    }
}
