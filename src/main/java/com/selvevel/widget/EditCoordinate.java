package com.selvevel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.location.Location;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.selvevel.widget.text.LatitudeKeyListener;

import java.util.ArrayList;

/**
 * An extended EditText that will automatically format input as the user types
 * input DDMMSS to greatly improve formatting of input.
 */
public class EditCoordinate extends EditText {

    /**
     * Per-axis limits. degreeLength is the digit count of the degree field. maxLength fits a full
     * signed value: "-90° 00' 00\"" is 12 characters for latitude, and the extra degree digit
     * makes 13 for longitude.
     */
    public static enum Mode {
        LATITUDE(2, 90, 12),
        LONGITUDE(3, 180, 13);

        final int degreeLength;
        final int maxDegrees;
        final int maxLength;

        Mode(int degreeLength, int maxDegrees, int maxLength) {
            this.degreeLength = degreeLength;
            this.maxDegrees = maxDegrees;
            this.maxLength = maxLength;
        }
    }

    public interface OnChangedListener {
        public void onCoordinateChanged(Mode mode, double coordinate);
    }

    private static final int MAX_MINUTES_OR_SECONDS = 59;
    private static final int DEGREES = 0;
    private static final int MINUTES = 1;
    private static final int SECONDS = 2;

    /**
     * Constructs a new EditCoordinate within a given Context.
     *
     * @param context
     *      The Context that should be used.
     */
    public EditCoordinate(Context context) {
        super(context);

        init();
    }

    /**
     * Constructs a new EditCoordinate within a given Context, using a set of
     * attributes, {@link AttributeSet}, from an associated XML.
     *
     * @param context
     *      The Context that should be used.
     * @param attrs
     *      The {@link AttributeSet} that defines the attributes that should be
     *      used.
     */
    public EditCoordinate(Context context, AttributeSet attrs) {
        super(context, attrs);


        // parseAttributes must run before init, because init reads m_mode.maxLength. Field
        // initialisers have already run when super returns, so the parsed mode is kept.
        parseAttributes(context, attrs);
        init();
    }

