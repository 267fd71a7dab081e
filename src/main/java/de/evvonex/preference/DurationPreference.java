/*
 * Offers a dialog with a seek bar for picking a duration in milliseconds from a fixed list of
 * values, built once in the constructor from the minimum and maximum attributes. The list steps by
 * 1 ms below a second, then by seconds, minutes, hours and days, and each seek bar index maps to
 * one entry. Moving the bar stores that entry in millis and shows it as a plural label. A positive
 * close persists millis, while cancel reloads the stored value. A non-persistent preference
 * carries millis through SavedState instead.
 */
package de.evvonex.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * This preference allows to choose a duration in milliseconds between the
 * minimumMillis and maximumMillis attributes using a seek bar.
 */
public class DurationPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    public DurationPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_duration);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DurationPreference);
        // Minimum is mandatory:
        minimumMillis = a.getInteger(R.styleable.DurationPreference_minimumMillis, -1);
        // getInteger yields -1 when the attribute is absent, so any negative value is treated as
        // missing.
        if (minimumMillis < 0) {
            throw new RuntimeException("Missing minimumMillis attribute!");
        }
        // Maximum is mandatory:
        maximumMillis = a.getInteger(R.styleable.DurationPreference_maximumMillis, -1);
        if (maximumMillis < 0) {
            throw new RuntimeException("Missing maximumMillis attribute!");
        }
        // Default is optional (defaults to minimum):
        defaultMillis = a.getInteger(R.styleable.DurationPreference_defaultMillis, minimumMillis);
        a.recycle();

        // buildValues throws IllegalArgumentException when the minimum exceeds the maximum, so a
        // bad attribute pair fails here at inflation.
        values = buildValues(minimumMillis, maximumMillis);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // progress is always a valid index because the bar's maximum is set to the last list
        // index.
        millis = values.get(progress);

        final Resources res = getContext().getResources();
        // Picks the largest unit the value reaches and divides with integer truncation; for
        // example 120000 ms is at least a minute but under an hour, so quant is 120000 / 60000 = 2
        // with the minutes plural.
        if (millis < 1000) {
            final int quant = millis;
            final String s = res.getQuantityString(R.plurals.preference_duration_numberOfMilliseconds, quant, quant);
            durationText.setVisibility(View.VISIBLE);
            durationText.setText(s);
        } else if (millis < 60 * 1000) {
            final int quant = millis / 1000;
            final String s = res.getQuantityString(R.plurals.preference_duration_numberOfSeconds, quant, quant);
            durationText.setVisibility(View.VISIBLE);
            durationText.setText(s);
        } else if (millis < 60 * 60 * 1000) {
            final int quant = millis / (60 * 1000);
            final String s = res.getQuantityString(R.plurals.preference_duration_numberOfMinutes, quant, quant);
            durationText.setVisibility(View.VISIBLE);
            durationText.setText(s);
        } else if (millis < 24 * 60 * 60 * 1000) {
            final int quant = millis / (60 * 60 * 1000);
            final String s = res.getQuantityString(R.plurals.preference_duration_numberOfHours, quant, quant);
            durationText.setVisibility(View.VISIBLE);
            durationText.setText(s);
        } else {
            // A day is 86400000 ms, which still fits in an int.
            final int quant = millis / (24 * 60 * 60 * 1000);
            final String s = res.getQuantityString(R.plurals.preference_duration_numberOfDays, quant, quant);
            durationText.setVisibility(View.VISIBLE);
            durationText.setText(s);
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        // Nothing to do.
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Nothing to do.
    }

    @Override
    protected View onCreateDialogView() {
        final View view = super.onCreateDialogView();

        durationText = (TextView) view.findViewById(R.id.duration);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        // Index 0 is the smallest value and size - 1 the largest, since the list is ascending.
        seekBar.setMax(values.size() - 1);
        seekBar.setOnSeekBarChangeListener(this);
        // A millis value at or below the minimum, or absent from the list, maps to index 0, where
        // setProgress would not report a change. Calling directly fills millis and the label.
        final int index = indexOfMillis(millis, values);
        if (index > 0) {
            seekBar.setProgress(index);
        } else {
            onProgressChanged(seekBar, 0, false);
        }

        return view;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if(restoreValue) {
            // Falls back to defaultMillis when nothing has been stored yet.
            millis = getPersistedInt(defaultMillis);
        } else {
            // defaultValue comes from onGetDefaultValue and is written at once, so the store holds
            // the initial value.
            millis = (Integer) defaultValue;
            persistInt(millis);
        }
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            persistInt(millis);
        } else {
            // Cancel leaves the stored value untouched and drops the dragged one.
            millis = getPersistedInt(millis);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState(){
        final Parcelable superState;
        if(isPersistent()){
            // No need to save instance state since it's persistent
            superState = super.onSaveInstanceState();
        } else {
            superState = super.onSaveInstanceState();
            final SavedState myState = new SavedState(superState);
            myState.millis = millis;
            return myState;
        }
        return superState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state){
        // Only an exact SavedState is unpacked; any other state, including null, goes to the
        // parent unchanged.
        if(state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
        final SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());

        millis = myState.millis;
        // The seek bar only exists while the dialog has been created:
        if (seekBar != null) {
            final int index = indexOfMillis(millis, values);
            // A value not in the list lands on index 0.
            seekBar.setProgress(index);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An attribute with no usable integer falls back to defaultMillis.
        return a.getInteger(index, defaultMillis);
    }

    /**
     * Linear search returning the first matching index, or 0 when the value is absent; the Integer
     * is unboxed, so values compare by number.
     */
    private static int indexOfMillis(final int millis, final List<Integer> values) {
        for(int i = 0; i < values.size(); i++) {
            if(values.get(i) == millis) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Starting from the rounded minimum, each step adds the unit of the current value. For
     * example, min 58000 and max 180000 give 58000, 59000, 60000, then minute steps 120000 and
     * 180000, and the next value 240000 exceeds the end. The do-while ensures at least one entry
     * when both bounds round to the same value.
     */
    private static List<Integer> buildValues(final int minimumMillis, final int maximumMillis) {
        if(minimumMillis > maximumMillis) {
            throw new IllegalArgumentException();
        }
        int current = roundDown(minimumMillis);
        final int end = roundDown(maximumMillis);

        final List<Integer> result = new ArrayList<Integer>();
        do {
            result.add(current);
            current += unitFor(current);
        } while(current <= end);
        return result;
    }

    /**
     * Rounds down to a multiple of the value's own unit; for example 90500 has unit 60000 and
     * becomes 60000.
     */
    private static int roundDown(final int value) {
        final int unit = unitFor(value);
        return floorTo(value, unit);
    }

    private static int floorTo(final int value, final int unit) {
        return (value / unit) * unit;
    }

    /**
     * Returns the largest of 1 ms, a second, a minute, an hour or a day that does not exceed the
     * value; these thresholds match the label branches in onProgressChanged.
     */
    private static int unitFor(final int value) {
        if(value >= 1000) {
            if(value >= 24 * 60 * 60 * 1000) {
                return 24 * 60 * 60 * 1000;
            } else if(value >= 60 * 60 * 1000) {
                return 60 * 60 * 1000;
            } else if(value >= 60 * 1000){
                return 60 * 1000;
            } else {
                return 1000;
            }
        } else {
            return 1;
        }
    }

    private TextView durationText;
    private SeekBar seekBar;
    /**
     * The current selection, written by the initial value, seek bar moves, cancel and restore.
     */
    private int millis;
    private final int minimumMillis;
    private final int maximumMillis;
    private final int defaultMillis;
    /**
     * Ascending, because each step adds a positive unit; it never changes after construction.
     */
    private final List<Integer> values;

    /**
     * Keeps the selected duration while the preference is not persistent.
     */
    static class SavedState extends BaseSavedState {

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            // Reads millis after the parent's data, in the same order writeToParcel writes them.
            millis = source.readInt();
        }

        public int millis;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(millis);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
    }
}
