// Local stand-in of IndicatorSeekBar (SeekParams) for this project.
package com.warkiz.widget;

/**
 * Lacks the library's thumbPosition and tickText fields.
 */
public class SeekParams {
    public IndicatorSeekBar seekBar;
    public int progress;
    public float progressFloat;
    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar) { this.seekBar = seekBar; }
}
