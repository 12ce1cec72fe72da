/*
 * Robolectric tests for rock units, moved between the compass screen's unit strip, driven through
 * CompassScreen, and the EditUnitListActivity list. openUnitList picks up the intent a strip tap
 * started, pauses the compass and builds the list; closeUnitList presses Up, destroys the list and
 * resumes the compass. Each test therefore makes its edits between those two calls: a footer row
 * adds, a dialog edits, moveItem reorders, a CSV file imports and a long press deletes. The
 * project's unit order is then checked, and a datum measured from the strip shows which unit id it
 * was given.
 */
package com.selvevel.fieldmove.clino.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.widget.ColorPickerView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Rock units, from the compass strip and the unit list screen. */
@RunWith(RobolectricTestRunner.class)
public class RockUnitsJobTest
{
	@Before
	public void setUp() throws Exception
	{
		// Each test also builds its own CompassScreen on this fresh model.
		ModelTestSupport.freshModel();
	}

	private static Dialog dialog(android.app.Activity activity, String tag)
	{
		// The tag must name a DialogFragment already added to that activity's fragment manager.
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** The unit list screen the strip has just asked for, started over the paused compass section. */
	private static ActivityController<EditUnitListActivity> openUnitList(CompassScreen screen)
	{
		// Must follow a strip tap that started the list, since it takes the next queued intent
		// from the home screen.
		Intent unitList = shadowOf(screen.home).getNextStartedActivity();
		// The compass is paused before the list is built, as it would be under a new screen.
		screen.controller.pause();
		ActivityController<EditUnitListActivity> controller = Robolectric.buildActivity(EditUnitListActivity.class, unitList).setup();
		ModelTestSupport.idle();
		return controller;
	}

	/** Up from the unit list screen, back to the compass section. */
	private static void closeUnitList(CompassScreen screen, ActivityController<EditUnitListActivity> controller)
	{
		// Up is sent as the android.R.id.home menu item, the way the action bar delivers it.
		shadowOf(controller.get()).clickMenuItem(android.R.id.home);
		controller.pause().stop().destroy();
		// Resuming the compass section is what refreshes the strip from the model after the list's
		// edits.
		screen.controller.resume();
		ModelTestSupport.idle();
	}

	@Test
	public void unitsMadeEditedAndImportedOnTheListAreMeasuredWithFromTheStrip() throws IOException
	{
		CompassScreen screen = new CompassScreen();
		Project project = ModelManager.INSTANCE.project();
		// Index -1 is the primary unit; on a fresh project, tapping it leaves "Unit 1" at index 0
		// and starts the unit list.
		screen.tapRockUnitStrip(-1);
		assertEquals("Unit 1", project.rockUnitByIndex(0).getName());
		ActivityController<EditUnitListActivity> controller = openUnitList(screen);
		EditUnitListActivity editor = controller.get();

		DragSortListView units = (DragSortListView) editor.findViewById(android.R.id.list);
		// The new unit takes the next number, here "Unit 2" at index 1.
		units.getChildAt(units.getChildCount() - 1).performClick(); // the footer adds a unit
		assertEquals("Unit 2", project.rockUnitByIndex(1).getName());

		// Selects the row by the unit object it holds, not by position, which opens the unit
		// dialog.
		CompassScreen.clickItem(units, item -> item == project.rockUnitByIndex(0));
		Dialog unit = dialog(editor, "rock_unit_dialog");
		((EditText) unit.findViewById(R.id.unit_name)).setText("Sandstone");
		((ColorPickerView) unit.findViewById(R.id.color_picker)).setColor("#20297D");
		unit.findViewById(R.id.save_button).performClick();
		ModelTestSupport.idle();
		assertEquals("Sandstone", project.rockUnitByIndex(0).getName());
		// Both sides are parsed to ints, so the check does not depend on how the stored colour
		// string is written.
		assertEquals(Color.parseColor("#20297D"), Color.parseColor(project.rockUnitByIndex(0).getColour()));

		units.moveItem(0, 1); // as a drag by the handle ends
		assertEquals("Sandstone", project.rockUnitByIndex(1).getName());

		// Writes the file under the external storage Clinometer folder, where the import browser
		// lists it.
		File csv = new File(Environment.getExternalStorageDirectory(), "Clinometer/strat.csv");
		csv.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(csv))
		{
			// Three rows, one named like the existing Sandstone unit.
			out.write("name,colour\nSandstone,#FFCC00\nShale,#808080\nGranite,#AA0000\n");
		}
		shadowOf(editor).clickMenuItem(R.id.action_import_units);
		ModelTestSupport.idle();
		CompassScreen.clickItem((AdapterView<?>) dialog(editor, "csv_file_browser_dialog").findViewById(android.R.id.list),
			item -> item instanceof File && ((File) item).getName().equals("strat.csv"));
		((AlertDialog) dialog(editor, "confirm")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();
		// Importing three rows onto two units leaves three, not five or four, so the import does
		// not append to the old list; Shale, the file's second row, is second.
		assertEquals(3, project.rockUnits().size());
		assertEquals("Shale", project.rockUnitByIndex(1).getName());

		closeUnitList(screen, controller);

		screen.tapRockUnitStrip(0); // the second unit, first after the current one
		screen.fix(10.0, 20.0);
		screen.clinoMode();
		// Fix, clino mode and a measurement produce the datum whose unit id is then checked.
		screen.measure(CompassScreen.SCREEN_E_30);
		// After the import, index 1 holds Shale, which is the unit the strip tap chose.
		assertEquals(project.rockUnitByIndex(1).id(), CompassScreen.lastDatum().rockUnitId());
	}

	@Test
	public void backFromTheUnitListTheStripShowsTheUnitTheNextDatumGets()
	{
		CompassScreen screen = new CompassScreen();
		Project project = ModelManager.INSTANCE.project();
		screen.tapRockUnitStrip(-1);
		ActivityController<EditUnitListActivity> controller = openUnitList(screen);
		DragSortListView units = (DragSortListView) controller.get().findViewById(android.R.id.list);
		// Two footer clicks make Unit 2 and Unit 3 next to Unit 1.
		units.getChildAt(units.getChildCount() - 1).performClick();
		units.getChildAt(units.getChildCount() - 1).performClick();
		units.moveItem(0, 2); // the current Unit 1 goes last
		closeUnitList(screen, controller);
		// The strip's primary unit stays Unit 1 even though it is now last on the list, so the
		// primary unit is the current one and not the first listed.
		assertEquals("Unit 1", primaryUnit(screen));

		screen.tapRockUnitStrip(-1); // the primary unit opens the list
		controller = openUnitList(screen);
		units = (DragSortListView) controller.get().findViewById(android.R.id.list);
		// Long-presses position 2, which after the move holds Unit 1, the current unit; the view
		// is null because the listener needs only the position and id.
		units.getOnItemLongClickListener().onItemLongClick(units, null, 2, 2);
		ModelTestSupport.idle();
		((AlertDialog) dialog(controller.get(), "delete_rock_unit")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();
		closeUnitList(screen, controller);
		// With the current unit gone, the strip falls back to Unit 2.
		assertEquals("Unit 2", primaryUnit(screen));
		screen.fix(10.0, 20.0);
		screen.clinoMode();
		screen.measure(CompassScreen.SCREEN_E_30);
		// The order was Unit 2, Unit 3, Unit 1; deleting Unit 1 leaves Unit 2 at index 0, and the
		// next datum gets its id.
		assertEquals(project.rockUnitByIndex(0).id(), CompassScreen.lastDatum().rockUnitId());
	}

	/** A press on the primary unit that slides off it opens nothing; one that shifts a little opens the list. */
	@Test
	public void aPressDraggedOffThePrimaryUnitOpensNothing()
	{
		CompassScreen screen = new CompassScreen();
		screen.tapRockUnitStrip(-1);
		// Drains every queued intent, including the list the -1 tap started, so the null check
		// below sees only what the presses start.
		while (shadowOf(screen.home).getNextStartedActivity() != null) { }
		View unit = ((ViewGroup) screen.home.findViewById(R.id.rock_unit_list_view)).getChildAt(0);
		// Presses start at the centre of the primary unit's view.
		float x = unit.getWidth() / 2f, y = unit.getHeight() / 2f;
		// Moving to y = -y ends the press above the view's top edge, off the unit.
		press(unit, x, y, x, -y);
		assertNull(shadowOf(screen.home).getNextStartedActivity());
		// A shift of 3 pixels stays inside the view and still counts as a tap.
		press(unit, x, y, x + 3, y + 3);
		assertEquals(EditUnitListActivity.class.getName(),
			shadowOf(screen.home).getNextStartedActivity().getComponent().getClassName());
	}

	/** Down at (x, y), a move to (toX, toY) and up there. */
	private static void press(View view, float x, float y, float toX, float toY)
	{
		// Event times of 0, 50 and 100 ms make a short press.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, toY, 0));
		ModelTestSupport.idle();
	}

	private static String primaryUnit(CompassScreen screen)
	{
		// The strip's first child is the primary unit, read as a TextView.
		return ((TextView) ((ViewGroup) screen.home.findViewById(R.id.rock_unit_list_view)).getChildAt(0)).getText().toString();
	}

	@Test
	public void aUnitDeletedOnTheListIsGoneAndAHiddenUnitsDataLeaveTheStereonetSelection()
	{
		CompassScreen screen = new CompassScreen();
		Project project = ModelManager.INSTANCE.project();
		screen.tapRockUnitStrip(-1);
		ActivityController<EditUnitListActivity> controller = openUnitList(screen);
		DragSortListView units = (DragSortListView) controller.get().findViewById(android.R.id.list);
		units.getChildAt(units.getChildCount() - 1).performClick();
		units.getChildAt(units.getChildCount() - 1).performClick();
		// Position 2 is Unit 3, the last one added.
		units.getOnItemLongClickListener().onItemLongClick(units, null, 2, 2);
		ModelTestSupport.idle();
		((AlertDialog) dialog(controller.get(), "delete_rock_unit")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();
		assertEquals(2, project.rockUnits().size());
		assertEquals("Unit 2", project.rockUnitByIndex(1).getName());
		// The list's count holds the two units and the footer row.
		assertEquals(3, units.getCount()); // and the footer
		closeUnitList(screen, controller);

		screen.fix(10.0, 20.0);
		screen.clinoMode();
		screen.measure(CompassScreen.SCREEN_E_30);
		// The first datum goes to the primary unit; tapping strip entry 0 then switches to the
		// other unit before the second measurement.
		screen.tapRockUnitStrip(0);
		screen.measure(CompassScreen.SCREEN_E_30);
		// Toggling visibility for the unit at index 0 hides its datum, so only the datum of the
		// unit at index 1 stays selected.
		Set<Datum> shown = screen.toggleInStereonet(R.id.menu_rock_unit_visibility, item -> item == project.rockUnitByIndex(0));
		assertEquals(1, shown.size());
		assertEquals(project.rockUnitByIndex(1).id(), shown.iterator().next().rockUnitId());
	}

	@Test
	public void aUnitWithAnUnreadableColourIsListedInTheNotesAndTheStereonetSelection()
	{
		CompassScreen screen = new CompassScreen();
		// an empty colour, as a project made elsewhere may hold
		screen.home.createRockUnit("Shale", "", true);
		screen.fix(10.0, 20.0);
		screen.clinoMode();
		screen.measure(CompassScreen.SCREEN_E_30);
		Project project = ModelManager.INSTANCE.project();
		Set<Datum> shown = screen.toggleInStereonet(R.id.menu_rock_unit_visibility, item -> item == project.rockUnitByIndex(0));
		// Hiding the only unit leaves no datum shown, even though its colour cannot be read.
		assertEquals(0, shown.size());

		screen.click(R.id.menu_notes);
		ListView notes = (ListView) screen.home.findViewById(android.R.id.list);
		// Lays out the list's rows so findViewById can reach a row's unit name.
		shadowOf(notes).populateItems();
		assertEquals("Shale", ((TextView) notes.findViewById(R.id.unit_name)).getText().toString());
	}
}
