/*
 * Exercises the notes list of the home screen under Robolectric: creating a note, editing and
 * deleting a plane, filtering the rows, and a photo that never arrives. setUp builds a fixed start
 * of one location fix, two rock units and one plane, then opens the notes section, so the list
 * begins with a filter row, a locality header and the plane. Editing goes through edit(), which
 * runs the EditActivity the list started, applies a change, presses Done and hands the result back
 * to the home activity. position() finds rows by datum type, so the checks do not depend on where
 * the rows sit in the list.
 */
package com.selvevel.fieldmove.clino.activities;

import static com.selvevel.fieldmove.clino.ModelTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.widget.RockUnitListView;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** The notes notebook. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobTest
{
	/**
	 * Made fresh in setUp; the tests read its started activities, menus and fragments through
	 * Robolectric shadows.
	 */
	private HomeActivity m_home;
	/**
	 * The notes list inside the home activity; its adapter rows include the filter and header rows
	 * as well as the data.
	 */
	private ListView m_list;

	@Before
	public void setUp() throws Exception
	{
		ModelTestSupport.freshModel();
		m_home = ModelTestSupport.startHome().get();
		// Drains every activity started so far, so later getNextStartedActivity calls return only
		// what the notes tests trigger.
		while (shadowOf(m_home).getNextStartedActivity() != null) { }
		m_home.setLocation(fix(60.39, 5.32));
		assertTrue(m_home.createRockUnit("Sandstone", "#FFCC00", false));
		assertTrue(m_home.createRockUnit("Shale", "#20297D", true));
		// The one plane the list shows at start, created with 45 and 120.
		assertTrue(m_home.createDatum(45, 120));
		m_home.findViewById(R.id.menu_notes).performClick();
		ModelTestSupport.idle();
		m_list = (ListView) m_home.findViewById(android.R.id.list);
	}

	/** Runs an EditActivity the notes list started, presses Done and hands its result back. */
	private void edit(String action, Consumer<EditActivity> change)
	{
		// Consumes exactly one pending launch; its action separates creating a note from editing a
		// datum.
		Intent intent = shadowOf(m_home).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		// Built from that same intent, so the editor gets whatever extras the list put in it.
		EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		ModelTestSupport.idle();
		change.accept(activity);
		// Done must finish the editor; its result code and intent are then delivered to the home
		// activity as the result for the original request.
		shadowOf(activity).clickMenuItem(R.id.action_done);
		assertTrue(activity.isFinishing());
		shadowOf(m_home).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		// The editor has to report DATA_CHANGED, so a change it does not count as one fails the
		// test here.
		assertEquals(EditActivity.DATA_CHANGED, shadowOf(activity).getResultCode());
		ModelTestSupport.idle();
	}

	/**
	 * Returns the first adapter row holding a Datum of the given type, or -1; the filter and
	 * header rows are not Datum and are passed over.
	 */
	private int position(Datum.DataType type)
	{
		for (int i = 0; i < m_list.getAdapter().getCount(); i++)
			if (m_list.getAdapter().getItem(i) instanceof Datum && ((Datum) m_list.getAdapter().getItem(i)).dataType() == type)
				return i;
		return -1;
	}

	@Test
	public void newNoteEditPlaneAndDelete()
	{
		assertEquals(3, m_list.getAdapter().getCount()); // filter, locality header, plane
		shadowOf(m_home).clickMenuItem(R.id.action_new_note);
		// The new note adds a fourth row, an annotation carrying the typed text as its comment.
		edit("ACTION_CREATE_NOTE", a -> ((EditText) a.findViewById(R.id.note)).setText("Outcrop by the road"));
		assertEquals(4, m_list.getAdapter().getCount());
		int notePosition = position(Datum.DataType.ANNOTATION);
		assertEquals("Outcrop by the road", ((Datum) m_list.getAdapter().getItem(notePosition)).comment());

		int planePosition = position(Datum.DataType.PLANE);
		// Clicking the plane row starts the editor with the edit action, consumed by edit below.
		m_list.performItemClick(null, planePosition, planePosition);
		edit("ACTION_EDIT_DATUM", a -> {
			((RockUnitListView) a.findViewById(R.id.rock_unit_list_view)).setPrimaryListItem(0);
			a.findViewById(R.id.comment_button).performClick();
			ModelTestSupport.idle();
			// The comment dialog is found by its fragment tag; its save button puts the typed text
			// on the plane.
			AlertDialog comment = (AlertDialog) ((DialogFragment) a.getFragmentManager()
				.findFragmentByTag("comment_dialog")).getDialog();
			((EditText) comment.findViewById(R.id.comments)).setText("Cross-bedded");
			comment.findViewById(R.id.save_button).performClick();
		});
		// The plane is read from the locality by the id of its list row, so the check sees what
		// the model stored.
		Datum plane = ModelManager.INSTANCE.locality().datum(((Datum) m_list.getAdapter().getItem(planePosition)).id);
		assertEquals("Cross-bedded", plane.comment());
		assertEquals(ModelManager.INSTANCE.project().rockUnitByIndex(0).id(), plane.rockUnitId());

		// A long click asks for confirmation in the dialog tagged delete_datum, and its positive
		// button deletes.
		m_list.getOnItemLongClickListener().onItemLongClick(m_list, null, planePosition, planePosition);
		ModelTestSupport.idle();
		AlertDialog delete = (AlertDialog) ((DialogFragment) m_home.getFragmentManager()
			.findFragmentByTag("delete_datum")).getDialog();
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();
		// Back to three rows with no plane; the locality keeps only the note, one datum.
		assertEquals(3, m_list.getAdapter().getCount());
		assertEquals(-1, position(Datum.DataType.PLANE));
		assertEquals(1, ModelManager.INSTANCE.locality().dataCount());
	}

	@Test
	public void aNewLocalityFromTheNotesMenuLaysOut()
	{
		// The locality dialog's create button adds a new locality, which the list then shows.
		shadowOf(m_home).clickMenuItem(R.id.action_switch_locality);
		ModelTestSupport.idle();
		((DialogFragment) m_home.getFragmentManager().findFragmentByTag("locality_list_dialog")).getDialog()
			.findViewById(R.id.createLocalityButton).performClick();
		ModelTestSupport.idle();
		// Each filter tap is followed by a second of main looper time, so the list is laid out
		// after each change.
		for (int filter : new int[] {R.id.filter_all, R.id.filter_data})
		{
			m_list.findViewById(filter).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lays the list out
		}
		// Under the data filter the list has four rows, and row 3 is expected to be a plane.
		assertEquals(4, m_list.getAdapter().getCount());
		assertEquals(Datum.DataType.PLANE, ((Datum) m_list.getAdapter().getItem(3)).dataType());
	}

	@Test
	public void theFilterRowIsNoItemAndItsChoiceOutlastsARebuild()
	{
		// The notes filter hides the plane, leaving the filter row and the locality header.
		m_list.findViewById(R.id.filter_notes).performClick();
		assertEquals(2, m_list.getAdapter().getCount()); // filter, locality header
		// Row 0 is the filter row: a click must start nothing, and a long click must report that
		// it was not handled.
		m_list.performItemClick(null, 0, 0);
		assertFalse(m_list.getOnItemLongClickListener().onItemLongClick(m_list, null, 0, 0));
		assertNull(shadowOf(m_home).getNextStartedActivity());

		// Creating a locality rebuilds the list; the notes filter chosen above must still be in
		// force afterwards.
		shadowOf(m_home).clickMenuItem(R.id.action_switch_locality);
		ModelTestSupport.idle();
		((DialogFragment) m_home.getFragmentManager().findFragmentByTag("locality_list_dialog")).getDialog()
			.findViewById(R.id.createLocalityButton).performClick();
		ModelTestSupport.idle();
		assertEquals(3, m_list.getAdapter().getCount()); // the plane stays hidden
	}

	@Test
	public void aPhotoThatDoesNotComeLeavesAPlainNote()
	{
		shadowOf(m_home).clickMenuItem(R.id.action_new_note);
		// Inside the note editor the photo request is answered with RESULT_CANCELED, so the note
		// is saved with text and an empty image path.
		edit("ACTION_CREATE_NOTE", a -> {
			shadowOf(a).clickMenuItem(R.id.submenu_new_photo);
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
			((EditText) a.findViewById(R.id.note)).setText("No photo after all");
		});
		Datum note = CompassScreen.lastDatum();
		assertEquals(Datum.DataType.ANNOTATION, note.dataType());
		assertEquals("", note.imagePath());

		// A picked image the gallery gives no file path for
		MatrixCursor picked = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
		// A single row whose DATA column is null, so the picked image has no file path.
		picked.addRow(new Object[] {null});
		// The fake provider for the authority "gallery" returns the same cursor for every query
		// and does nothing on other calls.
		ShadowContentResolver.registerProviderInternal("gallery", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return picked; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] arguments) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
		});
		// The existing photo entry in the home menu gets an OK result with a content uri for the
		// fake provider.
		shadowOf(m_home).clickMenuItem(R.id.submenu_existing_photo);
		shadowOf(m_home).receiveResult(shadowOf(m_home).getNextStartedActivity(), Activity.RESULT_OK,
			new Intent().setData(Uri.parse("content://gallery/images/1")));
		// Although no path comes back, the cursor must be closed, and no editor may be started for
		// the missing image.
		assertTrue(picked.isClosed());
		assertNull(shadowOf(m_home).getNextStartedActivity());
	}
}
