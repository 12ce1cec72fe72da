/*
 * Tests the model layer (projects, localities, rock units, symbols and data) by calling
 * ModelActivity directly, then reloading projects from disk through
 * ModelTestSupport.reloadProjects to check what was stored. record builds one project with two
 * rock units, a plane, a lineation, a note and a photo, each datum at a distinct place. Other
 * tests cover CSV export and strat-column import, rock-unit ids after a restart, upgrading an
 * empty main.db, the negative-zero position of a locality without a fix, and LocalityId equality.
 */
package com.selvevel.fieldmove.clino.model;

import static com.selvevel.fieldmove.clino.ModelTestSupport.fix;
import android.content.Context;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.activities.ModelActivity;
import com.selvevel.fieldmove.clino.preference.PlaneConvention;
import com.selvevel.fieldmove.clino.util.PathHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The model layer through ModelActivity: its first start (createFirstProject, a locality without a
 * fix), the first fix, rock units, a plane, a lineation, a note and a photo; then a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelLayerTest
{
	/**
	 * Compared as raw bits, because a double assertion with delta 0 treats -0.0 and 0.0 as equal
	 * and so could not tell the placeholder from a real zero.
	 */
	private static final long NEGATIVE_ZERO = Double.doubleToRawLongBits(-0.0);

	private Context m_app;
	/**
	 * The singleton is shared by every test and reset in setUp by freshModel.
	 */
	private ModelManager m_model = ModelManager.INSTANCE;

	@Before
	public void setUp() throws IOException
	{
		m_app = RuntimeEnvironment.getApplication();
		ModelTestSupport.freshModel();
	}

	private static ModelActivity startApp()
	{
		// Only onCreate runs; the activity is not started or resumed.
		return Robolectric.buildActivity(ModelActivity.class).create().get();
	}


	/** Each datum at its own place, so two data made in one millisecond get distinct ids. */
	private Project record()
	{
		ModelActivity activity = startApp();
		activity.setLocation(fix(59.5, 10.25));
		assertTrue(activity.createRockUnit("Sandstone", "#FFCC00", true));
		assertTrue(activity.createRockUnit("Shale, grey", "#20297D", false));
		assertTrue(activity.createDatum(45, 120));
		activity.setSymbolId(Symbol.DEFAULT_LINE_ID);
		activity.setLocation(fix(59.5001, 10.25));
		assertTrue(activity.createDatum(30, 200));
		// The quotes and comma in the note test CSV quoting: note.csv must wrap the field in
		// quotes and double the inner ones.
		assertTrue(activity.createNote("Folded \"bed\", see photo"));
		activity.setLocation(fix(59.5002, 10.25));
		assertTrue(activity.createPhoto("/somewhere/IMG_1.jpg", "outcrop", 90));
		return m_model.project();
	}

	private static String read(Project project, String name) throws IOException
	{
		return new String(Files.readAllBytes(new File(project.path(), name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void projectWithDataIsSeenWholeAfterARestart()
	{
		Project created = record();
		Locality before = m_model.locality();
		int sandstone = created.rockUnitByIndex(0).id();
		String description = created.description();
		// Timestamps of the four data, then of the locality in slot 4, are taken before the reload
		// so the stored values can be compared exactly.
		long[] times = new long[5];
		for (int i = 0; i < 4; ++i)
			times[i] = before.datum(i).timeStamp();
		times[4] = before.timeStamp();

		ModelTestSupport.reloadProjects(m_app);
		assertEquals(1, m_model.projectCount());
		Project project = m_model.project(created.id);
		assertEquals("Project 1", project.name());
		assertTrue(description.startsWith("Automatically created"));
		assertEquals(description, project.description());
		assertTrue(project.symbol(Symbol.DEFAULT_PLANE_ID).isLocked);
		assertEquals(Symbol.SymbolType.LINE, project.symbol(Symbol.DEFAULT_LINE_ID).symbolType());
		assertEquals("Shale, grey", project.rockUnitByIndex(1).getName());
		assertEquals("#20297D", project.rockUnitByIndex(1).getColour());

		Locality locality = project.locality(before.id);
		assertEquals("Locality 1", locality.name());
		assertEquals(59.5, locality.latitude(), 0);
		assertEquals(10.25, locality.longitude(), 0);
		assertEquals(times[4], locality.timeStamp());
		assertEquals("#FF0000", locality.colour());
		assertEquals(4, locality.dataCount());
		Datum plane = locality.datum(0);
		assertEquals(Datum.DataType.PLANE, plane.dataType());
		assertEquals(45, plane.dip(), 0);
		// The stored azimuth depends on the plane-convention preference, so the expected value is
		// converted from rotation 120 through the same convention.
		assertEquals(PlaneConvention.getPlaneConvention(m_app).getAzimuthFromRotation(120), plane.azimuth(), 0);
		assertEquals(sandstone, plane.rockUnitId());
		assertEquals(Symbol.DEFAULT_PLANE_ID, plane.symbolId());
		Datum line = locality.datum(1);
		assertEquals(Datum.DataType.LINEATION, line.dataType());
		assertEquals(30, line.plunge(), 0);
		assertEquals(200, line.plungeAzimuth(), 0);
		assertEquals(Symbol.DEFAULT_LINE_ID, line.symbolId());
		assertEquals(59.5001, line.latitude(), 0);
		Datum note = locality.datum(2);
		assertEquals(Datum.DataType.ANNOTATION, note.dataType());
		assertEquals("Folded \"bed\", see photo", note.comment());
		Datum photo = locality.datum(3);
		assertEquals(Datum.DataType.IMAGE, photo.dataType());
		assertEquals("IMG_1.jpg", photo.imagePath());
		assertEquals("outcrop", photo.comment());
		assertEquals(90, photo.azimuth(), 0);
		for (int i = 0; i < 4; ++i)
			assertEquals(times[i], locality.datum(i).timeStamp());
	}

	@Test
	public void csvExportHoldsTheRowsAndItsStratColumnImportsBack() throws IOException
	{
		Project project = record();
		assertTrue(project.exportToCSV());

		// A locality row starts with the id hash followed by the name.
		assertTrue(read(project, "localities.csv").contains(m_model.locality().id.hash + ",Locality 1,"));
		String[] planes = read(project, "plane.csv").split("\n");
		// A header line plus one row for the single plane; the row itself is the failure message
		// of the next assertion.
		assertEquals(2, planes.length);
		assertTrue(planes[1], planes[1].contains(",45.00,120.00,30.00,0,1,Bedding,") && planes[1].contains(",Sandstone,"));
		assertTrue(read(project, "line.csv").contains(",30.00,200.00,0,9,Lineation,"));
		assertTrue(read(project, "note.csv").contains(",\"Folded \"\"bed\"\", see photo\","));
		assertTrue(read(project, "image.csv").contains(",90.00,IMG_1.jpg,outcrop"));
		// Only the header line: record makes no line geometry.
		assertEquals(1, read(project, "line-geometry.csv").split("\n").length);

		RockUnit sandstone = project.rockUnitByIndex(0);
		RockUnit shale = project.rockUnitByIndex(1);
		// Sandstone is removed and Shale's slot is overwritten as a black Mudstone, so the import
		// must restore both names and colours from the exported stratcolumn.csv.
		project.removeRockUnit(0);
		project.setRockUnit(0, new RockUnit(shale.id(), "Mudstone", "#000000"));
		assertTrue(project.importRockUnits(new File(project.path(), "stratcolumn.csv")));
		assertEquals(2, project.rockUnits().size());
		assertNotEquals(sandstone, project.rockUnitByIndex(0)); // its data still carry the deleted unit's id
		assertEquals("Sandstone", project.rockUnitByIndex(0).getName());
		assertEquals("#FFCC00", project.rockUnitByIndex(0).getColour());
		assertEquals("Shale, grey", project.rockUnitByIndex(1).getName());
		assertEquals("#20297D", project.rockUnitByIndex(1).getColour());
	}

	@Test
	public void aUnitAddedAfterARestartTakesNoIdThatDataStillCarry()
	{
		ModelActivity activity = startApp();
		activity.setLocation(fix(59.5, 10.25));
		assertTrue(activity.createRockUnit("Unit 1", "#FFCC00", true));
		assertTrue(activity.createRockUnit("Unit 2", "#20297D", true));
		assertTrue(activity.createDatum(45, 120));
		// The removed unit's id is kept to check that Basalt, added after a reload at index 1,
		// does not reuse it.
		int deleted = m_model.project().rockUnitByIndex(1).id();
		m_model.project().removeRockUnit(1);

		ModelTestSupport.reloadProjects(m_app);
		startApp().createRockUnit("Basalt", "#000000", false);
		assertNotEquals(deleted, m_model.project().rockUnitByIndex(1).id());
	}

	@Test
	public void emptyMainDbNeedsAnUpgradeAndIsUsableAfterIt() throws IOException
	{
		// An empty main.db in Old_Site.fm is loaded as project "Old Site": underscores become
		// spaces and the .fm ending is dropped.
		File dir = new File(new PathHandler(m_app).getProjectsPath(), "Old_Site.fm");
		assertTrue(dir.mkdirs() && new File(dir, "main.db").createNewFile());
		ModelTestSupport.reloadProjects(m_app);
		Project old = m_model.project(0);
		assertEquals("Old Site", old.name());
		// An empty database is flagged for upgrade until upgradeProjectIfRequired has run.
		assertTrue(old.isUpgradeRequired());
		old.upgradeProjectIfRequired();
		assertFalse(old.isUpgradeRequired());

		// Starting the app makes the upgraded project current and gives it one placeholder
		// locality, stored with -0.0 latitude.
		startApp();
		assertEquals(old.id.id, m_model.project().id.id);
		assertEquals(1, m_model.project().localityCount());
		ModelTestSupport.reloadProjects(m_app);
		assertEquals(1, m_model.projectCount());
		Locality placeholder = m_model.project(0).locality(0);
		assertEquals("Locality 1", placeholder.name());
		assertEquals(NEGATIVE_ZERO, Double.doubleToRawLongBits(placeholder.latitude()));
		assertEquals(Symbol.SymbolType.PLANE, m_model.project(0).symbol(Symbol.DEFAULT_PLANE_ID).symbolType());
	}

	@Test
	public void localityCreatedWithoutFixKeepsNegativeZeroUntilItsFirstFix()
	{
		ModelActivity activity = startApp();
		Locality locality = m_model.locality();
		assertEquals(NEGATIVE_ZERO, Double.doubleToRawLongBits(locality.latitude()));
		assertEquals(NEGATIVE_ZERO, Double.doubleToRawLongBits(locality.longitude()));

		// The first fix replaces the placeholder position in memory, and the reload below shows it
		// was also written to disk.
		activity.setLocation(fix(47.25, 18.5));
		assertEquals(47.25, locality.latitude(), 0);
		ModelTestSupport.reloadProjects(m_app);
		assertEquals(47.25, m_model.project(0).locality(0).latitude(), 0);
		assertEquals(18.5, m_model.project(0).locality(0).longitude(), 0);
	}

	@Test
	public void idsDifferWhenOnlyTheHashCodesOfTheirHashesAgree()
	{
		// Two MD5 hashes with the same String.hashCode
		LocalityId first = new LocalityId("e96e056592a56615f770bf9c2663e13c");
		LocalityId second = new LocalityId("f82917235ae0c10a0243c14115edb62f");
		// Equal String hash codes must not make the ids equal: equality goes by the hash text, and
		// the same text gives equal ids.
		assertEquals(first.hash.hashCode(), second.hash.hashCode());
		assertNotEquals(first, second);
		assertEquals(first, new LocalityId(first.hash));
	}
}
