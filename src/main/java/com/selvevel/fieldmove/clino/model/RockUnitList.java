/*
 * An ArrayList of rock units that tells its registered listeners after each single-item add,
 * insert, set, remove or clear made through it. Bulk methods such as addAll are not overridden and
 * notify no one.
 */
package com.selvevel.fieldmove.clino.model;

import android.util.Log;

import java.util.ArrayList;

public class RockUnitList extends ArrayList<RockUnit>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fills the list through super.add, so building it fires no notifications.
	 */
	public RockUnitList(RockUnit[] units)
	{
		super(units.length);
		for (int i = 0; i < units.length; ++i)
			super.add(units[i]);
	}
	
	@Override
	public boolean add(RockUnit ru)
	{
		boolean superResult = super.add(ru);
		Log.d("com_selvevel_fieldmove_clino","RockUnitList: add(RockUnit unit)");
		notifyListeners();
		return superResult;
	}
	
	@Override
	public void add(int index, RockUnit ru)
	{
		super.add(index,ru);
		notifyListeners();
	}
	
	@Override
	public void clear()
	{
		super.clear();
		notifyListeners();
	}
	
	@Override
	public RockUnit remove(int index)
	{
		RockUnit rockUnit = super.remove(index);
		notifyListeners();
		return rockUnit;
	}
	
	@Override
	public boolean remove(Object object)
	{
		// Listeners are told even when the object was not in the list.
		boolean removed = super.remove(object);
		notifyListeners();
		return removed;
	}
	
	@Override
	public RockUnit set(int index, RockUnit unit)
	{
		RockUnit superResult = super.set(index,unit);
		notifyListeners();
		return superResult;
	}
	
	private ArrayList<OnRockUnitListChangedListener> m_listChangedListeners;
	public interface OnRockUnitListChangedListener { public void onDataSetChanged(); }
	public void addListener(OnRockUnitListChangedListener listener) 
	{ 
		if (m_listChangedListeners == null)
			m_listChangedListeners = new ArrayList<OnRockUnitListChangedListener>();
		
		// A listener already present by equals is not added twice.
		if (!m_listChangedListeners.contains(listener))
			m_listChangedListeners.add(listener);
	}
	
	public void removeListener(OnRockUnitListChangedListener listener) 
	{
		if (m_listChangedListeners == null) return;
		m_listChangedListeners.remove(listener);
	}
	
	private void notifyListeners()
	{
		if (m_listChangedListeners == null || m_listChangedListeners.isEmpty()) return;
		Log.w("com_selvevel_fieldmove_clino", "RockUnitList: notifying " + m_listChangedListeners.size() + " listeners...");
		// Runs the newest listener first; walking backwards lets a listener remove itself in its
		// callback without the loop skipping or overrunning.
		for (int i = m_listChangedListeners.size() - 1; i >= 0; --i)
			m_listChangedListeners.get(i).onDataSetChanged();
	}
}
