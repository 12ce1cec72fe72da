package com.selvevel.fieldmove.clino.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.fragments.DataSelectionFragment;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.preference.CompassSampleSize;

import java.time.Duration;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The compass section as the user drives it: the phone's sensors and GPS, taps on the instrument and buttons. */
final class CompassScreen
{
	/** Device top towards 045 plunging 40 (the screen dips 40 towards 045). */
	static final float[][] TOP_NE_DOWN_40 = {{0f, -6.306f, 7.515f}, {-14.142f, 36.545f, -21.552f}};
	/** Device top north, horizontal; the screen dips 30 towards 090. */
	static final float[][] SCREEN_E_30 = {{-4.905f, 0f, 8.496f}, {20f, 20f, -34.641f}};

	final ActivityController<HomeActivity> controller;
	final HomeActivity home;
	private final SensorManager m_sensors;

	/** Adds the two sensors to the device, then starts the app on the compass section. */
	CompassScreen()
	{
		m_sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(m_sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(m_sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		controller = ModelTestSupport.startHome();
		home = controller.get();
		while (shadowOf(home).getNextStartedActivity() != null) { } // the help pages of the first run
	}

	/** Accelerometer and magnetometer readings, as the phone held still in that orientation gives them. */
	void hold(float[][] readings)
	{
		for (int i = 0; i < 2 * CompassSampleSize.getValue(home); i++)
		{
			Sensor sensor = m_sensors.getDefaultSensor(i % 2 == 0 ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_MAGNETIC_FIELD);
			shadowOf(m_sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, readings[i % 2]).build());
		}
		ModelTestSupport.idle();
	}

	/** A GPS fix from the platform location manager. */
	void fix(double latitude, double longitude)
	{
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(ModelTestSupport.fix(latitude, longitude));
		ModelTestSupport.idle();
	}

	/** Tap on the compass at (x, y) as fractions of its size; the mode animations run to their end. */
	void tapCompass(float x, float y)
	{
		View compass = home.findViewById(R.id.compass_clino);
		x *= compass.getWidth();
		y *= compass.getHeight();
		long t = SystemClock.uptimeMillis();
		compass.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		compass.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Switches to clino mode with the thumbnail at the bottom right. */
	void clinoMode()
	{
		tapCompass(0.9f, 0.9f);
	}

	/** Holds the phone so, taps the instrument to hold the reading and presses Save. */
	void measure(float[][] readings)
	{
		hold(readings);
		tapCompass(0.5f, 0.5f);
		click(R.id.save_button);
	}

	/** Taps the rock unit strip's item: the empty item, the primary unit or the secondary unit (0, 1, ...). */
	void tapRockUnitStrip(int secondary)
	{
		ViewGroup strip = (ViewGroup) home.findViewById(R.id.rock_unit_list_view);
		View item = secondary < 0 ? strip.getChildAt(0) : ((ViewGroup) strip.getChildAt(1)).getChildAt(secondary);
		item.performClick();
		ModelTestSupport.idle();
	}

	String text(int id)
	{
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	void click(int id)
	{
		home.findViewById(id).performClick();
		ModelTestSupport.idle();
	}

	/** Taps the item of a list whose adapter item satisfies the condition (its row, when laid out). */
	static void clickItem(AdapterView<?> list, java.util.function.Predicate<Object> which)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (which.test(list.getAdapter().getItem(i)))
			{
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getAdapter().getItemId(i));
				ModelTestSupport.idle();
				return;
			}
		}
		throw new AssertionError("no such item");
	}

	/** Chooses the symbol in the data type dialog. */
	void chooseSymbol(final int symbolId)
	{
		click(R.id.data_type_button);
		DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("data_type_dialog");
		clickItem((AdapterView<?>) dialog.getDialog().findViewById(android.R.id.list),
			item -> item instanceof Symbol && ((Symbol) item).id == symbolId);
	}

	/**
	 * In the stereonet's data selection drawer, taps the rows the condition picks in the visibility dialog of that
	 * action item and presses Done; gives the data then selected for the plot.
	 */
	Set<Datum> toggleInStereonet(int visibilityItem, java.util.function.Predicate<Object> which)
	{
		click(R.id.menu_stereonet);
		shadowOf(home).clickMenuItem(R.id.action_select_data);
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		for (int i = 0; i < 40; i++) // the drawer slides open as frames are drawn
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawer.computeScroll();
		}
		DataSelectionFragment selection = (DataSelectionFragment) home.getFragmentManager().findFragmentByTag("fragment_data_selection");
		selection.onActionItemClicked(null, new RoboMenuItem(visibilityItem));
		ModelTestSupport.idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getFragmentManager().findFragmentByTag(
			visibilityItem == R.id.menu_symbol_visibility ? "symbol_list_dialog" : "rock_unit_list_dialog")).getDialog();
		clickItem((AdapterView<?>) dialog.findViewById(android.R.id.list), which);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();
		return selection.getSelectedData();
	}

	/** The newest datum of the current locality, or null when it has none. */
	static Datum lastDatum()
	{
		int count = ModelManager.INSTANCE.locality().dataCount();
		return count == 0 ? null : ModelManager.INSTANCE.locality().datum(count - 1);
	}
}
