/*
 * Lists symbols by id: the id list given at construction sets the count, order and item ids, while
 * each Symbol is looked up in the project that ModelManager returns when the adapter is built.
 * getView inflates the layout for new rows and caches the name, icon and optional lock views in a
 * holder on the row's tag. It then fills those views from the looked-up symbol. Subclasses reuse
 * the inflater, layout id and project fields.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.widget.SymbolView;

import java.util.ArrayList;

/**
 * This class is used to display a symbol list
 */
public class SymbolAdapter extends BaseAdapter {

	/**
	 * The caller's list is kept by reference, so later edits to it show after
	 * notifyDataSetChanged.
	 */
	private final ArrayList<Integer> m_symbolIds;
	protected LayoutInflater m_inflater;
	protected int m_resourceId;
	protected Project m_project;

	/**
	 * Class constructor
	 *
	 * @param context context to use
	 * @param symbolIds ids of the symbols to display
	 * @param resourceId layout for individual items
	 */
	public SymbolAdapter(Context context, final ArrayList<Integer> symbolIds, int resourceId) {
		m_symbolIds = symbolIds;
		// The project is read once here; a different project returned by ModelManager later is not
		// seen by this adapter.
		m_project = ModelManager.INSTANCE.project();
		m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		m_resourceId = resourceId;
	}

	public int getCount() {
		return m_symbolIds.size();
	}

	public Object getItem(int position) {
		return m_project.symbol(m_symbolIds.get(position));
	}

	public long getItemId(int position) {
		// The symbol id doubles as the row id.
		return m_symbolIds.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SymbolViewHolder holder;
		if (convertView == null) {
			convertView = m_inflater.inflate(m_resourceId, parent, false);
			holder = new SymbolViewHolder();

			holder.name = convertView.findViewById(R.id.dataTypeName);
			holder.icon = convertView.findViewById(R.id.symbolView);
			holder.lockIcon = convertView.findViewById(R.id.lockIcon);
			convertView.setTag(holder);
		}
		else
			holder = (SymbolViewHolder) convertView.getTag();

		Symbol symbol = (Symbol) getItem(position);
		holder.name.setText(symbol.name());
		holder.icon.setIcon(symbol.icon());

		// The layout may omit lockIcon, in which case the lookup leaves it null; INVISIBLE rather
		// than GONE keeps the row's spacing the same for locked and unlocked symbols.
		if (holder.lockIcon != null) {
			// display the lock icon if symbol is locked
			holder.lockIcon.setVisibility(symbol.isLocked ? View.VISIBLE : View.INVISIBLE);
		}

		return convertView;
	}

	static class SymbolViewHolder {
		TextView name;
		SymbolView icon;
		ImageView lockIcon;
	}
}
