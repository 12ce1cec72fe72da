/*
 * Drives a compass screen helper under Robolectric to check what reaches the model. Holding the
 * device, choosing a rock unit, fixing a location and saving should store a plane or lineation
 * with the expected angles, symbol, unit and position. setUp gives each test a fresh model and a
 * new screen, so the data count and the latest datum start empty. The tests also cover refused
 * saves, the plane convention preference that changes the shown azimuth but not the stored one,
 * and the rock unit strip's listener count after repeated visits.
 */
package com.selvevel.fieldmove.clino.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Symbol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Measure a plane or a lineation on the compass section. */
@RunWith(RobolectricTestRunner.class)
public class MeasureJobTest
{
	/**
	 * Rebuilt by setUp for every test; its home activity and controller are used directly where
	 * the helper methods do not reach.
	 */
	private CompassScreen m_screen;

	@Before
	public void setUp() throws Exception
	{
		// Must run before the screen is built, so units and data from earlier tests cannot leak
		// into counts such as dataCount.
		ModelTestSupport.freshModel();
		m_screen = new CompassScreen();
	}

	@Test
	public void planeAndLineationSavedFromTheScreen()
	{
		m_screen.hold(CompassScreen.TOP_NE_DOWN_40);
		// The dial keeps its angle in a private field, read here by reflection; the held
		// orientation should turn it to about -45 degrees, within one degree.
		float dial = ReflectionHelpers.getField(m_screen.home.findViewById(R.id.compass_clino), "m_rotation");
		assertEquals(-45f, dial, 1f);
		// After this tap the saved data carry the unit at index 0 of the project, which is
		// compared below.
		m_screen.tapRockUnitStrip(-1);
		m_screen.fix(10.0, 20.0);
		// Read after the fix because the expected plane azimuth adds it to 90; a declination of 3
		// would give 93 degrees.
		float declination = m_screen.home.declination();

		m_screen.clinoMode();
		m_screen.measure(CompassScreen.SCREEN_E_30);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		Datum plane = CompassScreen.lastDatum();
		assertEquals(Datum.DataType.PLANE, plane.dataType());
		assertEquals(30f, plane.dip(), 1f);
		assertEquals(90f + declination, plane.azimuth(), 1f);
		assertEquals(Symbol.DEFAULT_PLANE_ID, plane.symbolId());
		int unit = ModelManager.INSTANCE.project().rockUnitByIndex(0).id();
		assertEquals(unit, plane.rockUnitId());
		assertEquals(10.0, plane.latitude(), 1e-9);
		assertEquals(20.0, plane.longitude(), 1e-9);
		assertFalse(m_screen.home.findViewById(R.id.save_button).isEnabled());

		// A line symbol; the held reading is typed over
		m_screen.chooseSymbol(Symbol.DEFAULT_LINE_ID);
		m_screen.hold(CompassScreen.TOP_NE_DOWN_40);
		// Before the typed values replace it, the dip field shows the held reading of 40, within
		// one.
		assertEquals(40, Integer.parseInt(m_screen.text(R.id.txt_dip)), 1);
		// After the tap at the compass centre, the typed azimuth and dip become the lineation's
		// plunge azimuth and plunge exactly, with zero tolerance.
		m_screen.tapCompass(0.5f, 0.5f);
		((TextView) m_screen.home.findViewById(R.id.txt_azimuth)).setText("123");
		((TextView) m_screen.home.findViewById(R.id.txt_dip)).setText("12");
		m_screen.click(R.id.save_button);
		Datum line = CompassScreen.lastDatum();
		// Two data in the locality: the plane saved by measure and this lineation.
		assertEquals(2, ModelManager.INSTANCE.locality().dataCount());
		assertEquals(Datum.DataType.LINEATION, line.dataType());
		assertEquals(12f, line.plunge(), 0f);
		assertEquals(123f, line.plungeAzimuth(), 0f);
		assertEquals(Symbol.DEFAULT_LINE_ID, line.symbolId());
		assertEquals(unit, line.rockUnitId());
	}

	@Test
	public void saveWithoutRockUnitOrLocationStoresNothing()
	{
		m_screen.clinoMode();
		m_screen.measure(CompassScreen.SCREEN_E_30);
		// The first refusal is for the missing rock unit; once a unit is tapped, the missing fix
		// causes the next refusal, and neither attempt stores a datum.
		assertTrue(ShadowToast.showedToast(m_screen.home.getString(R.string.invalid_rock_unit)));
		m_screen.tapRockUnitStrip(-1);
		m_screen.click(R.id.save_button);
		assertTrue(ShadowToast.showedToast(m_screen.home.getString(R.string.invalid_location)));
		assertNull(CompassScreen.lastDatum());
	}

	@Test
	public void withTheRightHandRuleTheStrikeIsShownAndTheDipAzimuthStored()
	{
		HomeActivity home = m_screen.home;
		// Setting the plane convention to "1" and then pausing and resuming makes the activity
		// take up the preference, as it would on returning from settings.
		PreferenceManager.getDefaultSharedPreferences(home).edit()
			.putString(home.getString(R.string.pref_planeConvention_key), "1").commit();
		m_screen.controller.pause().resume(); // back from the settings
		m_screen.tapRockUnitStrip(-1);
		m_screen.fix(10.0, 20.0);
		// The stored value is 90 plus declination, while the field shows 90 less; with a
		// declination of 2, the field shows 2 and the datum stores 92.
		float dipAzimuth = 90f + home.declination();

		m_screen.clinoMode();
		m_screen.hold(CompassScreen.SCREEN_E_30);
		assertEquals(dipAzimuth - 90f, Integer.parseInt(m_screen.text(R.id.txt_azimuth)), 1f);
		m_screen.tapCompass(0.5f, 0.5f);
		m_screen.click(R.id.save_button);
		assertEquals(dipAzimuth, CompassScreen.lastDatum().azimuth(), 1f);
	}

	@Test
	public void theRockUnitStripLeavesTheProjectWithItsScreen()
	{
		// Two round trips from compass to notes and back, each of which shows the rock unit strip
		// again.
		for (int i = 0; i < 2; i++)
		{
			m_screen.click(R.id.menu_notes);
			m_screen.click(R.id.menu_compass);
		}
		// Only the log lines written by the new unit are checked; the list must notify one
		// listener, not one per visit.
		ShadowLog.clear();
		assertTrue(m_screen.home.createRockUnit("Basalt", "#000000", false));
		assertTrue(ShadowLog.getLogsForTag("com_selvevel_fieldmove_clino").stream()
			.anyMatch(log -> log.msg.equals("RockUnitList: notifying 1 listeners...")));
	}
}
