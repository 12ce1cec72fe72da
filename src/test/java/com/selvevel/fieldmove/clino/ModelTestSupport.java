package com.selvevel.fieldmove.clino;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.selvevel.fieldmove.clino.activities.HomeActivity;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.util.PathHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * Resets the process-wide model state (the model layer's registry and ModelManager.INSTANCE) that
 * Robolectric keeps between tests, and points external storage at a fresh temporary directory.
 */
public final class ModelTestSupport
{
	private ModelTestSupport() { }

	/** Fresh, mounted external storage and an empty model; call it first in each test (@Before). */
	public static File freshModel() throws IOException
	{
		File dir = Files.createTempDirectory("external").toFile();
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileProvider keeps the roots it resolved (external storage among them) for the process
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		resetModel();
		return dir;
	}

	/** Forgets every project, handle and current selection, as a new process would. */
	public static void resetModel()
	{
		try
		{
			Method reset = Class.forName("com.selvevel.fieldmove.clino.model.ModelRegistry").getDeclaredMethod("reset");
			reset.setAccessible(true);
			reset.invoke(null);
			ReflectionHelpers.setStaticField(RockUnit.class, "s_nextId", 1);
			set("m_project", null);
			set("m_locality", null);
			set("m_location", null);
			set("m_hasLoadedProjects", false);
			set("m_shouldCreateProject", false);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** resetModel, then loads the projects from external storage as ModelActivity.onCreate does. */
	public static void reloadProjects(Context context)
	{
		resetModel();
		ModelManager.INSTANCE.loadProjects(new PathHandler(context).listProjectPaths());
	}

	private static void set(String name, Object value) throws ReflectiveOperationException
	{
		Field field = ModelManager.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(ModelManager.INSTANCE, value);
	}

	/** A GPS fix at that place, taken now. */
	public static Location fix(double latitude, double longitude)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** The five permissions MainActivity asks for, as a user who granted them. */
	public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE};

	/** Permissions granted, then HomeActivity created, started and resumed, as MainActivity starts it. */
	public static ActivityController<HomeActivity> startHome()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		idle();
		return home;
	}

	/** Runs what the main looper has queued, e.g. posted UI work and AsyncTask results. */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
