/*
 * Backs a list view with the units of a RockUnitList, reading the count and each item straight
 * from that list rather than from a copy. Subclasses supply the row views and react to the list's
 * change callbacks.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.RockUnitList;

public abstract class AbsRockUnitAdapter extends BaseAdapter implements RockUnitList.OnRockUnitListChangedListener {

  private RockUnitList m_rockUnits;

  public AbsRockUnitAdapter(RockUnitList units) {
    m_rockUnits = units;
    // Subscribes the adapter to the list's change callbacks as soon as it is built, before any
    // view asks for rows.
    units.addListener(this);
  }

  @Override public int getCount() {
    return m_rockUnits.size();
  }

  @Override public Object getItem(int position) {
    return m_rockUnits.get(position);
  }

  @Override public long getItemId(int position) {
    // Row ids come from the unit's own id rather than from its position in the list.
    return ((RockUnit) getItem(position)).id();
  }

  @Override public abstract View getView(int position, View convertView, ViewGroup parent);

  /** The unit's colour; a colour string that Color.parseColor rejects gives the app's primary colour. */
  public static int colourOf(RockUnit unit, Resources resources) {
    try {
      return Color.parseColor(unit.getColour());
    } catch (IllegalArgumentException e) {
      return resources.getColor(R.color.mve_primary_app_colour);
    }
  }
}
