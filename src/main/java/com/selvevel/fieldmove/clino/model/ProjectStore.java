/*
 * Keeps one project's fields and lists in memory and mirrors them in a SQLite file in the project
 * directory. open reads the project row. A database whose version is below 1 is named from its
 * directory and gets its tables, project row and default symbols from upgrade, which writeProject
 * and ensureLoaded run before touching rows. ensureLoaded reads the lists once and registers every
 * locality and datum with ModelRegistry for a handle. Later edits change the database first and
 * the in-memory lists only on success. exportCsv turns the loaded lists into CSV files, and
 * importRockUnits parses a CSV back into the rock unit list.
 */
package com.selvevel.fieldmove.clino.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvevel.fieldmove.clino.util.ColourUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The state of one project of the model layer and its SQLite store <project dir>/main.db. Rock
 * units, base maps, symbols, localities and data are read on first access; list changes are written
 * at once, field changes of a project, locality or datum by its sync(). Callers hold
 * ModelRegistry.LOCK.
 */
final class ProjectStore
{
	/**
	 * The database's user version is compared with this: below it, upgrade creates the tables, so
	 * a new, empty main.db starts at version 0.
	 */
	static final int VERSION = 1;
	static final String DB_NAME = "main.db";
	/**
	 * Same value as the schema's colour default for locality rows: six hex digits with no leading
	 * '#'.
	 */
	static final String DEFAULT_COLOUR = "FF0000";
	private static final String TAG = "com_selvevel_fieldmove_clino";

	/** Locality state; latitude and longitude columns have no type affinity, so -0.0 survives. */
	static final class Loc
	{
		final ProjectStore project;
		final String hash;
		/**
		 * Stays 0 until the locality is written and registered; 0 is the registry's value for no
		 * handle.
		 */
		long handle;
		/**
		 * Order key within the project: rows are read by seq, and a new locality takes the last
		 * one's seq plus one.
		 */
		int seq;
		String name = "";
		String description = "";
		long timeStamp;
		double latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy;
		String colour = DEFAULT_COLOUR;
		boolean visible = true;
		final ArrayList<Dat> data = new ArrayList<>();

		Loc(ProjectStore project, String hash) { this.project = project; this.hash = hash; }
	}

	/** Datum state; type is the Datum.DataType ordinal. */
	static final class Dat
	{
		final Loc locality;
		final String hash;
		final int type;
		long handle;
		int seq;
		long timeStamp;
		double latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy;
		String comment = "";
		int symbolId, rockUnitId, planeType, lineType;
		float dip, azimuth, plunge, plungeAzimuth;
		String imagePath = "";

		Dat(Loc locality, String hash, int type) { this.locality = locality; this.hash = hash; this.type = type; }
	}

	static final class MapRec
	{
		final String name, path;
		/**
		 * Not final, unlike name and path, because a map's active flag can be changed in place
		 * before storeBaseMaps writes the list.
		 */
		boolean active;

		MapRec(String name, String path, boolean active) { this.name = name; this.path = path; this.active = active; }
	}

	static final class SymRec
	{
		final int id;
		final boolean locked;
		String name;
		int icon, type;

		SymRec(int id, String name, int icon, int type, boolean locked)
		{
			this.id = id; this.name = name; this.icon = icon; this.type = type; this.locked = locked;
		}
	}

