// Local stand-in of SingleDateAndTimePicker for this project: a NumberPicker over date-times one step apart.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SingleDateAndTimePicker extends NumberPicker {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private static final int DAYS = 7;
    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private int stepMinutes = 5;
    private Date first = new Date();

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnValueChangedListener((picker, oldValue, newValue) -> {
            for (OnDateChangedListener listener : listeners) {
                listener.onDateChanged(getDisplayedValues()[newValue], dateAt(newValue));
            }
        });
        refresh();
    }

    public void setStepMinutes(int minutes) {
        stepMinutes = minutes;
        refresh();
    }

    public void setDefaultDate(Date date) {
        first = date;
        refresh();
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    private Date dateAt(int index) {
        return new Date(first.getTime() + index * stepMinutes * 60_000L);
    }

    private void refresh() {
        String[] labels = new String[DAYS * 24 * 60 / stepMinutes];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = DateFormat.format("EEE d MMM HH:mm", dateAt(i)).toString();
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(labels.length - 1);
        setDisplayedValues(labels);
        setValue(0);
    }
}
