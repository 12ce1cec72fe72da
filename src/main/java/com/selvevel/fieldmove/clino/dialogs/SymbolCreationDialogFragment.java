package com.selvevel.fieldmove.clino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.listadapters.IconListAdapter;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.model.Symbol.Icon;
import com.selvevel.fieldmove.clino.model.Symbol.SymbolType;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Used to show a {@link Dialog} for the creation of new (or editing of existing) {@link Symbol}s.
 */
public class SymbolCreationDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	/** Symbol types enum set for all symbol types. */
	public static final EnumSet<SymbolType> ALL_TYPES = EnumSet.of(SymbolType.PLANE, SymbolType.LINE);

	private IconListAdapter m_listAdapter; /** Adapter for dialog listview. */
	private GridView m_grid; /** GridView for symbol icons. */
	private EditText m_name; /** The name of the {@link Symbol} being created. */
	private Symbol m_symbol = null; /** The {@link Symbol} being edited; null if creating a new one. */

	/**
	 * Checks run in order: empty name, then no icon, then the project write. Each failure shows a
	 * toast and returns, so the dialog stays open for another try.
	 */
	private View.OnClickListener m_doneButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String symbolName = m_name.getText().toString();
			if (symbolName.isEmpty()) {
				Toast.makeText(getActivity(), R.string.cannot_create_symbol_with_empty_name, Toast.LENGTH_SHORT).show();
				return;
			}

			Icon icon = m_listAdapter.getSelectedIcon();
			if (icon == null) {
				Toast.makeText(getActivity(), R.string.please_select_a_symbol, Toast.LENGTH_SHORT).show();
				return;
			}

			if (m_symbol != null) {
				// When neither name nor icon changed, the project is not called. The listener is
				// still notified and the dialog still closes.
				if (!symbolName.equals(m_symbol.name()) || !icon.equals(m_symbol.icon())) {
					String oldName = m_symbol.name();
					Icon oldIcon = m_symbol.icon();
					m_symbol.setName(symbolName);
					m_symbol.setIcon(icon);
					// The name and icon are set on the same Symbol object first, and then it is
					// passed to modifySymbol. A failed write puts the stored ones back, so the next
					// save sees the change again.
					if (!m_modelManager.project().modifySymbol(m_symbol)) {
						m_symbol.setName(oldName);
						m_symbol.setIcon(oldIcon);
						Toast.makeText(getActivity(), R.string.failed_to_update_symbol, Toast.LENGTH_SHORT).show();
						return;
					}
				}
			} else {
				// The icon's ordinal and type are passed straight through; nothing here assigns an
				// id.
				Symbol symbol = Symbol.createSymbol(symbolName, icon.ordinal(), icon.type);
				if (!m_modelManager.project().addSymbol(symbol)) {
					Toast.makeText(getActivity(), R.string.failed_to_create_symbol, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// This is reached only after a successful write or an unchanged edit.
			notifyListener();
			dismiss();
		}
	};

	/** {@link OnSymbolChangeListener} to be notified of changes to create {@link Symbol}. */
	private OnSymbolChangeListener m_listener = null;
	protected final ArrayList<Icon> m_icons = new ArrayList<Icon>();

	/** The set of symbol types to be visible in the dialog. */
	protected EnumSet<SymbolType> m_visibleSymbolTypes = ALL_TYPES;

	/**
	 * Field initializers run before the constructor body, so parseVisibleSymbols there already
	 * sees ALL_TYPES.
	 */
	private ModelManager m_modelManager = ModelManager.INSTANCE;

	/** Constructor. */
	public SymbolCreationDialogFragment() {
		super();
		// A dialog built without setSymbol or setVisibleSymbolTypes lists every icon.
		parseVisibleSymbols();
	}

	/**
	 * Creates a dialog for editing the given symbol.
	 */
	public static SymbolCreationDialogFragment editSymbol(Symbol symbol) {
		SymbolCreationDialogFragment dialog = new SymbolCreationDialogFragment();
		// setSymbol narrows the icons to the edited symbol's type, so its current icon is in the
		// grid.
		dialog.setSymbol(symbol);
		return dialog;
	}

	/**
	 * Collects the icons belonging to the visible symbol types.
	 */
	protected void parseVisibleSymbols() {
		m_icons.clear();
		for (int i = 0, len = Symbol.iconCount(); i < len; i++) {
			Icon icon = Symbol.icon(i);
			if (m_visibleSymbolTypes.contains(icon.type)) {
				m_icons.add(icon);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// set up list adapter
		m_listAdapter = new IconListAdapter(getActivity(), R.layout.dialog__icon_item, R.id.icon, m_icons);

		// if there is a selected icon already, set it
		if (m_symbol != null) {
			// Pre-selection relies on m_icons holding this icon, which setSymbol arranges.
			m_listAdapter.setSelection(m_listAdapter.getPosition(m_symbol.icon()));
		}

		// attach the adapter to this dialog
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog__edit_symbol, null);
		Button button = contentView.findViewById(R.id.save_button);
		// The save button sits inside the content view rather than being the builder's positive
		// button. This lets a failed check return with the dialog still open, whereas a positive
		// button always closes it.
		button.setOnClickListener(m_doneButtonListener);
		m_name = contentView.findViewById(R.id.symbolName);
		// if editing an existing symbol, show its name
		if (m_symbol != null) {
			m_name.setText(m_symbol.name());
		}
		m_grid = contentView.findViewById(R.id.iconGrid);
		m_grid.setAdapter(m_listAdapter);
		m_grid.setOnItemClickListener(this);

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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap only records the selection; nothing is saved until the save button is pressed.
		m_listAdapter.setSelection(position);
	}

	/** Sets the {@link Symbol} to be edited; sets the appropriate visible symbol types. */
	public void setSymbol(Symbol symbol) {
		m_symbol = symbol;
		if (symbol != null) {
			setVisibleSymbolTypes(EnumSet.of(symbol.symbolType()));
		} else {
			setVisibleSymbolTypes(null);
		}
	}

	/** Sets which symbol types to include in the dialog. */
	public void setVisibleSymbolTypes(EnumSet<SymbolType> types) {
		// A null or empty set falls back to ALL_TYPES, so the grid is never filtered down to
		// nothing.
		if (types == null || types.isEmpty()) {
			m_visibleSymbolTypes = ALL_TYPES;
		} else {
			m_visibleSymbolTypes = types;
		}
		parseVisibleSymbols();
	}

	/** Sets the given {@link OnSymbolChangeListener} to be notified of changes to the created {@link Symbol}. */
	public void setOnSymbolChangeListener(OnSymbolChangeListener listener) {
		m_listener = listener;
	}

	/** Removes the current {@link OnSymbolChangeListener}. */
	public void removeOnSymbolChangeListener(OnSymbolChangeListener listener) {
		// The argument is ignored; any registered listener is cleared.
		m_listener = null;
	}

	/** Notifies {@link #m_listener} of changes to the {@link Symbol}. */
	private void notifyListener() {
		if (m_listener != null) {
			m_listener.onSymbolChanged();
		}
	}

	public interface OnSymbolChangeListener {
		/** Called when a symbol has been created or modified. */
		void onSymbolChanged();
	}
}