	/**
	 * Every statement is CREATE TABLE IF NOT EXISTS, so running them over tables that already
	 * exist leaves those tables alone. The datum table's cascade on locality deletion only acts
	 * because open turns foreign keys on.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE IF NOT EXISTS project (id INTEGER NOT NULL, name TEXT NOT NULL DEFAULT '',"
			+ " region TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '',"
			+ " time_stamp INTEGER NOT NULL, declination REAL NOT NULL DEFAULT 0,"
			+ " last_latitude NOT NULL DEFAULT 0, last_longitude NOT NULL DEFAULT 0,"
			+ " locality_base_name TEXT NOT NULL DEFAULT 'Locality')",
		"CREATE TABLE IF NOT EXISTS locality (hash TEXT PRIMARY KEY, seq INTEGER NOT NULL,"
			+ " name TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '',"
			+ " time_stamp INTEGER NOT NULL, latitude NOT NULL DEFAULT 0, longitude NOT NULL DEFAULT 0,"
			+ " altitude REAL NOT NULL DEFAULT 0, horizontal_accuracy REAL NOT NULL DEFAULT 0,"
			+ " vertical_accuracy REAL NOT NULL DEFAULT 0, colour TEXT NOT NULL DEFAULT 'FF0000',"
			+ " visible INTEGER NOT NULL DEFAULT 1)",
		"CREATE TABLE IF NOT EXISTS datum (hash TEXT PRIMARY KEY,"
			+ " locality_hash TEXT NOT NULL REFERENCES locality(hash) ON DELETE CASCADE,"
			+ " seq INTEGER NOT NULL, type INTEGER NOT NULL, time_stamp INTEGER NOT NULL,"
			+ " latitude NOT NULL DEFAULT 0, longitude NOT NULL DEFAULT 0, altitude REAL NOT NULL DEFAULT 0,"
			+ " horizontal_accuracy REAL NOT NULL DEFAULT 0, vertical_accuracy REAL NOT NULL DEFAULT 0,"
			+ " comment TEXT NOT NULL DEFAULT '', symbol_id INTEGER NOT NULL DEFAULT 0,"
			+ " rock_unit_id INTEGER NOT NULL DEFAULT 0, dip REAL NOT NULL DEFAULT 0,"
			+ " azimuth REAL NOT NULL DEFAULT 0, plunge REAL NOT NULL DEFAULT 0,"
			+ " plunge_azimuth REAL NOT NULL DEFAULT 0, plane_type INTEGER NOT NULL DEFAULT 0,"
			+ " line_type INTEGER NOT NULL DEFAULT 0, image_path TEXT NOT NULL DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS rock_unit (position INTEGER NOT NULL, id INTEGER NOT NULL UNIQUE,"
			+ " name TEXT NOT NULL DEFAULT '', colour TEXT NOT NULL)",
		"CREATE TABLE IF NOT EXISTS base_map (position INTEGER NOT NULL, name TEXT NOT NULL DEFAULT '',"
			+ " path TEXT NOT NULL, active INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS symbol (id INTEGER PRIMARY KEY, name TEXT NOT NULL,"
			+ " icon_id INTEGER NOT NULL, type INTEGER NOT NULL, locked INTEGER NOT NULL DEFAULT 0)"
	};

	// Default symbols of a new project: id, name, icon ordinal, type (0 plane, 8 line); all locked.
	private static final Object[][] DEFAULT_SYMBOLS = {
		{ 1, "Bedding", 0, 0 }, { 2, "Overturned Bedding", 1, 0 }, { 3, "Foliation", 2, 0 },
		{ 4, "Second Foliation", 3, 0 }, { 5, "Joint", 4, 0 }, { 6, "Normal Fault", 5, 0 },
		{ 7, "Reverse Fault", 6, 0 }, { 8, "Axial Plane", 10, 0 }, { 9, "Lineation", 13, 8 },
		{ 10, "Mineral Lineation", 14, 8 }, { 11, "Fold Axis", 18, 8 }
	};

	/**
	 * The order of these names is the order of the cursor indices read in readProject and written
	 * by projectValues; both must change together.
	 */
	private static final String[] PROJECT_COLUMNS = { "id", "name", "region", "description", "time_stamp",
		"declination", "last_latitude", "last_longitude", "locality_base_name" };
	private static final String[] LOCALITY_COLUMNS = { "hash", "seq", "name", "description", "time_stamp",
		"latitude", "longitude", "altitude", "horizontal_accuracy", "vertical_accuracy", "colour", "visible" };
	/**
	 * readLocalities reads datum cursors by position, so index 1 is locality_hash and index 3 is
	 * type; keep the order in step with it.
	 */
	private static final String[] DATUM_COLUMNS = { "hash", "locality_hash", "seq", "type", "time_stamp",
		"latitude", "longitude", "altitude", "horizontal_accuracy", "vertical_accuracy", "comment",
		"symbol_id", "rock_unit_id", "dip", "azimuth", "plunge", "plunge_azimuth", "plane_type",
		"line_type", "image_path" };

	final long handle;
	final File dir;
	private final SQLiteDatabase m_db;
	/**
	 * Set only after a full successful load, so a failed ensureLoaded is retried by the next call.
	 */
	private boolean m_loaded = false;

	/**
	 * The database's user version as read by open; upgrade raises it to VERSION once the
	 * transaction commits.
	 */
	int version;
	int id;
	String name = "";
	String region = "";
	String description = "";
	long timeStamp;
	float declination;
	double lastLatitude, lastLongitude;
	String localityBaseName = "Locality";

	final ArrayList<Loc> localities = new ArrayList<>();
	final ArrayList<RockUnit> rockUnits = new ArrayList<>();
	final ArrayList<MapRec> baseMaps = new ArrayList<>();
	/**
	 * A TreeMap keyed by symbol id, so iterating gives the symbols in ascending id order.
	 */
	final TreeMap<Integer, SymRec> symbols = new TreeMap<>();

	private ProjectStore(File dir, SQLiteDatabase db)
	{
		this.dir = dir;
		m_db = db;
		// Registration happens in the constructor, so open must unregister the handle itself if
		// reading the project row then throws.
		handle = ModelRegistry.register(this);
	}

	static String orEmpty(String text) { return text == null ? "" : text; }

	/**
	 * Whole seconds since the epoch, truncated; the time_stamp columns and dateTime use this unit.
	 */
	static long nowSeconds() { return System.currentTimeMillis() / 1000; }

	static String stripHash(String colour)
	{
		// Null becomes empty and spaces are trimmed before the '#' test, so " #ff8800 " gives
		// "ff8800".
		colour = orEmpty(colour).trim();
		return colour.startsWith("#") ? colour.substring(1) : colour;
	}

