package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.selvevel.fieldmove.clino.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A compound adapter. This adapter has section header views, and then item views for each section. Each added adapter
 * essentially has a section on the list view, with its section object as the section header.
 */
public class SeparatedListAdapter<T> extends BaseAdapter {

	/**
	 * LinkedHashMap keeps insertion order, which is the on-screen section order. Section keys must
	 * be distinct, since the map keeps one entry per key while headers keeps every add.
	 */
	public final Map<T, Adapter> sections = new LinkedHashMap<T, Adapter>();
	public final ArrayAdapter<T> headers;
	public final static int TYPE_SECTION_HEADER = 0;
	private boolean m_headersAreEnabled = false;

	/**
	 * Class constructor
	 *
	 * @param context context to use
	 */
	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<T>(context, R.layout.home_activity__data_type_header);
	}

	/**
	 * Class constructor
	 *
	 * @param context           context to use
	 * @param headerId          id of the header layout resource
	 * @param headerTextViewId  id of the text view used for headers
	 */
	public SeparatedListAdapter(Context context, int headerId, int headerTextViewId) {
		headers = new ArrayAdapter<T>(context, headerId, headerTextViewId);
	}

	/**
	 * Class constructor
	 *
	 * @param context context to use
	 * @param headerAdapter array adapter to use for display section headings
	 */
	public SeparatedListAdapter(Context context, ArrayAdapter<T> headerAdapter) {
		headers = headerAdapter;
	}

	/**
	 * Add adapter to display data for particular object
	 *
	 * @param section section heading to use
	 * @param adapter assigned adapter to use
	 */
	public void addSection(T section, Adapter adapter) {
		// Headers and sections are added together so a header's index matches its section's
		// position in the map.
		headers.add(section);
		sections.put(section, adapter);
	}

	/**
	 * Whether section headers are enabled or not. If not, they can't be selected in the list.
	 * headersAreEnabled  true to enable section headers, false to disable them
	 */
	public void setHeadersEnabled(boolean headersAreEnabled) {
		m_headersAreEnabled = headersAreEnabled;
	}

	/*
	* (non-Javadoc)
	* @See android.widget.Adapter#getItem(int)
	*/
	@Override
	public Object getItem(int position) {
		for (T section : sections.keySet()) {
			Adapter adapter = sections.get(section);
			// Size counts the header row. With sections of 2 and 3 items, position 0 is header A,
			// 1–2 are its items, 3 is header B and 4–6 are its items, for a total of 7.
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if (position == 0)
				return section;
			if (position < size)
				return adapter.getItem(position - 1);

			// otherwise jump into next section
			position -= size;
		}
		// A position past the last section yields null.
		return null;
	}

	/*
	* (non-Javadoc)
	* @See android.widget.Adapter#getCount()
	*/
	@Override
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (Adapter adapter : sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	/*
	* (non-Javadoc)
	* @See android.widget.Adapter#getViewTypeCount()
	*/
	@Override
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		// Slot 0 is for headers, then each section's types in turn.
		for (Adapter adapter : sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	/*
	* (non-Javadoc)
	* @See android.widget.Adapter#getItemViewType(int)
	*/
	@Override
	public int getItemViewType(int position) {
		// Starts at 1 because 0 is TYPE_SECTION_HEADER. Each section's types are shifted by the
		// counts of earlier sections, so a section with 2 types gets 1–2 and a following one-type
		// section gets 3.
		int type = 1;
		for (T section : sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if (position == 0)
				return TYPE_SECTION_HEADER;
			if (position < size)
				return type + adapter.getItemViewType(position - 1);

			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Out-of-range positions get -1.
		return -1;
	}

	@Override
	public long getItemId(int position) {
		// The id is the flat position, so it changes whenever sections before it grow or shrink.
		return position;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers can only be selected after setHeadersEnabled(true).
		return m_headersAreEnabled || getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	/*
	* (non-Javadoc)
	* @See android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	*/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionNum = 0;
		for (T section : sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if (position == 0)
				return headers.getView(sectionNum, convertView, parent);
			if (position < size)
				return adapter.getView(position - 1, convertView, parent);

			// otherwise jump into next section
			position -= size;
			sectionNum++;
		}
		return null;
	}

	/**
	 * Notifies all data set which can change
	 */
	public void notifyDataSetChanged() {
		// Only sections that are BaseAdapters can be told to refresh. Other adapters are left as
		// they are.
		for (Adapter adapter : sections.values()) {
			try {
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
			catch (java.lang.ClassCastException e) {
				// sections that are not base adapters are skipped
			}
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Clears all sections
	 */
	public void clear() {
		// Both are cleared together so header indices stay aligned with sections.
		sections.clear();
		headers.clear();
	}
}
