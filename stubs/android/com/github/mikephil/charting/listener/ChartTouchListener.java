// Local stand-in of MPAndroidChart (ChartTouchListener) for this project.
package com.github.mikephil.charting.listener;

/** Holds the gesture kinds reported to OnChartGestureListener; the touch handling itself is in BarLineChartBase. */
public abstract class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }
}
