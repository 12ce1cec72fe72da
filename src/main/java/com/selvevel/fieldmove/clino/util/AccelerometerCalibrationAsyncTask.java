package com.selvevel.fieldmove.clino.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.R;

/**
 * Averages raw accelerometer readings over more than three seconds off the UI thread. It stores
 * the mean per axis as the calibration offsets.
 */
public class AccelerometerCalibrationAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private Context m_context;

	/**
	 * Individual {@link SensorEventListener}s that want to use this class for calibration shall
	 * implement this.
	 * 
	 */
	private interface CalibrationSensorEventListener extends SensorEventListener {

		/**
		 * @return {@code true} if the reading values are sufficiently precise to calibrate the
		 *         device.
		 */
		boolean hasCalibrated();

		/**
		 * Get the calibration values to correct any sensor offset/drift from nominal in the
		 * respective X, Y and Z axis.
		 * 
		 * @param values Float[3] object to write calibration values to.
		 */
		void calibrationValues(float[] values);
	}

	class AsyncSensorEventListener implements CalibrationSensorEventListener {
		// We'll run for at least 3s for calibration to be valid.
		public static final long CALIBRATION_TIME = 3000L;

		// Bookkeeping.
		private long m_startTimeStamp;
		/**
		 * Only updated when an event arrives, so with no events hasCalibrated stays false.
		 */
		private volatile long m_deltaT = 0;
		private int m_eventCount = 0;
		private float[] m_sumValues = { 0.0f, 0.0f, 0.0f };

		/**
		 * Constructor.
		 */
		public AsyncSensorEventListener() {
			m_startTimeStamp = System.currentTimeMillis();
		}

		@Override
		public boolean hasCalibrated() {
			// Strictly more than CALIBRATION_TIME ms, counted from construction to the latest
			// event.
			return (m_deltaT > CALIBRATION_TIME);
		}

		@Override
		public void calibrationValues(float[] values) {
			// Don't think we'll get here but just in case.
			if (0 == m_eventCount) {
				return;
			}
			// Mean per axis; for example, X readings 0.1 and 0.3 give 0.2. With no events the
			// array is left unchanged.
			values[0] = m_sumValues[0] / m_eventCount;
			values[1] = m_sumValues[1] / m_eventCount;
			values[2] = m_sumValues[2] / m_eventCount;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				++m_eventCount;
				m_sumValues[0] += event.values[0];
				m_sumValues[1] += event.values[1];
				m_sumValues[2] += event.values[2];
			}
			// Elapsed time is refreshed on every event, including ones from other sensor types.
			m_deltaT = System.currentTimeMillis() - m_startTimeStamp;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	private SensorManager m_sensorManager;
	private ProgressDialog m_progressDialog;
	private SharedPreferences m_appPrefs;

	/**
	 * Written in doInBackground and read in onPostExecute. It stays all zeros if nothing was
	 * averaged.
	 */
	float[] m_calibrationValues = new float[3];

	/**
	 * Constructor.
	 * 
	 * @param context Context from which this object is created, used to create ProgressDialog.
	 */
	public AccelerometerCalibrationAsyncTask(Context context) {
		m_context = context;
		m_appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Inform user what we are doing.
		m_progressDialog = new ProgressDialog(m_context);
		m_progressDialog.setMessage(m_context.getText(R.string.calibrating));
		m_progressDialog.setIndeterminate(true);
		// Not cancelable, so the user cannot leave while readings are taken. It is dismissed only
		// in onPostExecute.
		m_progressDialog.setCancelable(false);
		m_progressDialog.show();

		// Generic sensor manager.
		m_sensorManager = (SensorManager) m_context.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		CalibrationSensorEventListener sensorEventListener = new AsyncSensorEventListener();
		// Use the highest-frequency Android will allow us to.
		boolean result = m_sensorManager.registerListener(
				sensorEventListener,
				m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
				SensorManager.SENSOR_DELAY_FASTEST);
		// If registration fails, the task reports failure at once without waiting.
		if (result) {
			// Returns only once an event arrives more than CALIBRATION_TIME after the listener was
			// created.
			while (!sensorEventListener.hasCalibrated()) {
				// Do nothing until we're finished listening for sensor
				// values.
			}
			m_sensorManager.unregisterListener(sensorEventListener);
			sensorEventListener.calibrationValues(m_calibrationValues);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The offsets go under the same keys that the reset in AccelerometerCalibrationPreference
		// zeroes.
		if (result) {

			Log.d("com_selvevel_fieldmove_clino", 
					"Calibrated: "
							+ m_calibrationValues[0] + ", " + m_calibrationValues[1] + ", "
							+ m_calibrationValues[2]);

			SharedPreferences.Editor editor = m_appPrefs.edit();
			editor.putString(
					m_context.getString(R.string.pref_calibrateAccelerometer_key),
					m_context.getString(R.string.calibrated));
			editor.putFloat("prefs_user_acclerometer_calibration_x", m_calibrationValues[0]);
			editor.putFloat("prefs_user_acclerometer_calibration_y", m_calibrationValues[1]);
			editor.putFloat("prefs_user_acclerometer_calibration_z", m_calibrationValues[2]);
			editor.commit();
			Toast.makeText(m_context, R.string.calibration_complete, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(m_context, R.string.calibration_failed, Toast.LENGTH_SHORT).show();
		}
		// The dialog is dismissed on both success and failure.
		m_progressDialog.dismiss();
	}
}
