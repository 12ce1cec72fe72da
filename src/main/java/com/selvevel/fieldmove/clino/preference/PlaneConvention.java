package com.selvevel.fieldmove.clino.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Datum;

/**
 * Ways to show a plane: by dip azimuth, or by right-hand-rule strike, which lies 90 degrees
 * anticlockwise of the dip azimuth.
 */
public enum PlaneConvention {
	DIP_AZIMUTH(R.string.azimuth),
	DIP_STRIKE_RHR(R.string.strike);
	
	private static final float RHR_CORRECTION = 90f;
	
	/**
	 * Stored preference values. Anything unparseable or unknown falls back to DIP_AZIMUTH.
	 */
	private static final int DIP_AZIMUTH_INT = 0;
	private static final int DIP_STRIKE_RHR_INT = 1;
	
	public static PlaneConvention getPlaneConvention(Context context) {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(R.string.pref_planeConvention_key);
		String value = appPrefs.getString(key, "0");
		int planeMeasurementConvention = DIP_AZIMUTH_INT;
		try {
			planeMeasurementConvention = Integer.valueOf(value);
		} catch (NumberFormatException e) {
			Log.w("com_selvevel_fieldmove_clino", "PlaneConvention: invalid value for " + key + ": " + value);
		}
		PlaneConvention planeConvention;
		switch (planeMeasurementConvention) {
		case DIP_STRIKE_RHR_INT:
			planeConvention = DIP_STRIKE_RHR;
			break;
		case DIP_AZIMUTH_INT:
		default:
			planeConvention = DIP_AZIMUTH;
			break;
		}
		return planeConvention;
	}
	
	// String resource.
	public final int nameResourceId;
	PlaneConvention(int nameResourceId) {
		this.nameResourceId = nameResourceId;
	}
	
	/**
	 * Get the appropriate rotation for the given datum and the preferred representation.
	 * 
	 * @param datum Datum with measurements to be "rotated".
	 * 
	 * @return The rotation for the datum.
	 */
	public float getRotation(Datum datum) {
		float rotation = 0f;
		// Lineations use plunge azimuth whatever the convention. Any other data type gets 0.
		switch (datum.dataType()) {
		case PLANE:
			rotation = getRotationFromAzimuth(datum.azimuth());
			break;
		case LINEATION:
			rotation = datum.plungeAzimuth();
			break;
		}
		return rotation;
	}
	
	/**
	 * Get the rotation, in degrees, corresponding with the given azimuth.
	 */
	public float getRotationFromAzimuth(float azimuth) {
		float rotation;
		switch (this) {
		case DIP_STRIKE_RHR:
			// For example, azimuth 30 gives -60, which wraps to 300. Values of 360 or more are not
			// reduced.
			rotation = azimuth - RHR_CORRECTION;
			while (rotation < 0f) {
				rotation += 360f;
			}
			break;
		case DIP_AZIMUTH:
		default:
			rotation = azimuth;
			break;
		}
		return rotation;
	}
	
	/**
	 * Get the azimuth value for a given rotation (polar system with expected clockwise values).
	 * Note that this will normalise the result to all positive values.
	 */
	public float getAzimuthFromRotation(float rotation) {
		float azimuth;
		switch (this) {
		case DIP_STRIKE_RHR:
			// This is the inverse: rotation 300 gives 390, which wraps to 30. Negative rotations
			// are not raised.
			azimuth = rotation + RHR_CORRECTION;
			while (azimuth >= 360f) {
				azimuth -= 360f;
			}
			break;
		case DIP_AZIMUTH:
		default:
			azimuth = rotation;
			break;
		}
		return azimuth;
	}
}
