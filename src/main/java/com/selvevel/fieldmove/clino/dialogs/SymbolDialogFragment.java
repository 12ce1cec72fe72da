package com.selvevel.fieldmove.clino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.listadapters.SeparatedListAdapter;
import com.selvevel.fieldmove.clino.listadapters.SymbolAdapter;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.model.Symbol.SymbolType;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Used to show a {@link Dialog} for selecting a {@link Symbol}.
 */
public class SymbolDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	private SeparatedListAdapter<String> m_listAdapter; /** Adapter for dialog listview. */

	/** List of visible plane symbol IDs. */
	protected final ArrayList<Integer> m_visiblePlaneIds = new ArrayList<Integer>();

	/** List of visible line symbol IDs. */
	protected final ArrayList<Integer> m_visibleLineIds = new ArrayList<Integer>();

	/**
	 * ALL_TYPES is static and set when the class is initialised, so it is ready before any
	 * instance field uses it.
	 */
	protected EnumSet<SymbolType> m_visibleSymbolTypes = SymbolDialogFragment.ALL_TYPES;
	private SymbolDialogCallback m_callback; // callback to notify of symbolID selection
	private ModelManager m_modelManager = ModelManager.INSTANCE;

	/** Symbol types enum set for all symbol types. */
	public static final EnumSet<SymbolType> ALL_TYPES = EnumSet.of(SymbolType.PLANE, SymbolType.LINE);

	/** Constructor. */
	public SymbolDialogFragment() {
		super();
		// The ID lists are filled from the current project at construction and again on every
		// setVisibleSymbolTypes call. ModelManager.INSTANCE.project() must be available by then.
		parseVisibleSymbols();
	}

	/**
	 * Creates a new instance of this {@link DialogFragment} with the given visible symbol types.
	 * Passing null or an empty set will include all symbol types.
	 */
	public static SymbolDialogFragment newInstance(EnumSet<SymbolType> visibleTypes) {
		SymbolDialogFragment frag = new SymbolDialogFragment();
		frag.setVisibleSymbolTypes(visibleTypes);
		return frag;
	}

	/**
	 * Parses valid symbol IDs from those in the current project.
	 */
	protected void parseVisibleSymbols() {
		m_visiblePlaneIds.clear();
		m_visibleLineIds.clear();
		// project().symbols() is called again on every pass; the loop reads by index up to the
		// size taken at the start.
		for (int i = 0, size = m_modelManager.project().symbols().size(); i < size; i++) {
			Symbol s = m_modelManager.project().symbols().valueAt(i);
			SymbolType type = s.symbolType();
			// ignore default symbol
			if (s.id != Symbol.UNDEFINED_SYMBOL_ID) {
				if (m_visibleSymbolTypes.contains(type)) {
					// Types other than PLANE and LINE are dropped even when they are in the
					// visible set.
					switch (type) {
					case PLANE:
						m_visiblePlaneIds.add(Integer.valueOf(s.id));
						break;
					case LINE:
						m_visibleLineIds.add(Integer.valueOf(s.id));
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set up list adapter
		m_listAdapter = new SeparatedListAdapter<String>(getActivity());

		//Add Sections
		if (m_visibleSymbolTypes.contains(Symbol.SymbolType.PLANE)) {
			// Sections are only added here, in onCreate, so changing visible types afterwards
			// alters the IDs but not which sections exist. The section adapters hold the ID lists
			// themselves, so clearing and refilling them in place is what refreshes the list.
			m_listAdapter.addSection("Plane Symbols", new SymbolAdapter(this.getActivity(), m_visiblePlaneIds, R.layout.dialog__data_type_item));
		}
		if (m_visibleSymbolTypes.contains(Symbol.SymbolType.LINE)) {
			m_listAdapter.addSection("Line Symbols", new SymbolAdapter(this.getActivity(), m_visibleLineIds, R.layout.dialog__data_type_item));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// attach the adapter to this dialog
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog__locality_list, null);

		// set up the edit symbols button
		Button editSymbolsButton = contentView.findViewById(R.id.createLocalityButton);
		editSymbolsButton.setText(R.string.edit_symbols_caps);
		editSymbolsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_settings_white, 0);
		editSymbolsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = EditActivity.editSymbols(getActivity());
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// request code 11: symbol editing
				startActivityForResult(intent, 11);
			}
		});
		editSymbolsButton.setVisibility(View.VISIBLE);

		// configure the listview for the dialog
		ListView listView = contentView.findViewById(android.R.id.list);
		listView.setAdapter(m_listAdapter);
		listView.setOnItemClickListener(this);

		// set the empty text
		((TextView)contentView.findViewById(android.R.id.empty)).setText(R.string.no_symbols_created);
		listView.setEmptyView(contentView.findViewById(android.R.id.empty));

		builder.setView(contentView);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 11:
			switch (resultCode) {
			case EditActivity.DATA_CHANGED: // if the symbol edit activity made any modifications
				// The lists are refilled in place and the adapter is then told the data changed.
				// Any other result leaves the list as it was.
				parseVisibleSymbols();
				m_listAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/** Sets which symbol types to include in the dialog. */
	public void setVisibleSymbolTypes(EnumSet<SymbolType> types) {
		if (types == null || types.isEmpty()) {
			m_visibleSymbolTypes = ALL_TYPES;
		} else {
			m_visibleSymbolTypes = types;
		}
		parseVisibleSymbols();
	}

	public void setSymbolDialogCallback(SymbolDialogCallback callback) {
		m_callback = callback;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object tag = m_listAdapter.getItem(position);
		// Items that are not Symbols are ignored and the dialog stays open.
		if (!(tag instanceof Symbol)) {
			return;
		}

		Symbol symbol = (Symbol)tag;
		if (m_callback != null) {
			// The callback is optional; the dialog closes after any Symbol is picked.
			m_callback.setSymbolId(symbol.id);
		}

		dismiss();
	}

	/** Interface for callback receiving the selected symbol ID. */
	public interface SymbolDialogCallback {
		void setSymbolId(int symbolId);
	}
}
