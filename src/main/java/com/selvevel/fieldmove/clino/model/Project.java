/*
 * Presents one project, addressed by a handle into ModelRegistry, to the app. Public methods keep
 * Java-side caches of rock units, base maps and symbols. Private methods read and rewrite the
 * ProjectStore under ModelRegistry.LOCK. Caches are filled lazily from copies the store hands
 * back, and most mutators change the cache and the store together, returning the store's answer.
 * List reads go through loadedStore, which loads the project first, while scalar getters and
 * setters use the store as it is.
 */
package com.selvevel.fieldmove.clino.model;

import android.location.Location;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Project
{
	/**
	 * Resolves the id once, at construction, through the registry; a handle with no store gets
	 * ProjectId(0).
	 */
	protected Project(long handle)
	{
		m_nativeHandle = handle;
		id = new ProjectId(id());
	}
	
	private static final String IMAGES = "images";
	
	/**
	 * Key into ModelRegistry for this project's ProjectStore. Each access looks the store up
	 * again, so a removed project makes the accessors return their empty defaults instead of
	 * failing.
	 */
	private final long m_nativeHandle;
	public final ProjectId id;
	
	/**
	 * Lazily built caches, null until their first accessor runs; methods that use a cache without
	 * a null check need that accessor called first.
	 */
	private RockUnitList m_rockUnits;
	private ArrayList<BaseMap> m_baseMaps;
	/**
	 * Keyed by symbol id rather than by position.
	 */
	private SparseArray<Symbol> m_symbols;
	
	/**
	 * With no store, path() is empty, so this yields just the separator followed by images.
	 */
	public String imagesDir() { return path() + File.separator + IMAGES; }
	
	public long nativeHandle() { return m_nativeHandle; }
	/**
	 * The store keeps seconds (see setTimeStamp), so 1500 becomes 1500000 ms.
	 */
	public long timeStampMillis() { return timeStamp() * 1000; }
	
	public Locality locality(LocalityId id) 
	{
		// A zero handle means there is no store or no locality with that hash, and it is mapped to
		// null.
		long locPtr = getLocalityHandleById(id.hash);
		return locPtr == 0 ? null : new Locality(locPtr);
	}
	
	public Locality locality(int index)
	{
		long locPtr = getLocalityHandleByIndex(index);
		return locPtr == 0 ? null : new Locality(locPtr);
	}
	
	public Locality createLocality(LocalityId id)
	{
		// Goes to the store as it is, without loading the project first.
		long locHandle = createLocalityHandle(id.hash);
		return new Locality(locHandle);
	}
	
	public boolean localityExists(LocalityId id) { return localityExists(id.hash); }
	public boolean removeLocality(LocalityId id) { return removeLocalityById(id.hash); }
	public boolean removeLocality(int index)
	{
		return removeLocalityByIndex(index);
	}
	
	/**
	 * Loads each locality before asking for its data count, then collects every datum into a
	 * HashSet, so data that are equal under Datum's equals appear once.
	 */
	public Set<Datum> dataSet()
	{
		HashSet<Datum> set = new HashSet<Datum>();
		int localityCount = localityCount();
		for (int i = 0; i < localityCount; ++i)
		{
			Locality loc = locality(i);
			loc.load();
			int dataCount = loc.dataCount();
			for (int j = 0; j < dataCount; ++j)
				set.add(loc.datum(j));
		}
		
		return set;
	}
	
	/**
	 * Builds the cache from a fresh copy of the store's units on first use; later calls return the
	 * same list, so registered listeners stay attached.
	 */
	public RockUnitList rockUnits()
	{
		if (m_rockUnits == null)
			m_rockUnits = new RockUnitList(rockUnitArray());
		return m_rockUnits;
	}
	
	public RockUnit rockUnitByIndex(int index)
	{
		if (m_rockUnits == null)
			m_rockUnits = new RockUnitList(rockUnitArray());
		return m_rockUnits.get(index);
	}
	
	/**
	 * Linear search of the cache by id; null when no unit matches.
	 */
	public RockUnit rockUnitById(int id)
	{
		if (m_rockUnits == null)
			m_rockUnits = new RockUnitList(rockUnitArray());
		for (RockUnit ru : m_rockUnits)
			if (ru.id() == id)
				return ru;
		return null;
	}
	
	/**
	 * The cached list changes first, whatever the store answers; the return value reports only the
	 * store, which refuses a duplicate id.
	 */
	public boolean addRockUnit(RockUnit ru)
	{
		if (m_rockUnits == null) rockUnits();
		m_rockUnits.add(ru);						// add to java list
		return addRockUnit(ru.id(), ru.getName(), ru.getColourDb());// add to native list 
	}
	
	public boolean importRockUnits(File unitsFile)
	{
		// Only a successful import refreshes the cache, through a clear and one add per unit, each
		// of which notifies the list's listeners.
		boolean result = importRockUnits(unitsFile.getAbsolutePath());
		if (result)
		{
			if (m_rockUnits == null) rockUnits();
			m_rockUnits.clear();
			for (RockUnit ru : rockUnitArray())
				m_rockUnits.add(ru);
		}

		return result;
	}
	
	/**
	 * ArrayList.add throws for a location outside 0..size, so such a call fails on the cache
	 * before reaching the store, which would clamp it.
	 */
	public boolean insertRockUnit(int location,RockUnit ru)
	{
		if (m_rockUnits == null) rockUnits();
		m_rockUnits.add(location,ru);						// add to java list
		return insertRockUnit(location, ru.id(), ru.getName(), ru.getColourDb());// add to native list 
	}
	
	public RockUnit removeRockUnit(int index)
	{
		if (m_rockUnits == null) rockUnits();
		// The cache loses the unit even if the store then refuses, and the result is null in that
		// case.
		RockUnit ru = m_rockUnits.remove(index); // save a reference to it
		if (nativeRemoveRockUnit(index))         // remove from project
			return ru;
		return null;
	}
	
	public boolean removeRockUnit(RockUnit ru)
	{
		if (m_rockUnits == null) rockUnits();
		// indexOf matches by equals, and the cache index is taken to be the store index.
		int index = m_rockUnits.indexOf(ru);
		if (index == -1) return false;
		return removeRockUnit(index) != null;
	}
	
	public boolean setRockUnit(int index, RockUnit ru)
	{
		// As with insert, the cache is set before the store is asked.
		if (m_rockUnits == null) rockUnits();
		m_rockUnits.set(index, ru);
		return setRockUnit(index, ru.id(), ru.getName(), ru.getColourDb());
	}
	
	/**
	 * Replaces only the store's list; m_rockUnits keeps its entries and its listeners are not
	 * told.
	 */
	public boolean setRockUnits(List<RockUnit> rockUnits)
	{
		return setRockUnits(rockUnits.toArray());
	}
	
	/**
	 * Both need m_rockUnits built first, for example by rockUnits(), since the field is used
	 * without a null check.
	 */
	public void addRockUnitListChangedListener(RockUnitList.OnRockUnitListChangedListener listener) { m_rockUnits.addListener(listener); }
	public void removeRockUnitListChangedListener(RockUnitList.OnRockUnitListChangedListener listener) { m_rockUnits.removeListener(listener); }
	
	public ArrayList<BaseMap> baseMaps() 
	{
		// Copies the store's maps once; later calls return the same list, which addBaseMap and
		// removeBaseMap keep in step with the store.
		if (m_baseMaps == null)
		{
			BaseMap[] innerMaps = baseMapArray();
			m_baseMaps = new ArrayList<BaseMap>(innerMaps.length);
			for (int i = 0; i < innerMaps.length; ++i)
			{
				m_baseMaps.add(innerMaps[i]);
			}
			
			// a lone "Device Maps" entry is dropped
			if (m_baseMaps.size() == 1)
			{
				BaseMap map = m_baseMaps.get(0);
				// removeBaseMap looks the map up in m_baseMaps, so the field has to be assigned
				// before this check; the call also deletes the entry from the store.
				if (map.name.contentEquals("Device Maps")) removeBaseMap(map);
			}
		}
		
		return m_baseMaps;
	}
	
	/**
	 * Needs baseMaps() called first. When the new map is active, the store clears the flag of the
	 * other maps, but the cached BaseMap objects keep their own flags.
	 */
	public boolean addBaseMap(BaseMap map) 
	{ 
		boolean success = addBaseMap(map.name, map.path, map.isActive());
		if (success)
			m_baseMaps.add(map);
			
		return success;
	}
	
	public boolean removeBaseMap(BaseMap map) 
	{ 
		// The position in the cache is used as the store index, so both lists must stay in the
		// same order.
		int index = m_baseMaps.indexOf(map);
		if (index == -1) return false;
		boolean result = removeBaseMap(index);
		if (result)
			m_baseMaps.remove(map);
		
		return result;
	}
	
	/**
	 * Returns the first cached map flagged active. Failing that, the first map is flagged on the
	 * Java object only, without setActiveMap(int), so the store is unchanged. Null when there are
	 * no maps.
	 */
	public BaseMap activeMap() 
	{ 
		if (m_baseMaps == null) baseMaps();
		for (BaseMap map : m_baseMaps)
		{
			if (map.isActive())
				return map;
		}
		
		if (m_baseMaps.size() > 0)
		{
			BaseMap map = m_baseMaps.get(0);
			map.setActive(true);
			return map;
		}
		
		return null;
	}
	
	/**
	 * Needs baseMaps() called first. Flags the maps equal to the argument and clears the rest; the
	 * store is told once per match, and with no match only the cached flags are cleared.
	 */
	public void setActiveMap(BaseMap map) 
	{ 
		int length = m_baseMaps.size();
		for (int i = 0; i < length; ++i)
		{
			BaseMap curMap = m_baseMaps.get(i);
			if (curMap.equals(map))
			{
				curMap.setActive(true);
				setActiveMap(i);
			}
			else
				curMap.setActive(false);
		}
	}
	
	/**
	 * Averages latitude and longitude over all localities: (10, 20) and (12, 24) give (11, 22).
	 * With no localities both sums are divided by zero and the result is NaN.
	 */
	public Location projectCenter()
	{
		Location loc = new Location("passive");
		this.load();
		double count = localityCount();
		double x = 0;
		double y = 0;
		for (int i = 0; i < count; ++i)
		{
			Locality l = this.locality(i);
			x += l.latitude();
			y += l.longitude();
		}
		loc.setLatitude(x / count);
		loc.setLongitude(y / count);
		return loc;
	}
	
	/**
	 * Built once from symbolArray, which also resets Symbol's next id.
	 */
	public SparseArray<Symbol> symbols()
	{
		if (m_symbols == null)
		{
			Symbol[] syms = symbolArray();
			m_symbols = new SparseArray<Symbol>(syms.length);
			for (int i = 0; i < syms.length; ++i)
			{
				Symbol sym = syms[i];
				m_symbols.put(sym.id, sym);
			}
		}
		
		return m_symbols;
	}
	
	public Symbol symbol(int id)
	{
		if (m_symbols == null) symbols();
		// SparseArray.get gives null for an unknown id.
		return m_symbols.get(id);
	}
	
	/**
	 * The store is asked first and the cache changes only on success; the store refuses ids of
	 * zero or less and ids it already has.
	 */
	public boolean addSymbol(Symbol sym)
	{
		if (m_symbols == null) symbols();
		boolean result = addSymbol(sym.id, sym.name(), sym.iconId(), sym.symbolType().value);
		if (result)
			m_symbols.put(sym.id, sym);
		return result;
	}
	
	public boolean removeSymbol(Symbol sym)
	{
		if (m_symbols == null) symbols();
		if (m_symbols.get(sym.id) == null) // unknown symbols are not passed to native code
			return false;
		boolean result = removeSymbol(sym.id);
		if (result)
			m_symbols.remove(sym.id);
		
		return result;
	}
	
	public boolean modifySymbol(Symbol sym)
	{
		if (m_symbols == null) symbols();
		if (m_symbols.get(sym.id) == null) // unknown symbols are not passed to native code
			return false;
		// The cache entry is not replaced here; only the store record changes.
		return modifySymbol(sym.id, sym.name(), sym.iconId(), sym.symbolType().value);
	}
	
	// The model layer in place of the former native functions; each entry point takes the one
	// lock of ModelRegistry. A removed project (or handle 0) answers "", 0 or false.
	private ProjectStore store() { return ModelRegistry.project(m_nativeHandle); }
	
	/**
	 * Null both when there is no store and when ensureLoaded reports failure; methods that read
	 * lists use this, so they load on demand.
	 */
	private ProjectStore loadedStore()
	{
		ProjectStore p = store();
		return p != null && p.ensureLoaded() ? p : null;
	}
	
	private int id()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p == null ? 0 : p.id; }
	}
	
	public void upgradeProjectIfRequired()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); if (p != null) p.upgrade(); }
	}
	
	public boolean isUpgradeRequired()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p != null && p.isUpgradeRequired(); }
	}
	
	public boolean exportToCSV()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p != null && p.exportCsv(); }
	}
	
	/**
	 * The locality base name, a space and the number, e.g. "Locality 3"; just the number when the
	 * base name is empty.
	 */
	public String formattedLocalityName(int localityIndex)
	{
		String baseName = localityBaseName();
		return baseName.isEmpty() ? Integer.toString(localityIndex) : baseName + " " + localityIndex;
	}
	
	private boolean importRockUnits(String unitsPath)
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p != null && p.importRockUnits(unitsPath); }
	}
	
	public boolean load()
	{
		// True only when the store exists and ensureLoaded succeeds.
		synchronized (ModelRegistry.LOCK) { return loadedStore() != null; }
	}
	
	public long projectSize()
	{
		// Measured on the project directory by ProjectStore.size; 0 with no store.
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p == null ? 0 : ProjectStore.size(p.dir); }
	}
	
	public int localityCount()
	{
		// Loads the project if needed, so the count is never read from a store that failed to
		// load.
		synchronized (ModelRegistry.LOCK) { ProjectStore p = loadedStore(); return p == null ? 0 : p.localities.size(); }
	}
	
	/**
	 * Looks up by hash without loading the project first, unlike the index-based lookup below.
	 */
	private long getLocalityHandleById(String hash)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = store();
			ProjectStore.Loc l = p == null ? null : p.findLocality(hash);
			return l == null ? 0 : l.handle;
		}
	}
	
	private long getLocalityHandleByIndex(int index)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			// Out-of-range indexes, negative ones included, give 0 rather than throwing.
			return p == null || index < 0 || index >= p.localities.size() ? 0 : p.localities.get(index).handle;
		}
	}
	
	private long createLocalityHandle(String hash)
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p == null ? 0 : p.createLocality(hash); }
	}
	
	private boolean localityExists(String hash)
	{
		return getLocalityHandleById(hash) != 0;
	}
	
	private boolean removeLocalityById(String hash)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = store();
			ProjectStore.Loc l = p == null ? null : p.findLocality(hash);
			// p is non-null whenever l is, so the removal is reached only with a store.
			return l != null && p.removeLocality(l);
		}
	}
	
	private boolean removeLocalityByIndex(int index)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			return p != null && index >= 0 && index < p.localities.size() && p.removeLocality(p.localities.get(index));
		}
	}
	
	/**
	 * Returns new RockUnit objects, so editing a cached unit leaves the store's list alone; an
	 * empty array when the project cannot be loaded.
	 */
	private RockUnit[] rockUnitArray()
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			if (p == null)
				return new RockUnit[0];
			RockUnit[] units = new RockUnit[p.rockUnits.size()];
			for (int i = 0; i < units.length; ++i)
			{
				RockUnit ru = p.rockUnits.get(i);
				units[i] = new RockUnit(ru.id(), ru.getName(), ru.getColourDb());
			}
			return units;
		}
	}
	
	private boolean addRockUnit(int id, String name, String colour)
	{
		// insertRockUnit clamps Integer.MAX_VALUE to the list size, so the unit is appended: with
		// 3 units it lands at index 3.
		return insertRockUnit(Integer.MAX_VALUE, id, name, colour);
	}
	
	private boolean insertRockUnit(int location, int id, String name, String colour)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			if (p == null || p.hasRockUnit(id))
				return false;
			// Builds the new list on a copy and passes the whole list to storeRockUnits, whose
			// result is returned.
			ArrayList<RockUnit> units = new ArrayList<RockUnit>(p.rockUnits);
			// Clamps the position to 0..size, so -2 gives 0 and 7 with 3 units gives 3. Null names
			// become empty, and the colour goes through stripHash.
			units.add(Math.max(0, Math.min(location, units.size())),
				new RockUnit(id, ProjectStore.orEmpty(name), ProjectStore.stripHash(colour)));
			return p.storeRockUnits(units);
		}
	}
	
	/**
	 * Data that name the removed unit keep its id; the reorder path inserts the unit again.
	 */
	private boolean nativeRemoveRockUnit(int index)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			if (p == null || index < 0 || index >= p.rockUnits.size())
				return false;
			ArrayList<RockUnit> units = new ArrayList<RockUnit>(p.rockUnits);
			units.remove(index);
			return p.storeRockUnits(units);
		}
	}
	
	private boolean setRockUnit(int index, int id, String name, String colour)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			if (p == null || index < 0 || index >= p.rockUnits.size())
				return false;
			ArrayList<RockUnit> units = new ArrayList<RockUnit>(p.rockUnits);
			// No duplicate-id check here, unlike insertRockUnit.
			units.set(index, new RockUnit(id, ProjectStore.orEmpty(name), ProjectStore.stripHash(colour)));
			return p.storeRockUnits(units);
		}
	}
	
	/**
	 * All or nothing: a non-RockUnit entry or a repeated id returns false before anything is
	 * stored, so ids 2, 5, 2 stop at the second 2. An empty array stores an empty list.
	 */
	private boolean setRockUnits(Object[] rockUnits)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			if (p == null)
				return false;
			ArrayList<RockUnit> units = new ArrayList<RockUnit>();
			HashSet<Integer> ids = new HashSet<Integer>();
			for (Object object : rockUnits)
			{
				if (!(object instanceof RockUnit) || !ids.add(((RockUnit) object).id()))
					return false;
				RockUnit ru = (RockUnit) object;
				units.add(new RockUnit(ru.id(), ProjectStore.orEmpty(ru.getName()), ProjectStore.stripHash(ru.getColourDb())));
			}
			return p.storeRockUnits(units);
		}
	}
	
	/**
	 * Makes new BaseMap objects on each call, carrying the stored name, path and active flag.
	 */
	private BaseMap[] baseMapArray()
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			if (p == null)
				return new BaseMap[0];
			BaseMap[] maps = new BaseMap[p.baseMaps.size()];
			for (int i = 0; i < maps.length; ++i)
			{
				ProjectStore.MapRec map = p.baseMaps.get(i);
				maps[i] = new BaseMap(map.name, map.path, map.active);
			}
			return maps;
		}
	}
	
	private boolean addBaseMap(String name, String path, boolean active)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			if (p == null)
				return false;
			ArrayList<ProjectStore.MapRec> maps = new ArrayList<ProjectStore.MapRec>();
			for (ProjectStore.MapRec map : p.baseMaps)
			{
				// A path that is already stored refuses the whole add; the comparison is made
				// after null becomes empty.
				if (map.path.equals(ProjectStore.orEmpty(path)))
					return false;
				// An active new map clears the others: with A active, adding an active B leaves
				// only B active, while adding an inactive C keeps A active.
				maps.add(new ProjectStore.MapRec(map.name, map.path, map.active && !active));
			}
			maps.add(new ProjectStore.MapRec(ProjectStore.orEmpty(name), ProjectStore.orEmpty(path), active));
			return p.storeBaseMaps(maps);
		}
	}
	
	private boolean removeBaseMap(int index)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			if (p == null || index < 0 || index >= p.baseMaps.size())
				return false;
			ArrayList<ProjectStore.MapRec> maps = new ArrayList<ProjectStore.MapRec>(p.baseMaps);
			maps.remove(index);
			return p.storeBaseMaps(maps);
		}
	}
	
	private boolean setActiveMap(int index)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			if (p == null || index < 0 || index >= p.baseMaps.size())
				return false;
			ArrayList<ProjectStore.MapRec> maps = new ArrayList<ProjectStore.MapRec>();
			for (int i = 0; i < p.baseMaps.size(); ++i)
			{
				ProjectStore.MapRec map = p.baseMaps.get(i);
				// Rebuilds every record so that only the chosen index is active.
				maps.add(new ProjectStore.MapRec(map.name, map.path, i == index));
			}
			return p.storeBaseMaps(maps);
		}
	}
	
	public long getStereoNetPlotHandle() { return com.selvevel.fieldmove.clino.widget.StereoNet.plotHandle(m_nativeHandle); }
	public long getSymbolPainterHandle() { return com.selvevel.fieldmove.clino.widget.SymbolPainter.painterHandle(m_nativeHandle); }
	
	public double lastLatitude()
	{
		// Plain reads from the store down to localityBaseName; they give 0 or an empty string when
		// there is no store.
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p == null ? 0 : p.lastLatitude; }
	}
	
	public double lastLongitude()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p == null ? 0 : p.lastLongitude; }
	}
	
	public long timeStamp()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p == null ? 0 : p.timeStamp; }
	}
	
	public float declination()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p == null ? 0 : p.declination; }
	}
	
	public String description()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p == null ? "" : p.description; }
	}
	
	public void setName(String name)
	{
		// The setters down to setLastLongitude change the store in memory only, with null text
		// stored as empty; writeProject runs only through sync() or setLocalityBaseName.
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); if (p != null) p.name = ProjectStore.orEmpty(name); }
	}
	
	public void setRegion(String region)
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); if (p != null) p.region = ProjectStore.orEmpty(region); }
	}
	
	/**
	 * Stored as given: the time stamp is in seconds.
	 */
	public void setTimeStamp(long timeStamp)
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); if (p != null) p.timeStamp = timeStamp; }
	}
	
	public void setDeclination(float declination)
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); if (p != null) p.declination = declination; }
	}
	
	public void setDescription(String description)
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); if (p != null) p.description = ProjectStore.orEmpty(description); }
	}
	
	public void setLastLatitude(double latitude)
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); if (p != null) p.lastLatitude = latitude; }
	}
	
	public void setLastLongitude(double longitude)
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); if (p != null) p.lastLongitude = longitude; }
	}
	
	/**
	 * Stored trimmed and persisted at once; null is refused.
	 */
	public boolean setLocalityBaseName(String baseName)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = store();
			if (p == null || baseName == null)
				return false;
			p.localityBaseName = baseName.trim();
			return p.writeProject();
		}
	}
	
	public boolean sync()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p != null && p.writeProject(); }
	}
	
	/**
	 * Lists are written as they change, so nothing is pending; handles stay valid.
	 */
	public boolean unload()
	{
		synchronized (ModelRegistry.LOCK) { return store() != null; }
	}
	
	public String name()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p == null ? "" : p.name; }
	}
	
	public String region()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p == null ? "" : p.region; }
	}
	
	public String path()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p == null ? "" : p.dir.getPath(); }
	}
	
	public String localityBaseName()
	{
		synchronized (ModelRegistry.LOCK) { ProjectStore p = store(); return p == null ? "" : p.localityBaseName; }
	}
	
	/**
	 * In ascending id order through Symbol.addExistingSymbol, which leaves Symbol's next id above
	 * the largest.
	 */
	private Symbol[] symbolArray()
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			if (p == null)
				return new Symbol[0];
			ArrayList<Symbol> syms = new ArrayList<Symbol>();
			for (ProjectStore.SymRec sym : p.symbols.values())
				syms.add(Symbol.addExistingSymbol(sym.id, sym.name, sym.icon, sym.type, sym.locked));
			return syms.toArray(new Symbol[syms.size()]);
		}
	}
	private boolean addSymbol(int id, String name, int iconId, int symbolTypeVal)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			// Ids of zero or less are refused, which covers UNDEFINED_SYMBOL_ID and a Symbol made
			// by createSymbol before any symbols were read.
			if (p == null || id <= 0 || p.symbols.containsKey(id))
				return false;
			ProjectStore.SymRec sym = new ProjectStore.SymRec(id, ProjectStore.orEmpty(name), iconId, symbolTypeVal, false);
			// The in-memory map changes only after storeSymbol succeeds, and new records start
			// unlocked.
			if (!p.storeSymbol(sym, true))
				return false;
			p.symbols.put(id, sym);
			return true;
		}
	}
	
	/**
	 * Locked symbols and the defaults 1 and 9 stay; data of a removed symbol go to 1 or 9.
	 */
	private boolean removeSymbol(int id)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			if (p == null || id == Symbol.DEFAULT_PLANE_ID || id == Symbol.DEFAULT_LINE_ID)
				return false;
			ProjectStore.SymRec sym = p.symbols.get(id);
			// An unknown id, a locked symbol or a refusal by the store gives false.
			return sym != null && !sym.locked && p.removeSymbol(id);
		}
	}
	
	private boolean modifySymbol(int id, String name, int iconId, int symbolTypeVal)
	{
		synchronized (ModelRegistry.LOCK)
		{
			ProjectStore p = loadedStore();
			ProjectStore.SymRec sym = p == null ? null : p.symbols.get(id);
			if (sym == null)
				return false;
			// Keeps the stored locked flag, so this path cannot change it.
			ProjectStore.SymRec changed = new ProjectStore.SymRec(id, ProjectStore.orEmpty(name), iconId, symbolTypeVal, sym.locked);
			if (!p.storeSymbol(changed, false))
				return false;
			p.symbols.put(id, changed);
			return true;
		}
	}
}
