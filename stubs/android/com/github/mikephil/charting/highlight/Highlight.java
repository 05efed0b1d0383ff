// Local stand-in of MPAndroidChart (Highlight) for this project.
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.components.YAxis;

/** A selected value: its x/y, its pixel position, and the index of its data set in ChartData.getDataSets(). */
public class Highlight {
    private final float mX, mY;
    private float mXPx, mYPx, mDrawX, mDrawY;
    private int mDataIndex = -1;
    private final int mDataSetIndex;
    private YAxis.AxisDependency mAxis;

    public Highlight(float x, float y, int dataSetIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
    }

    public Highlight(float x, float y, float xPx, float yPx, int dataSetIndex, YAxis.AxisDependency axis) {
        this(x, y, dataSetIndex);
        mXPx = xPx;
        mYPx = yPx;
        mAxis = axis;
    }

    public float getX() { return mX; }
    public float getY() { return mY; }
    public float getXPx() { return mXPx; }
    public float getYPx() { return mYPx; }
    public int getDataIndex() { return mDataIndex; }
    public void setDataIndex(int i) { mDataIndex = i; }
    public int getDataSetIndex() { return mDataSetIndex; }
    public YAxis.AxisDependency getAxis() { return mAxis; }
    public void setDraw(float x, float y) { mDrawX = x; mDrawY = y; }
    public float getDrawX() { return mDrawX; }
    public float getDrawY() { return mDrawY; }

    /**
     * Compares the data set index, x and data index only; MPAndroidChart also compares a stack
     * index, which this stub does not keep.
     */
    public boolean equalTo(Highlight h) {
        return h != null && mDataSetIndex == h.mDataSetIndex && mX == h.mX && mDataIndex == h.mDataIndex;
    }

    @Override
    public String toString() { return "Highlight, x: " + mX + ", y: " + mY + ", dataSetIndex: " + mDataSetIndex; }
}
