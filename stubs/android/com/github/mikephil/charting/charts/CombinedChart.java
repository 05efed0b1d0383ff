// Local stand-in of MPAndroidChart (CombinedChart) for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

/** Bars, lines and candles in one chart, drawn in the order of getDrawOrder(). */
public class CombinedChart extends BarLineChartBase<CombinedData> {
    public enum DrawOrder { BAR, BUBBLE, LINE, CANDLE, SCATTER }

    private DrawOrder[] mDrawOrder = {DrawOrder.BAR, DrawOrder.BUBBLE, DrawOrder.LINE, DrawOrder.CANDLE, DrawOrder.SCATTER};

    public CombinedChart(Context context) { super(context); }

    public CombinedChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public DrawOrder[] getDrawOrder() { return mDrawOrder; }

    public void setDrawOrder(DrawOrder[] order) { if (order != null && order.length > 0) mDrawOrder = order; }

    /** With bars or candles the x range gets half a unit on each side. */
    @Override
    protected void calcMinMax() {
        super.calcMinMax();
        if (mData.getEntryCount() > 0 && (has(mData.getBarData()) || has(mData.getCandleData())))
            mXAxis.calculate(mData.getXMin() - 0.5f, mData.getXMax() + 0.5f);
    }

    private static boolean has(ChartData<?> d) { return d != null && d.getEntryCount() > 0; }

    @Override
    protected float getBarWidth() { return mData.getBarData() != null ? mData.getBarData().getBarWidth() : super.getBarWidth(); }

    @Override
    protected void drawData(Canvas c) {
        for (DrawOrder o : mDrawOrder) {
            // BUBBLE and SCATTER map to null here, so they are skipped. The library's
            // CombinedChart also draws bubble and scatter data.
            ChartData<?> d = o == DrawOrder.BAR ? mData.getBarData() : o == DrawOrder.LINE ? mData.getLineData() : o == DrawOrder.CANDLE ? mData.getCandleData() : null;
            if (d == null) continue;
            for (DataSet<? extends Entry> set : d.getDataSets()) drawDataSet(c, set);
        }
    }
}
