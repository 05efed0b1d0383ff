// Local stand-in of MPAndroidChart (DataSet) for this project.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import com.github.mikephil.charting.components.YAxis;
import java.util.ArrayList;
import java.util.List;

/** A list of entries (kept in x order by its users) with its x/y bounds and look. */
public abstract class DataSet<T extends Entry> {
    public enum Rounding { UP, DOWN, CLOSEST }

    protected List<T> mValues;
    protected float mYMax, mYMin, mXMax, mXMin;
    protected String mLabel;
    protected List<Integer> mColors = new ArrayList<>();
    protected YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    protected boolean mHighlightEnabled = true, mDrawValues = true, mDrawIcons = true;
    protected int mHighLightColor = Color.rgb(255, 187, 115);

    public DataSet(List<T> values, String label) {
        mValues = values == null ? new ArrayList<T>() : values;
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
        calcMinMax();
    }

    public abstract DataSet<T> copy();

    public List<T> getValues() { return mValues; }

    public void setValues(List<T> values) { mValues = values; notifyDataSetChanged(); }

    public void notifyDataSetChanged() { calcMinMax(); }

    public void calcMinMax() {
        resetMinMax();
        if (mValues == null) return;
        for (T e : mValues) calcMinMax(e);
    }

    private void resetMinMax() {
        mYMax = -Float.MAX_VALUE; mYMin = Float.MAX_VALUE; mXMax = -Float.MAX_VALUE; mXMin = Float.MAX_VALUE;
    }

    protected void calcMinMax(T e) {
        if (e == null) return;
        if (e.getX() < mXMin) mXMin = e.getX();
        if (e.getX() > mXMax) mXMax = e.getX();
        calcMinMaxY(e);
    }

    protected void calcMinMaxY(T e) {
        if (e.getY() < mYMin) mYMin = e.getY();
        if (e.getY() > mYMax) mYMax = e.getY();
    }

    /** y bounds of the entries whose x lies in fromX..toX. */
    public void calcMinMaxY(float fromX, float toX) {
        // With no entries this leaves the bounds at plus and minus Float.MAX_VALUE; MPAndroidChart
        // returns early and keeps the old ones.
        calcMinMaxY(getEntryIndex(fromX, Float.NaN, Rounding.DOWN), getEntryIndex(toX, Float.NaN, Rounding.UP));
    }

    /** y bounds of the entries at indexes fromIndex..toIndex. */
    public void calcMinMaxY(int fromIndex, int toIndex) {
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        if (mValues == null || mValues.isEmpty()) return;
        for (int i = Math.max(0, fromIndex); i <= Math.min(mValues.size() - 1, toIndex); i++) calcMinMaxY(mValues.get(i));
    }

    public float getYMin() { return mYMin; }
    public float getYMax() { return mYMax; }
    public float getXMin() { return mXMin; }
    public float getXMax() { return mXMax; }
    public int getEntryCount() { return mValues.size(); }
    public T getEntryForIndex(int index) { return mValues.get(index); }
    public int getEntryIndex(T e) { return mValues.indexOf(e); }

    public boolean addEntry(T e) {
        if (e == null) return false;
        mValues.add(e);
        calcMinMax(e);
        return true;
    }

    public boolean removeEntry(T e) {
        if (e == null) return false;
        boolean removed = mValues.remove(e);
        if (removed) calcMinMax();
        return removed;
    }

    public boolean removeEntryByXValue(float xValue) { return removeEntry(getEntryForXValue(xValue, Float.NaN)); }

    public boolean removeFirst() { return !mValues.isEmpty() && removeEntry(mValues.get(0)); }

    public boolean removeLast() { return !mValues.isEmpty() && removeEntry(mValues.get(mValues.size() - 1)); }

    public void clear() { mValues.clear(); notifyDataSetChanged(); }

    /** Index of the first entry whose x equals xIndex, or -1. */
    public int getIndexInEntries(int xIndex) {
        for (int i = 0; i < mValues.size(); i++) if (xIndex == mValues.get(i).getX()) return i;
        return -1;
    }

    public T getEntryForXValue(float xValue, float closestToY) { return getEntryForXValue(xValue, closestToY, Rounding.CLOSEST); }

    public T getEntryForXValue(float xValue, float closestToY, Rounding rounding) {
        int i = getEntryIndex(xValue, closestToY, rounding);
        return i > -1 ? mValues.get(i) : null;
    }

    /**
     * Binary search over x: CLOSEST gives the nearest x, UP the first entry at or after xValue (else the last),
     * DOWN the last entry at or before xValue (else the first). Among entries sharing that x, the one nearest
     * to closestToY is taken (the first one when closestToY is NaN).
     */
    public int getEntryIndex(float xValue, float closestToY, Rounding rounding) {
        int n = mValues == null ? 0 : mValues.size();
        if (n == 0) return -1;
        int lo = 0, hi = n;
        while (lo < hi) {
            int m = (lo + hi) >>> 1;
            if (mValues.get(m).getX() < xValue) lo = m + 1; else hi = m;
        }
        int i;
        if (rounding == Rounding.UP) i = Math.min(lo, n - 1);
        else if (rounding == Rounding.DOWN) i = lo < n && mValues.get(lo).getX() == xValue ? lo : Math.max(lo - 1, 0);
        else if (lo == n) i = n - 1;
        else if (lo == 0) i = 0;
        else i = xValue - mValues.get(lo - 1).getX() < mValues.get(lo).getX() - xValue ? lo - 1 : lo;
        float x = mValues.get(i).getX();
        while (i > 0 && mValues.get(i - 1).getX() == x) i--;
        if (!Float.isNaN(closestToY)) {
            int best = i;
            for (int j = i + 1; j < n && mValues.get(j).getX() == x; j++)
                if (Math.abs(mValues.get(j).getY() - closestToY) < Math.abs(mValues.get(best).getY() - closestToY)) best = j;
            i = best;
        }
        return i;
    }

    public String getLabel() { return mLabel; }
    public void setLabel(String label) { mLabel = label; }
    public List<Integer> getColors() { return mColors; }
    /**
     * Both color getters give black on an empty color list; MPAndroidChart indexes the list and
     * throws.
     */
    public int getColor() { return mColors.isEmpty() ? Color.BLACK : mColors.get(0); }
    public int getColor(int index) { return mColors.isEmpty() ? Color.BLACK : mColors.get(index % mColors.size()); }
    public void setColor(int color) { resetColors(); mColors.add(color); }
    /**
     * Replaces the list, so one got earlier from getColors keeps its colors; MPAndroidChart clears
     * the list in place.
     */
    public void resetColors() { mColors = new ArrayList<>(); }
    public YAxis.AxisDependency getAxisDependency() { return mAxisDependency; }
    public void setAxisDependency(YAxis.AxisDependency d) { mAxisDependency = d; }
    public boolean isHighlightEnabled() { return mHighlightEnabled; }
    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }
    public boolean isDrawValuesEnabled() { return mDrawValues; }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public boolean isDrawIconsEnabled() { return mDrawIcons; }
    public void setDrawIcons(boolean enabled) { mDrawIcons = enabled; }
    public int getHighLightColor() { return mHighLightColor; }
    public void setHighLightColor(int color) { mHighLightColor = color; }

    protected void copyTo(DataSet<T> d) {
        d.mColors = new ArrayList<>(mColors);
        d.mAxisDependency = mAxisDependency;
        d.mHighlightEnabled = mHighlightEnabled;
        d.mDrawValues = mDrawValues;
        d.mDrawIcons = mDrawIcons;
        d.mHighLightColor = mHighLightColor;
    }
}
