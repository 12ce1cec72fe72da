/*
 * Lists the project's base maps and lets the user add MBTiles maps or delete maps. Each row of the
 * list comes from the adapter over the project's base map list, and a footer row after the last
 * map opens a file browser. A file chosen there is opened as an MBTiles archive, wrapped in a
 * BaseMap and added to the project if it is not already present. A long press on any map except
 * the active one opens a delete dialog. Any successful add or reported delete sets a flag, which
 * handleDone returns.
 */
package com.selvevel.fieldmove.clino.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.dialogs.DeleteDialogFragment;
import com.selvevel.fieldmove.clino.dialogs.MBTilesFileBrowserDialogFragment;
import com.selvevel.fieldmove.clino.listadapters.MapListAdapter;
import com.selvevel.fieldmove.clino.model.BaseMap;
import com.selvevel.fieldmove.clino.model.ModelManager;

import java.io.File;
import java.util.ArrayList;

import org.osmdroid.tileprovider.modules.MBTilesFileArchive;

/**
 Provides UI and services to manage the collection of BaseMaps.
 */
public class EditMapListFragment extends Fragment implements EditActivity.DoneButtonHandler,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		MBTilesFileBrowserDialogFragment.OnFileSelectedListener,
		DeleteDialogFragment.OnDeleteListener {

////////////////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE MEMBERS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	private ModelManager m_modelManager;

	/**
	 * Backed by the project's base map list, so it is refreshed with notifyDataSetChanged after
	 * each add or delete.
	 */
	private MapListAdapter m_adapter;

	/**
	 * Set only after a successful add or a delete callback, and never cleared.
	 */
	private boolean m_hasMapsChanged = false;

////////////////////////////////////////////////////////////////////////////////////////////////////
// FRAGMENT OVERRIDES.
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_modelManager = ModelManager.INSTANCE;
		Activity activity = getActivity();
		// The adapter shares the list returned by baseMaps(), so changes made through the project
		// show up once the adapter is notified.
		m_adapter = new MapListAdapter(activity, R.layout.maps__mbtile_item,
				m_modelManager.project().baseMaps());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		View view = inflater.inflate(R.layout.dialog__list_body, container, false);
		View listFooter = inflater.inflate(R.layout.maps__footer, null);
		ListView listView = view.findViewById(android.R.id.list);

		// The footer is added before setAdapter, which older Android ListView versions require.
		listView.addFooterView(listFooter);
		listView.setAdapter(m_adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		return view;
	}

	@Override
	public boolean handleDone(Intent data) {
		return m_hasMapsChanged;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// AdapterView OVERRIDES.
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer follows all adapter rows, so its position equals the map count: with 3 maps
		// the rows are 0 to 2 and the footer is 3. Clicks on map rows do nothing.
		if (position == m_modelManager.project().baseMaps().size()) {
			MBTilesFileBrowserDialogFragment fragment = new MBTilesFileBrowserDialogFragment();
			fragment.setOnFileSelectedListener(this);
			fragment.show(getFragmentManager(), "mbtiles_file_browser");
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ArrayList<BaseMap> maps = m_modelManager.project().baseMaps();
		// A long press on the footer is not consumed.
		if (position >= maps.size()) return false;

		BaseMap map = maps.get(position);

		// The active map cannot be deleted; returning false leaves the long press unconsumed.
		if (map.equals(m_modelManager.project().activeMap())) return false;

		DeleteDialogFragment fragment = DeleteDialogFragment.deleteMap(map, this);
		fragment.show(getFragmentManager(), "delete_map");

		return true;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// PUBLIC OVERRIDES.
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onFileSelected(File file) {
		// Directories and paths that do not exist are rejected.
		if (!file.isFile()) return false;

		MBTilesFileArchive archive;
		try {
			// If the file cannot be opened as a database, nothing is added and false goes back to
			// the browser.
			archive = MBTilesFileArchive.getDatabaseFileArchive(file);
		} catch (SQLiteException exception) {
			// Problem opening the database - do nothing.
			return false;
		}

		BaseMap map = new BaseMap(archive.getName(), file.getAbsolutePath(), false);

		// Relies on BaseMap equality, so a map that matches one already in the list is rejected
		// before it is added.
		if (m_modelManager.project().baseMaps().contains(map)) return false;

		boolean addSuccessful = m_modelManager.project().addBaseMap(map);

		// The list is redrawn and the change is recorded only when the project accepted the map.
		if (addSuccessful) {
			m_adapter.notifyDataSetChanged();
			m_hasMapsChanged = true;
		}

		return addSuccessful;
	}

	@Override
	public void onDelete(DeleteDialogFragment.DeletedObject object) {
		// Whatever kind of object the dialog reports, the list is redrawn and the change is
		// recorded.
		m_adapter.notifyDataSetChanged();
		m_hasMapsChanged = true;
	}
}
