/*
 * Binds each rock unit from the RockUnitList given to AbsRockUnitAdapter to a row inflated from a
 * caller-supplied layout, showing a colour swatch, the unit name and a checkbox ticked from the
 * unit's visibility. A view holder caches the three child views on the row's tag, so recycled rows
 * skip the lookups. When onDataSetChanged is invoked, it calls notifyDataSetChanged so the list
 * rebinds its rows.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.RockUnitList;

/**
 * This class is used to display an array of RockUnit objects
 */
public class RockUnitMultiSelectListAdapter extends AbsRockUnitAdapter {

	private LayoutInflater m_inflater;
	/**
	 * The layout must contain the ids rock_unit_colour, rock_unit_name and checkbox, or the holder
	 * fields stay null and binding fails.
	 */
	private int m_resourceId;

	/**
	 * Class constructor
	 *
	 * @param context app context
	 * @param rockUnits rock units to display
	 * @param resourceId layout resource id
	 */
	public RockUnitMultiSelectListAdapter(Context context, RockUnitList rockUnits, int resourceId) {
		super(rockUnits);
		m_resourceId = resourceId;
		m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onDataSetChanged() {
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RockUnitViewHolder holder;
		// A null convertView means no recycled row is available, so a row is inflated and its
		// holder built once; passing false leaves attaching the row to the list.
		if (convertView == null) {
			convertView = m_inflater.inflate(m_resourceId, parent, false);

			holder = new RockUnitViewHolder();
			holder.colour = convertView.findViewById(R.id.rock_unit_colour);
			holder.name = convertView.findViewById(R.id.rock_unit_name);
			holder.checkbox = convertView.findViewById(R.id.checkbox);

			convertView.setTag(holder);
		}
		else {
			holder = (RockUnitViewHolder) convertView.getTag();
		}

		RockUnit rockUnit = (RockUnit) getItem(position);

		holder.colour.setBackgroundColor(colourOf(rockUnit, parent.getResources()));
		holder.name.setText(rockUnit.getName());
		// The tick is rewritten on every bind, so a recycled row never keeps the previous unit's
		// state.
		holder.checkbox.setChecked(rockUnit.isVisible());

		return convertView;
	}

	/**
	 * This is a ViewHolder object
	 */
	public static class RockUnitViewHolder {

		public View colour;
		public TextView name;
		public CheckBox checkbox;
	}
}
