// Local stand-in of MPAndroidChart (Entry) for this project.
package com.github.mikephil.charting.data;

/** One chart value: x, y and any attached object. */
public class Entry {
    private float mX;
    private float mY;
    private Object mData;

    public Entry() {}

    public Entry(float x, float y) { mX = x; mY = y; }

    public Entry(float x, float y, Object data) { this(x, y); mData = data; }

    public float getX() { return mX; }
    public void setX(float x) { mX = x; }
    public float getY() { return mY; }
    public void setY(float y) { mY = y; }
    public Object getData() { return mData; }
    public void setData(Object data) { mData = data; }

    @Override
    public String toString() { return "Entry, x: " + mX + " y: " + mY; }
}
