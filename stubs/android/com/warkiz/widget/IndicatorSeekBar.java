// Local stand-in of IndicatorSeekBar for this project: a SeekBar with whole-number progress between min and max.
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {
    private OnSeekChangeListener mListener;
    private CharSequence[] mTickTexts;
    private int mTickCount;
    private String mIndicatorTextFormat;

    public IndicatorSeekBar(Context context) { super(context); init(); }

    public IndicatorSeekBar(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    private void init() {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener == null) return;
                SeekParams p = new SeekParams(IndicatorSeekBar.this);
                p.progress = progress;
                p.progressFloat = progress;
                p.fromUser = fromUser;
                mListener.onSeeking(p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { if (mListener != null) mListener.onStartTrackingTouch(IndicatorSeekBar.this); }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { if (mListener != null) mListener.onStopTrackingTouch(IndicatorSeekBar.this); }
        });
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) { mListener = listener; }

    public void setMin(float min) { setMin(Math.round(min)); }

    public void setMax(float max) { setMax(Math.round(max)); }

    /**
     * Rounds to a whole number (2.5 gives 3), so progressFloat in SeekParams is always whole here,
     * unlike the library, which can keep decimal progress.
     */
    public void setProgress(float progress) { setProgress(Math.round(progress)); }

    /**
     * Only stored here and never drawn, while the library draws tick texts and ticks on the bar.
     */
    public void customTickTexts(String[] texts) { mTickTexts = texts; }

    public void setTickCount(int count) { mTickCount = count; }

    /** e.g. "x${PROGRESS}" */
    public void setIndicatorTextFormat(String format) { mIndicatorTextFormat = format; }

    public String getIndicatorText() {
        return mIndicatorTextFormat == null ? String.valueOf(getProgress()) : mIndicatorTextFormat.replace("${PROGRESS}", String.valueOf(getProgress()));
    }
}
