package com.selvevel.fieldmove.clino.model;

/**
 * A rock unit of a project: a name and a colour. getColour() gives "#RRGGBB" (or "#AARRGGBB"),
 * getColourDb() the same hex without '#', as Locality stores its colour. Units are equal when
 * their ids are, so units read again from the database still match the cached ones.
 */
public class RockUnit
{
	private static int s_nextId = 1;

	private final int m_id;
	private String m_name;
	private String m_colour;
	private boolean m_isVisible = true;

	public RockUnit(String name, String colour)
	{
		this(s_nextId, name, colour);
	}

	/**
	 * Used by the model layer for units read from the database; keeps later new ids above this one.
	 */
	public RockUnit(int id, String name, String colour)
	{
		m_id = id;
		reserveId(id);
		m_name = name == null ? "" : name;
		setColour(colour);
	}

	/** Keeps later new ids above one that units or data carry. */
	static void reserveId(int id) { s_nextId = Math.max(s_nextId, id + 1); }

	public int id() { return m_id; }

	public String getName() { return m_name; }

	public void setName(String name)
	{
		if (name != null) m_name = name;
	}

	public String getColour() { return "#" + m_colour; }

	public String getColourDb() { return m_colour; }

	public void setColour(String colour)
	{
		colour = colour == null ? "000000" : colour.trim();
		m_colour = colour.startsWith("#") ? colour.substring(1) : colour;
	}

	public boolean isVisible() { return m_isVisible; }

	public void setVisible(boolean visible) { m_isVisible = visible; }

	@Override
	public boolean equals(Object o)
	{
		return o instanceof RockUnit && ((RockUnit) o).m_id == m_id;
	}

	@Override
	public int hashCode() { return m_id; }
}
