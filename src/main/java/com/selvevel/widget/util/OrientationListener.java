package com.selvevel.widget.util;

import java.util.ArrayList;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Turns accelerometer and magnetic field readings into the device heading, the bearing and the
 * orientation of the device's plane and long axis. The last readings of each sensor are averaged
 * before use, and every result reaches the listeners on the UI thread.
 * 
 * Device axes are those of {@link SensorManager}: x to the right of the screen, y to its top, z
 * out of the screen. The plane measured is the plane of the screen and the lineation is the
 * device's long (y) axis.
 */
public class OrientationListener implements SensorEventListener {
	/**
	 * Told the heading of the device's top in degrees [0, 360) from magnetic north.
	 */
	public interface OnNorthChangedListener {
		public void onNorthChanged(float north);
	}

	/**
	 * Told the heading of the device's top in degrees [0, 360) from true north, which is the
	 * magnetic heading plus the declination.
	 */
	public interface OnBearingChangedListener {
		public void onBearingChanged(float bearing);
	}

	/**
	 * Told the plane of the device and its long axis.
	 */
	public interface OnPlaneChangedListener {
		/**
		 * @param bearing		Dip direction of the plane from true north, [0, 360).
		 * @param dip			Dip of the plane, [0, 90].
		 * @param localAzimuth	Dip direction on the screen, clockwise from the device's top,
		 * 						[0, 360).
		 * @param azimuth		Plunge azimuth of the long axis from true north, [0, 360).
		 * @param plunge		Plunge of the long axis, [0, 90].
		 */
		public void onPlaneChanged(float bearing, float dip, float localAzimuth,
				float azimuth, float plunge);
	}

	/** Readings averaged when no sample size is set. */
	private static final int DEFAULT_SAMPLE_SIZE = 10;

	private SensorManager m_sensorManager;
	private Sensor m_accelerometer;
	private Sensor m_magnetometer;
	private Handler m_handler;
	private boolean m_isListening = false;

	/** Degrees east. */
	private float m_declination = 0.0f;

	/** Offsets taken from raw accelerometer readings; all zeros when not calibrated. */
	private float[] m_calibration = new float[3];

	/** The last readings of each sensor, used as rings of m_sampleSize entries. */
	private int m_sampleSize = DEFAULT_SAMPLE_SIZE;
	private float[][] m_gravitySamples;
	private float[][] m_magneticSamples;
	private int m_gravityCount;
	private int m_magneticCount;

	private ArrayList<OnNorthChangedListener> m_northListeners = new ArrayList<OnNorthChangedListener>();
	private ArrayList<OnBearingChangedListener> m_bearingListeners = new ArrayList<OnBearingChangedListener>();
	private ArrayList<OnPlaneChangedListener> m_planeListeners = new ArrayList<OnPlaneChangedListener>();

	public OrientationListener(Context context) {
		m_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		m_magnetometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		m_handler = new Handler(Looper.getMainLooper());

		resetSamples();
	}

