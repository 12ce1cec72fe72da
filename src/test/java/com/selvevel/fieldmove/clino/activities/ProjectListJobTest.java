/*
 * Robolectric tests that drive the project list screen, opened from the home screen's drawer, to
 * switch, create and delete projects in the shared ModelManager. Each test starts from a fresh
 * model and a started home screen. openList clicks the drawer entry, builds the list from the
 * intent the home screen started and stops the home screen, as the system does when one screen
 * covers another. toHome checks that the list finished and rebuilds the home screen from the
 * intent the list started. choose chains the two, and the delete tests check both the list count
 * and the files on disk.
 */
package com.selvevel.fieldmove.clino.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The projects list opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListJobTest
{
	/**
	 * The current home screen; toHome destroys it and stores a new one, so helpers must read this
	 * field again after any switch.
	 */
	private ActivityController<HomeActivity> m_home;

	@Before
	public void setUp() throws Exception
	{
		ModelTestSupport.freshModel();
		m_home = ModelTestSupport.startHome();
		// Drains that first queued intent, so later getNextStartedActivity calls return only what
		// a test itself triggers.
		shadowOf(m_home.get()).getNextStartedActivity(); // the help pages of the first run
	}

	/** The drawer's "switch project" button; the home screen stops under the list. */
	private ActivityController<ProjectListActivity> openList()
	{
		ViewGroup drawer = (ViewGroup) m_home.get().findViewById(R.id.left_drawer);
		// Every child is checked and there is no break, so each TextView whose text matches the
		// drawer string gets clicked.
		for (int i = 0; i < drawer.getChildCount(); i++)
		{
			View button = drawer.getChildAt(i);
			if (button instanceof TextView && ((TextView) button).getText().toString().equals(m_home.get().getString(R.string.drawer_projects)))
				button.performClick();
		}
		// Takes the intent the click queued on the home screen's shadow rather than one built by
		// hand, so the list gets whatever extras the home screen sets.
		Intent started = shadowOf(m_home.get()).getNextStartedActivity();
		ActivityController<ProjectListActivity> list = Robolectric.buildActivity(ProjectListActivity.class, started).setup();
		m_home.pause().stop();
		return list;
	}

	private static ListView listView(ActivityController<ProjectListActivity> list)
	{
		return (ListView) list.get().findViewById(android.R.id.list);
	}

	private static View row(ListView view, int position)
	{
		// A null convertView makes the adapter inflate a fresh row on each call, so every call
		// returns a new, detached view.
		return view.getAdapter().getView(position, null, view);
	}

	/** The list finished and started the home screen; the old one is destroyed before the new one starts. */
	private void toHome(ActivityController<ProjectListActivity> list)
	{
		assertTrue(list.get().isFinishing());
		Intent started = shadowOf(list.get()).getNextStartedActivity();
		// The old home screen is destroyed first; only then is the replacement built from the
		// list's intent, and the paused list is torn down in between.
		m_home.destroy();
		list.pause().stop().destroy();
		m_home = Robolectric.buildActivity(HomeActivity.class, started).setup();
		// Lets queued work run before callers check the model, the subtitle or the fragments.
		ModelTestSupport.idle();
	}

	private void choose(String name)
	{
		ActivityController<ProjectListActivity> list = openList();
		ListView view = listView(list);
		// Scans every row by its shown name; if no row matches, nothing is clicked and the
		// isFinishing assertion in toHome fails.
		for (int i = 0; i < view.getAdapter().getCount(); i++)
		{
			if (((TextView) row(view, i).findViewById(R.id.project_name)).getText().toString().equals(name))
				view.performItemClick(row(view, i), i, view.getItemIdAtPosition(i));
		}
		toHome(list);
		assertEquals(name, ModelManager.INSTANCE.project().name());
		assertEquals(name, m_home.get().getActionBar().getSubtitle());
	}

	@Test
	public void newProjectOpensItsEditorThenSwitchToTheOtherAndBack()
	{
		// The project section is open in the home screen that "new project" replaces
		m_home.get().findViewById(R.id.menu_project).performClick();
		ModelTestSupport.idle();
		ActivityController<ProjectListActivity> list = openList();
		ListView view = listView(list);
		// A fresh model holds exactly one project, so its row is at position 0.
		assertEquals(1, view.getAdapter().getCount());
		String date = ((TextView) row(view, 0).findViewById(R.id.project_time_stamp)).getText().toString();
		// startsWith leaves room for text after today's date, such as a time.
		assertTrue(date, date.startsWith(list.get().getString(R.string.created_on) + " " + Constants.DATE_MEDIUM.format(new Date())));

		list.get().findViewById(R.id.new_project_button).performClick();
		toHome(list);
		// The new project takes the next number after the existing Project 1, opens with one
		// locality, and the home screen comes back showing the project section.
		assertEquals("Project 2", ModelManager.INSTANCE.project().name());
		assertEquals(1, ModelManager.INSTANCE.project().localityCount());
		assertNotNull(m_home.get().getFragmentManager().findFragmentByTag("fragment_project"));
		assertEquals("Project 2", m_home.get().getActionBar().getSubtitle());

		// Switches both ways, checking the model and the action bar subtitle each time.
		choose("Project 1");
		choose("Project 2");
	}

	@Test
	public void detailsOpenTheEditorThatDeletesAProjectNotCurrent()
	{
		// The second project is made straight through the model, so "Old" exists but is not the
		// current project.
		String path = ModelManager.INSTANCE.pathHandler().createProjectFile("Old");
		Project old = ModelManager.INSTANCE.createProject("Old", "", "", path);
		ActivityController<ProjectListActivity> list = openList();
		ListView view = listView(list);
		assertEquals(2, view.getAdapter().getCount());
		// The test does not fix the row order, so the row is found by item id: if row 0 is not
		// "Old", then with two rows it must be row 1.
		int position = view.getAdapter().getItemId(0) == old.id.id ? 0 : 1;
		row(view, position).findViewById(R.id.project_details_icon).performClick();

		Intent started = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), started.getComponent().getClassName());
		// The list is only paused under the editor and is resumed at the end, so its reload after
		// the delete can be checked.
		list.pause();
		ActivityController<EditActivity> editor = Robolectric.buildActivity(EditActivity.class, started).setup();
		EditActivity edit = editor.get();
		assertEquals("Old", ((TextView) edit.findViewById(R.id.edit_project_name)).getText().toString());
		assertEquals(View.GONE, edit.findViewById(R.id.export_project_button).getVisibility());
		edit.findViewById(R.id.delete_project_button).performClick();
		ModelTestSupport.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();

		assertTrue(edit.isFinishing());
		// DATA_CHANGED is the result the list receives once the editor has deleted the project.
		assertEquals(EditActivity.DATA_CHANGED, shadowOf(edit).getResultCode());
		editor.pause().stop().destroy();
		list.resume();
		assertEquals(1, listView(list).getAdapter().getCount());
		assertNull(ModelManager.INSTANCE.project(old.id));
		// Checks the project's database file under its folder, not just the model entry.
		assertFalse(new File(path, "main.db").exists());
	}

	@Test
	public void longClickDeletesAProjectWithItsFolder() throws Exception
	{
		String path = ModelManager.INSTANCE.pathHandler().createProjectFile("Old");
		Project old = ModelManager.INSTANCE.createProject("Old", "", "", path);
		// An image inside the project folder means the delete must remove a folder that is not
		// empty.
		new File(old.imagesDir()).mkdirs();
		assertTrue(new File(old.imagesDir(), "IMG_1.jpg").createNewFile());
		ActivityController<ProjectListActivity> list = openList();
		ListView view = listView(list);
		int position = view.getAdapter().getItemId(0) == old.id.id ? 0 : 1;
		// Calls the long-click listener directly with the row, position and id of "Old".
		view.getOnItemLongClickListener().onItemLongClick(view, row(view, position), position, old.id.id);
		ModelTestSupport.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();

		assertEquals(1, listView(list).getAdapter().getCount());
		// The whole project folder, image included, no longer exists.
		assertFalse(new File(path).exists());
	}
}
