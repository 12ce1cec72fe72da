/*
 * Checks localities through HomeActivity and EditActivity: creating one and switching between
 * them, editing name and colour, deleting one, where the first GPS fix puts a locality, and typing
 * a latitude. Each test starts from a fresh model with HomeActivity resumed, and the help pages it
 * starts are drained. Edits go through an EditActivity built from the captured intent, and its
 * result is passed back to HomeActivity with receiveResult, as the platform would do.
 */
package com.selvevel.fieldmove.clino.activities;

import static com.selvevel.fieldmove.clino.ModelTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.widget.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Localities. */
@RunWith(RobolectricTestRunner.class)
public class LocalityJobTest
{
	/**
	 * Resumed in setUp; every test drives the app through it.
	 */
	private HomeActivity m_home;

	@Before
	public void setUp() throws Exception
	{
		ModelTestSupport.freshModel();
		m_home = ModelTestSupport.startHome().get();
		// Drains the started-activity queue, so later reads of getNextStartedActivity see only
		// intents the test caused.
		while (shadowOf(m_home).getNextStartedActivity() != null) { }
	}

	/**
	 * Clicks the locality button and returns the fragment tagged "locality_list_dialog"; each call
	 * opens the dialog anew.
	 */
	private DialogFragment localityDialog()
	{
		m_home.findViewById(R.id.locality_button).performClick();
		ModelTestSupport.idle();
		return (DialogFragment) m_home.getFragmentManager().findFragmentByTag("locality_list_dialog");
	}


	@Test
	public void createSwitchAndEditLocalities()
	{
		// The locality that exists from the start, made before any fix.
		Locality first = ModelManager.INSTANCE.locality();
		m_home.setLocation(fix(60.39, 5.32));
		assertEquals(60.39, first.latitude(), 1e-9); // made without a fix: the first fix places it

		// The create button is expected to add a second locality and make it current, leaving the
		// first one not current.
		localityDialog().getDialog().findViewById(R.id.createLocalityButton).performClick();
		ModelTestSupport.idle();
		assertEquals(2, ModelManager.INSTANCE.project().localityCount());
		assertFalse(ModelManager.INSTANCE.isCurrentLocality(first));

		// The first locality is found by id rather than by row, and clicked with a null view,
		// which is enough for the list's click handler.
		ListView list = (ListView) localityDialog().getDialog().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Locality) list.getAdapter().getItem(i)).id.equals(first.id))
				list.performItemClick(null, i, i);
		ModelTestSupport.idle();
		assertEquals(first.id, ModelManager.INSTANCE.locality().id);

		// The editor, from the notes list header of the current locality
		m_home.findViewById(R.id.menu_notes).performClick();
		ModelTestSupport.idle();
		ListView notes = (ListView) m_home.findViewById(android.R.id.list);
		// Row 1 is taken as the current locality's header; clicking it starts the locality editor.
		notes.performItemClick(null, 1, 1);
		Intent edit = shadowOf(m_home).getNextStartedActivity();
		assertEquals("ACTION_EDIT_LOCALITY", edit.getAction());
		// Robolectric does not start the activity itself, so the editor is built from the captured
		// intent.
		ActivityController<EditActivity> editor = Robolectric.buildActivity(EditActivity.class, edit).setup();
		EditActivity activity = editor.get();
		ModelTestSupport.idle();
		((EditText) activity.findViewById(R.id.locality_name)).setText("Quarry");
		activity.findViewById(R.id.locality_colour).performClick();
		ModelTestSupport.idle();
		AlertDialog picker = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
			.findFragmentByTag("colour_picker_dialog")).getDialog();
		((ColorPickerView) picker.findViewById(R.id.color_picker)).setColor("#FF0000");
		// The picker only changes the colour on the positive button, so it is pressed before Done.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();
		shadowOf(activity).clickMenuItem(R.id.action_done);
		assertEquals(EditActivity.DATA_CHANGED, shadowOf(activity).getResultCode());
		// Hands the editor's result to HomeActivity the way the platform would, then tears the
		// editor down.
		shadowOf(m_home).receiveResult(edit, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		editor.pause().stop().destroy();
		ModelTestSupport.idle();

		Locality edited = ModelManager.INSTANCE.project().locality(first.id);
		assertEquals("Quarry", edited.name());
		// The stored colour is parsed, so any string form of pure red passes.
		assertEquals(Color.RED, Color.parseColor(edited.colour()));

		// The current locality cannot be deleted; the other one can, by a long click on its header
		assertFalse(notes.getOnItemLongClickListener().onItemLongClick(notes, null, 1, 0));
		// The last row is the other locality's header.
		notes.getOnItemLongClickListener().onItemLongClick(notes, null, notes.getAdapter().getCount() - 1, 0);
		ModelTestSupport.idle();
		AlertDialog delete = (AlertDialog) ((DialogFragment) m_home.getFragmentManager()
			.findFragmentByTag("delete_locality")).getDialog();
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();
		assertEquals(1, ModelManager.INSTANCE.project().localityCount());
		// Deleting the other locality is expected to leave two rows in the notes list.
		assertEquals(2, notes.getAdapter().getCount());
	}

	@Test
	public void theFirstFixLeavesASouthernLocalityMadeBeforeItWhereItIs()
	{
		// The first locality awaits the first fix for its place; a locality typed in meanwhile is current when it comes
		assertTrue(m_home.createLocality("Cape", -33.92, 18.42, "Signal Hill"));
		m_home.setLocation(fix(60.39, 5.32));
		// The first fix at 60.39, 5.32 does not move this locality; it keeps its typed place.
		assertEquals(-33.92, ModelManager.INSTANCE.locality().latitude(), 1e-9);
		assertEquals(18.42, ModelManager.INSTANCE.locality().longitude(), 1e-9);
	}

	/** The latitude typed in the locality's editor, digit by digit as the keyboard sends it. */
	@Test
	public void aLatitudeTypedInTheEditorIsStored()
	{
		Locality locality = ModelManager.INSTANCE.locality();
		ActivityController<EditActivity> editor = Robolectric.buildActivity(EditActivity.class,
			EditActivity.editLocality(m_home, locality)).setup();
		ModelTestSupport.idle();
		EditText latitude = (EditText) editor.get().findViewById(R.id.edit_latitude);
		// Cleared first so the typed digits build the whole value.
		latitude.setText("");
		// An input connection sends the text as a soft keyboard does, character by character.
		InputConnection keyboard = latitude.onCreateInputConnection(new EditorInfo());
		// Seconds have two digits, so a first one above 5 is refused
		for (String digit : new String[] { "3", "3", "3", "0", "7", "0", "7" })
			keyboard.commitText(digit, 1);
		// Traced: 3, 3 make the degrees 33; 3, 0 make the minutes 30; 7 is refused as a first
		// seconds digit; 0, 7 make the seconds 07.
		assertEquals("33\u00b0 30' 07\"", latitude.getText().toString());

		// Characters the keyboard deletes inside the text (the cursor stays at the end) come back whole
		keyboard.setComposingRegion(4, 8);
		keyboard.commitText("", 1);
		assertEquals("33\u00b0 30' 07\"", latitude.getText().toString());

		shadowOf(editor.get()).clickMenuItem(R.id.action_done);
		// The stored value is decimal degrees: 33 + 30/60 + 7/3600 = 33.50194...
		assertEquals(33 + 30 / 60.0 + 7 / 3600.0,
			ModelManager.INSTANCE.project().locality(locality.id).latitude(), 1e-9);
	}
}
