package com.selvevel.fieldmove.clino.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The model layer's handle registry: long handles (counted up, never reused, 0 = none) to the state of
 * projects, localities and datums, the process-wide project list and the one lock every entry point
 * of the model takes. The lock is a monitor, so a thread that holds it may enter again.
 */
final class ModelRegistry
{
	static final Object LOCK = new Object();

	private static final HashMap<Long, Object> s_objects = new HashMap<>();
	private static final ArrayList<ProjectStore> s_projects = new ArrayList<>();
	private static long s_nextHandle = 1;
	private static int s_maxProjectId = 0;

	private ModelRegistry() { }

	static long register(Object state)
	{
		long handle = s_nextHandle++;
		s_objects.put(handle, state);
		return handle;
	}

	static void unregister(long handle) { s_objects.remove(handle); }

	static ProjectStore project(long handle)
	{
		Object state = s_objects.get(handle);
		return state instanceof ProjectStore ? (ProjectStore) state : null;
	}

	static ProjectStore.Loc locality(long handle)
	{
		Object state = s_objects.get(handle);
		return state instanceof ProjectStore.Loc ? (ProjectStore.Loc) state : null;
	}

	static ProjectStore.Dat datum(long handle)
	{
		Object state = s_objects.get(handle);
		return state instanceof ProjectStore.Dat ? (ProjectStore.Dat) state : null;
	}

	static ArrayList<ProjectStore> projects() { return s_projects; }

	static void seeProjectId(int id) { s_maxProjectId = Math.max(s_maxProjectId, id); }

	static int nextProjectId() { return ++s_maxProjectId; }

	/**
	 * Only test code calls this: closes the databases, empties the project list and forgets every
	 * handle and the project-id high-water mark. The handle counter keeps running.
	 */
	static void reset()
	{
		synchronized (LOCK)
		{
			for (ProjectStore project : s_projects)
				project.close();
			s_projects.clear();
			s_objects.clear();
			s_maxProjectId = 0;
		}
	}
}
