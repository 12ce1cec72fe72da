package com.selvevel.widget.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.selvevel.widget.CompassClino;
import com.selvevel.widget.R;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest
{
	private ShadowSensorManager m_sensors;
	private Sensor m_accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private Sensor m_magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	/**
	 * Feeds readings of a device whose top points to heading h (degrees from magnetic north)
	 * and is tilted down by t degrees, in a field of 20 uT north and 40 uT down.
	 */
	private void hold(double h, double t)
	{
		double hr = Math.toRadians(h), tr = Math.toRadians(t);
		// Device y and z axes as (east, north, up); x is (cos h, -sin h, 0).
		double[] x = { Math.cos(hr), -Math.sin(hr), 0 };
		double[] y = { Math.sin(hr) * Math.cos(tr), Math.cos(hr) * Math.cos(tr), -Math.sin(tr) };
		double[] z = { Math.sin(hr) * Math.sin(tr), Math.cos(hr) * Math.sin(tr), Math.cos(tr) };
		float[] up = { (float) (9.81 * x[2]), (float) (9.81 * y[2]), (float) (9.81 * z[2]) };
		float[] field = { (float) (20 * x[1] - 40 * x[2]), (float) (20 * y[1] - 40 * y[2]),
				(float) (20 * z[1] - 40 * z[2]) };
		// Enough readings to fill the averaging window with this pose.
		for (int i = 0; i < 60; i++) {
			m_sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(m_accelerometer).setValues(up).setTimestamp(i).build());
			m_sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(m_magnetometer).setValues(field).setTimestamp(i).build());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The example activity started on a device with the two sensors. */
	private ActivityController<ExampleActivity> start()
	{
		m_sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		m_sensors.addSensor(m_accelerometer);
		m_sensors.addSensor(m_magnetometer);
		return Robolectric.buildActivity(ExampleActivity.class).setup();
	}

	private static void tap(View view, float x, float y)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void sensorReadingsTurnTheDialAndGiveTheDip()
	{
		ActivityController<ExampleActivity> controller = start();
		CompassClino compass = (CompassClino) controller.get().findViewById(R.id.compassClino1);
		final float[] plane = new float[2];
		compass.addOnClinoChangedListener(new CompassClino.OnClinoChangedListener() {
			@Override
			public void onClinoChanged(CompassClino.ClinoMode mode, float azimuth, float dip) {
				plane[0] = azimuth;
				plane[1] = dip;
			}
		});

		// Flat, top to 030: the dial turns back by 30 and the plane is horizontal.
		hold(30, 0);
		assertEquals(-30f, (Float) ReflectionHelpers.getField(compass, "m_rotation"), 0.5f);
		assertEquals(0f, (Float) ReflectionHelpers.getField(compass, "m_dip"), 0.5f);

		// Top to 120 and tilted down by 40: the plane dips 40 toward 120.
		hold(120, 40);
		assertEquals(-120f, (Float) ReflectionHelpers.getField(compass, "m_rotation"), 0.5f);
		assertEquals(120f, plane[0], 0.5f);
		assertEquals(40f, plane[1], 0.5f);

		// Paused, the activity no longer listens.
		controller.pause();
		assertEquals(0, m_sensors.getListeners().size());
	}

	@Test
	public void theHeadingArcTakesTheShortWayAndThePoleSitsAtTheProjectedNormal()
	{
		CompassClino compass = (CompassClino) start().get().findViewById(R.id.compassClino1);
		final List<Float> arcs = new ArrayList<Float>();
		final List<Float> bars = new ArrayList<Float>();
		final float bar = 4 * compass.getResources().getDisplayMetrics().density;
		// Records the red arcs' sweeps and the y of the pole's cross bar, each in its own frame.
		Canvas canvas = new Canvas(Bitmap.createBitmap(compass.getWidth(), compass.getHeight(),
				Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
				if ((paint.getColor() & 0xFFFFFF) == 0xFF0000) arcs.add(sweep);
			}

			@Override
			public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
				if (x1 == bar && x2 == -bar && y1 == y2) bars.add(y1);
			}
		};

		// Heading fixed at 030, then the top turned to 300: the arc runs 90 degrees clockwise.
		hold(30, 0);
		tap(compass, compass.getWidth() / 2, compass.getHeight() / 2);
		hold(300, 0);
		compass.draw(canvas);
		assertEquals(1, arcs.size());
		assertEquals(90f, arcs.get(0), 1f);

		// A plane dipping 30 on the clino (equal angle): its pole, the normal plunging 60, lies
		// R tan 15 from the centre.
		float thumb = 32 * compass.getResources().getDisplayMetrics().density;
		tap(compass, compass.getWidth() - thumb, compass.getHeight() - thumb);
		hold(120, 30);
		compass.draw(canvas);
		float radius = compass.getWidth() / 2f - bar;
		assertEquals(radius * (float) Math.tan(Math.toRadians(15)), bars.get(0), 1f);
	}
}
