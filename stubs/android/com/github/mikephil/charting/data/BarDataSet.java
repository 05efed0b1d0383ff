// Local stand-in of MPAndroidChart (BarDataSet) for this project.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    private float mBarBorderWidth;

    public BarDataSet(List<BarEntry> values, String label) { super(values, label); }

    @Override
    public DataSet<BarEntry> copy() {
        // Holds the same entry objects; MPAndroidChart copies each entry.
        BarDataSet d = new BarDataSet(new ArrayList<>(mValues), getLabel());
        copyTo(d);
        d.mBarBorderWidth = mBarBorderWidth;
        return d;
    }

    public float getBarBorderWidth() { return mBarBorderWidth; }
    public void setBarBorderWidth(float width) { mBarBorderWidth = width; }
}
