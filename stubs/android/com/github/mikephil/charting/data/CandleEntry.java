// Local stand-in of MPAndroidChart (CandleEntry) for this project.
package com.github.mikephil.charting.data;

/** A candle: high, low, open, close; its y is the middle of high and low. */
public class CandleEntry extends Entry {
    private float mShadowHigh, mShadowLow, mOpen, mClose;

    public CandleEntry(float x, float shadowH, float shadowL, float open, float close) {
        super(x, (shadowH + shadowL) / 2f);
        mShadowHigh = shadowH;
        mShadowLow = shadowL;
        mOpen = open;
        mClose = close;
    }

    public CandleEntry(float x, float shadowH, float shadowL, float open, float close, Object data) {
        this(x, shadowH, shadowL, open, close);
        setData(data);
    }

    public float getHigh() { return mShadowHigh; }
    public void setHigh(float v) { mShadowHigh = v; }
    public float getLow() { return mShadowLow; }
    public void setLow(float v) { mShadowLow = v; }
    public float getOpen() { return mOpen; }
    public void setOpen(float v) { mOpen = v; }
    public float getClose() { return mClose; }
    public void setClose(float v) { mClose = v; }
}
