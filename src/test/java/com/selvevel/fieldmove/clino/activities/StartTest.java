/*
 * Robolectric tests of the app's start. MainActivity, launched with the launcher intent, asks for
 * five permissions; answer grants the chosen ones and delivers the result as the system would.
 * When every permission is granted, the home screen opens with the first project, its locality and
 * the help PDF on storage. A plain denial asks again with a toast, while a denial with no
 * rationale makes no new request and the app closes. Other tests cover a second start that reloads
 * the saved project and locality, and unmounted storage, which shows a dialog and closes.
 */
package com.selvevel.fieldmove.clino.activities;

import static com.selvevel.fieldmove.clino.ModelTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.dialogs.ExternalStorageInaccessibleDialogFragment;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.ModelManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start from the launcher and the first run. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private Application m_app;
	/**
	 * The storage root from freshModel; files are checked under it.
	 */
	private File m_storage;

	@Before
	public void setUp() throws Exception
	{
		m_app = RuntimeEnvironment.getApplication();
		m_storage = ModelTestSupport.freshModel();
	}

	private MainActivity launch()
	{
		// The intent the launcher would send, so MainActivity starts as it does on a device.
		Intent launch = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	private static void answer(MainActivity main, int... results)
	{
		PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// Results are matched to the requested permissions by index, and only the granted ones are
		// granted on the application shadow.
		for (int i = 0; i < results.length; i++)
		{
			if (results[i] == PackageManager.PERMISSION_GRANTED)
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
		}
		// As the system delivers the answer: the request is no longer pending
		ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false);
		// Calls the callback straight away, with the request's own code and permission list.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	@Test
	public void grantedPermissionsOpenHomeWithTheFirstProjectAndLocality()
	{
		MainActivity main = launch();
		// The request holds five permissions, so answer needs five results.
		assertEquals(5, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
		int g = PackageManager.PERMISSION_GRANTED;
		answer(main, g, g, g, g, g);

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		ModelTestSupport.idle();

		assertEquals("Project 1", ModelManager.INSTANCE.project().name());
		// The first project's database is created under the Clinometer projects folder, and the
		// help PDF is copied next to it.
		assertTrue(new File(m_storage, "Clinometer/Projects/Project_1.fm/main.db").isFile());
		assertEquals(1, ModelManager.INSTANCE.project().localityCount());
		assertTrue(new File(m_storage, "Clinometer/Clinometer_Help.pdf").isFile());
		assertEquals("Project 1", home.getActionBar().getSubtitle());
		// On a first run the home screen starts the help pages.
		assertEquals(HelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDeniedPermissionIsAskedForAgain()
	{
		MainActivity main = launch();
		int g = PackageManager.PERMISSION_GRANTED;
		// As the system marks a plain denial: it may be asked for again, with a rationale
		shadowOf(m_app.getPackageManager()).setShouldShowRequestPermissionRationale(ModelTestSupport.PERMISSIONS[1], true);
		answer(main, g, PackageManager.PERMISSION_DENIED, g, g, g);

		assertEquals("Permissions Denied - Clino needs this permission", ShadowToast.getTextOfLatestToast());
		// A new request again asks for all five permissions.
		assertEquals(5, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
		// Every intent started must carry no component, so no screen of the app was opened.
		for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
			assertEquals(null, started.getComponent());
	}

	@Test
	public void aPermissionDeniedWithDontAskAgainIsNotAskedForAgainAndTheAppCloses()
	{
		MainActivity main = launch();
		PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
		int g = PackageManager.PERMISSION_GRANTED;
		// A false rationale flag marks the permission as denied with don't ask again.
		shadowOf(m_app.getPackageManager()).setShouldShowRequestPermissionRationale(ModelTestSupport.PERMISSIONS[1], false);
		answer(main, g, PackageManager.PERMISSION_DENIED, g, g, g);

		// The last request is still the first one, so no new request was made.
		assertSame(first, shadowOf(main).getLastRequestedPermission());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aSecondStartReopensTheSavedProjectAndLocality()
	{
		ActivityController<HomeActivity> first = ModelTestSupport.startHome();
		HomeActivity home = first.get();
		assertNotNull(shadowOf(home).getNextStartedActivity()); // the help pages, on the first run only
		Locality firstLocality = ModelManager.INSTANCE.locality();
		home.setLocation(fix(60.39, 5.32));
		// Needs the fix set above; then switches back so the saved current locality is not the
		// newest one.
		assertTrue(home.createLocality());
		home.setLocality(firstLocality);
		String firstName = firstLocality.name();
		int projectId = ModelManager.INSTANCE.project().id.id;
		first.pause().stop().destroy();

		// The second start must load from storage, since the same project id and both localities
		// come back.
		ModelTestSupport.resetModel();
		HomeActivity again = ModelTestSupport.startHome().get();
		assertEquals(projectId, ModelManager.INSTANCE.project().id.id);
		assertEquals(2, ModelManager.INSTANCE.project().localityCount());
		assertEquals(firstName, ModelManager.INSTANCE.locality().name());
		// No help pages on a second run.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void unwritableStorageShowsTheDialogAndCloses()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		HomeActivity home = ModelTestSupport.startHome().get();
		ExternalStorageInaccessibleDialogFragment dialog =
			(ExternalStorageInaccessibleDialogFragment) home.getFragmentManager().findFragmentByTag("external_storage_inaccessible_dialog");
		assertNotNull(dialog);
		// Dismissing the dialog is what finishes the home screen.
		dialog.dismiss();
		ModelTestSupport.idle();
		assertTrue(home.isFinishing());
	}
}
