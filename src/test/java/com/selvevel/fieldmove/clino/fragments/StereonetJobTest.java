/*
 * Drives the home screen's stereonet section: two planes are recorded, the mean-plane checkbox
 * text is read, one plane is unselected in the right-hand drawer, and the saved plot becomes a new
 * note through the editor. settle advances the main looper's clock in steps and calls
 * computeScroll, so the drawer's slide finishes before its list or the plot is read.
 */
package com.selvevel.fieldmove.clino.fragments;

import static com.selvevel.fieldmove.clino.ModelTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.CheckBox;
import android.widget.ListView;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.activities.HomeActivity;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.ModelManager;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The stereonet section, its data-selection drawer and "save stereonet". */
@RunWith(RobolectricTestRunner.class)
public class StereonetJobTest
{
	@Before
	public void setUp() throws Exception
	{
		ModelTestSupport.freshModel();
	}

	/** The drawer slides as frames are drawn: advance the clock and scroll until it rests. */
	private static void settle(DrawerLayout drawer)
	{
		// 40 steps of 50 ms give 2 seconds of simulated time, and each computeScroll moves the
		// drawer's scroller to that time.
		for (int i = 0; i < 40; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawer.computeScroll();
		}
		ModelTestSupport.idle();
	}

	@Test
	public void meanFollowsTheDrawerSelectionAndTheSavedPlotBecomesANote()
	{
		HomeActivity home = ModelTestSupport.startHome().get();
		// Activities queued during startup are drained, so the next getNextStartedActivity returns
		// the save-stereonet intent.
		while (shadowOf(home).getNextStartedActivity() != null) { }
		home.setLocation(fix(59.5, 10.25));
		home.createRockUnit("Sandstone", "#FFCC00", true);
		home.createDatum(40, 120);
		home.setLocation(fix(59.5001, 10.25)); // its own place, so two planes made in one millisecond get distinct ids
		home.createDatum(50, 120);

		home.findViewById(R.id.menu_stereonet).performClick();
		ModelTestSupport.idle();
		CheckBox mean = (CheckBox) home.findViewById(R.id.show_mean_values);
		// Planes of dip 40 and 50, both toward 120, average to 45 / 120.
		assertEquals("Mean plane: 45 / 120°", mean.getText().toString());

		// Unselect the first plane in the right drawer; closing the drawer hands the selection to the plot
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		shadowOf(home).clickMenuItem(R.id.action_select_data);
		settle(drawer);
		ListView list = (ListView) home.findViewById(R.id.right_drawer).findViewById(android.R.id.list);
		assertEquals(3, list.getCount()); // the locality header and its two planes
		// Position 0 is the locality header, so position 1 is the first plane; clicking it
		// unselects that plane.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		drawer.closeDrawer(GravityCompat.END);
		settle(drawer);
		// With only the dip-50 plane left selected, the mean equals that plane.
		assertEquals("Mean plane: 50 / 120°", mean.getText().toString());

		shadowOf(home).clickMenuItem(R.id.action_save_stereonet);
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals("ACTION_CREATE_STEREONET", edit.getAction());
		EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
		shadowOf(editor).clickMenuItem(R.id.action_done);
		// The saved stereonet becomes the third datum, index 2, after the two planes, and its
		// image file must be non-empty.
		assertEquals(3, ModelManager.INSTANCE.locality().dataCount());
		Datum note = ModelManager.INSTANCE.locality().datum(2);
		assertTrue(new File(ModelManager.INSTANCE.project().imagesDir(), note.imagePath()).length() > 0);
		// The editor's result goes back to home, which reports it with the save_successful toast.
		shadowOf(home).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals(home.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());
	}
}
