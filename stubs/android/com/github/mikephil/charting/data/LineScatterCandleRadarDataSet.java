// Local stand-in of MPAndroidChart (LineScatterCandleRadarDataSet) for this project.
package com.github.mikephil.charting.data;

import java.util.List;

/** Data set drawn with highlight cross lines (lines and candles). */
public abstract class LineScatterCandleRadarDataSet<T extends Entry> extends DataSet<T> {
    protected boolean mDrawHighlightIndicators = true;

    public LineScatterCandleRadarDataSet(List<T> values, String label) { super(values, label); }

    public void setDrawHighlightIndicators(boolean enabled) { mDrawHighlightIndicators = enabled; }
    public boolean isDrawHighlightIndicatorsEnabled() { return mDrawHighlightIndicators; }
}
