// Local stand-in of MPAndroidChart (LineDataSet) for this project.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import com.github.mikephil.charting.formatter.IFillFormatter;
import java.util.ArrayList;
import java.util.List;

public class LineDataSet extends LineScatterCandleRadarDataSet<Entry> {
    private boolean mDrawCircles = true, mDrawCircleHole = true, mDrawFilled;
    private int mFillAlpha = 85, mFillColor = Color.rgb(140, 234, 255);
    private Drawable mFillDrawable;
    /**
     * Null by default; MPAndroidChart starts with a DefaultFillFormatter and falls back to one
     * when given null.
     */
    private IFillFormatter mFillFormatter;
    private float mLineWidth = 1f;

    public LineDataSet(List<Entry> values, String label) { super(values, label); }

    @Override
    public DataSet<Entry> copy() {
        // Shares entry objects with this set; MPAndroidChart copies each entry.
        LineDataSet d = new LineDataSet(new ArrayList<>(mValues), getLabel());
        copyTo(d);
        d.mDrawCircles = mDrawCircles; d.mDrawCircleHole = mDrawCircleHole; d.mDrawFilled = mDrawFilled;
        d.mFillAlpha = mFillAlpha; d.mFillColor = mFillColor; d.mFillDrawable = mFillDrawable;
        d.mFillFormatter = mFillFormatter; d.mLineWidth = mLineWidth;
        d.mDrawHighlightIndicators = mDrawHighlightIndicators;
        return d;
    }

    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }
    public boolean isDrawCirclesEnabled() { return mDrawCircles; }
    public void setDrawCircleHole(boolean enabled) { mDrawCircleHole = enabled; }
    public boolean isDrawCircleHoleEnabled() { return mDrawCircleHole; }
    public void setDrawFilled(boolean enabled) { mDrawFilled = enabled; }
    public boolean isDrawFilledEnabled() { return mDrawFilled; }
    public int getFillAlpha() { return mFillAlpha; }
    public void setFillAlpha(int alpha) { mFillAlpha = alpha; }
    public int getFillColor() { return mFillColor; }
    public void setFillColor(int color) { mFillColor = color; mFillDrawable = null; }
    public Drawable getFillDrawable() { return mFillDrawable; }
    public void setFillDrawable(Drawable d) { mFillDrawable = d; }
    public IFillFormatter getFillFormatter() { return mFillFormatter; }
    public void setFillFormatter(IFillFormatter f) { mFillFormatter = f; }
    public float getLineWidth() { return mLineWidth; }
    /**
     * Stored raw; MPAndroidChart clamps it to 0..10 and converts dp to pixels.
     */
    public void setLineWidth(float width) { mLineWidth = width; }
}
