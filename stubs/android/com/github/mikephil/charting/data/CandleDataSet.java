// Local stand-in of MPAndroidChart (CandleDataSet) for this project.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Paint;
import java.util.ArrayList;
import java.util.List;

/** Candles; its y bounds come from the candles' low and high. */
public class CandleDataSet extends LineScatterCandleRadarDataSet<CandleEntry> {
    private float mBarSpace = 0.1f, mShadowWidth = 3f;
    /**
     * Fixed colors here; MPAndroidChart defaults these to ColorTemplate.COLOR_SKIP, so the set's
     * own color is used.
     */
    private int mShadowColor = Color.DKGRAY, mIncreasingColor = Color.GREEN, mDecreasingColor = Color.RED;
    private Paint.Style mIncreasingPaintStyle = Paint.Style.STROKE, mDecreasingPaintStyle = Paint.Style.FILL;

    public CandleDataSet(List<CandleEntry> values, String label) { super(values, label); }

    @Override
    public DataSet<CandleEntry> copy() {
        // Shares entry objects with this set; MPAndroidChart copies each entry.
        CandleDataSet d = new CandleDataSet(new ArrayList<>(mValues), getLabel());
        copyTo(d);
        d.mBarSpace = mBarSpace; d.mShadowWidth = mShadowWidth; d.mShadowColor = mShadowColor;
        d.mIncreasingColor = mIncreasingColor; d.mDecreasingColor = mDecreasingColor;
        d.mIncreasingPaintStyle = mIncreasingPaintStyle; d.mDecreasingPaintStyle = mDecreasingPaintStyle;
        d.mDrawHighlightIndicators = mDrawHighlightIndicators;
        return d;
    }

    @Override
    protected void calcMinMaxY(CandleEntry e) {
        if (e.getLow() < mYMin) mYMin = e.getLow();
        if (e.getHigh() > mYMax) mYMax = e.getHigh();
    }

    public float getBarSpace() { return mBarSpace; }
    public void setBarSpace(float space) { mBarSpace = Math.max(0f, Math.min(0.45f, space)); }
    public float getShadowWidth() { return mShadowWidth; }
    /**
     * Stored raw; MPAndroidChart converts the width from dp to pixels.
     */
    public void setShadowWidth(float width) { mShadowWidth = width; }
    public int getShadowColor() { return mShadowColor; }
    public void setShadowColor(int color) { mShadowColor = color; }
    public int getIncreasingColor() { return mIncreasingColor; }
    public void setIncreasingColor(int color) { mIncreasingColor = color; }
    public int getDecreasingColor() { return mDecreasingColor; }
    public void setDecreasingColor(int color) { mDecreasingColor = color; }
    public Paint.Style getIncreasingPaintStyle() { return mIncreasingPaintStyle; }
    public void setIncreasingPaintStyle(Paint.Style style) { mIncreasingPaintStyle = style; }
    public Paint.Style getDecreasingPaintStyle() { return mDecreasingPaintStyle; }
    public void setDecreasingPaintStyle(Paint.Style style) { mDecreasingPaintStyle = style; }
}
