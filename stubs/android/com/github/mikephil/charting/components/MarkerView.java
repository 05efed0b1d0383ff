// Local stand-in of MPAndroidChart (MarkerView) for this project.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import java.lang.ref.WeakReference;

/** A marker made of a layout, measured on each refresh and drawn at the highlighted point plus its offset. */
public class MarkerView extends RelativeLayout implements IMarker {
    private MPPointF mOffset = new MPPointF();
    private WeakReference<Chart<?>> mWeakChart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        View inflated = LayoutInflater.from(context).inflate(layoutResource, this);
        inflated.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public void setOffset(MPPointF offset) { mOffset = offset == null ? new MPPointF() : offset; }
    public void setOffset(float x, float y) { mOffset = new MPPointF(x, y); }
    public void setChartView(Chart<?> chart) { mWeakChart = new WeakReference<>(chart); }
    public Chart<?> getChartView() { return mWeakChart == null ? null : mWeakChart.get(); }

    @Override
    public MPPointF getOffset() { return mOffset; }

    /** Keeps the marker inside the chart's bounds. */
    @Override
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        MPPointF o = getOffset();
        // A new point per call; MPAndroidChart reuses one held instance.
        MPPointF r = new MPPointF(o.x, o.y);
        Chart<?> chart = getChartView();
        float w = getWidth(), h = getHeight();
        if (posX + r.x < 0) r.x = -posX;
        else if (chart != null && posX + w + r.x > chart.getWidth()) r.x = chart.getWidth() - posX - w;
        if (posY + r.y < 0) r.y = -posY;
        else if (chart != null && posY + h + r.y > chart.getHeight()) r.y = chart.getHeight() - posY - h;
        return r;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF o = getOffsetForDrawingAtPoint(posX, posY);
        int save = canvas.save();
        canvas.translate(posX + o.x, posY + o.y);
        draw(canvas);
        canvas.restoreToCount(save);
    }
}
