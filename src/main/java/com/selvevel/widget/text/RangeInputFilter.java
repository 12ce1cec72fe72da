package com.selvevel.widget.text;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts only whole numbers from min to max, inclusive. Empty text is accepted so the field can
 * be cleared.
 */
public class RangeInputFilter implements InputFilter {
    private final int m_min;
    private final int m_max;

    public RangeInputFilter(int min, int max) {
        m_min = min;
        m_max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The check runs on the text as it would read after the edit.
        String input = dest.toString().substring(0, dstart);
        input += source.toString().substring(start, end);
        input += dest.toString().substring(dend);

        if (input.isEmpty()) return null;
        if (!input.matches("\\d+")) return "";

        try {
            int value = Integer.parseInt(input);
            if (value >= m_min && value <= m_max) return null;
        } catch (NumberFormatException nfe) {
            // too many digits
        }
        return "";
    }
}