    /**
     * Constructs a new EditCoordinate within a given Context, using a set of
     * attributes, {@link AttributeSet}, from an associated XML.
     *
     * @param context
     *      The Context that should be used.
     * @param attrs
     *      The {@link AttributeSet} that defines the attributes that should be
     *      used.
     * @param defStyle
     *      The default style if there are no attributes defined in the
     *      {@link AttributeSet} for the given Context.
     */
    public EditCoordinate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        parseAttributes(context, attrs);
        init();
    }

    /**
     * Parse and process any custom attributes that are provided with this view
     *
     * @param context
     *      The Context associated with the Attributes
     * @param attrs
     *      The AttributeSet containing the Attributes
     */
    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.EditCoordinate, 0, 0);

        try {
            String attr_mode = ta.getString(R.styleable.EditCoordinate_coordinate_mode);

            // An absent or empty mode falls back to LATITUDE. Any other string makes inflation
            // fail.
            if (attr_mode != null && !attr_mode.isEmpty()) {
                if (attr_mode.contentEquals("latitude")) m_mode = Mode.LATITUDE;
                else if (attr_mode.contentEquals("longitude")) m_mode = Mode.LONGITUDE;
                else {
                    throw new UnsupportedOperationException(
                            "EditCoordinate_mode must == \"latitude\" or \"longitude\"!"
                    );
                }
            } else m_mode = Mode.LATITUDE;
        } finally {
            ta.recycle();
        }
    }

    /**
     * Initialise the coordinate EditText instance. This should be called in all
     * constructors of the object.
     */
    private void init() {
        // super is called directly because this class's own setInputType always throws.
        super.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        setKeyListener(new LatitudeKeyListener(m_mode.maxLength));
        setSelection(getEditableText().length()); // initially text insertion is at length() position

        addTextChangedListener(new EditCoordinateTextWatcher());
        // This replaces any filters set from XML with the coordinate filter alone.
        setFilters(new InputFilter[]{new EditCoordinateInputFilter()});
    }

    /**
     * Overrides the InputType of the coordinate instance and throws an
     * {@link java.lang.UnsupportedOperationException UnsupportedOperationException}
     * when called. This support is intentionally disabled.
     *
     * @param type
     *      The type of inputs required of the text.
     */
    @Override
    public void setInputType(int type) {
        throw new UnsupportedOperationException("setInputType is not supported in EditLatitude");
    }

    public double coordinate() {
        return m_coordinate;
    }

    public void setCoordinate(double coordinate) {
        // Exact equality skips reformatting when the value is unchanged.
        if (m_coordinate == coordinate)
            return;

        m_coordinate = coordinate;
        // The decimal separator may be a comma, so both are checked. Fractional seconds are cut
        // off, not rounded.
        String coord = Location.convert(coordinate, Location.FORMAT_SECONDS);

        // Strip all the decimal seconds
        int dec;
        if (coord.contains(",")) dec = coord.indexOf(',');
        else dec = coord.indexOf('.');
        if (dec > -1) coord = coord.substring(0, dec);

        boolean neg = coord.charAt(0) == '-';
        coord = coord.replace("-", "");
        String[] parts = coord.replace(":", " ").split(" ");

        coord = "";
        if (neg) coord = "-";

        // Fill in leading zeroes
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() < 2) parts[i] = "0" + parts[i];
            if (i == 0 && parts[i].length() < m_mode.degreeLength) parts[i] = "0" + parts[i];

            coord += parts[i] + " ";
        }

        // setText runs the text watcher. It formats the text again and, through parseCoordinate,
        // may overwrite m_coordinate and notify listeners.
        setText(format(coord, m_mode));
    }

    /**
     * Requires non-empty text. Digits are regrouped by count alone. As a side effect, complete
     * input updates the coordinate and notifies listeners.
     */
    public String format(String text, Mode mode) {
        boolean neg = false;
        if (text.charAt(0) == '-') neg = true;

        text = text.replaceAll("[\\-\\'\\\"\\°]", "");
        String[] parts = text.split(" ");
        parseCoordinate(parts, neg);
        text = text.replaceAll(" ", "");

        if (mode == Mode.LATITUDE) text = formatLatitude(text);
        else text = formatLongitude(text);

        if (neg) return "-" + text;
        return text;
    }

    /**
     * The coordinate changes only when degrees have exactly degreeLength digits and minutes have
     * two digits; seconds are optional. A single seconds digit counts as tens, so "33 30 5" gives
     * 33 + 30/60 + 50/3600 ≈ 33.5139. Incomplete input leaves m_coordinate untouched.
     */
    private void parseCoordinate(final String[] parts, final boolean neg) {
        boolean success = true;
        double d = 0;
        boolean mm = true;
        double m = 0;
        boolean ss = false;
        double s = 0;

        if (parts.length > 0) {
            success = parts[0].length() == m_mode.degreeLength;
            if (success) d = Double.parseDouble(parts[0]);
        }
        if (parts.length > 1) {
            mm = parts[1].length() == 2 || parts[1].length() == 0;
            ss = parts[1].length() == 2;

            if (mm && parts[1].length() != 0) m = Double.parseDouble(parts[1]);
        }
        if (parts.length > 2) {
            s = Double.parseDouble(parts[2]);

            if (parts[2].length() == 1) s *= 10;	// a single seconds digit counts as tens
            ss = true;
        }

        success = success && mm && ss;
        if (!success) return;

        // Convert DMS -> Decimal
        double result = d + m/60 + s/3600;

        m_coordinate = result * (neg ? -1 : 1);
        notifyListeners();
    }

    private String formatLatitude(String text) {
        // The digit count picks the grouping. A separator follows each completed field so the next
        // digit lands after it: "3330" becomes "33° 30' ". Zero or more than six digits give "".
        switch (text.length()) {
            case 1:
                return text.replaceAll("(\\d+)", "$1");
            case 2:
                return text.replaceAll("(\\d{2})", "$1° ");
            case 3:
                return text.replaceAll("(\\d{2})(\\d+)", "$1° $2");
            case 4:
                return text.replaceAll("(\\d{2})(\\d{2})", "$1° $2' ");
            case 5:
                return text.replaceAll("(\\d{2})(\\d{2})(\\d+)", "$1° $2' $3");
            case 6:
                return text.replaceAll("(\\d{2})(\\d{2})(\\d{2})", "$1° $2' $3\"");
            default:
                return "";
        }
    }

    private String formatLongitude(String text) {
        // Same scheme with three-digit degrees. One or two digits stay as typed, and seven make a
        // full value.
        switch (text.length()) {
            case 1:
            case 2:
                return text.replaceAll("(\\d+)", "$1");
            case 3:
                return text.replaceAll("(\\d{3})", "$1° ");
            case 4:
                return text.replaceAll("(\\d{3})(\\d+)", "$1° $2");
            case 5:
                return text.replaceAll("(\\d{3})(\\d{2})", "$1° $2' ");
            case 6:
                return text.replaceAll("(\\d{3})(\\d{2})(\\d+)", "$1° $2' $3");
            case 7:
                return text.replaceAll("(\\d{3})(\\d{2})(\\d{2})", "$1° $2' $3\"");
            default:
                return "";
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // The text held on gaining focus is restored if the field is left empty.
        if (gainFocus) m_cachedString = getText().toString();
        else if (getText().toString().isEmpty()) setText(m_cachedString);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        int length = getText().toString().length();

        // The cursor is pinned to the end, so typing always appends and deletion always removes
        // the last character. The backspace handling relies on this.
        if (selStart != length) {
            setSelection(length);
        }
    }

    public void addOnChangedListener(OnChangedListener listener) {
        if (m_coordinateChangedListeners == null)
            m_coordinateChangedListeners = new ArrayList<OnChangedListener>();

        // Duplicates, compared by equals, are ignored.
        if (!m_coordinateChangedListeners.contains(listener))
            m_coordinateChangedListeners.add(listener);
    }

    public void removeOnChangedListener(OnChangedListener listener) {
        if (m_coordinateChangedListeners == null) return;
        m_coordinateChangedListeners.remove(listener);
    }

    private void notifyListeners() {
        if (m_coordinateChangedListeners == null || m_coordinateChangedListeners.isEmpty()) return;

        // Iterating from the end lets a listener remove itself during its callback without another
        // being skipped. Listeners are called in reverse order of registration.
        for (int i = m_coordinateChangedListeners.size() - 1; i >= 0; i--) {
            OnChangedListener l = m_coordinateChangedListeners.get(i);
            l.onCoordinateChanged(m_mode, m_coordinate);
        }
    }

    private class EditCoordinateTextWatcher implements TextWatcher {
        /**
         * Guards re-entry, since s.replace fires afterTextChanged again.
         */
        private boolean m_selfChange = false;
        private int m_after;
        private String m_stringBefore;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Unused but here anyway
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // A value of zero means characters were only removed.
            m_after = after;
            m_stringBefore = s + "";
        }

        @Override
        public synchronized void afterTextChanged(Editable s) {
            if (m_selfChange) {
                return;
            }
            m_selfChange = true;

            String t = s.toString();

            if (t.length() > 0) {
                if (m_after == 0) {
                    // The removed character was a separator. If it were not handled, "33° "
                    // backspaced to "33°" would format straight back to "33° ". formatBackspace
                    // turns it into "3" instead.
                    if (!m_stringBefore.substring(
                            m_stringBefore.length()-1).matches("[\\-\\d]")) {

                        t = formatBackspace(t);
                    }
                }

                t = format(t, m_mode);

                s.replace(0, s.length(), t, 0, t.length());
            }

            m_selfChange = false;
        }

        /**
         * Drops trailing non-digits, then one digit. Expects at least one digit in s.
         */
        private String formatBackspace(String s) {
            String lastChar = s.charAt(s.length()-1) + "";

            while (!lastChar.matches("\\d")) {
                s = s.substring(0, s.length()-1);
                lastChar = s.charAt(s.length()-1) + "";
            }

            return s.substring(0, s.length()-1);
        }
    }

    private class EditCoordinateInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The check runs on the text as it would read after the edit.
            String input = dest.toString().substring(0, dstart);
            input += source.toString().substring(start, end);
            input += dest.toString().substring(dend);

            // A lone minus sign is accepted
            if (input.length() == 1 && input.charAt(0) == '-') return null;

            input = input.replaceAll("[\\-\\'\\\"\\°]", "");

            String[] data = input.split(" ");

            try {
                int degrees = Integer.parseInt(data[0]);
                // At the axis limit, minutes and seconds must be zero. For latitude "90 00"
                // passes, but "90 01" is rejected.
                int maxMinutesOrSeconds = (degrees == m_mode.maxDegrees) ? 0 : MAX_MINUTES_OR_SECONDS;

                // The cases fall through so every present field is range-checked. More than three
                // fields are rejected. A single minutes or seconds digit is the tens digit, as
                // parseCoordinate reads it, so "6" is checked as 60.
                switch (data.length) {
                    case 3:
                        int seconds = Integer.parseInt(data[2]);
                        if (data[2].length() == 1) seconds *= 10;
                        // Returning "" replaces the edited range with nothing. A rejected
                        // insertion therefore adds nothing, while a deletion still goes through.
                        // null keeps the edit.
                        if (!isInRange(0, maxMinutesOrSeconds, seconds)) return "";
                    case 2:
                        int minutes = Integer.parseInt(data[1]);
                        if (data[1].length() == 1) minutes *= 10;
                        if (!isInRange(0, maxMinutesOrSeconds, minutes)) return "";
                    case 1:
                        if (!isInRange(0, m_mode.maxDegrees, degrees)) return "";
                        break;
                    default:
                        return "";
                }
            } catch (NumberFormatException nfe) {
                return "";
            }

            return null;
        }

        /**
         * Inclusive at both ends, with bounds in either order. The 0..0 case at the axis limit
         * uses this.
         */
        private boolean isInRange(int min, int max, int test) {
            if (max > min) return test >= min && test <= max;
            else return test >= max && test <= min;
        }
    }

    private String m_cachedString = "";
    private Mode m_mode = Mode.LATITUDE;
    /**
     * Signed decimal degrees, negative when the text starts with '-'.
     */
    private double m_coordinate = 0;

    private ArrayList<OnChangedListener> m_coordinateChangedListeners;
}
