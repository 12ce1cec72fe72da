/*
 * Reads the compass sample size, which is stored as a string preference, and returns it as an int.
 */
package com.selvevel.fieldmove.clino.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvevel.fieldmove.clino.R;

/**
 * Utility class to retrieve the compassSampleSize preference.
 */
public class CompassSampleSize {
	public static int getValue(Context context) {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(R.string.pref_compassSampleSize_key);
		String value = appPrefs.getString(key, "50");
		int compassSampleSize = 50;
		try {
			// A stored value that is not a plain integer, such as "abc" or " 50", logs a warning
			// and keeps 50. Zero and negative numbers pass through unchanged.
			compassSampleSize = Integer.valueOf(value);
		} catch (NumberFormatException e) {
			Log.w("com_selvevel_fieldmove_clino", "CompassSampleSize: invalid value for " + key + ": " + value);
		}
		return compassSampleSize;
	}
}
