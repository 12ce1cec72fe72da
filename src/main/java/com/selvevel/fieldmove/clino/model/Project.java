package com.selvevel.fieldmove.clino.model;

import android.location.Location;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Java view of a native project reached through m_nativeHandle. Rock units, base maps and symbols
 * are cached on first use, and each mutator below updates both the cache and the native list.
 */
public class Project
{
	/**
	 * The handle is assigned first, then id is built from the native id() call.
	 */
	protected Project(long handle)
	{
		m_nativeHandle = handle;
		id = new ProjectId(id());
	}
	
	private static final String IMAGES = "images";
	
	private final long m_nativeHandle;
	public final ProjectId id;
	
	private RockUnitList m_rockUnits;
	private ArrayList<BaseMap> m_baseMaps;
	private SparseArray<Symbol> m_symbols;
	
	public String imagesDir() { return path() + File.separator + IMAGES; }
	
	public long nativeHandle() { return m_nativeHandle; }
	/**
	 * Converts seconds to milliseconds in long arithmetic, e.g. 1,600,000,000 s becomes
	 * 1,600,000,000,000 ms.
	 */
	public long timeStampMillis() { return timeStamp() * 1000; }
	
	/**
	 * Returns null when the native lookup gives handle 0.
	 */
	public Locality locality(LocalityId id) 
	{
		long locPtr = getLocalityHandleById(id.hash);
		return locPtr == 0 ? null : new Locality(locPtr);
	}
	
	/**
	 * Returns null when the native lookup gives handle 0.
	 */
	public Locality locality(int index)
	{
		long locPtr = getLocalityHandleByIndex(index);
		return locPtr == 0 ? null : new Locality(locPtr);
	}
	
	public Locality createLocality(LocalityId id)
	{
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
	 * Each locality is loaded before its data is read. Datums that are equal under Datum's equals
	 * appear once, and a project with no localities yields an empty set.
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
	 * Built once from the native array. Later changes must go through this class so the cache and
	 * the native list stay matched.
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
	 * The Java list changes first, so listeners fire before the native add. The result reports
	 * only the native call.
	 */
	public boolean addRockUnit(RockUnit ru)
	{
		if (m_rockUnits == null) rockUnits();
		m_rockUnits.add(ru);						// add to java list
		return addRockUnit(ru.id(), ru.getName(), ru.getColourDb());// add to native list 
	}
	
	/**
	 * On success the cache is refilled from native with clear() plus one add() per unit, so
	 * importing 5 units notifies listeners 6 times. On failure the cache is left as it was.
	 */
	public boolean importRockUnits(File unitsFile)
	{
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
	
	public boolean insertRockUnit(int location,RockUnit ru)
	{
		if (m_rockUnits == null) rockUnits();
		m_rockUnits.add(location,ru);						// add to java list
		return insertRockUnit(location, ru.id(), ru.getName(), ru.getColourDb());// add to native list 
	}
	
	/**
	 * The cached entry is removed before the native call. A null result means the native removal
	 * returned false.
	 */
	public RockUnit removeRockUnit(int index)
	{
		if (m_rockUnits == null) rockUnits();
		RockUnit ru = m_rockUnits.remove(index); // save a reference to it
		if (nativeRemoveRockUnit(index))         // remove from project
			return ru;
		return null;
	}
	
	/**
	 * Matched by RockUnit.equals. A unit that is not in the list returns false without any native
	 * call.
	 */
	public boolean removeRockUnit(RockUnit ru)
	{
		if (m_rockUnits == null) rockUnits();
		int index = m_rockUnits.indexOf(ru);
		if (index == -1) return false;
		return removeRockUnit(index) != null;
	}
	
	public boolean setRockUnit(int index, RockUnit ru)
	{
		if (m_rockUnits == null) rockUnits();
		m_rockUnits.set(index, ru);
		return setRockUnit(index, ru.id(), ru.getName(), ru.getColourDb());
	}
	
	public boolean setRockUnits(List<RockUnit> rockUnits)
	{
		return setRockUnits(rockUnits.toArray());
	}
	
	/**
	 * Both listener methods use the cached list directly, so rockUnits() must have run first.
	 */
	public void addRockUnitListChangedListener(RockUnitList.OnRockUnitListChangedListener listener) { m_rockUnits.addListener(listener); }
	public void removeRockUnitListChangedListener(RockUnitList.OnRockUnitListChangedListener listener) { m_rockUnits.removeListener(listener); }
	
	public ArrayList<BaseMap> baseMaps() 
	{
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
				// Removal goes through removeBaseMap, so native index 0 is removed too, and the
				// cache drops the entry only if that succeeds.
				if (map.name.contentEquals("Device Maps")) removeBaseMap(map);
			}
		}
		
		return m_baseMaps;
	}
	
