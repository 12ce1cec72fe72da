/*
 * Shows a RockUnitList as rows of unit names, each row painted in that unit's colour. Change
 * callbacks from the list are passed on as notifyDataSetChanged so the view redraws.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.RockUnitList;

public class EditRockUnitAdapter extends AbsRockUnitAdapter {

  private final int m_resource = R.layout.edit_unit_list_activity__rock_unit_item;
  private LayoutInflater m_inflater;
  private Context m_context;

  public EditRockUnitAdapter(RockUnitList units, Context context) {
    super(units);
    m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    m_context = context;
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    // Only a fresh row is inflated. A recycled row is reused, and the name lookup runs on every
    // call because no holder is cached.
    if (convertView == null) {
      convertView = m_inflater.inflate(R.layout.edit_unit_list_activity__rock_unit_item, parent, false);
    }

    RockUnit unit = (RockUnit) getItem(position);

    ((TextView) convertView.findViewById(R.id.unit_name)).setText(unit.getName());

    // Falls back to the app's primary colour when the unit's colour string cannot be parsed.
    convertView.setBackgroundColor(colourOf(unit, m_context.getResources()));

    return convertView;
  }

  @Override public void onDataSetChanged() {
    notifyDataSetChanged();
  }
}
