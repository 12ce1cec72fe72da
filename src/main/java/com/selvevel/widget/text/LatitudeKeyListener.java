/*
 * Filters typed text for a coordinate field. NumberKeyListener first drops characters outside the
 * accepted set. The filter here then allows only appends at the end, caps the length, and keeps a
 * newly typed minus sign only as the first character.
 */
package com.selvevel.widget.text;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

public class LatitudeKeyListener extends NumberKeyListener
{
	/**
	 * Besides digits and minus, these are compass letters, space, and degree, minute and second
	 * marks.
	 */
	private char mAccepted[] = new char[]
	                                    {
										'N', 'E', 'S', 'W',
										'0', '1', '2', '3', '4',
										'5', '6', '7', '8', '9',
										'-', ' ', '°', '\'', '"'
	}; 
	private final int m_maxLength;
	
	public LatitudeKeyListener(int maxLength)
	{
		m_maxLength = maxLength;
	}
	
    @Override
    protected char[] getAcceptedChars()
	{
        return mAccepted;
    }

    @Override
    public int getInputType()
	{
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
	
    @Override
    public CharSequence filter(
			CharSequence source,
			int start,
			int end,
			Spanned dest,
			int dstart,
			int dend)
	{
		// When the superclass removed characters, the rest of the method works on its result, with
		// indices reset to cover it.
		CharSequence superResult = super.filter(source, start, end, dest, dstart, dend);
        if (superResult != null)
		{
            source = superResult;
            start = 0;
            end = superResult.length();
        }

        int destSize = dest.length();
        int sourceSize = source.length();

        // Holds the last minus before the edit point, or -1.
        int prefixSignPosition = -1;
        for (int i = 0; i < dstart; ++i)
		{
        	if (dest.charAt(i) == '-')
			{
        		prefixSignPosition = i;
        	}
        }
        
        int postfixSignPosition = -1;
        for (int i = dend; i < destSize; ++i)
		{
			if (dest.charAt(i) == '-')
			{
				postfixSignPosition = i;
				break;
			}
        }
        
        // When a minus follows the edited range, the edited range is replaced by empty text.
        if (postfixSignPosition != -1)
		{
			return "";
        }
        // Only appends are allowed; a deletion inside the text is undone by returning the removed
        // characters.
        if (dend != destSize)
		{
            if (sourceSize == 0)
			{
                return "" + dest.subSequence(dstart, dend);
            }
            return "";
        }

        // Without a sign one position less is available; a sign typed at the start counts. The
        // whole source must fit.
        boolean signed = prefixSignPosition != -1
				|| (dstart == 0 && end > start && source.charAt(start) == '-');
        // With m_maxLength 10, typing one character at dstart 9 gives 10; that is rejected
        // unsigned (limit 9) but accepted with a leading sign (limit 10).
        if (dstart + end - start > (signed ? m_maxLength : m_maxLength - 1))
		{
            return "";
        }

        SpannableStringBuilder filteredString = null;

        // Going backwards keeps earlier indices valid in filteredString after each deletion.
        for (int i = end - 1; i >= start; --i)
		{
			boolean skipChar = false;
			if (source.charAt(i) == '-')
			{
				if ((i == start) && (dstart == 0) && (prefixSignPosition < 0))
				{
					prefixSignPosition = i;
				}
				else
				{
					skipChar = true;
				}
			}
            if (skipChar) {
                if (filteredString == null)
				{
                    // A lone rejected minus leaves nothing, so no builder is needed.
                    if (end == start + 1)
					{
                        return "";
                    }
                    filteredString =
						new SpannableStringBuilder(source, start, end);
                }
                filteredString.delete(i - start, i + 1 - start);
            }
        }

        if (filteredString != null)
		{
            return filteredString;
        }
        if (superResult != null)
		{
            return superResult;
        }
        // Null keeps the source unchanged.
        return null;
    }
}