	/**
	 * Needs baseMaps() to have run. The cache gains the map only after the native add succeeds.
	 */
	public boolean addBaseMap(BaseMap map) 
	{ 
		boolean success = addBaseMap(map.name, map.path, map.isActive());
		if (success)
			m_baseMaps.add(map);
			
		return success;
	}
	
	/**
	 * Needs baseMaps() to have run. The cache loses the map only when the native removal at that
	 * index succeeds.
	 */
	public boolean removeBaseMap(BaseMap map) 
	{ 
		int index = m_baseMaps.indexOf(map);
		if (index == -1) return false;
		boolean result = removeBaseMap(index);
		if (result)
			m_baseMaps.remove(map);
		
		return result;
	}
	
	/**
	 * The first active map wins. If none is active, map 0 is flagged active on the Java object
	 * only, without a native setActiveMap call. An empty list returns null.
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
	 * Every entry equal to map becomes active and is sent to native by index, and all others are
	 * cleared. A map not in the list leaves every entry inactive and skips the native call. Needs
	 * baseMaps() to have run.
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
	 * Plain mean of the locality coordinates, e.g. (10, 20) and (30, 40) give (20, 30). Because
	 * count is a double, no localities gives 0/0, which is NaN.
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
	 * Keyed by symbol id. If an id repeats, the last symbol with that id is kept.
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
		return m_symbols.get(id);
	}
	
	/**
	 * The symbol is cached only after the native add succeeds.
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
		boolean result = modifySymbol(sym.id, sym.name(), sym.iconId(), sym.symbolType().value);
		return result;
	}
	
	// native functions
	private native int id();
	
	public native void upgradeProjectIfRequired();
	public native boolean isUpgradeRequired();
	
	public native boolean exportToCSV();
	
	public native String formattedLocalityName(int localityIndex);
	
	private native boolean importRockUnits(String unitsPath);
	
	public native boolean load();
	public native long projectSize();
	public native int localityCount();
	private native long getLocalityHandleById(String hash);
	private native long getLocalityHandleByIndex(int index);
	private native long createLocalityHandle(String hash);
	private native boolean localityExists(String hash);
	private native boolean removeLocalityById(String hash);
	private native boolean removeLocalityByIndex(int index);
	
	private native RockUnit[] rockUnitArray();
	private native boolean addRockUnit(int id, String name, String colour);
	private native boolean insertRockUnit(int location, int id, String name, String colour);
	private native boolean nativeRemoveRockUnit(int index);
	private native boolean setRockUnit(int index, int id, String name, String colour);
	private native boolean setRockUnits(Object[] rockUnits);
	
	private native BaseMap[] baseMapArray();
	private native boolean addBaseMap(String name, String path, boolean active);
	private native boolean removeBaseMap(int index);
	private native boolean setActiveMap(int index);
	
	public long getStereoNetPlotHandle() { return com.selvevel.fieldmove.clino.widget.StereoNet.plotHandle(m_nativeHandle); }
	public long getSymbolPainterHandle() { return com.selvevel.fieldmove.clino.widget.SymbolPainter.painterHandle(m_nativeHandle); }
	public native double lastLatitude();
	public native double lastLongitude();
	public native long timeStamp();
	public native float declination();
	public native String description();
	
	public native void setName(String name);
	public native void setRegion(String region);
	public native void setTimeStamp(long timeMsec);
	public native void setDeclination(float declination);
	public native void setDescription(String description);
	public native void setLastLatitude(double latitude);
	public native void setLastLongitude(double longitude);
	public native boolean setLocalityBaseName(String baseName);
	
	public native boolean sync();
	public native boolean unload();
	public native String name();
	public native String region();
	public native String path();
	public native String localityBaseName();
	
	private native Symbol[] symbolArray();
	/**
	 * symbolTypeVal is SymbolType.value, which is 0 for planes and 8 for lines.
	 */
	private native boolean addSymbol(int id, String name, int iconId, int symbolTypeVal);
	private native boolean removeSymbol(int id);
	private native boolean modifySymbol(int id, String name, int iconId, int symbolTypeVal);
}
