/*
 * Shows each symbol with its icon, name and a checkbox ticked from its visibility, while the
 * count, items and ids still come from SymbolAdapter. Its nested holder type hides the parent's,
 * so rows it recycles must have been tagged by this getView.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.widget.SymbolView;

import java.util.ArrayList;

/**
 * this class is used to display a symbol with a checkbox for multi-selection lists. It customises the display of single select lists.
 *
 */
public class SymbolMultiSelectListAdapter extends SymbolAdapter {

	public SymbolMultiSelectListAdapter(Context context, final ArrayList<Integer> symbolIds, int resourceId) {
		super(context, symbolIds, resourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SymbolViewHolder holder;
		if(convertView == null){
			convertView = m_inflater.inflate(m_resourceId, parent, false);
			holder = new SymbolViewHolder();
			holder.icon = convertView.findViewById(R.id.symbolView);
			holder.name = convertView.findViewById(R.id.dataTypeName);
			// The layout must contain a view with the checkbox id.
			holder.checkbox = convertView.findViewById(R.id.checkbox);

			convertView.setTag(holder);
		}
		else
			holder = (SymbolViewHolder) convertView.getTag();

		Symbol symbol = (Symbol) getItem(position);

		holder.icon.setIcon(symbol.icon());
		holder.name.setText(symbol.name());
		// The tick is set on every bind, so a reused row shows the current symbol's state.
		holder.checkbox.setChecked(symbol.isVisible());

		return convertView;
	}

	public static class SymbolViewHolder {
		public SymbolView icon;
		public TextView name;
		public CheckBox checkbox;
	}

}
