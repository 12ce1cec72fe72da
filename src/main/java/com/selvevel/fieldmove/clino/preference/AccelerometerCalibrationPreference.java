/*
 * Settings entry whose dialog offers to calibrate the accelerometer, reset a stored calibration,
 * or cancel. Calibrate opens an instruction dialog, and its OK button starts
 * AccelerometerCalibrationAsyncTask, which samples the sensor off the UI thread. Reset writes the
 * default summary string and zero offsets straight into the default shared preferences.
 */
package com.selvevel.fieldmove.clino.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.util.AccelerometerCalibrationAsyncTask;

public class AccelerometerCalibrationPreference extends DialogPreference {
	private SharedPreferences m_appPrefs;

	public AccelerometerCalibrationPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AccelerometerCalibrationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Both constructors route here, so m_appPrefs is set before any button can be pressed.
	 */
	private void init(Context context) {
		m_appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.pref_calibrateAccelerometer);
		builder.setMessage(R.string.pref_calibrateAccelerometer_summary);
		// All three buttons use this preference as their listener, so the onClick below dispatches
		// on the button code.
		builder.setPositiveButton(R.string.calibrate, this);
		builder.setNeutralButton(R.string.reset, this);
		builder.setNegativeButton(android.R.string.cancel, this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(R.string.pref_calibrateAccelerometer_instructions);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AccelerometerCalibrationAsyncTask(getContext()).execute();
					dialog.dismiss();
				}
			});
			builder.show();
			// The first dialog is dismissed right after the instruction dialog is shown, so only
			// the new dialog stays on screen.
			dialog.dismiss();
			break;
		case AlertDialog.BUTTON_NEUTRAL:
			SharedPreferences.Editor editor = m_appPrefs.edit();
			editor.putString(getKey(), getContext().getString(R.string.pref_calibrateAccelerometer_default));
			// These three key strings must match, character for character, the ones
			// AccelerometerCalibrationAsyncTask writes, or reset will not clear the stored
			// offsets.
			editor.putFloat("prefs_user_acclerometer_calibration_x", 0f);
			editor.putFloat("prefs_user_acclerometer_calibration_y", 0f);
			editor.putFloat("prefs_user_acclerometer_calibration_z", 0f);
			editor.commit();
			dialog.dismiss();
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			dialog.dismiss();
			break;
		}
	}
}