	/**
	 * Starts listening to the sensors. Calls while already listening do nothing.
	 */
	public void requestUpdates() {
		if (m_isListening) {
			return;
		}
		m_isListening = true;

		// Readings from before a pause would be stale.
		resetSamples();
		// A device may lack one of the sensors; it then reports nothing.
		if (m_accelerometer != null) {
			m_sensorManager.registerListener(this, m_accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		if (m_magnetometer != null) {
			m_sensorManager.registerListener(this, m_magnetometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * Stops listening to the sensors. Calls while not listening do nothing.
	 */
	public void stopUpdates() {
		if (!m_isListening) {
			return;
		}
		m_isListening = false;

		m_sensorManager.unregisterListener(this);
		// Results already posted are dropped.
		m_handler.removeCallbacksAndMessages(null);
	}

	/**
	 * @param declination	Degrees east of true north, added to every reported azimuth.
	 */
	public void setDeclination(float declination) {
		m_declination = declination;
	}

	/**
	 * @param values	The mean raw accelerometer reading (x, y, z) recorded with the device at
	 * 					rest and flat. All zeros means not calibrated.
	 */
	public void setAccelerometerCalibration(float[] values) {
		if (values[0] == 0.0f && values[1] == 0.0f && values[2] == 0.0f) {
			m_calibration = new float[3];
		} else {
			// At rest and flat the reading should be (0, 0, g), so z keeps gravity.
			m_calibration = new float[] {
					values[0], values[1], values[2] - SensorManager.GRAVITY_EARTH };
		}
	}

	/**
	 * @param sampleSize	The number of readings of each sensor averaged; less than 1 counts
	 * 						as 1.
	 */
	public void setCompassSampleSize(int sampleSize) {
		m_sampleSize = Math.max(1, sampleSize);

		resetSamples();
	}

	public void addOnNorthChangedListener(OnNorthChangedListener listener) {
		if (!m_northListeners.contains(listener)) {
			m_northListeners.add(listener);
		}
	}

	public void removeOnNorthChangedListener(OnNorthChangedListener listener) {
		m_northListeners.remove(listener);
	}

	public void addOnBearingChangedListener(OnBearingChangedListener listener) {
		if (!m_bearingListeners.contains(listener)) {
			m_bearingListeners.add(listener);
		}
	}

	public void addOnPlaneChangedListener(OnPlaneChangedListener listener) {
		if (!m_planeListeners.contains(listener)) {
			m_planeListeners.add(listener);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			float[] gravity = m_gravitySamples[m_gravityCount % m_sampleSize];
			for (int i = 0; i < 3; i++) {
				gravity[i] = event.values[i] - m_calibration[i];
			}
			m_gravityCount++;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			System.arraycopy(event.values, 0, m_magneticSamples[m_magneticCount % m_sampleSize], 0, 3);
			m_magneticCount++;
			break;
		default:
			return;
		}

		if (m_gravityCount > 0 && m_magneticCount > 0) {
			update(mean(m_gravitySamples, m_gravityCount), mean(m_magneticSamples, m_magneticCount));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void resetSamples() {
		m_gravitySamples = new float[m_sampleSize][3];
		m_magneticSamples = new float[m_sampleSize][3];
		m_gravityCount = 0;
		m_magneticCount = 0;
	}

	/**
	 * Mean of the filled entries of a ring.
	 */
	private float[] mean(float[][] samples, int count) {
		int n = Math.min(count, samples.length);
		float[] mean = new float[3];
		for (int s = 0; s < n; s++) {
			for (int i = 0; i < 3; i++) {
				mean[i] += samples[s][i] / n;
			}
		}
		return mean;
	}

	/**
	 * Works out the orientation from the averaged readings and posts it to the listeners.
	 */
	private void update(float[] gravity, float[] geomagnetic) {
		// r maps device axes to east, north and up: column 0 is the device x axis, column 1 the
		// y axis and column 2 the z axis, each as (east, north, up).
		float[] r = new float[9];
		if (!SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) {
			// Free fall, or the field lies along gravity.
			return;
		}

		// Heading of the device's top.
		final float north = azimuth(r[1], r[4]);
		final float bearing = normalise(north + m_declination);

		// The plane dips toward the horizontal part of its upward normal.
		float sign = r[8] < 0 ? -1.0f : 1.0f;
		final float dipBearing = normalise(azimuth(sign * r[2], sign * r[5]) + m_declination);
		final float dip = (float) Math.toDegrees(Math.acos(Math.min(1.0f, Math.abs(r[8]))));
		// The dip direction on the screen is the downward direction within the screen, whose
		// (x, y) parts are minus those of up, which is row 2 of r.
		final float localAzimuth = azimuth(-r[6], -r[7]);

		// The long axis, turned to point downward.
		sign = r[7] > 0 ? -1.0f : 1.0f;
		final float plungeAzimuth = normalise(azimuth(sign * r[1], sign * r[4]) + m_declination);
		final float plunge = (float) Math.toDegrees(Math.asin(Math.min(1.0f, Math.abs(r[7]))));

		m_handler.post(new Runnable() {
			@Override
			public void run() {
				for (OnNorthChangedListener listener : m_northListeners) {
					listener.onNorthChanged(north);
				}
				for (OnBearingChangedListener listener : m_bearingListeners) {
					listener.onBearingChanged(bearing);
				}
				for (OnPlaneChangedListener listener : m_planeListeners) {
					listener.onPlaneChanged(dipBearing, dip, localAzimuth, plungeAzimuth, plunge);
				}
			}
		});
	}

	/**
	 * Clockwise angle in degrees [0, 360) of the direction (x, y) from the y axis.
	 */
	private static float azimuth(float x, float y) {
		return normalise((float) Math.toDegrees(Math.atan2(x, y)));
	}

	private static float normalise(float degrees) {
		float d = degrees % 360.0f;
		if (d < 0.0f) {
			d += 360.0f;
		}
		// A tiny negative angle rounds up to 360.
		return d >= 360.0f ? 0.0f : d;
	}
}