	static boolean isHexColour(String colour)
	{
		// Exactly six or eight hex digits with no '#': "FF0000" and "80FF0000" match, while "F00"
		// and "#FF0000" do not.
		return colour.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}");
	}

	/**
	 * Opens <dir>/main.db (creating an empty one if needed) and reads the project row. Null if the
	 * file is no SQLite database. A corrupt file is left as it is.
	 */
	static ProjectStore open(File dir)
	{
		SQLiteDatabase db = null;
		ProjectStore project = null;
		try
		{
			// CREATE_IF_NECESSARY makes an empty database for a new directory. The empty
			// corruption handler leaves a damaged file in place instead of letting the default
			// handler act on it.
			db = SQLiteDatabase.openDatabase(new File(dir, DB_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY, new DatabaseErrorHandler()
				{
					@Override
					public void onCorruption(SQLiteDatabase dbObj) { }
				});
			// SQLite enforces foreign keys only when this is set on the connection; without it,
			// deleting a locality row would not cascade to its data.
			db.setForeignKeyConstraintsEnabled(true);
			int version = db.getVersion();
			project = new ProjectStore(dir, db);
			project.version = version;
			project.readProject();
			return project;
		}
		catch (RuntimeException e)
		{
			Log.w(TAG, "Not a project database: " + dir + ": " + e);
			// Undoes the registration made by the constructor, so a failed open leaves no handle
			// pointing at a closed database.
			if (project != null)
				ModelRegistry.unregister(project.handle);
			if (db != null)
				db.close();
			return null;
		}
	}

	void close()
	{
		// The isOpen check lets close run more than once, for example from release and again from
		// the registry's reset.
		if (m_db.isOpen())
			m_db.close();
	}

	boolean isUpgradeRequired() { return version < VERSION; }

	private void readProject()
	{
		File dbFile = new File(dir, DB_NAME);
		// Version 0 means the tables may not exist yet, so nothing is queried; the fields come
		// from the directory and the file's modification time instead.
		if (version < 1)
		{
			// Uninitialised database: named after the directory, "Foo_Bar.fm" gives "Foo Bar".
			String dirName = dir.getName();
			if (dirName.endsWith(".fm"))
				dirName = dirName.substring(0, dirName.length() - 3);
			name = dirName.replace('_', ' ');
			// lastModified is in milliseconds and 0 for a missing file, so the stamp is in seconds
			// and can be 0.
			timeStamp = dbFile.lastModified() / 1000;
			return;
		}
		// At most one row is read. If the table is empty, every field keeps its default.
		Cursor c = m_db.query("project", PROJECT_COLUMNS, null, null, null, null, null, "1");
		try
		{
			if (c.moveToFirst())
			{
				id = c.getInt(0);
				name = orEmpty(c.getString(1));
				region = orEmpty(c.getString(2));
				description = orEmpty(c.getString(3));
				timeStamp = c.getLong(4);
				declination = c.getFloat(5);
				lastLatitude = c.getDouble(6);
				lastLongitude = c.getDouble(7);
				localityBaseName = orEmpty(c.getString(8));
			}
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * The same values serve the first insert during upgrade and every later writeProject, so the
	 * row always holds the current fields.
	 */
	private ContentValues projectValues()
	{
		ContentValues v = new ContentValues();
		v.put("id", id);
		v.put("name", name);
		v.put("region", region);
		v.put("description", description);
		v.put("time_stamp", timeStamp);
		v.put("declination", declination);
		v.put("last_latitude", lastLatitude);
		v.put("last_longitude", lastLongitude);
		v.put("locality_base_name", localityBaseName);
		return v;
	}

	/** Writes the one project row. */
	boolean writeProject()
	{
		// Upgrade must run first because before version 1 the project table does not exist; if it
		// fails, nothing is written.
		if (version < VERSION && !upgrade())
			return false;
		try
		{
			ContentValues v = projectValues();
			// The update has no where clause and so rewrites every project row. Only when it
			// changes none is a row inserted, which keeps the table at one row.
			return m_db.update("project", v, null, null) > 0 || m_db.insert("project", null, v) != -1;
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "ProjectStore.writeProject: " + e);
			return false;
		}
	}

	/**
	 * Brings the database to VERSION in one transaction. 0 -> 1 creates the schema, the project row
	 * and the default symbols.
	 */
	boolean upgrade()
	{
		if (version >= VERSION)
			return true;
		try
		{
			// All steps share one transaction. An exception skips setTransactionSuccessful, so
			// endTransaction rolls back the schema, rows and version together and upgrade returns
			// false.
			m_db.beginTransaction();
			try
			{
				if (version < 1)
				{
					for (String sql : SCHEMA)
						m_db.execSQL(sql);
					// insertOrThrow rather than insert, so a failed insert throws and rolls the
					// transaction back instead of returning -1 unnoticed.
					m_db.insertOrThrow("project", null, projectValues());
					for (Object[] sym : DEFAULT_SYMBOLS)
					{
						ContentValues v = new ContentValues();
						v.put("id", (Integer) sym[0]);
						v.put("name", (String) sym[1]);
						v.put("icon_id", (Integer) sym[2]);
						v.put("type", (Integer) sym[3]);
						v.put("locked", 1);
						m_db.insertOrThrow("symbol", null, v);
					}
				}
				m_db.setVersion(VERSION);
				m_db.setTransactionSuccessful();
			}
			finally
			{
				m_db.endTransaction();
			}
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "ProjectStore.upgrade failed for " + dir + ": " + e);
			return false;
		}
		// The field is raised only after the commit, so a failed upgrade is tried again on the
		// next call.
		version = VERSION;
		return true;
	}

	/** Reads rock units, base maps, symbols, localities and data once (after a pending upgrade). */
	boolean ensureLoaded()
	{
		if (m_loaded)
			return true;
		// A database closed by release makes this false. Upgrade runs here so that a fresh file
		// has the tables the queries below need.
		if (!m_db.isOpen() || !upgrade())
			return false;
		// The lists are emptied first so that a retry after a failed load does not add rows twice.
		rockUnits.clear();
		baseMaps.clear();
		symbols.clear();
		localities.clear();
		try
		{
			Cursor c = m_db.query("rock_unit", new String[] { "id", "name", "colour" }, null, null, null, null, "position");
			try
			{
				while (c.moveToNext())
					rockUnits.add(new RockUnit(c.getInt(0), orEmpty(c.getString(1)), orEmpty(c.getString(2))));
			}
			finally
			{
				c.close();
			}
			c = m_db.query("base_map", new String[] { "name", "path", "active" }, null, null, null, null, "position");
			try
			{
				while (c.moveToNext())
					baseMaps.add(new MapRec(orEmpty(c.getString(0)), orEmpty(c.getString(1)), c.getInt(2) != 0));
			}
			finally
			{
				c.close();
			}
			c = m_db.query("symbol", new String[] { "id", "name", "icon_id", "type", "locked" }, null, null, null, null, "id");
			try
			{
				while (c.moveToNext())
					symbols.put(c.getInt(0), new SymRec(c.getInt(0), orEmpty(c.getString(1)), c.getInt(2), c.getInt(3), c.getInt(4) != 0));
			}
			finally
			{
				c.close();
			}
			readLocalities();
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "ProjectStore.load failed for " + dir + ": " + e);
			return false;
		}
		// Reached only when every query and readLocalities finished without throwing.
		m_loaded = true;
		return true;
	}

	private void readLocalities()
	{
		// Maps each hash to its locality, so each datum row can find its locality without a scan.
		TreeMap<String, Loc> byHash = new TreeMap<>();
		// Ordered by seq so the list's last element has the largest seq, which createLocality
		// relies on.
		Cursor c = m_db.query("locality", LOCALITY_COLUMNS, null, null, null, null, "seq");
		try
		{
			while (c.moveToNext())
			{
				Loc l = new Loc(this, orEmpty(c.getString(0)));
				l.seq = c.getInt(1);
				l.name = orEmpty(c.getString(2));
				l.description = orEmpty(c.getString(3));
				l.timeStamp = c.getLong(4);
				l.latitude = c.getDouble(5);
				l.longitude = c.getDouble(6);
				l.altitude = c.getDouble(7);
				l.horizontalAccuracy = c.getDouble(8);
				l.verticalAccuracy = c.getDouble(9);
				l.colour = orEmpty(c.getString(10));
				l.visible = c.getInt(11) != 0;
				l.handle = ModelRegistry.register(l);
				localities.add(l);
				byHash.put(l.hash, l);
			}
		}
		finally
		{
			c.close();
		}
		c = m_db.query("datum", DATUM_COLUMNS, null, null, null, null, "seq");
		try
		{
			while (c.moveToNext())
			{
				// A datum whose locality_hash matches no locality row is skipped; it gets no
				// handle and no place in memory.
				Loc l = byHash.get(orEmpty(c.getString(1)));
				if (l == null)
					continue;
				Dat d = new Dat(l, orEmpty(c.getString(0)), c.getInt(3));
				d.seq = c.getInt(2);
				d.timeStamp = c.getLong(4);
				d.latitude = c.getDouble(5);
				d.longitude = c.getDouble(6);
				d.altitude = c.getDouble(7);
				d.horizontalAccuracy = c.getDouble(8);
				d.verticalAccuracy = c.getDouble(9);
				d.comment = orEmpty(c.getString(10));
				d.symbolId = c.getInt(11);
				d.rockUnitId = c.getInt(12);
				RockUnit.reserveId(d.rockUnitId);
				d.dip = c.getFloat(13);
				d.azimuth = c.getFloat(14);
				d.plunge = c.getFloat(15);
				d.plungeAzimuth = c.getFloat(16);
				d.planeType = c.getInt(17);
				d.lineType = c.getInt(18);
				d.imagePath = orEmpty(c.getString(19));
				d.handle = ModelRegistry.register(d);
				l.data.add(d);
			}
		}
		finally
		{
			c.close();
		}
	}

	/** Forgets every handle of this project (after its removal from the project list). */
	void release()
	{
		// Data handles go first, then each locality's, then the project's own, and the database is
		// closed last.
		for (Loc l : localities)
		{
			for (Dat d : l.data)
				ModelRegistry.unregister(d.handle);
			ModelRegistry.unregister(l.handle);
		}
		ModelRegistry.unregister(handle);
		close();
	}

	// --- localities and data ---

	Loc findLocality(String hash)
	{
		// Loading first means a lookup on an unloaded project reads everything. A failed load
		// gives null, the same as an unknown hash.
		if (!ensureLoaded())
			return null;
		for (Loc l : localities)
			if (l.hash.equals(hash))
				return l;
		return null;
	}

	Dat findDatum(String hash)
	{
		if (!ensureLoaded())
			return null;
		for (Loc l : localities)
			for (Dat d : l.data)
				if (d.hash.equals(hash))
					return d;
		return null;
	}

	long createLocality(String hash)
	{
		hash = orEmpty(hash);
		// Creating an existing hash is not an error: the existing locality's handle is returned
		// and nothing is written.
		Loc existing = findLocality(hash);
		if (existing != null)
			return existing.handle;
		// Only reached when findLocality returned null. If the load failed, no locality can be
		// created and 0 signals it.
		if (!m_loaded)
			return 0;
		Loc l = new Loc(this, hash);
		// Example: existing seqs 0, 1, 4 give 5, and an empty project gives 0.
		l.seq = localities.isEmpty() ? 0 : localities.get(localities.size() - 1).seq + 1;
		l.timeStamp = nowSeconds();
		// The row is written before registering and adding, so a failed write leaves no handle and
		// no list entry.
		if (!writeLocality(l))
			return 0;
		l.handle = ModelRegistry.register(l);
		localities.add(l);
		return l.handle;
	}

	boolean writeLocality(Loc l)
	{
		ContentValues v = new ContentValues();
		v.put("hash", l.hash);
		v.put("seq", l.seq);
		v.put("name", l.name);
		v.put("description", l.description);
		v.put("time_stamp", l.timeStamp);
		v.put("latitude", l.latitude);
		v.put("longitude", l.longitude);
		v.put("altitude", l.altitude);
		v.put("horizontal_accuracy", l.horizontalAccuracy);
		v.put("vertical_accuracy", l.verticalAccuracy);
		v.put("colour", l.colour);
		v.put("visible", l.visible ? 1 : 0);
		return save("locality", v, l.hash);
	}

	boolean removeLocality(Loc l)
	{
		try
		{
			// The data rows are deleted before the locality row, so no datum row is left pointing
			// at a missing locality.
			m_db.delete("datum", "locality_hash = ?", new String[] { l.hash });
			m_db.delete("locality", "hash = ?", new String[] { l.hash });
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "ProjectStore.removeLocality: " + e);
			return false;
		}
		// Handles and the list entry are dropped only after both deletes succeeded; on failure the
		// locality stays in memory.
		for (Dat d : l.data)
			ModelRegistry.unregister(d.handle);
		ModelRegistry.unregister(l.handle);
		localities.remove(l);
		return true;
	}

	/**
	 * Appends a datum filled in by the caller (time stamp now) and stores it; an existing hash gives
	 * the handle of that datum.
	 */
	long addDatum(Dat d)
	{
		// The hash is searched across every locality, so a datum whose hash exists elsewhere
		// returns that datum's handle and is not added here.
		Dat existing = findDatum(d.hash);
		if (existing != null)
			return existing.handle;
		if (!m_loaded)
			return 0;
		ArrayList<Dat> data = d.locality.data;
		// seq is counted per locality, from the last datum of d's own locality.
		d.seq = data.isEmpty() ? 0 : data.get(data.size() - 1).seq + 1;
		d.timeStamp = nowSeconds();
		if (!writeDatum(d))
			return 0;
		d.handle = ModelRegistry.register(d);
		data.add(d);
		return d.handle;
	}

	boolean writeDatum(Dat d)
	{
		ContentValues v = new ContentValues();
		v.put("hash", d.hash);
		v.put("locality_hash", d.locality.hash);
		v.put("seq", d.seq);
		v.put("type", d.type);
		v.put("time_stamp", d.timeStamp);
		v.put("latitude", d.latitude);
		v.put("longitude", d.longitude);
		v.put("altitude", d.altitude);
		v.put("horizontal_accuracy", d.horizontalAccuracy);
		v.put("vertical_accuracy", d.verticalAccuracy);
		v.put("comment", d.comment);
		v.put("symbol_id", d.symbolId);
		v.put("rock_unit_id", d.rockUnitId);
		v.put("dip", d.dip);
		v.put("azimuth", d.azimuth);
		v.put("plunge", d.plunge);
		v.put("plunge_azimuth", d.plungeAzimuth);
		v.put("plane_type", d.planeType);
		v.put("line_type", d.lineType);
		v.put("image_path", d.imagePath);
		return save("datum", v, d.hash);
	}

	boolean removeDatum(Dat d)
	{
		try
		{
			m_db.delete("datum", "hash = ?", new String[] { d.hash });
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "ProjectStore.removeDatum: " + e);
			return false;
		}
		ModelRegistry.unregister(d.handle);
		d.locality.data.remove(d);
		return true;
	}

	// Updates the row of that hash, or inserts it. Not INSERT OR REPLACE: replacing a locality row
	// would cascade to its data.
	private boolean save(String table, ContentValues v, String hash)
	{
		try
		{
			// Update first, insert when no row has the hash. Example: a new locality's update
			// changes 0 rows, so it is inserted; a second save of it updates 1 row and inserts
			// nothing.
			return m_db.update(table, v, "hash = ?", new String[] { hash }) > 0 || m_db.insert(table, null, v) != -1;
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "ProjectStore.save " + table + ": " + e);
			return false;
		}
	}

	// --- rock units, base maps, symbols ---

	boolean hasRockUnit(int unitId)
	{
		for (RockUnit ru : rockUnits)
			if (ru.id() == unitId)
				return true;
		return false;
	}

	/** Stores the whole list in its order and, on success, makes it the current list. */
	boolean storeRockUnits(ArrayList<RockUnit> units)
	{
		// All rows are built before the table is touched, so the database is changed only in
		// replaceRows' single transaction.
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		for (RockUnit ru : units)
		{
			ContentValues v = new ContentValues();
			v.put("id", ru.id());
			v.put("name", orEmpty(ru.getName()));
			v.put("colour", stripHash(ru.getColourDb()));
			rows.add(v);
		}
		if (!replaceRows("rock_unit", rows))
			return false;
		// The caller may pass rockUnits itself; clearing it and then adding it to itself would
		// leave it empty, so the copy is skipped.
		if (units != rockUnits)
		{
			rockUnits.clear();
			rockUnits.addAll(units);
		}
		return true;
	}

	boolean storeBaseMaps(ArrayList<MapRec> maps)
	{
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		for (MapRec map : maps)
		{
			ContentValues v = new ContentValues();
			v.put("name", map.name);
			v.put("path", map.path);
			v.put("active", map.active ? 1 : 0);
			rows.add(v);
		}
		if (!replaceRows("base_map", rows))
			return false;
		if (maps != baseMaps)
		{
			baseMaps.clear();
			baseMaps.addAll(maps);
		}
		return true;
	}

	/** Replaces every row of the table with these, numbered by their position, in one transaction. */
	private boolean replaceRows(String table, ArrayList<ContentValues> rows)
	{
		try
		{
			m_db.beginTransaction();
			try
			{
				// Old rows are deleted and new ones inserted in one transaction, so a failed
				// insert rolls back to the previous list.
				m_db.delete(table, null, null);
				for (int i = 0; i < rows.size(); ++i)
				{
					// The position column is added to the caller's ContentValues objects
					// themselves; the loaders sort by this column.
					rows.get(i).put("position", i);
					m_db.insertOrThrow(table, null, rows.get(i));
				}
				m_db.setTransactionSuccessful();
			}
			finally
			{
				m_db.endTransaction();
			}
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "ProjectStore.replaceRows(" + table + "): " + e);
			return false;
		}
		return true;
	}

	/**
	 * Only the database row changes here; the symbols map is not touched. An update of an id that
	 * has no row returns false.
	 */
	boolean storeSymbol(SymRec sym, boolean isNew)
	{
		ContentValues v = new ContentValues();
		v.put("id", sym.id);
		v.put("name", sym.name);
		v.put("icon_id", sym.icon);
		v.put("type", sym.type);
		v.put("locked", sym.locked ? 1 : 0);
		try
		{
			if (isNew)
				return m_db.insert("symbol", null, v) != -1;
			// A non-new symbol is matched by id alone, so a changed id would miss its row.
			return m_db.update("symbol", v, "id = ?", new String[] { Integer.toString(sym.id) }) > 0;
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "ProjectStore.storeSymbol: " + e);
			return false;
		}
	}

	/**
	 * Deletes the symbol and points the planes that used it to symbol 1 and the lineations to
	 * symbol 9.
	 */
	boolean removeSymbol(int symbolId)
	{
		// Type values are Datum.DataType ordinals, the same numbers writeDatum stores in the type
		// column.
		String[] planeArgs = { Integer.toString(symbolId), Integer.toString(Datum.DataType.PLANE.ordinal()) };
		String[] lineArgs = { Integer.toString(symbolId), Integer.toString(Datum.DataType.LINEATION.ordinal()) };
		try
		{
			m_db.beginTransaction();
			try
			{
				// Deletion and reassignment share one transaction, so no datum is left pointing at
				// a removed symbol unless the whole step rolls back.
				m_db.delete("symbol", "id = ?", new String[] { Integer.toString(symbolId) });
				ContentValues v = new ContentValues();
				v.put("symbol_id", Symbol.DEFAULT_PLANE_ID);
				m_db.update("datum", v, "symbol_id = ? AND type = ?", planeArgs);
				v.put("symbol_id", Symbol.DEFAULT_LINE_ID);
				m_db.update("datum", v, "symbol_id = ? AND type = ?", lineArgs);
				m_db.setTransactionSuccessful();
			}
			finally
			{
				m_db.endTransaction();
			}
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "ProjectStore.removeSymbol: " + e);
			return false;
		}
		// Memory is changed the same way as the rows, and only after commit. Data of other types
		// keep the removed symbol id.
		symbols.remove(symbolId);
		for (Loc l : localities)
			for (Dat d : l.data)
				if (d.symbolId == symbolId && d.type == Datum.DataType.PLANE.ordinal())
					d.symbolId = Symbol.DEFAULT_PLANE_ID;
				else if (d.symbolId == symbolId && d.type == Datum.DataType.LINEATION.ordinal())
					d.symbolId = Symbol.DEFAULT_LINE_ID;
		return true;
	}

	// --- files ---

	/** Bytes of all regular files under the directory; symbolic links are not followed. */
	static long size(File file)
	{
		try
		{
			File parent = file.getParentFile();
			// The canonical form of the file itself differs from its canonical parent plus its
			// name only when the file is a symbolic link, which is then counted as 0 bytes.
			if (parent != null && !new File(parent.getCanonicalFile(), file.getName()).getCanonicalFile()
				.equals(new File(parent.getCanonicalFile(), file.getName())))
				return 0;
		}
		catch (IOException e)
		{
			// A path that cannot be resolved counts as 0 bytes rather than failing the whole
			// total.
			return 0;
		}
		if (file.isFile())
			return file.length();
		long total = 0;
		// listFiles gives null for a non-directory or unreadable path, so anything that is neither
		// a file nor a readable directory adds 0.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				total += size(child);
		return total;
	}

	// --- CSV export and strat column import ---

	private static String csv(String text)
	{
		text = orEmpty(text);
		// Cells with a comma, quote or line break are quoted and their quotes doubled: say "hi",
		// ok becomes "say ""hi"", ok".
		if (text.contains(",") || text.contains("\"") || text.contains("\r") || text.contains("\n"))
			return "\"" + text.replace("\"", "\"\"") + "\"";
		return text;
	}

	private static void row(StringBuilder sb, String... cells)
	{
		for (int i = 0; i < cells.length; ++i)
		{
			if (i > 0)
				sb.append(',');
			sb.append(csv(cells[i]));
		}
		sb.append('\n');
	}

	/**
	 * Locale.US keeps '.' as the decimal mark on any device locale, so the CSV columns stay
	 * unambiguous; eight decimals for coordinates, two elsewhere.
	 */
	private static String deg(double value) { return String.format(Locale.US, "%.8f", value); }

	private static String num(double value) { return String.format(Locale.US, "%.2f", value); }

	private static String dateTime(long seconds)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Seconds are turned into milliseconds for Date and printed in UTC, so 0 gives
		// 1970-01-01T00:00:00Z.
		return format.format(new Date(seconds * 1000L));
	}

	private String symbolName(int symbolId)
	{
		SymRec sym = symbols.get(symbolId);
		// An id with no symbol gives an empty name; the id column still carries the number.
		return sym == null ? "" : sym.name;
	}

	private String rockUnitName(int unitId)
	{
		for (RockUnit ru : rockUnits)
			if (ru.id() == unitId)
				return orEmpty(ru.getName());
		return "";
	}

	private static String[] join(String[] head, String... tail)
	{
		String[] cells = new String[head.length + tail.length];
		System.arraycopy(head, 0, cells, 0, head.length);
		System.arraycopy(tail, 0, cells, head.length, tail.length);
		return cells;
	}

	/** Writes the seven CSV files that ExportAsyncTask names into the project directory. */
	boolean exportCsv()
	{
		if (!ensureLoaded())
			return false;
		StringBuilder localityCsv = new StringBuilder();
		StringBuilder planeCsv = new StringBuilder();
		StringBuilder lineCsv = new StringBuilder();
		StringBuilder imageCsv = new StringBuilder();
		StringBuilder noteCsv = new StringBuilder();
		StringBuilder geometryCsv = new StringBuilder();
		// The geometry file gets only its header row; nothing below adds rows to it.
		StringBuilder stratCsv = new StringBuilder();
		row(localityCsv, "id", "name", "description", "latitude", "longitude", "altitude", "horizontal_accuracy",
			"vertical_accuracy", "colour", "visible", "time_stamp", "datetime");
		String[] datumHead = { "id", "locality_id", "locality_name", "latitude", "longitude", "altitude",
			"horizontal_accuracy" };
		row(planeCsv, join(datumHead, "vertical_accuracy", "time_stamp", "datetime", "dip", "dip_azimuth",
			"strike_rhr", "plane_type", "symbol_id", "symbol_name", "rock_unit_id", "rock_unit_name", "comment"));
		row(lineCsv, join(datumHead, "vertical_accuracy", "time_stamp", "datetime", "plunge", "plunge_azimuth",
			"line_type", "symbol_id", "symbol_name", "rock_unit_id", "rock_unit_name", "comment"));
		row(imageCsv, join(datumHead, "time_stamp", "datetime", "heading", "image_path", "comment"));
		row(noteCsv, join(datumHead, "time_stamp", "datetime", "note", "image_path"));
		row(geometryCsv, "id", "locality_id", "sequence", "latitude", "longitude", "altitude");
		row(stratCsv, "position", "id", "name", "colour");

		for (Loc l : localities)
		{
			// Colours are stored without '#', and one is added for the export.
			row(localityCsv, l.hash, l.name, l.description, deg(l.latitude), deg(l.longitude), num(l.altitude),
				num(l.horizontalAccuracy), num(l.verticalAccuracy), "#" + l.colour, Boolean.toString(l.visible),
				Long.toString(l.timeStamp), dateTime(l.timeStamp));
			for (Dat d : l.data)
			{
				String[] head = { d.hash, l.hash, l.name, deg(d.latitude), deg(d.longitude), num(d.altitude),
					num(d.horizontalAccuracy) };
				String time = Long.toString(d.timeStamp);
				if (d.type == Datum.DataType.PLANE.ordinal())
					row(planeCsv, join(head, num(d.verticalAccuracy), time, dateTime(d.timeStamp), num(d.dip),
						num(d.azimuth), num(((d.azimuth - 90) % 360 + 360) % 360), Integer.toString(d.planeType),
						Integer.toString(d.symbolId), symbolName(d.symbolId), Integer.toString(d.rockUnitId),
						rockUnitName(d.rockUnitId), d.comment));
				else if (d.type == Datum.DataType.LINEATION.ordinal())
					row(lineCsv, join(head, num(d.verticalAccuracy), time, dateTime(d.timeStamp), num(d.plunge),
						num(d.plungeAzimuth), Integer.toString(d.lineType), Integer.toString(d.symbolId),
						symbolName(d.symbolId), Integer.toString(d.rockUnitId), rockUnitName(d.rockUnitId), d.comment));
				else if (d.type == Datum.DataType.IMAGE.ordinal())
					row(imageCsv, join(head, time, dateTime(d.timeStamp),
						d.azimuth >= 0 && d.azimuth <= 360 ? num(d.azimuth) : "", d.imagePath, d.comment));
				else if (d.type == Datum.DataType.ANNOTATION.ordinal())
					row(noteCsv, join(head, time, dateTime(d.timeStamp), d.comment, d.imagePath));
			}
		}
		for (int i = 0; i < rockUnits.size(); ++i)
		{
			RockUnit ru = rockUnits.get(i);
			// The position cell is the list index, which importRockUnits reads back to order the
			// rows.
			row(stratCsv, Integer.toString(i), Integer.toString(ru.id()), ru.getName(), "#" + stripHash(ru.getColourDb()));
		}

		// Single & rather than && so every file is written even after one fails. The result is
		// true only if all seven writes succeed.
		return write("localities.csv", localityCsv) & write("plane.csv", planeCsv) & write("line.csv", lineCsv)
			& write("image.csv", imageCsv) & write("note.csv", noteCsv) & write("line-geometry.csv", geometryCsv)
			& write("stratcolumn.csv", stratCsv);
	}

	private boolean write(String fileName, StringBuilder content)
	{
		OutputStream out = null;
		try
		{
			// FileOutputStream replaces any earlier file of that name.
			out = new FileOutputStream(new File(dir, fileName));
			out.write(content.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			Log.e(TAG, "ProjectStore.write " + fileName + ": " + e);
			return false;
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
				// Ignored.
			}
		}
	}

	/** RFC-4180 rows; quoted cells may hold commas, quotes and line breaks. Blank rows are dropped. */
	static ArrayList<ArrayList<String>> parseCsv(String text)
	{
		ArrayList<ArrayList<String>> rows = new ArrayList<>();
		ArrayList<String> row = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		// A leading byte order mark is skipped so that it does not stick to the first header cell.
		int start = text.startsWith("\uFEFF") ? 1 : 0;
		// Running one step past the end feeds a final '\n', which closes the last row even when
		// the text has no trailing line break.
		for (int i = start; i <= text.length(); ++i)
		{
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (quoted)
			{
				// Inside quotes a doubled quote adds one quote and a single quote ends quoting.
				// Later characters still join the same cell, so a,"b""c",d gives a, b"c and d.
				if (c != '"')
					cell.append(c);
				else if (i + 1 < text.length() && text.charAt(i + 1) == '"')
				{
					cell.append('"');
					++i;
				}
				else
					quoted = false;
			}
			else if (c == '"')
				quoted = true;
			else if (c == ',')
			{
				row.add(cell.toString());
				cell.setLength(0);
			}
			else if (c == '\n' || c == '\r')
			{
				row.add(cell.toString());
				cell.setLength(0);
				// Only rows of one whitespace-only cell are dropped; a row of just commas has
				// several cells and is kept.
				if (row.size() > 1 || !row.get(0).trim().isEmpty())
					rows.add(row);
				row = new ArrayList<>();
				// A CR LF pair ends one row, not two.
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
					++i;
			}
			else
				cell.append(c);
		}
		return rows;
	}

	private static int column(ArrayList<String> header, String... names)
	{
		// Returns the first column whose trimmed header matches any of the names, ignoring case,
		// or -1, which cell turns into an empty string.
		for (int i = 0; i < header.size(); ++i)
			for (String name : names)
				if (header.get(i).trim().equalsIgnoreCase(name))
					return i;
		return -1;
	}

	private static String cell(ArrayList<String> row, int index)
	{
		return index >= 0 && index < row.size() ? row.get(index).trim() : "";
	}

	private static int parseInt(String text, int fallback)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}

	/**
	 * Replaces the rock units by the rows of a strat column CSV (the stratcolumn.csv format, or
	 * name,colour rows without a header). A unit named like an existing one keeps its id.
	 */
	boolean importRockUnits(String path)
	{
		if (!ensureLoaded())
			return false;
		String text;
		try
		{
			InputStream in = new FileInputStream(path);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the file, which ends the loop; the whole file is
				// held in memory before parsing.
				for (int n; (n = in.read(buffer)) > 0; )
					bytes.write(buffer, 0, n);
				text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "ProjectStore.importRockUnits: " + e);
			return false;
		}

		ArrayList<ArrayList<String>> rows = parseCsv(text);
		// A file with no non-blank rows returns false and leaves the rock units unchanged.
		if (rows.isEmpty())
			return false;
		int nameCol = 0, colourCol = 1, idCol = -1, positionCol = -1, first = 0;
		ArrayList<String> header = rows.get(0);
		// A first row with a "name" column is a header, and the other columns are found by name.
		// Otherwise every row is data, read as name then colour, with no id or position.
		if (column(header, "name") >= 0)
		{
			nameCol = column(header, "name");
			colourCol = column(header, "colour", "color");
			idCol = column(header, "id");
			positionCol = column(header, "position", "order");
			first = 1;
		}
		ArrayList<ArrayList<String>> entries = new ArrayList<>();
		// Rows with an empty name are skipped, so they take no id and no position.
		for (int i = first; i < rows.size(); ++i)
			if (!cell(rows.get(i), nameCol).isEmpty())
				entries.add(rows.get(i));
		if (entries.isEmpty())
			return false;
		if (positionCol >= 0)
		{
			final int col = positionCol;
			// Rows with a missing or non-numeric position sort last. Collections.sort is stable,
			// so equal positions keep their file order.
			Collections.sort(entries, new Comparator<ArrayList<String>>()
			{
				@Override
				public int compare(ArrayList<String> a, ArrayList<String> b)
				{
					return Integer.compare(parseInt(cell(a, col), Integer.MAX_VALUE), parseInt(cell(b, col), Integer.MAX_VALUE));
				}
			});
		}

		// Ids: an existing unit of that name, else the supplied id if no unit or datum has it, else max + 1.
		int count = entries.size();
		int[] ids = new int[count];
		HashSet<Integer> used = new HashSet<>();
		HashSet<Integer> existingIds = new HashSet<>();
		int maxId = 0;
		for (RockUnit ru : rockUnits)
		{
			existingIds.add(ru.id());
			maxId = Math.max(maxId, ru.id());
		}
		for (Loc l : localities)
			for (Dat d : l.data)
			{
				existingIds.add(d.rockUnitId);
				maxId = Math.max(maxId, d.rockUnitId);
			}
		// Example: units 1 Granite and 2 Shale exist and a datum uses 5. Rows Shale id 9, Sand id
		// 5, Clay id 3 give Shale 2, Sand nothing yet (5 is in use), Clay 3, and maxId stays 5.
		for (int i = 0; i < count; ++i)
		{
			String unitName = cell(entries.get(i), nameCol);
			for (RockUnit ru : rockUnits)
				if (orEmpty(ru.getName()).trim().equalsIgnoreCase(unitName) && !used.contains(ru.id()))
				{
					ids[i] = ru.id();
					break;
				}
			if (ids[i] == 0)
			{
				int supplied = parseInt(cell(entries.get(i), idCol), 0);
				if (supplied > 0 && !used.contains(supplied) && !existingIds.contains(supplied))
					ids[i] = supplied;
			}
			if (ids[i] != 0)
			{
				used.add(ids[i]);
				maxId = Math.max(maxId, ids[i]);
			}
		}
		ArrayList<RockUnit> units = new ArrayList<>();
		for (int i = 0; i < count; ++i)
		{
			// In the example Sand now gets 6. Each id handed out here is above every unit, datum
			// and chosen id, so none collide.
			if (ids[i] == 0)
				ids[i] = ++maxId;
			String colour = stripHash(cell(entries.get(i), colourCol));
			// A missing or malformed colour is replaced by ColourUtils.nextColour for the row's
			// index, with any '#' stripped.
			if (!isHexColour(colour))
				colour = stripHash(ColourUtils.nextColour(i));
			units.add(new RockUnit(ids[i], cell(entries.get(i), nameCol), colour));
		}
		// The imported list replaces the whole table, so existing units not named in the file are
		// dropped from it.
		return storeRockUnits(units);
	}
}
