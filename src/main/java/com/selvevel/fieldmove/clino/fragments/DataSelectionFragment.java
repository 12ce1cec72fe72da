/*
 * Lets the user pick which plane and lineation data feed a stereonet plot while an auxiliary
 * drawer is open. The host activity, cast to DrawerManager in onAttach, reports drawer events
 * while the fragment is resumed. Opening the drawer starts an action mode whose title is the
 * selected count, list clicks pass datum ids to the multi-select adapter, and the action-mode menu
 * opens visibility dialogs that rebuild or filter the list. The adapter's selected set is pushed
 * to every registered OnDataChangeListener either when the drawer closes or when the user ends the
 * action mode with the drawer still open.
 */
package com.selvevel.fieldmove.clino.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvevel.fieldmove.clino.DrawerManager;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.dialogs.LocalityVisibilityDialogFragment;
import com.selvevel.fieldmove.clino.dialogs.RockUnitVisibilityDialogFragment;
import com.selvevel.fieldmove.clino.dialogs.SymbolVisibilityDialogFragment;
import com.selvevel.fieldmove.clino.listadapters.LocalityHeaderAdapter;
import com.selvevel.fieldmove.clino.listadapters.LocalityStereonetAdapter;
import com.selvevel.fieldmove.clino.listadapters.ProjectMultiSelectAdapter;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.widget.StereoNetPlot;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class DataSelectionFragment extends Fragment implements
    DrawerManager.AuxiliaryDrawerListener,
    ActionMode.Callback,
    AdapterView.OnItemClickListener,
    StereoNetPlot.DataSelectionObserver,
    LocalityVisibilityDialogFragment.OnVisibilityChangeListener,
    RockUnitVisibilityDialogFragment.OnVisibilityChangeListener,
    SymbolVisibilityDialogFragment.OnVisibilityChangeListener {

  /**
   * Host activity; used to register for drawer events, query whether the drawer is open and close
   * it.
   */
  private DrawerManager m_drawerManager;
  /**
   * Set in onAuxiliaryDrawerOpened and cleared in onDestroyActionMode; onItemClick and the
   * visibility callbacks set its title without a null check, so they expect the action mode to be
   * active.
   */
  private ActionMode m_actionMode;
  private ModelManager m_modelManager;

  private ProjectMultiSelectAdapter m_listAdapter;
  /**
   * One adapter per visible locality, rebuilt by populateLocalityList.
   */
  private ArrayList<LocalityStereonetAdapter> m_localityAdapters;

  /**
   * Created on the first addOnDataChangeListener call; null means nothing has registered yet.
   */
  private ArrayList<StereoNetPlot.DataSelectionObserver.OnDataChangeListener> m_dataListeners;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // A host that is not a DrawerManager fails here, with a message naming the activity.
    try {
      m_drawerManager = (DrawerManager) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement DrawerManager");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    m_modelManager = ModelManager.INSTANCE;

    // Sized to every locality in the project, an upper bound since only visible ones are added.
    m_localityAdapters = new ArrayList<>(m_modelManager.project().localityCount());

    m_listAdapter = new ProjectMultiSelectAdapter(
        getActivity(),
        new LocalityHeaderAdapter(
            getActivity(),
            R.layout.notes__locality_item,
            R.id.locality_name));
    m_listAdapter.setHeadersEnabled(true);

    populateLocalityList();
  }

  /**
   * Both collections are cleared first so that a rebuild after a locality visibility change does
   * not append duplicate sections; hidden localities get no section.
   */
  private void populateLocalityList() {
    m_localityAdapters.clear();
    m_listAdapter.clear();

    final int localityCount = m_modelManager.project().localityCount();
    for (int i = 0; i < localityCount; ++i) {
      final Locality locality = m_modelManager.project().locality(i);
      if (locality.visible()) {
        LocalityStereonetAdapter localityAdapter = new LocalityStereonetAdapter(
            getActivity(),
            locality,
            m_listAdapter);
        m_localityAdapters.add(localityAdapter);
        m_listAdapter.addSection(locality, localityAdapter);
      }
    }

    // Re-applied on every rebuild so the list offers only planes and lineations.
    m_listAdapter.setVisibleDataTypes(EnumSet.of(
        Datum.DataType.PLANE,
        Datum.DataType.LINEATION));
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.stereonet__data_selection_fragment, container, false);

    ListView listView = view.findViewById(android.R.id.list);
    listView.setAdapter(m_listAdapter);
    listView.setOnItemClickListener(this);

    return view;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Headers are enabled, so positions include locality header rows; those items are not Datum
    // and are skipped below.
    final Object item= m_listAdapter.getItem(position);
    // Only consider 'click-throughs' to datums.
    if (!(item instanceof Datum)) {
      return;
    }
    Datum datum = (Datum) item;
    m_listAdapter.onDatumSelected(datum.id);
    // Refreshes the title to the new selected count after the adapter updates its selection.
    m_actionMode.setTitle(String.valueOf(m_listAdapter.getSelectedCount()));
  }

  @Override
  public void addOnDataChangeListener(StereoNetPlot.DataSelectionObserver.OnDataChangeListener listener) {
    if (m_dataListeners == null) {
      m_dataListeners = new ArrayList<>();
    }

    // A listener already present is not added again, so it is notified once per change.
    if (m_dataListeners.contains(listener)) {
      return;
    }
    m_dataListeners.add(listener);
  }

  @Override
  public void removeOnDataChangeListener(StereoNetPlot.DataSelectionObserver.OnDataChangeListener listener) {
    // Removing a listener that was never added, or before any were added, does nothing.
    if (m_dataListeners == null || !m_dataListeners.contains(listener)) {
      return;
    }
    m_dataListeners.remove(listener);
  }

  /**
   * Each listener receives the adapter's selected set as it is at the moment of notification.
   */
  private void notifyDataChangeListeners() {
    if (m_dataListeners == null) {
      return;
    }

    for (StereoNetPlot.DataSelectionObserver.OnDataChangeListener listener : m_dataListeners) {
      listener.onDataChanged(m_listAdapter.selectedData());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered only while resumed, paired with the unregister in onPause, so drawer events never
    // reach a paused fragment.
    m_drawerManager.registerAuxiliaryDrawerListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    m_drawerManager.unregisterAuxiliaryDrawerListener(this);
  }

  @Override
  public void onAuxiliaryDrawerOpened() {
    Log.d("com_selvevel_fieldmove_clino", toString() + " onAuxiliaryDrawerOpened");
    m_actionMode = getActivity().startActionMode(this);
  }

  @Override
  public void onAuxiliaryDrawerClosed() {
    Log.d("com_selvevel_fieldmove_clino", toString() + " onAuxiliaryDrawerClosed");
    // No action mode means it was already destroyed, and the data was already sent in
    // onDestroyActionMode.
    if (m_actionMode == null) {
      return;
    }

    // Must run before finish: onDestroyActionMode then sees the drawer closed and returns without
    // notifying, so this is the only notification on this path.
    notifyDataChangeListeners();
    // Finishing the action mode invokes onDestroyActionMode.
    m_actionMode.finish();
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    MenuInflater menuInflater = mode.getMenuInflater();
    menuInflater.inflate(R.menu.data_selection_action_mode, menu);
    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // The title is just the count, for example "3" when three data are selected.
    mode.setTitle(String.valueOf(m_listAdapter.getSelectedCount()));
    return true;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    // Each item opens its own dialog under a distinct tag, with this fragment as the listener that
    // reacts when visibility changes.
    switch (item.getItemId()) {
      case R.id.menu_locality_visibility:
        LocalityVisibilityDialogFragment localityDialog = new LocalityVisibilityDialogFragment();
        localityDialog.setOnVisibilityChangeListener(this);
        localityDialog.show(getFragmentManager(), "locality_list_dialog");
        return true;
      case R.id.menu_symbol_visibility:
        SymbolVisibilityDialogFragment symbolDialog = new SymbolVisibilityDialogFragment();
        symbolDialog.setOnVisibilityChangeListener(this);
        symbolDialog.show(getFragmentManager(), "symbol_list_dialog");
        return true;
      case R.id.menu_rock_unit_visibility:
        RockUnitVisibilityDialogFragment rockUnitDialog = new RockUnitVisibilityDialogFragment();
        rockUnitDialog.setOnVisibilityChangeListener(this);
        rockUnitDialog.show(getFragmentManager(), "rock_unit_list_dialog");
        return true;
    }

    return false;
  }

  @Override
  public void onLocalityVisibilityChanged() {
    // The list is rebuilt from the localities now visible, and the title is refreshed because the
    // selected count may change.
    populateLocalityList();
    m_actionMode.setTitle(String.valueOf(m_listAdapter.getSelectedCount()));
  }

  @Override
  public void onRockUnitVisibilityChanged() {
    // Collects the ids of visible rock units; the adapter receives the whole set rather than
    // individual changes.
    HashSet<Integer> visibleRockUnits = new HashSet<>();
    for (RockUnit unit : m_modelManager.project().rockUnits()) {
      if (unit.isVisible()) {
        visibleRockUnits.add(unit.id());
      }
    }
    m_listAdapter.setVisibleRockUnits(visibleRockUnits);
    m_actionMode.setTitle(String.valueOf(m_listAdapter.getSelectedCount()));
  }

  @Override
  public void onSymbolVisibilityChanged() {
    HashSet<Integer> visibleSymbols = new HashSet<>();
    final SparseArray<Symbol> symbols = m_modelManager.project().symbols();
    // SparseArray is walked by index with valueAt, so each stored symbol is visited once
    // regardless of its key.
    for (int i = 0; i < symbols.size(); ++i) {
      final Symbol symbol = symbols.valueAt(i);
      if (symbol.isVisible()) {
        visibleSymbols.add(symbol.id);
      }
    }
    m_listAdapter.setVisibleSymbols(visibleSymbols);
    m_actionMode.setTitle(String.valueOf(m_listAdapter.getSelectedCount()));
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // Cleared first so that an onAuxiliaryDrawerClosed that follows returns early instead of
    // notifying and finishing again.
    m_actionMode = null;
    if (!m_drawerManager.isAuxiliaryDrawerOpen()) {
      // Action mode was closed by the drawer closing, so do not attempt to re-close it, or anything
      // else as part of this flow.
      return;
    }

    // Reached when the user ends the action mode while the drawer is still open: listeners are
    // notified here, then the drawer is closed.
    notifyDataChangeListeners();
    m_drawerManager.closeAuxiliaryDrawer();
  }

  /**
   * The same set that listeners receive.
   */
  public Set<Datum> getSelectedData() {
    return m_listAdapter.selectedData();
  }
}
