// Small replacement for the NumberPickerView library (not served by Maven Central): the
// platform NumberPicker, whose displayed values are the shown numbers when none were set.
package cn.carbswang.android.numberpickerview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class NumberPickerView extends NumberPicker {

    public NumberPickerView(Context context) {
        super(context);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The labels shown for getMinValue() to getMaxValue(), in order. */
    @Override
    public String[] getDisplayedValues() {
        String[] displayed = super.getDisplayedValues();
        if (displayed != null) {
            return displayed;
        }
        String[] numbers = new String[getMaxValue() - getMinValue() + 1];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = String.valueOf(getMinValue() + i);
        }
        return numbers;
    }
}
