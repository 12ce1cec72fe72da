/*
 * Describes a map symbol: an id, a name, an icon and a plane or line type, plus a visibility flag
 * that Project never passes to the store. A static counter supplies ids. addExistingSymbol sets it
 * to one past each id read, so loading in ascending order leaves it above the largest.
 * createSymbol then hands out the next value.
 */
package com.selvevel.fieldmove.clino.model;

import android.util.SparseArray;

public class Symbol 
{	
	public enum SymbolType
	{
		/**
		 * value is what Project passes to the store; it matches the CPP_ constants below.
		 */
		PLANE(0), LINE(8);
		
		public final int value;
		SymbolType(int cppValue) { value = cppValue; }
	}
	
	public enum Icon
	{
		BEDDING(SymbolType.PLANE),
		OVERTURNED_BEDDING(SymbolType.PLANE),
		FOLIATION(SymbolType.PLANE),
		SECOND_FOLIATION(SymbolType.PLANE),
		JOINT(SymbolType.PLANE),
		NORMAL_FAULT(SymbolType.PLANE),
		REVERSE_FAULT(SymbolType.PLANE),
		STRIKE_SLIP_DEXTRAL_FAULT(SymbolType.PLANE),
		STRIKE_SLIP_SINISTRAL_FAULT(SymbolType.PLANE),
		SYNCLINE(SymbolType.PLANE),
		ANTICLINE(SymbolType.PLANE),
		SYNFORM(SymbolType.PLANE),
		ANTIFORM(SymbolType.PLANE),
		LINEATION(SymbolType.LINE),
		MINERAL(SymbolType.LINE),
		FOLD_AXIS_Z(SymbolType.LINE),
		FOLD_AXIS_S(SymbolType.LINE),
		FOLD_AXIS_M(SymbolType.LINE),
		FOLD_AXIS_ANTICLINE(SymbolType.LINE),
		FOLD_AXIS_SYNCLINE(SymbolType.LINE);

		public final SymbolType type;
		Icon(SymbolType type) { this.type = type; }
	}
	
	/**
	 * Indexes are Icon ordinals, 0 to 19 for the twenty icons.
	 */
	public static Icon icon(int index)
	{
		Icon icon = ICON_MAP.get(index);
		if (icon == null) return Icon.BEDDING; // default value
		return icon;
	}
	
	private static final SparseArray<Icon> ICON_MAP;
	static
	{
		Icon[] array = Icon.values();
		ICON_MAP = new SparseArray<Symbol.Icon>(array.length);
		for (Icon icon : array)
			ICON_MAP.put(icon.ordinal(), icon);
	}
	
	public static final int DEFAULT_PLANE_ID = 1;
	public static final int DEFAULT_LINE_ID = 9;
	public static final int UNDEFINED_SYMBOL_ID = 0;
	
	private static final int CPP_eLINE_VALUE = 8;
	private static final int CPP_ePLANE_VALUE = 0;

	public static Symbol addExistingSymbol(int id, String name, int iconId, int symbolTypeVal, boolean isLocked)
	{
		// Any value but 8 becomes PLANE, so 3 gives PLANE.
		SymbolType type = symbolTypeVal == CPP_eLINE_VALUE ? SymbolType.LINE : SymbolType.PLANE;
		// The counter is overwritten rather than raised, so reading ids 5 then 3 leaves it at 4.
		m_nextId = id + 1; // increment the id so we don't add duplicates later
		return new Symbol(id, name, iconId, type, isLocked);
	}
	
	public static Symbol createSymbol(String name, int iconId, SymbolType symbolType)
	{
		// Before any symbol is read the counter is 0, which equals UNDEFINED_SYMBOL_ID and is
		// refused by Project.addSymbol.
		int id = m_nextId++;
		return new Symbol(id, name, iconId, symbolType, false);
	}

	public final int id;
	public final boolean isLocked;
	
	private String m_name;
	private int m_iconId;
	private Icon m_icon;
	private SymbolType m_symbolType;
	private boolean m_isVisible = true;
	private static int m_nextId = 0;

	private Symbol(int id, String name, int iconId, SymbolType symbolType, boolean isLocked) 
	{
		this.id = id;
		m_name = name;
		// An out-of-range iconId such as 50 gives BEDDING here, while m_iconId keeps 50.
		m_icon = icon(iconId);
		m_iconId = iconId;
		m_symbolType = symbolType;
		this.isLocked = isLocked;
	}
	
	public String name() { return m_name; }
	public void setName(String name) { if (name != null) m_name = name; }
	
	public Icon icon() { return m_icon; } 
	/**
	 * Keeps the id in step with the icon by storing its ordinal.
	 */
	public void setIcon(Icon icon) { m_icon = icon; m_iconId = icon.ordinal(); }
	
	public int iconId() { return m_iconId; }
	
	public SymbolType symbolType() { return m_symbolType; }
	public boolean isVisible() { return m_isVisible; }
	public void setVisible(boolean visible) { m_isVisible = visible; }
	
	public static int iconCount() { return ICON_MAP.size(); }
}
