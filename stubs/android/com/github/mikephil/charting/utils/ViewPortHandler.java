// Local stand-in of MPAndroidChart (ViewPortHandler) for this project.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

/** Content area of a chart plus its touch transform (x/y scale and translation), kept as plain state. */
public class ViewPortHandler {
    protected final Matrix mMatrixTouch = new Matrix();
    protected final RectF mContentRect = new RectF();
    protected float mChartWidth, mChartHeight;
    private float mScaleX = 1f, mScaleY = 1f, mTransX, mTransY;
    private float mMinScaleX = 1f, mMaxScaleX = Float.MAX_VALUE, mMinScaleY = 1f, mMaxScaleY = Float.MAX_VALUE;

    public void setChartDimens(float width, float height) {
        float l = offsetLeft(), t = offsetTop(), r = offsetRight(), b = offsetBottom();
        mChartWidth = width;
        mChartHeight = height;
        restrainViewPort(l, t, r, b);
    }

    public boolean hasChartDimens() { return mChartWidth > 0 && mChartHeight > 0; }

    public void restrainViewPort(float left, float top, float right, float bottom) {
        // Right and bottom are held at no less than left and top, so the content width and height
        // never go negative; MPAndroidChart sets the rectangle without that floor.
        mContentRect.set(left, top, Math.max(left, mChartWidth - right), Math.max(top, mChartHeight - bottom));
        limit();
    }

    public float offsetLeft() { return mContentRect.left; }
    public float offsetRight() { return mChartWidth - mContentRect.right; }
    public float offsetTop() { return mContentRect.top; }
    public float offsetBottom() { return mChartHeight - mContentRect.bottom; }
    public float contentLeft() { return mContentRect.left; }
    public float contentRight() { return mContentRect.right; }
    public float contentTop() { return mContentRect.top; }
    public float contentBottom() { return mContentRect.bottom; }
    public float contentWidth() { return mContentRect.width(); }
    public float contentHeight() { return mContentRect.height(); }
    public RectF getContentRect() { return mContentRect; }
    public MPPointF getContentCenter() { return MPPointF.getInstance(mContentRect.centerX(), mContentRect.centerY()); }
    public float getChartWidth() { return mChartWidth; }
    public float getChartHeight() { return mChartHeight; }
    public float getScaleX() { return mScaleX; }
    public float getScaleY() { return mScaleY; }
    public float getTransX() { return mTransX; }
    public float getTransY() { return mTransY; }

    public boolean isInBoundsX(float x) { return x >= mContentRect.left - 1 && x <= mContentRect.right + 1; }

    public boolean isFullyZoomedOut() { return mScaleX <= mMinScaleX && mScaleY <= mMinScaleY; }

    public void setMinimumScaleX(float v) { mMinScaleX = Math.max(1f, v); limit(); }
    public void setMaximumScaleX(float v) { mMaxScaleX = v == 0f ? Float.MAX_VALUE : v; limit(); }
    public void setMinimumScaleY(float v) { mMinScaleY = Math.max(1f, v); limit(); }
    public void setMaximumScaleY(float v) { mMaxScaleY = v == 0f ? Float.MAX_VALUE : v; limit(); }

    /** Scales around the pixel point (px, py). */
    public void zoom(float scaleX, float scaleY, float px, float py) {
        // Changes this handler's scale and translation at once and clamps them, while
        // MPAndroidChart's zoom only returns a new matrix that takes effect after refresh.
        float sx = clamp(mScaleX * scaleX, mMinScaleX, mMaxScaleX), sy = clamp(mScaleY * scaleY, mMinScaleY, mMaxScaleY);
        float ax = px - mContentRect.left, ay = py - mContentRect.top;
        mTransX = ax - (ax - mTransX) * (sx / mScaleX);
        mTransY = ay - (ay - mTransY) * (sy / mScaleY);
        mScaleX = sx;
        mScaleY = sy;
        limit();
    }

    public void translate(float dx, float dy) { mTransX += dx; mTransY += dy; limit(); }

    /** Puts the given content-relative offset at the left edge. */
    public void setTransX(float transX) { mTransX = transX; limit(); }

    public void fitScreen() { mScaleX = 1f; mScaleY = 1f; mTransX = 0f; mTransY = 0f; limit(); }

    public Matrix getMatrixTouch() {
        float[] v = new float[9];
        v[Matrix.MSCALE_X] = mScaleX; v[Matrix.MSCALE_Y] = mScaleY;
        v[Matrix.MTRANS_X] = mTransX; v[Matrix.MTRANS_Y] = mTransY;
        v[Matrix.MPERSP_2] = 1f;
        mMatrixTouch.setValues(v);
        return mMatrixTouch;
    }

    /** Takes scale and translation from the given matrix, keeps them within limits. */
    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        float[] v = new float[9];
        newMatrix.getValues(v);
        mScaleX = v[Matrix.MSCALE_X] == 0f ? 1f : v[Matrix.MSCALE_X];
        mScaleY = v[Matrix.MSCALE_Y] == 0f ? 1f : v[Matrix.MSCALE_Y];
        mTransX = v[Matrix.MTRANS_X];
        mTransY = v[Matrix.MTRANS_Y];
        limit();
        if (invalidate && chart != null) chart.invalidate();
        // Returns this handler's own matrix and leaves newMatrix unclamped, while MPAndroidChart
        // copies the clamped values back into newMatrix and returns it.
        return getMatrixTouch();
    }

    private void limit() {
        mScaleX = clamp(mScaleX, mMinScaleX, mMaxScaleX);
        mScaleY = clamp(mScaleY, mMinScaleY, mMaxScaleY);
        mTransX = clamp(mTransX, -contentWidth() * (mScaleX - 1f), 0f);
        mTransY = clamp(mTransY, -contentHeight() * (mScaleY - 1f), 0f);
    }

    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
}
