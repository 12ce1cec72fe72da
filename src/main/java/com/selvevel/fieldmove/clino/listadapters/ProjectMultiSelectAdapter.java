/*
 * Adds datum selection to the project adapter by remembering only the deselected datum ids. As a
 * result every datum counts as selected by default, including data that appear later. Toggling a
 * datum refreshes the list, and the selected set is rebuilt from every section's items on each
 * request.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.DatumId;
import com.selvevel.fieldmove.clino.model.Locality;

import java.util.HashSet;
import java.util.Set;

public class ProjectMultiSelectAdapter extends ProjectAdapter implements
    LocalityStereonetAdapter.DataSelectionManager {

  private Set<DatumId> m_deselectedItems;

  public ProjectMultiSelectAdapter(Context context, ArrayAdapter<Locality> headers) {
    super(context, headers);
    m_deselectedItems = new HashSet<DatumId>();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDatumSelected(DatumId datumId) {
    // Toggling the same id twice returns it to selected.
    if (m_deselectedItems.contains(datumId)) {
      m_deselectedItems.remove(datumId);
    } else {
      m_deselectedItems.add(datumId);
    }
    notifyDataSetChanged();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDatumSelected(DatumId id) {
    return !m_deselectedItems.contains(id);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Datum> selectedData() {
    Set<Datum> data = new HashSet<Datum>();
    for (Locality header : sections.keySet()) {
      LocalityAdapter adapter = (LocalityAdapter) sections.get(header);
      for (int i = 0; i < adapter.getCount(); i++) {
        // Each item of every section is cast to Datum, so the sections must hold only data.
        Datum datum = (Datum) adapter.getItem(i);
        if (!m_deselectedItems.contains(datum.id)) {
          data.add(datum);
        }
      }
    }
    return data;
  }

  /**
   * @return The number of data items in the adapter that are selected
   */
  public int getSelectedCount() {
    // The whole selected set is built on each call just to count it.
    return selectedData().size();
  }
}
