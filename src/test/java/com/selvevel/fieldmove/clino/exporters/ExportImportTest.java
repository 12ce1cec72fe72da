/*
 * Tests exporting the current project to KMZ and MVE archives and importing one project into
 * another, all through a ModelActivity built fresh for each test. record fills the current project
 * with a locality holding a plane, a lineation, a note and a photo, and writes the photo's image
 * file into the project's images directory. export runs an ExportAsyncTask to completion and
 * returns its first file; entry and count then read and tally text inside the zip. Import runs
 * through ImportAsyncTask, and directly through ProjectImporter with a progress listener that
 * stops it early.
 */
package com.selvevel.fieldmove.clino.exporters;

import static com.selvevel.fieldmove.clino.ModelTestSupport.fix;
import android.app.ProgressDialog;
import android.os.Looper;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.activities.ModelActivity;
import com.selvevel.fieldmove.clino.importers.ImportAsyncTask;
import com.selvevel.fieldmove.clino.importers.ProjectImporter;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.Symbol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest
{
	/**
	 * Built in setUp after the model reset, so each test works on the fresh model's current
	 * project.
	 */
	private ModelActivity m_activity;

	@Before
	public void setUp() throws IOException
	{
		ModelTestSupport.freshModel();
		m_activity = Robolectric.buildActivity(ModelActivity.class).setup().get();
	}

	/** A unit, a plane, a lineation, a note and a photo with its image file in the current project. */
	private void record(String unit) throws IOException
	{
		// The fix comes first, so the locality and the first plane sit at 59.5, 10.25.
		m_activity.setLocation(fix(59.5, 10.25));
		assertTrue(m_activity.createRockUnit(unit, "#FFCC00", true));
		assertTrue(m_activity.createDatum(45, 120));
		// With the default line symbol current, the next createDatum records a lineation, plunge
		// 30 toward 200 in the MVE output.
		m_activity.setSymbolId(Symbol.DEFAULT_LINE_ID);
		// Each datum at its own place, so two data made in one millisecond get distinct ids
		m_activity.setLocation(fix(59.5001, 10.25));
		assertTrue(m_activity.createDatum(30, 200));
		m_activity.setSymbolId(Symbol.DEFAULT_PLANE_ID);
		assertTrue(m_activity.createNote("a note"));
		File images = new File(ModelManager.INSTANCE.project().imagesDir());
		images.mkdirs();
		// Three placeholder bytes stand in for the photo; the photo is created with a path
		// elsewhere, but the archives and the import look for the bare name IMG_1.jpg in the
		// images directory.
		Files.write(new File(images, "IMG_1.jpg").toPath(), new byte[]{1, 2, 3});
		m_activity.setLocation(fix(59.5002, 10.25));
		assertTrue(m_activity.createPhoto("/somewhere/IMG_1.jpg", "outcrop", 90));
	}

	private File export(ExportAsyncTask.ExportType type) throws Exception
	{
		ExportAsyncTask task = new ExportAsyncTask(m_activity, m_activity.getFragmentManager(), type);
		task.execute();
		// get() blocks until the background work ends; idling the main looper then runs the task's
		// main-thread completion before the archive is read.
		File[] files = task.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(files);
		return files[0];
	}

	private static String entry(ZipFile zip, String name) throws IOException
	{
		// The whole entry is read into memory and decoded as UTF-8; the loop ends when read
		// returns -1 at the end of the stream.
		InputStream in = zip.getInputStream(zip.getEntry(name));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int count(String text, String part)
	{
		// Split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
		// occurrences, for example "a<P>b<P>" gives ["a", "b", ""] and 2; quote makes the part
		// match literally.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void kmzHoldsAPlacemarkAndAnIconPerLocalityAndDatum() throws Exception
	{
		record("Sandstone");
		Locality locality = ModelManager.INSTANCE.locality();
		try (ZipFile zip = new ZipFile(export(ExportAsyncTask.ExportType.KMZ)))
		{
			String kml = entry(zip, "doc.kml");
			// Five placemarks: the locality plus its four data.
			assertEquals(5, count(kml, "<Placemark>"));
			assertTrue(kml.contains("<name>45 / 120</name>"));
			assertNotNull(zip.getEntry("icons/L_" + locality.id.hash + ".png"));
			// One icon per placemark, the locality's named after its id hash.
			assertEquals(5, zip.stream().filter(e -> e.getName().startsWith("icons/")).count());
			assertNotNull(zip.getEntry("IMG_1.jpg"));
		}
	}

	@Test
	public void mveHoldsMainXmlWithTheLocalitiesAndData() throws Exception
	{
		record("Sandstone");
		try (ZipFile zip = new ZipFile(export(ExportAsyncTask.ExportType.MVE)))
		{
			String xml = entry(zip, "main.xml");
			// record makes a single locality, which holds all four data.
			assertEquals(1, count(xml, "<locality "));
			assertTrue(xml.contains("dip=\"45.0\" dipAzimuth=\"120.0\""));
			assertTrue(xml.contains("plunge=\"30.0\" plungeAzimuth=\"200.0\""));
			assertTrue(xml.contains("<text>a note</text>"));
			assertTrue(xml.contains("path=\"IMG_1.jpg\""));
			assertNotNull(zip.getEntry("IMG_1.jpg"));
		}
	}

	@Test
	public void importBringsTheSecondProjectIntoTheCurrentOne() throws Exception
	{
		record("Sandstone");
		Project source = ModelManager.INSTANCE.project();
		// A second project, Target, becomes current, with its own Shale unit, while the recorded
		// project stays on disk as the import source.
		String path = ModelManager.INSTANCE.pathHandler().createProjectFile("Target");
		assertTrue(m_activity.setProject(ModelManager.INSTANCE.createProject("Target", "", "", path)));
		Project target = ModelManager.INSTANCE.project();
		assertTrue(m_activity.createRockUnit("Shale", "#20297D", true));
		int localities = target.localityCount();

		ImportAsyncTask task = new ImportAsyncTask(m_activity, source.name());
		task.execute(task.new Options(source.id, true, false));
		// get() waits for the import's result; idling then lets the progress dialog take its final
		// value.
		assertTrue(task.get());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		// The imported locality is appended after the existing ones, so with 1 locality before it
		// sits at index 1.
		assertEquals(localities + 1, target.localityCount());
		Locality imported = target.locality(localities);
		imported.load();
		assertEquals(4, imported.dataCount());
		// The two units are Target's Shale and the imported Sandstone, and the imported datum's
		// unit id resolves to Sandstone in Target.
		assertEquals(2, target.rockUnits().size());
		assertEquals("Sandstone", target.rockUnitById(imported.datum(0).rockUnitId()).getName());
		assertTrue(new File(target.imagesDir(), "IMG_1.jpg").isFile());
	}

	@Test
	public void cancelledImportLeavesTheCurrentProjectAsItWas() throws Exception
	{
		record("Sandstone");
		Project source = ModelManager.INSTANCE.project();
		String path = ModelManager.INSTANCE.pathHandler().createProjectFile("Target");
		assertTrue(m_activity.setProject(ModelManager.INSTANCE.createProject("Target", "", "", path)));
		Project target = ModelManager.INSTANCE.project();
		int localities = target.localityCount();

		ProjectImporter importer = new ProjectImporter(target);
		importer.setProgressChangedListener(new ProjectImporter.ProgressChangedListener()
		{
			// Returns true only below 5 percent, so once progress reaches 5 the importer stops and
			// importProject returns false.
			public boolean setProgress(int percent) { return percent < 5; }
		});
		assertFalse(importer.importProject(source, true, false));

		// After the stop, Target is checked for no new locality, no rock unit and no copied image.
		assertEquals(localities, target.localityCount());
		assertEquals(0, target.rockUnits().size());
		assertFalse(new File(target.imagesDir(), "IMG_1.jpg").exists());
	}
}
