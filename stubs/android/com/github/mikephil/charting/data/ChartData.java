// Local stand-in of MPAndroidChart (ChartData) for this project.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.highlight.Highlight;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data sets of one chart and their combined x/y bounds (per axis side too). */
public class ChartData<T extends DataSet<? extends Entry>> {
    protected float mYMax, mYMin, mXMax, mXMin, mLeftAxisMax, mLeftAxisMin, mRightAxisMax, mRightAxisMin;
    protected List<T> mDataSets;

    public ChartData() { mDataSets = new ArrayList<>(); calcMinMax(); }

    /**
     * Copies the list, so later changes to the caller's list go unseen; MPAndroidChart keeps the
     * caller's list itself.
     */
    public ChartData(List<T> dataSets) { mDataSets = new ArrayList<>(dataSets); calcMinMax(); }

    @SafeVarargs
    public ChartData(T... dataSets) { this(Arrays.asList(dataSets)); }

    public List<T> getDataSets() { return mDataSets; }

    public void notifyDataChanged() { calcMinMax(); }

    public void calcMinMaxY(float fromX, float toX) {
        for (T set : getDataSets()) set.calcMinMaxY(fromX, toX);
        calcMinMax();
    }

    protected void calcMinMax() {
        mYMax = mLeftAxisMax = mRightAxisMax = mXMax = -Float.MAX_VALUE;
        mYMin = mLeftAxisMin = mRightAxisMin = mXMin = Float.MAX_VALUE;
        for (T set : getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            mYMax = Math.max(mYMax, set.getYMax());
            mYMin = Math.min(mYMin, set.getYMin());
            mXMax = Math.max(mXMax, set.getXMax());
            mXMin = Math.min(mXMin, set.getXMin());
            if (set.getAxisDependency() == YAxis.AxisDependency.LEFT) {
                mLeftAxisMax = Math.max(mLeftAxisMax, set.getYMax());
                mLeftAxisMin = Math.min(mLeftAxisMin, set.getYMin());
            } else {
                mRightAxisMax = Math.max(mRightAxisMax, set.getYMax());
                mRightAxisMin = Math.min(mRightAxisMin, set.getYMin());
            }
        }
    }

    public float getYMin() { return mYMin; }
    public float getYMax() { return mYMax; }
    public float getXMin() { return mXMin; }
    public float getXMax() { return mXMax; }

    /** Bounds of the sets on one axis side; a side without sets answers the other side's bounds. */
    public float getYMin(YAxis.AxisDependency axis) {
        if (axis == YAxis.AxisDependency.LEFT) return mLeftAxisMin == Float.MAX_VALUE ? mRightAxisMin : mLeftAxisMin;
        return mRightAxisMin == Float.MAX_VALUE ? mLeftAxisMin : mRightAxisMin;
    }

    public float getYMax(YAxis.AxisDependency axis) {
        if (axis == YAxis.AxisDependency.LEFT) return mLeftAxisMax == -Float.MAX_VALUE ? mRightAxisMax : mLeftAxisMax;
        return mRightAxisMax == -Float.MAX_VALUE ? mLeftAxisMax : mRightAxisMax;
    }

    public int getDataSetCount() { return getDataSets().size(); }

    public T getDataSetByIndex(int index) {
        List<T> sets = getDataSets();
        return index < 0 || index >= sets.size() ? null : sets.get(index);
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : getDataSets()) count += set.getEntryCount();
        return count;
    }

    public void addDataSet(T d) {
        if (d == null) return;
        mDataSets.add(d);
        calcMinMax();
    }

    public boolean removeDataSet(T d) {
        boolean removed = d != null && mDataSets.remove(d);
        if (removed) calcMinMax();
        return removed;
    }

    public boolean contains(T d) { return getDataSets().contains(d); }

    public int getIndexOfDataSet(T d) { return getDataSets().indexOf(d); }

    public void clearValues() { mDataSets.clear(); notifyDataChanged(); }

    public void setDrawValues(boolean enabled) { for (T set : getDataSets()) set.setDrawValues(enabled); }

    public void setHighlightEnabled(boolean enabled) { for (T set : getDataSets()) set.setHighlightEnabled(enabled); }

    public boolean isHighlightEnabled() {
        for (T set : getDataSets()) if (!set.isHighlightEnabled()) return false;
        return true;
    }

    public Entry getEntryForHighlight(Highlight h) {
        // A null highlight gives null here; MPAndroidChart reads its index and throws.
        T set = h == null ? null : getDataSetByIndex(h.getDataSetIndex());
        return set == null ? null : set.getEntryForXValue(h.getX(), h.getY());
    }
}
