/*
 * Shows the project's rock units in a drag-sort list and lets the user add, edit, reorder, delete
 * and import them. Adding and importing are passed to the host activity, which must implement
 * FieldMoveModel; onAttach checks this. Dragging a unit by its handle removes it from the project
 * and inserts it again at the drop position. Tapping a unit opens the unit dialog, and a long
 * press opens a delete dialog whose listener refreshes the adapter. A new adapter is built for
 * each view and is unregistered from the project's rock unit list when that view is destroyed.
 */
package com.selvevel.fieldmove.clino.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.selvevel.fieldmove.clino.FieldMoveModel;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.dialogs.CSVFileBrowserDialogFragment;
import com.selvevel.fieldmove.clino.dialogs.DeleteDialogFragment;
import com.selvevel.fieldmove.clino.dialogs.RockUnitDialogFragment;
import com.selvevel.fieldmove.clino.listadapters.EditRockUnitAdapter;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.RockUnit;

import java.io.File;

/**
 Provides the UI and services for editing the list of RockUnits for a Project.
 */
public class EditRockUnitListFragment extends Fragment implements AdapterView.OnItemClickListener,
		CSVFileBrowserDialogFragment.ImportStratColumnListener, AdapterView.OnItemLongClickListener {

////////////////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE STATIC CONSTANTS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	/** Whether logging is enabled for this class. */
	private static final boolean enableLogging = false;

////////////////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE MEMBERS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 A reference to the FieldMoveModel instance.
	 */
	private FieldMoveModel m_model;

	/**
	 Manages the Adapter interface between this fragment and the underlying model.
	 */
	private EditRockUnitAdapter m_listAdapter;

////////////////////////////////////////////////////////////////////////////////////////////////////
// FRAGMENT OVERRIDES.
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Check that the container Activity implements the FieldMoveModel interface so we can hold a
		// reference to it.
		try {
			m_model = (FieldMoveModel)activity;
		} catch (ClassCastException e) {
			// The rethrown exception names the activity but does not chain the original cast
			// failure.
			throw new ClassCastException(activity.toString() + " must implement FieldMoveModel");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceBundle) {
		View view = inflater.inflate(R.layout.edit_unit_list_activity__dslv, container, false);
		Button footer = (Button)inflater.inflate(R.layout.edit_unit_list_activity__add_rock_unit, null);

		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Creating the unit is left to the host model.
				m_model.createRockUnit(false);
			}
		});

		// One adapter is built for each view over the project's rock unit list; onDestroyView
		// removes it from that list's listeners.
		m_listAdapter = new EditRockUnitAdapter(ModelManager.INSTANCE.project().rockUnits(), getActivity());

		DragSortListView unitsList = view.findViewById(android.R.id.list);
		// The footer is added before setAdapter, which older ListView versions require.
		unitsList.addFooterView(footer);
		unitsList.setAdapter(m_listAdapter);
		unitsList.setDropListener(m_dropListener);

		DragSortController controller = new DragSortController(unitsList);
		// Together with ON_DRAG, a drag starts only from the handle view inside a row, so taps and
		// long presses on the rest of the row still reach the item listeners.
		controller.setDragHandleId(R.id.unit_drag_handle);
		controller.setDragInitMode(DragSortController.ON_DRAG);
		controller.setFlingHandleId(R.id.unit_item);
		// Swipe-to-remove is off, so the delete dialog is the only way to delete a unit here.
		controller.setRemoveEnabled(false);

		// The controller draws the floating row and must also receive the list's touches to detect
		// drags.
		unitsList.setFloatViewManager(controller);
		unitsList.setOnTouchListener(controller);

		unitsList.setOnItemClickListener(this);
		unitsList.setOnItemLongClickListener(this);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter registered itself with the project's units; it goes with its view.
		ModelManager.INSTANCE.project().removeRockUnitListChangedListener(m_listAdapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.edit_rock_units_fragment_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Opens a CSV file browser whose chosen file comes back through importStratColumn.
			case R.id.action_import_units: {
				CSVFileBrowserDialogFragment fragment = new CSVFileBrowserDialogFragment();
				fragment.setImportStratColumnListener(this);
				fragment.show(getFragmentManager(), "csv_file_browser_dialog");
				return true;
			}
		}

		// Any other item falls through to the default handling.
		return super.onOptionsItemSelected(item);
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// IMPLEMENTED INTERFACES.
////////////////////////////////////////////////////////////////////////////////////////////////////

	//// IMPLEMENTS OnItemClickListener.

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog gets both the row position and the item id, with the id narrowed from long to
		// int.
		RockUnitDialogFragment.newInstance(position, (int)id).show(getFragmentManager(),
				"rock_unit_dialog");
	}

	//// IMPLEMENTS OnItemLongClickListener.

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item is cast to RockUnit; returning true consumes the long press, so no
		// click follows it.
		DeleteDialogFragment.deleteUnit((RockUnit)m_listAdapter.getItem(position), m_onDeleteListener)
				.show(getFragmentManager(), "delete_rock_unit");
		return true;
	}

	//// IMPLEMENTS ImportStratColumnListener.

	@Override
	public boolean importStratColumn(File stratColumn) {
		// On success the list is redrawn; on failure a short toast is shown. The result goes back
		// to the file browser either way.
		boolean successful = m_model.importRockUnits(stratColumn);
		if (successful) {
			m_listAdapter.notifyDataSetChanged();
		} else {
			String message = getString(R.string.failed_to_import_rock_units);
			Toast errorToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
			errorToast.show();
		}

		return successful;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// LISTENERS > DragSortListView LISTENERS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	private DragSortListView.DropListener m_dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// The target index is applied after the removal: with units A, B, C, dragging from 0
			// to 2 gives B, C after the removal and B, C, A after the insert.
			RockUnit unit = ModelManager.INSTANCE.project().removeRockUnit(from);
			ModelManager.INSTANCE.project().insertRockUnit(to, unit);
		}
	};

////////////////////////////////////////////////////////////////////////////////////////////////////
// LISTENERS > DeleteDialogFragment LISTENERS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	private DeleteDialogFragment.OnDeleteListener m_onDeleteListener =
			new DeleteDialogFragment.OnDeleteListener() {
		@Override
		public void onDelete(DeleteDialogFragment.DeletedObject object) {
			// Called after the delete dialog reports a deletion, so the list drops the removed
			// unit.
			m_listAdapter.onDataSetChanged();
		}
	};
}
