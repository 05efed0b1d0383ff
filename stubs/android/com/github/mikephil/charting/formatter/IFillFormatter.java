// Local stand-in of MPAndroidChart (IFillFormatter) for this project.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.LineDataSet;

/** Gives the y value down to which a filled line is filled. */
public interface IFillFormatter {
    float getFillLinePosition(LineDataSet dataSet, BarLineChartBase<?> chart);
}
