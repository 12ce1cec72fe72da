/*
 * Tests OrientationListener's accelerometer calibration through the dip it reports to a plane
 * listener. The compass sample size is 1, and each dip is read after one accelerometer event and
 * one magnetometer event. A resting reading shows a small tilt before calibration and none once it
 * is set as the calibration, which shows that gravity itself is kept. The tilt returns after an
 * all-zero calibration.
 */
package com.selvevel.widget.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class OrientationListenerTest
{
	private final float[] m_dip = new float[1];

	private float dipOf(OrientationListener listener, float[] rawAcceleration)
	{
		// The listener is driven directly through its SensorEventListener interface, with no
		// sensor manager; idling the looper lets queued callbacks run before the dip is read.
		SensorEventListener sensors = listener;
		sensors.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(
				Sensor.TYPE_ACCELEROMETER)).setValues(rawAcceleration).setTimestamp(1).build());
		sensors.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(
				Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] { 0, 20, -40 }).setTimestamp(1).build());
		shadowOf(Looper.getMainLooper()).idle();
		return m_dip[0];
	}

	@Test
	public void calibrationRemovesTheRestingOffsetButKeepsGravity()
	{
		Context context = RuntimeEnvironment.getApplication();
		OrientationListener listener = new OrientationListener(context);
		listener.setCompassSampleSize(1);
		listener.addOnPlaneChangedListener(new OrientationListener.OnPlaneChangedListener() {
			@Override
			public void onPlaneChanged(float bearing, float dip, float localAzimuth, float azimuth, float plunge) {
				m_dip[0] = dip;
			}
		});
		// The horizontal part is sqrt(0.3² + 0.2²) ≈ 0.36 against 9.7 vertical, and atan(0.36 /
		// 9.7) ≈ 2.1 degrees, the tilt asserted before calibration.
		float[] resting = { 0.3f, 0.2f, 9.7f };

		// Uncalibrated, the offset reads as a tilt of about 2 degrees.
		assertEquals(2.1f, dipOf(listener, resting), 0.1f);

		listener.setAccelerometerCalibration(resting);
		assertEquals(0f, dipOf(listener, resting), 0.01f);

		// All zeros removes the calibration again.
		listener.setAccelerometerCalibration(new float[3]);
		assertEquals(2.1f, dipOf(listener, resting), 0.1f);
	}
}
