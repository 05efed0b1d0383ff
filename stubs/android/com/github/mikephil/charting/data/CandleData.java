// Local stand-in of MPAndroidChart (CandleData) for this project.
package com.github.mikephil.charting.data;

public class CandleData extends ChartData<CandleDataSet> {
    public CandleData(CandleDataSet... dataSets) { super(dataSets); }
}
