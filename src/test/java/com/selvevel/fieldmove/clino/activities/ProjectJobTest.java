/*
 * Checks the project section of the home screen. It covers renaming and exporting as CSV, KMZ and
 * MVE, exporting from the drawer, keeping the export report across a recreated activity, and
 * importing another project's localities and images. setUp starts home on a fresh model and runs
 * AsyncTask work on the calling thread. record() adds a rock unit, a plane and a photo whose image
 * file lies in the project's images folder, so the archives and the import can be checked for it
 * by name. export() goes through the format choice, the report dialog and its share button, and
 * returns the share intent so the written file can be opened.
 */
package com.selvevel.fieldmove.clino.activities;

import static com.selvevel.fieldmove.clino.ModelTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The project section edits, exports and imports the current project. */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobTest
{
	/**
	 * Kept so a test can recreate the home activity and then pick up the new instance.
	 */
	private ActivityController<HomeActivity> m_controller;
	private HomeActivity m_home;

	@Before
	public void setUp() throws Exception
	{
		ModelTestSupport.freshModel();
		m_controller = ModelTestSupport.startHome();
		m_home = m_controller.get();
		shadowOf(m_home).getNextStartedActivity(); // the help pages of the first run
		// AsyncTasks run in line; their results are posted to the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** A unit, a plane and a photo with its image file in the current locality. */
	private void record() throws Exception
	{
		// A location fix comes first; the unit and the plane are recorded in the current locality.
		m_home.setLocation(fix(59.5, 10.25));
		assertTrue(m_home.createRockUnit("Sandstone", "#FFCC00", true));
		assertTrue(m_home.createDatum(45, 120));
		// The images folder is created and given a three-byte IMG_1.jpg, so export can pack it and
		// import can copy it.
		File images = new File(ModelManager.INSTANCE.project().imagesDir());
		images.mkdirs();
		Files.write(new File(images, "IMG_1.jpg").toPath(), new byte[]{1, 2, 3});
		m_home.setLocation(fix(59.5001, 10.25)); // its own place, so the photo and the plane get distinct ids in one millisecond
		// Only the file name in this path matches the image written above, and it is the name the
		// archives and the import are checked for.
		assertTrue(m_home.createPhoto("/somewhere/IMG_1.jpg", "outcrop", 90));
	}

	private android.view.View projectSection()
	{
		// Opens the project section and returns the view of the fragment tagged fragment_project.
		m_home.findViewById(R.id.menu_project).performClick();
		ModelTestSupport.idle();
		return m_home.getFragmentManager().findFragmentByTag("fragment_project").getView();
	}

	/** Export through the dialog the given button opens; returns the intent the share button offers. */
	private Intent export(android.view.View button, int option)
	{
		button.performClick();
		ModelTestSupport.idle();
		// The option index picks the format; the assertions in these tests show 0 for CSV, 1 for
		// MVE and 2 for KMZ.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		ModelTestSupport.idle();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// The report names the project folder, the place the exported files must be written.
		assertTrue(shadowOf(done).getMessage().toString().contains(ModelManager.INSTANCE.project().path()));
		done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // share
		ModelTestSupport.idle();
		// Sharing opens a chooser; the intent that actually carries the file is nested in its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(m_home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The positive button closes the report before the share intent is returned.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();
		return share;
	}

	private static File shared(Intent share)
	{
		// Turns the single EXTRA_STREAM uri into a file by its path; the CSV export shares a list
		// of uris instead, which is read directly.
		return new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void renameThenExportCsvKmzAndMveIntoTheProjectFolder() throws Exception
	{
		record();
		// The typed fields are not saved here; the export is expected to store them, as the name,
		// region and subtitle checks after it show.
		android.view.View section = projectSection();
		((EditText) section.findViewById(R.id.edit_project_name)).setText("Coast");
		((EditText) section.findViewById(R.id.edit_project_region)).setText("Hordaland");
		((EditText) section.findViewById(R.id.edit_locality_base_name)).setText("Stop");

		android.view.View button = section.findViewById(R.id.export_project_button);
		// The KMZ is named after the new project name and must contain doc.kml and the image.
		File kmz = shared(export(button, 2));
		Project project = ModelManager.INSTANCE.project();
		assertEquals("Coast", project.name());
		assertEquals("Hordaland", project.region());
		assertEquals("Stop", project.localityBaseName());
		assertEquals("Coast", m_home.getActionBar().getSubtitle());
		assertEquals("Coast.kmz", kmz.getName());
		try (ZipFile zip = new ZipFile(kmz))
		{
			assertNotNull(zip.getEntry("doc.kml"));
			assertNotNull(zip.getEntry("IMG_1.jpg"));
		}
		File mve = shared(export(button, 1));
		try (ZipFile zip = new ZipFile(mve))
		{
			assertNotNull(zip.getEntry("main.xml"));
			assertNotNull(zip.getEntry("IMG_1.jpg"));
		}
		// The CSV export shares seven files, each of which must exist in the project folder;
		// plane.csv must include the 45 given to createDatum.
		ArrayList<Uri> csv = export(button, 0).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(7, csv.size());
		String planes = new String(Files.readAllBytes(new File(project.path(), "plane.csv").toPath()), StandardCharsets.UTF_8);
		assertTrue(planes.contains("45"));
		for (Uri file : csv)
			assertTrue(new File(project.path(), file.getLastPathSegment()).isFile());

		// After reloading the projects, the project is looked up by id and loaded, which shows
		// that the typed fields were written out and not only held in memory.
		ModelTestSupport.reloadProjects(m_home);
		Project kept = ModelManager.INSTANCE.project(project.id);
		kept.load();
		assertEquals("Coast", kept.name());
		assertEquals("Hordaland", kept.region());
		assertEquals("Stop", kept.localityBaseName());
	}

	@Test
	public void drawerExportWritesWhatIsTypedInTheShownSection() throws Exception
	{
		android.view.View section = projectSection();
		((EditText) section.findViewById(R.id.edit_project_name)).setText("Coast");
		((EditText) section.findViewById(R.id.edit_project_region)).setText("Hordaland");
		// Finds the drawer's export entry by its visible text.
		ArrayList<android.view.View> drawerExport = new ArrayList<>();
		m_home.findViewById(R.id.left_drawer).findViewsWithText(drawerExport, m_home.getString(R.string.drawer_export),
			android.view.View.FIND_VIEWS_WITH_TEXT);

		// Without visiting the rename flow, the drawer export must still use the name and region
		// typed in the shown section, here through main.xml in the folder.
		assertEquals("Coast.mve", shared(export(drawerExport.get(0), 1)).getName());
		String xml = new String(Files.readAllBytes(new File(ModelManager.INSTANCE.project().path(), "main.xml").toPath()),
			StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("region=\"Hordaland\""));
	}

	@Test
	public void theExportReportAndItsShareOutliveARecreatedScreen()
	{
		projectSection().findViewById(R.id.export_project_button).performClick();
		ModelTestSupport.idle();
		// Option 1 chooses the MVE export, so its report dialog is up when the activity is
		// recreated.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ModelTestSupport.idle();
		m_home = m_controller.recreate().get();
		ModelTestSupport.idle();

		// After the recreate the report must still be showing, and sharing must start from the new
		// activity, with the file named Project_1.mve.
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(done.isShowing());
		done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // share
		ModelTestSupport.idle();
		Intent share = shadowOf(m_home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Project_1.mve", shared(share).getName());
	}

	@Test
	public void importsAnotherProjectWithItsImages() throws Exception
	{
		record();
		Project source = ModelManager.INSTANCE.project();
		// A second project named Target becomes current, and its locality count is taken so the
		// import can be measured against it.
		String path = ModelManager.INSTANCE.pathHandler().createProjectFile("Target");
		assertTrue(m_home.setProject(ModelManager.INSTANCE.createProject("Target", "", "", path)));
		Project target = ModelManager.INSTANCE.project();
		int localities = target.localityCount();

		projectSection().findViewById(R.id.import_project_button).performClick();
		Intent started = shadowOf(m_home).getNextStartedActivity();
		// The importer runs from the intent the import button started; its list must offer one
		// project, the source with the recorded data.
		ImportProjectActivity importer = Robolectric.buildActivity(ImportProjectActivity.class, started).setup().get();
		ListView list = (ListView) importer.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// The id passed with the click is the source project's id.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, source.id.id);
		ModelTestSupport.idle();
		((Switch) importer.findViewById(R.id.import_images_switch)).setChecked(true);
		importer.findViewById(R.id.import_button).performClick();
		ModelTestSupport.idle();

		// The import is done when the progress dialog reads 100 and the completion toast is shown.
		assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		assertEquals(importer.getString(R.string.import_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(localities + 1, target.localityCount());
		// The imported locality is appended at index localities and holds the two data: the plane
		// and the photo.
		Locality imported = target.locality(localities);
		imported.load();
		assertEquals(2, imported.dataCount());
		assertTrue(new File(target.imagesDir(), "IMG_1.jpg").isFile());
	}

	@Test
	public void theImportDetailsOutlastARotation() throws Exception
	{
		record();
		String path = ModelManager.INSTANCE.pathHandler().createProjectFile("Target");
		assertTrue(m_home.setProject(ModelManager.INSTANCE.createProject("Target", "", "", path)));
		projectSection().findViewById(R.id.import_project_button).performClick();
		ActivityController<ImportProjectActivity> importer =
			Robolectric.buildActivity(ImportProjectActivity.class, shadowOf(m_home).getNextStartedActivity()).setup();
		ListView list = (ListView) importer.get().findViewById(android.R.id.list);
		// Opening row 0 shows the import details screen, the one the recreate must bring back.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ModelTestSupport.idle();
		importer.recreate(); // the details screen is made again from its saved state, not the list
		ModelTestSupport.idle();
		// The import button exists only on the details screen, so finding it proves the details
		// came back.
		assertNotNull(importer.get().findViewById(R.id.import_button));
	}
}
