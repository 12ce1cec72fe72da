/*
 * Cycles through a fixed palette and formats colour ints as hex strings.
 */
package com.selvevel.fieldmove.clino.util;

import android.graphics.Color;

public final class ColourUtils {
    private static final String[] m_colours = new String[] { 
        "#FFCC00", "#FF9933", "#669933", "#66CCCC", 
        "#663399", "#BE2B2F", "#20297D", "#996633" 
    };

    private ColourUtils() { }

    public static String nextColour(int count) {
        // Indices wrap every eight colours, so a count of 9 gives "#FF9933".
        return m_colours[count % m_colours.length];
    }
    
    public static String parseColour(final int colour) {
        int red = Color.red(colour);
        int blue = Color.blue(colour);
        int green = Color.green(colour);
        // Color.rgb sets alpha to FF, so the result has eight lowercase hex digits starting "#ff".
        int color = Color.rgb(red, green, blue);
        return "#" + Integer.toHexString(color);
    }
}
