/*
 * Lists the project's plane and line symbols in two sections of one list and lets the user add,
 * edit or delete them through dialogs. parseVisibleSymbols fills two id lists from the model, and
 * the section adapters are built on those lists in onCreate. Each change or delete callback
 * refills the lists and notifies the adapter. m_dataChanged records that such a callback ran, and
 * handleDone reports it to the activity when editing finishes.
 */
package com.selvevel.fieldmove.clino.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.dialogs.DeleteDialogFragment;
import com.selvevel.fieldmove.clino.dialogs.SymbolCreationDialogFragment;
import com.selvevel.fieldmove.clino.listadapters.SeparatedListAdapter;
import com.selvevel.fieldmove.clino.listadapters.SymbolAdapter;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Symbol;

import java.util.ArrayList;

/**
 * Manages the list of line and plane symbols during the edit operation and passes the
 * results back to the activity to be added back into the model.
 *
 */
public class EditSymbolsFragment extends Fragment
	implements EditActivity.DoneButtonHandler,
	    AdapterView.OnItemClickListener,
	    AdapterView.OnItemLongClickListener,
	    SymbolCreationDialogFragment.OnSymbolChangeListener,
	    DeleteDialogFragment.OnDeleteListener
{
	/**
	 * Holds the plane section first and the line section second; ListView positions index into it,
	 * including positions that are not Symbols.
	 */
	private SeparatedListAdapter<String> m_listAdapter;
	private ModelManager m_modelManager;
	/**
	 * Set by onSymbolChanged and onDelete and never cleared here, so once true it stays true for
	 * the life of the fragment.
	 */
	private boolean m_dataChanged = false;

	/**
	 * Final, so the list objects handed to the section adapters in onCreate are the same ones that
	 * parseVisibleSymbols clears and refills in place.
	 */
	protected final ArrayList<Integer> m_visiblePlaneIds = new ArrayList<Integer>();
	protected final ArrayList<Integer> m_visibleLineIds = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceBundle)
	{
		super.onCreate(savedInstanceBundle);
		setHasOptionsMenu(true);

		m_modelManager = ModelManager.INSTANCE;

		m_listAdapter = new SeparatedListAdapter<String>(getActivity());

		// Runs before the sections are added, so each SymbolAdapter gets lists that already hold
		// the current ids.
		parseVisibleSymbols();

		// Create an adapter for the set of plane symbols
		m_listAdapter.addSection(
				"Plane Symbols",
				new SymbolAdapter(
						getActivity(),
						m_visiblePlaneIds,
						R.layout.dialog__edit_data_type_item
				)
		);

		// Create an adapter for the set of line symbols
		m_listAdapter.addSection(
				"Line Symbols",
				new SymbolAdapter(
						getActivity(),
						m_visibleLineIds,
						R.layout.dialog__edit_data_type_item
				)
		);
	}

	/**
	 * Rebuilds both id lists in the model's index order, skipping symbols with UNDEFINED_SYMBOL_ID
	 * and any type other than PLANE or LINE. Example: a plane with id 4, a line with id 7 and a
	 * symbol with the undefined id give planes [4] and lines [7].
	 */
	protected void parseVisibleSymbols()
	{
		m_visiblePlaneIds.clear();
		m_visibleLineIds.clear();
		Symbol s;
		Symbol.SymbolType type;
		for (int i = 0, maxi = m_modelManager.project().symbols().size(); i < maxi; i ++)
		{
			s = m_modelManager.project().symbols().valueAt(i);
			type = s.symbolType();
			if (s.id != Symbol.UNDEFINED_SYMBOL_ID)
			{
				switch (type)
				{
					case PLANE:
						m_visiblePlaneIds.add(s.id);
						break;
					case LINE:
						m_visibleLineIds.add(s.id);
						break;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View fragmentList = inflater.inflate(
				R.layout.dialog__list_body,
				container,
				false // do not attach to the root (the dialog will handle this)
		);

		ListView listView = fragmentList.findViewById(android.R.id.list);

		listView.setAdapter(m_listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		return fragmentList;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.edit_symbols_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
		case R.id.action_new_symbol:
			SymbolCreationDialogFragment createSymbolDialog = new SymbolCreationDialogFragment();
			createSymbolDialog.setOnSymbolChangeListener(this);
			createSymbolDialog.show(getFragmentManager(), "add_symbol");
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		Object o = m_listAdapter.getItem(position);
		// Returning false leaves the long press unconsumed for items that are not Symbols; a
		// locked Symbol only gets a toast, and both Symbol outcomes return true.
		if (!(o instanceof Symbol))
		{
			return false;
		}

		Symbol s = (Symbol)o;
		if (s.isLocked)
		{
			Toast.makeText(getActivity(), R.string.cannot_delete_locked_symbols, Toast.LENGTH_SHORT).show();
			return true;
		}
		DeleteDialogFragment.deleteSymbol(s, this).show(getFragmentManager(), "delete_symbol");
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		Object o = m_listAdapter.getItem(position);
		// Items that are not Symbols are ignored, and a Symbol opens the edit dialog with this
		// fragment as its listener.
		if (!(o instanceof Symbol))
		{
			return;
		}

		Symbol s = (Symbol)o;
		// Edit Symbol
		SymbolCreationDialogFragment dialog = SymbolCreationDialogFragment.editSymbol(s);
		dialog.setOnSymbolChangeListener(this);
		dialog.show(getFragmentManager(), "edit_symbol");
	}

	@Override
	public boolean handleDone(Intent data)
	{
		// The Intent is not used; the result only says whether any symbol was created, edited or
		// deleted while this fragment was shown.
		return m_dataChanged;
	}

	@Override
	public void onSymbolChanged()
	{
		parseVisibleSymbols();
		m_listAdapter.notifyDataSetChanged();
		m_dataChanged = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDelete(final DeleteDialogFragment.DeletedObject deletedObject)
	{
		// Only SYMBOL deletions are handled; any other deleted object type leaves the lists and
		// the flag unchanged.
		switch(deletedObject)
		{
		case SYMBOL:
			m_dataChanged = true;
			parseVisibleSymbols();
			m_listAdapter.notifyDataSetChanged();
			break;
		}
	}
}
