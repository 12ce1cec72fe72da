/*
 * Tests PathHandler's project names and storage lookup. A blank name is EMPTY. " Site A! " becomes
 * "Site_A.fm": it is trimmed, the space turns into an underscore, the "!" is dropped and ".fm" is
 * added. Once createProjectFile has made that folder with its main.db, the name checks as
 * FILE_EXISTS and a second create gives null. A second test checks that a storage volume given as
 * null leaves the projects path the same as with the plain application context.
 */
package com.selvevel.fieldmove.clino.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PathHandlerTest
{
	@Test
	public void projectNamesAreCheckedFormattedAndTakenOnce()
	{
		PathHandler handler = new PathHandler(RuntimeEnvironment.getApplication());
		assertEquals(PathHandler.FileName.EMPTY, handler.checkFileName("   "));
		assertEquals("Site_A.fm", handler.getFileName(" Site A! "));
		assertEquals(PathHandler.FileName.ACCEPTED, handler.checkFileName("Site A"));

		String root = handler.createProjectFile("Site A");
		assertEquals(handler.getProjectsPath() + "Site_A.fm", root);
		assertTrue(new File(root, "main.db").isFile());
		assertEquals(PathHandler.FileName.FILE_EXISTS, handler.checkFileName("Site A"));
		assertNull(handler.createProjectFile("Site A"));
	}

	@Test
	public void aStorageVolumeThatIsNotMountedDoesNotStopTheHandler()
	{
		final Context app = RuntimeEnvironment.getApplication();
		// getExternalFilesDirs gives null for a volume that is not available
		Context secondVolumeGone = new ContextWrapper(app)
		{
			@Override
			public File[] getExternalFilesDirs(String type) { return new File[] { app.getExternalFilesDir(type), null }; }
		};
		assertEquals(new PathHandler(app).getProjectsPath(), new PathHandler(secondVolumeGone).getProjectsPath());
	}
}
