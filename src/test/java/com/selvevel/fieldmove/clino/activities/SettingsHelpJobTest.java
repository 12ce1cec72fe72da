/*
 * Robolectric tests for the settings screen opened from the home menu, and for the help pages and
 * user guide. Settings are driven through the preference fragment's ListView at fixed positions;
 * tap clicks one and returns the newest dialog. The plane convention test saves a plane, changes
 * the convention and sample size, restarts the home screen, and checks the compass listener's
 * fields by reflection before saving again. The calibration test feeds a fake accelerometer until
 * the calibration values land in the default shared preferences. The help test pages through the
 * help pager and checks the intent that opens the user guide.
 */
package com.selvevel.fieldmove.clino.activities;

import static com.selvevel.fieldmove.clino.ModelTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.widget.BreadcrumbView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12 and 13: settings opened from a section's menu, and the help pages and user guide. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpJobTest
{
	/**
	 * Positions in the preference list; the tests depend on this order, and the list is expected
	 * to hold 5 items.
	 */
	private static final int PLANE_CONVENTION = 1, SAMPLE_SIZE = 2, CALIBRATION = 3;

	@Before
	public void setUp() throws Exception
	{
		ModelTestSupport.freshModel();
	}

	private static ActivityController<HomeActivity> home()
	{
		ActivityController<HomeActivity> controller = ModelTestSupport.startHome();
		// Drains all intents started at launch, such as the first-run help pages, so later reads
		// see only new ones.
		while (shadowOf(controller.get()).getNextStartedActivity() != null) { }
		return controller;
	}

	private static AppSettingsActivity openSettings(HomeActivity home)
	{
		shadowOf(home).clickMenuItem(R.id.action_settings);
		// Builds settings from the intent the menu click queued on the home screen.
		return Robolectric.buildActivity(AppSettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static ListView preferences(AppSettingsActivity settings)
	{
		// The preference fragment fills android.R.id.content, and its ListView is the list of
		// preferences.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		return (ListView) fragment.getView().findViewById(android.R.id.list);
	}

	/** Taps a preference and returns the dialog it opens, once drawn. */
	private static AlertDialog tap(ListView preferences, int position)
	{
		shadowOf(preferences).performItemClick(position);
		ModelTestSupport.idle();
		// The cast assumes the tapped preference opened an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types dip and azimuth into the compass and presses Save; returns the stored azimuth. */
	private static float savePlane(HomeActivity home, String dip, String azimuth)
	{
		((TextView) home.findViewById(R.id.txt_dip)).setText(dip);
		((TextView) home.findViewById(R.id.txt_azimuth)).setText(azimuth);
		home.findViewById(R.id.save_button).performClick();
		// Reads the locality's last datum, so it assumes the Save press appended one.
		return ModelManager.INSTANCE.locality().datum(ModelManager.INSTANCE.locality().dataCount() - 1).azimuth();
	}

	@Test
	public void planeConventionChosenInSettingsChangesHowThePlaneIsEntered()
	{
		ActivityController<HomeActivity> controller = home();
		HomeActivity home = controller.get();
		home.setLocation(fix(59.5, 10.25));
		home.createRockUnit("Sandstone", "#FFCC00", true);
		// With the default convention, 40 / 120 is stored with azimuth 120, so the second field is
		// read as the dip direction.
		assertEquals(120, savePlane(home, "40", "120"), 0);

		AppSettingsActivity settings = openSettings(home);
		// The home screen is stopped under settings and restarted below, once the choices are
		// made.
		controller.pause().stop();
		ListView preferences = preferences(settings);
		assertEquals(5, preferences.getCount());
		// Item 1 of the convention dialog is the right-hand-rule choice that the summary then
		// shows.
		shadowOf(tap(preferences, PLANE_CONVENTION).getListView()).performItemClick(1);
		ModelTestSupport.idle();
		assertEquals("Dip / strike (right-hand rule)", ((Preference) preferences.getItemAtPosition(PLANE_CONVENTION)).getSummary());
		shadowOf(tap(preferences, SAMPLE_SIZE).getListView()).performItemClick(0);
		ModelTestSupport.idle();
		settings.finish();
		// Restarting and resuming is what makes the compass reload the preferences just changed.
		controller.restart().resume();

		// The compass' orientation listener averages the chosen sample size and corrects by the declination of the fix
		Object listener = ReflectionHelpers.getField(home.getFragmentManager().findFragmentByTag("fragment_compass"), "m_orientationListener");
		// Sample size item 0 gives a sample size of 10.
		assertEquals(10, (int) ReflectionHelpers.getField(listener, "m_sampleSize"));
		assertEquals(ModelManager.INSTANCE.project().declination(), (float) ReflectionHelpers.getField(listener, "m_declination"), 0);
		// The declination comes from the fix set earlier; a value above 1 shows it is not left at
		// zero.
		assertTrue(ModelManager.INSTANCE.project().declination() > 1);

		// Strike 30 by the right-hand rule is the plane dipping towards 120
		assertEquals(120, savePlane(home, "50", "30"), 0);
	}

	@Test
	public void calibrationRecordsTheRestingVectorAndResetClearsIt() throws InterruptedException
	{
		AppSettingsActivity settings = openSettings(home().get());
		SensorManager sensors = (SensorManager) settings.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// The listener count before calibration, compared afterwards to show the accelerometer was
		// unregistered.
		int listeners = shadowOf(sensors).getListeners().size();
		ListView preferences = preferences(settings);
		// Confirms the calibration dialog, then confirms the dialog it opens next.
		tap(preferences, CALIBRATION).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The device lies still for more than three seconds
		SensorEvent resting = SensorEventBuilder.newBuilder().setSensor(accelerometer)
			.setValues(new float[] { 0.3f, 0.2f, 9.7f }).setTimestamp(1).build();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// Waits up to 200 rounds of 50 ms, about 10 s, stopping once the x value has been written.
		for (int i = 0; i < 200 && !prefs.contains("prefs_user_acclerometer_calibration_x"); i++)
		{
			shadowOf(sensors).sendSensorEventToListeners(resting);
			Thread.sleep(50);
			ModelTestSupport.idle();
		}
		// Each axis matches the resting vector within 1e-4.
		assertEquals(0.3f, prefs.getFloat("prefs_user_acclerometer_calibration_x", 0), 1e-4);
		assertEquals(0.2f, prefs.getFloat("prefs_user_acclerometer_calibration_y", 0), 1e-4);
		assertEquals(9.7f, prefs.getFloat("prefs_user_acclerometer_calibration_z", 0), 1e-4);
		assertEquals("Calibrated", ((Preference) preferences.getItemAtPosition(CALIBRATION)).getSummary());
		assertEquals(listeners, shadowOf(sensors).getListeners().size()); // the accelerometer is let go

		// The neutral button resets the calibration.
		tap(preferences, CALIBRATION).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ModelTestSupport.idle();
		// The default here is 1, so reading 0 shows the key holds zero rather than being absent.
		assertEquals(0f, prefs.getFloat("prefs_user_acclerometer_calibration_z", 1), 0);
		assertEquals("Not calibrated", ((Preference) preferences.getItemAtPosition(CALIBRATION)).getSummary());
	}

	@Test
	public void helpPagesPageThroughToTheEndAndTheUserGuideOpensThroughTheProvider()
	{
		HomeActivity home = home().get();
		shadowOf(home).clickMenuItem(R.id.action_help);
		ModelTestSupport.idle();
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the help dialog opens the help pages.
		shadowOf(help).clickOnItem(0);
		Intent pages = shadowOf(home).getNextStartedActivity();
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, pages).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.help_pager);
		BreadcrumbView breadcrumb = (BreadcrumbView) activity.findViewById(R.id.help_breadcrumb);
		String[] titles = activity.getResources().getStringArray(R.array.help_titles);
		for (int page = 0; page < titles.length; page++)
		{
			pager.setCurrentItem(page);
			ModelTestSupport.idle();
			// The breadcrumb's private index follows the pager page by page.
			assertEquals(page, (int) ReflectionHelpers.getField(breadcrumb, "m_index"));
			// Asks the adapter for the fragment of that page to read its title.
			android.support.v4.app.Fragment shown = (android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, page);
			TextView title = (TextView) shown.getView().findViewById(R.id.help_title);
			// Titles are stored as HTML, so both sides are compared as plain text.
			assertEquals(Html.fromHtml(titles[page]).toString(), title.getText().toString());
		}
		// A click on the breadcrumb after the last page finishes the help screen.
		breadcrumb.performClick();
		assertTrue(activity.isFinishing());

		shadowOf(home).clickMenuItem(R.id.action_help);
		ModelTestSupport.idle();
		// Item 1 opens the user guide as a content URI through the app's provider, with a PDF MIME
		// type.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent guide = shadowOf(home).getNextStartedActivity();
		assertEquals("content://com.selvevel.fieldmove.clino.provider/external/Clinometer/Clinometer_Help.pdf", guide.getData().toString());
		assertEquals("application/pdf", guide.getType());
	}
}
