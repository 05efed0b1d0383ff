// Local stand-in of MPAndroidChart (CombinedData) for this project.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Bar, line and candle data in one chart; its data sets are those of its parts (bars, lines, candles). */
public class CombinedData extends ChartData<DataSet<? extends Entry>> {
    private LineData mLineData;
    private BarData mBarData;
    private CandleData mCandleData;

    public CombinedData() { super(); }

    public void setData(LineData data) { mLineData = data; notifyDataChanged(); }
    public void setData(BarData data) { mBarData = data; notifyDataChanged(); }
    public void setData(CandleData data) { mCandleData = data; notifyDataChanged(); }
    public LineData getLineData() { return mLineData; }
    public BarData getBarData() { return mBarData; }
    public CandleData getCandleData() { return mCandleData; }

    /**
     * Bar data is listed before line data here; MPAndroidChart lists line data first.
     */
    public List<ChartData<?>> getAllData() {
        List<ChartData<?>> all = new ArrayList<>();
        if (mBarData != null) all.add(mBarData);
        if (mLineData != null) all.add(mLineData);
        if (mCandleData != null) all.add(mCandleData);
        return all;
    }

    /** Rebuilt on each call, so sets added to a part later are seen. */
    @Override
    public List<DataSet<? extends Entry>> getDataSets() {
        mDataSets.clear();
        if (mBarData != null) mDataSets.addAll(mBarData.getDataSets());
        if (mLineData != null) mDataSets.addAll(mLineData.getDataSets());
        if (mCandleData != null) mDataSets.addAll(mCandleData.getDataSets());
        return mDataSets;
    }

    @Override
    public void notifyDataChanged() {
        if (mLineData != null) mLineData.notifyDataChanged();
        if (mBarData != null) mBarData.notifyDataChanged();
        if (mCandleData != null) mCandleData.notifyDataChanged();
        calcMinMax();
    }
}
