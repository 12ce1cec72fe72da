/*
 * Robolectric tests that drive the home screen, its data-type chooser dialog and the symbols
 * editor (EditActivity) through the CompassScreen helper. They check that symbols created, edited
 * or deleted in the editor reach the project, the stored current-symbol preference and the next
 * recorded datum. All screens share one state: the project held by the ModelManager.INSTANCE
 * singleton, which setUp resets before each test. Dialogs are found by their fragment tags after
 * ModelTestSupport.idle() lets posted fragment transactions commit. The private delete helper
 * long-presses a symbol's row and confirms the deletion dialog.
 */
package com.selvevel.fieldmove.clino.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AdapterView;
import android.widget.EditText;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.dialogs.SymbolDialogFragment;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.Symbol;

import java.io.File;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Choose and edit data types (symbols). */
@RunWith(RobolectricTestRunner.class)
public class SymbolsJobTest
{
	/**
	 * Resetting the shared model before each test keeps projects, symbols and data from one test
	 * out of the next.
	 */
	@Before
	public void setUp() throws Exception
	{
		ModelTestSupport.freshModel();
	}

	@Test
	public void aSymbolMadeInTheEditorIsChosenAndCarriedByTheNextDatum()
	{
		CompassScreen screen = new CompassScreen();
		HomeActivity home = screen.home;
		screen.tapRockUnitStrip(-1);
		screen.fix(10.0, 20.0);

		// The chooser is kept in a local so it can still be used after the editor returns its
		// result.
		screen.click(R.id.data_type_button);
		Dialog chooser = ((SymbolDialogFragment) home.getFragmentManager().findFragmentByTag("data_type_dialog")).getDialog();
		chooser.findViewById(R.id.createLocalityButton).performClick();
		// The create button only starts EditActivity by intent, so the intent is taken from the
		// shadow and the editor is built from it by hand.
		Intent editSymbols = shadowOf(home).getNextStartedActivity();
		EditActivity editor = Robolectric.buildActivity(EditActivity.class, editSymbols).setup().get();

		shadowOf(editor).clickMenuItem(R.id.action_new_symbol);
		// The menu action shows the add_symbol dialog fragment through a posted transaction, which
		// must run before the tag lookup below can find it.
		ModelTestSupport.idle();
		Dialog create = ((android.app.DialogFragment) editor.getFragmentManager().findFragmentByTag("add_symbol")).getDialog();
		((EditText) create.findViewById(R.id.symbolName)).setText("Cleavage");
		// Selects the icon grid cell whose item is SECOND_FOLIATION.
		CompassScreen.clickItem((AdapterView<?>) create.findViewById(R.id.iconGrid), item -> item == Symbol.Icon.SECOND_FOLIATION);
		create.findViewById(R.id.save_button).performClick();
		ModelTestSupport.idle();

		// The locked default plane cannot be deleted
		AdapterView<?> symbols = (AdapterView<?>) editor.findViewById(android.R.id.list);
		// Only the first locked symbol is long-pressed; the instanceof check skips rows whose item
		// is not a Symbol.
		for (int i = 0; i < symbols.getCount(); i++)
		{
			if (symbols.getItemAtPosition(i) instanceof Symbol && ((Symbol) symbols.getItemAtPosition(i)).isLocked)
			{
				// The long press goes straight to the list's listener with a null view, and the
				// position doubles as the row id.
				symbols.getOnItemLongClickListener().onItemLongClick(symbols, null, i, i);
				break;
			}
		}
		// A locked symbol gets a toast instead of a delete confirmation.
		assertEquals(editor.getString(R.string.cannot_delete_locked_symbols), ShadowToast.getTextOfLatestToast());

		shadowOf(editor).clickMenuItem(R.id.action_done);
		assertTrue(editor.isFinishing());
		// The editor's result code and intent are handed to home by the shadow, as the framework
		// would when the editor finishes.
		shadowOf(home).receiveResult(editSymbols, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		ModelTestSupport.idle();
		// After the result, the chooser's list offers the new symbol, which is picked by its name.
		CompassScreen.clickItem((AdapterView<?>) chooser.findViewById(android.R.id.list),
			item -> item instanceof Symbol && ((Symbol) item).name().equals("Cleavage"));
		assertEquals("Cleavage", screen.text(R.id.data_type_button));

		screen.clinoMode();
		// Measuring in clino mode records a datum that should carry the symbol just chosen.
		screen.measure(CompassScreen.SCREEN_E_30);
		int id = CompassScreen.lastDatum().symbolId();
		assertEquals("Cleavage", ModelManager.INSTANCE.project().symbol(id).name());
		assertEquals(Symbol.Icon.SECOND_FOLIATION, ModelManager.INSTANCE.project().symbol(id).icon());
		// Choosing a symbol also stores its id in the private preferences under
		// prefs_private_symbol_id; 0 is only the fallback if the key is absent.
		assertEquals(id, home.getSharedPreferences("prefs_private", Context.MODE_PRIVATE).getInt("prefs_private_symbol_id", 0));
	}

	@Test
	public void anOwnSymbolEditedThenDeletedLeavesItsDataToBeddingWhichTheVisibilityFilterHides()
	{
		CompassScreen screen = new CompassScreen();
		HomeActivity home = screen.home;
		Project project = ModelManager.INSTANCE.project();
		// The symbol is made straight in the model from the icon's ordinal and type, so only the
		// editing path goes through the UI.
		Symbol own = Symbol.createSymbol("Cleavage", Symbol.Icon.SECOND_FOLIATION.ordinal(), Symbol.Icon.SECOND_FOLIATION.type);
		project.addSymbol(own);
		screen.tapRockUnitStrip(-1);
		screen.fix(10.0, 20.0);
		screen.clinoMode();
		// Choosing own before measuring makes the first datum carry own.id, which the deletion
		// below must reassign.
		screen.chooseSymbol(own.id);
		screen.measure(CompassScreen.SCREEN_E_30);

		EditActivity editor = Robolectric.buildActivity(EditActivity.class, EditActivity.editSymbols(home)).setup().get();
		AdapterView<?> symbols = (AdapterView<?>) editor.findViewById(android.R.id.list);
		// Tapping the symbol's row opens the edit_symbol dialog, found by its tag next.
		CompassScreen.clickItem(symbols, item -> item == own);
		Dialog edit = ((android.app.DialogFragment) editor.getFragmentManager().findFragmentByTag("edit_symbol")).getDialog();
		((EditText) edit.findViewById(R.id.symbolName)).setText("Schistosity");
		CompassScreen.clickItem((AdapterView<?>) edit.findViewById(R.id.iconGrid), item -> item == Symbol.Icon.JOINT);
		edit.findViewById(R.id.save_button).performClick();
		assertEquals("Schistosity", project.symbol(own.id).name());
		assertEquals(Symbol.Icon.JOINT, project.symbol(own.id).icon());

		// The row count is taken before the deletion, so exactly one row must go: for example 9
		// rows before means 8 after.
		int rows = symbols.getCount();
		delete(editor, own);
		assertNull(project.symbol(own.id));
		assertEquals(rows - 1, symbols.getCount());
		// The datum that carried the deleted symbol now carries DEFAULT_PLANE_ID, the Bedding
		// plane of the test's name.
		assertEquals(Symbol.DEFAULT_PLANE_ID, CompassScreen.lastDatum().symbolId());

		// Hiding Bedding leaves only the joint in the stereonet's selection
		screen.chooseSymbol(5);
		screen.measure(CompassScreen.SCREEN_E_30);
		// Toggles the Bedding row in the stereonet's symbol-visibility list and returns the data
		// still selected: 2 data minus the hidden Bedding one leaves 1.
		Set<Datum> shown = screen.toggleInStereonet(R.id.menu_symbol_visibility,
			item -> item instanceof Symbol && ((Symbol) item).id == Symbol.DEFAULT_PLANE_ID);
		assertEquals(1, shown.size());
		assertEquals(5, shown.iterator().next().symbolId());
	}

	@Test
	public void deletingTheCurrentSymbolMakesTheDefaultPlaneCurrent()
	{
		CompassScreen screen = new CompassScreen();
		Project project = ModelManager.INSTANCE.project();
		Symbol own = Symbol.createSymbol("Cleavage", Symbol.Icon.SECOND_FOLIATION.ordinal(), Symbol.Icon.SECOND_FOLIATION.type);
		project.addSymbol(own);
		screen.tapRockUnitStrip(-1);
		screen.fix(10.0, 20.0);
		screen.clinoMode();
		screen.chooseSymbol(own.id);
		// Home is paused while the editor deletes its current symbol, so only its resume can bring
		// the change in; the assertions check the button text, the stored preference and the next
		// datum.
		screen.controller.pause();
		delete(Robolectric.buildActivity(EditActivity.class, EditActivity.editSymbols(screen.home)).setup().get(), own);
		screen.controller.resume();
		ModelTestSupport.idle();

		assertEquals(project.symbol(Symbol.DEFAULT_PLANE_ID).name(), screen.text(R.id.data_type_button));
		assertEquals(Symbol.DEFAULT_PLANE_ID,
			screen.home.getSharedPreferences("prefs_private", Context.MODE_PRIVATE).getInt("prefs_private_symbol_id", 0));
		screen.measure(CompassScreen.SCREEN_E_30);
		assertEquals(Symbol.DEFAULT_PLANE_ID, CompassScreen.lastDatum().symbolId());
	}

	@Test
	public void anEditWhoseWriteFailedIsWrittenWhenSavedAgain()
	{
		CompassScreen screen = new CompassScreen();
		Project project = ModelManager.INSTANCE.project();
		Symbol own = Symbol.createSymbol("Cleavage", Symbol.Icon.SECOND_FOLIATION.ordinal(), Symbol.Icon.SECOND_FOLIATION.type);
		project.addSymbol(own);
		// The editor starts from editSymbols(home) without opening the chooser, and the name is
		// changed in the dialog but not yet saved.
		EditActivity editor = Robolectric.buildActivity(EditActivity.class, EditActivity.editSymbols(screen.home)).setup().get();
		CompassScreen.clickItem((AdapterView<?>) editor.findViewById(android.R.id.list), item -> item == own);
		Dialog edit = ((android.app.DialogFragment) editor.getFragmentManager().findFragmentByTag("edit_symbol")).getDialog();
		((EditText) edit.findViewById(R.id.symbolName)).setText("Schistosity");

		// The project's store refuses the first write, as a full or failing card would
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(project.path(), "main.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("CREATE TRIGGER refuse BEFORE UPDATE ON symbol BEGIN SELECT RAISE(ABORT, 'write failed'); END");
		edit.findViewById(R.id.save_button).performClick();
		assertEquals(editor.getString(R.string.failed_to_update_symbol), ShadowToast.getTextOfLatestToast());
		// The trigger is dropped and the extra connection closed before the second save, so that
		// write can succeed.
		db.execSQL("DROP TRIGGER refuse");
		db.close();
		// The same edit dialog is clicked again, so its unsaved name is still in its field.
		edit.findViewById(R.id.save_button).performClick();

		// Reloading projects and loading the stored project makes the name come from the database
		// rather than from the in-memory symbol.
		ModelTestSupport.reloadProjects(screen.home);
		Project stored = ModelManager.INSTANCE.project(project.id);
		stored.load();
		assertEquals("Schistosity", stored.symbol(own.id).name());
	}

	/** Long-presses the symbol in the symbols editor and confirms its deletion. */
	private static void delete(EditActivity editor, Symbol symbol)
	{
		// Rows are matched by reference, so the caller must pass the very Symbol object the list
		// holds; if none matches, no long press is sent and no delete_symbol dialog exists for the
		// lookup below.
		AdapterView<?> symbols = (AdapterView<?>) editor.findViewById(android.R.id.list);
		for (int i = 0; i < symbols.getCount(); i++)
		{
			if (symbols.getItemAtPosition(i) == symbol)
			{
				symbols.getOnItemLongClickListener().onItemLongClick(symbols, null, i, i);
				break;
			}
		}
		// The first idle lets the delete_symbol dialog fragment commit before its tag lookup; the
		// second lets the work posted by the confirmation finish before the caller asserts.
		ModelTestSupport.idle();
		((AlertDialog) ((android.app.DialogFragment) editor.getFragmentManager().findFragmentByTag("delete_symbol")).getDialog())
			.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();
	}
}
