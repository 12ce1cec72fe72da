package com.selvevel.fieldmove.clino;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Shared formatters for dates, times and angles. AZIMUTH and DIP give plain ASCII digits, since
 * their text goes into number fields that are parsed again.
 */
public final class Constants
{
	public static final DateFormat DATE_LONG = DateFormat.getDateInstance(DateFormat.LONG);
	public static final DateFormat DATE_MEDIUM = DateFormat.getDateInstance(DateFormat.MEDIUM);
	public static final DateFormat TIME_MEDIUM = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	public static final DateFormat TIME_SHORT = DateFormat.getTimeInstance(DateFormat.SHORT);

	public static final DecimalFormat AZIMUTH = new DecimalFormat("000", DecimalFormatSymbols.getInstance(Locale.US));
	public static final DecimalFormat AZIMUTH_DEGREE = new DecimalFormat("000'\u00B0'", DecimalFormatSymbols.getInstance(Locale.US));
	public static final DecimalFormat BEARING = AZIMUTH_DEGREE;
	public static final DecimalFormat DIP = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.US));
	public static final DecimalFormat DIP_DEGREE = new DecimalFormat("00'\u00B0'", DecimalFormatSymbols.getInstance(Locale.US));

	private Constants() {}
}
