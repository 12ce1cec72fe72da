package com.selvevel.fieldmove.clino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.listadapters.SeparatedListAdapter;
import com.selvevel.fieldmove.clino.listadapters.SymbolMultiSelectListAdapter;
import com.selvevel.fieldmove.clino.model.Symbol;

/**
 * A dialog that allows the user to select which symbols are visible.
 */
public class SymbolVisibilityDialogFragment extends SymbolDialogFragment implements AdapterView.OnItemClickListener {
	/**
	 * This is a separate field from the superclass's private adapter. super.onCreate still builds
	 * that one, but only this one is attached to the list.
	 */
	private SeparatedListAdapter<String> m_listAdapter; /** Adapter for dialog listview. */
	private OnVisibilityChangeListener m_listener; /** {@link OnVisibilityChangeListener} for changes to symbol visibility. */

	/** Keeps track of whether the visibility of at least one symbol has been changed. */
	private boolean m_visibilityChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass constructor has already filled the shared plane and line ID lists that
		// both sets of sections read.
		super.onCreate(savedInstanceState);

		// set up list adapter
		m_listAdapter = new SeparatedListAdapter<String>(getActivity());

		//Add Sections
		if (m_visibleSymbolTypes.contains(Symbol.SymbolType.PLANE)) {
			m_listAdapter.addSection("Plane Symbols", new SymbolMultiSelectListAdapter(this.getActivity(), m_visiblePlaneIds, R.layout.dialog__multi_select_symbol_item));
		}
		if (m_visibleSymbolTypes.contains(Symbol.SymbolType.LINE)) {
			m_listAdapter.addSection("Line Symbols", new SymbolMultiSelectListAdapter(this.getActivity(), m_visibleLineIds, R.layout.dialog__multi_select_symbol_item));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// inflate the view for the symbol visibility dialog
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog__multi_select_locality_list, null);

		// configure the title and icon for the symbol visibility dialog
		((TextView)contentView.findViewById(R.id.done_button)).setText(R.string.menu_symbol_visibility);
		((ImageView)contentView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_filter_white);

		// configure the listview for the dialog
		ListView listView = contentView.findViewById(android.R.id.list);
		listView.setAdapter(m_listAdapter);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(contentView.findViewById(android.R.id.empty));

		// set the above view into the dialog
		builder.setView(contentView);

		// the "Done" button notifies the listener if any visibility changed
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is never reset, so toggling a symbol twice still counts as a change.
				if (m_visibilityChanged && m_listener != null) {
					m_listener.onSymbolVisibilityChanged();
				}
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	/** Back or a tap outside keeps the changes already made, so the listener hears of them as on "Done". */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (m_visibilityChanged && m_listener != null) {
			m_listener.onSymbolVisibilityChanged();
		}
	}

	/**
	 * This overrides the superclass click, so a tap toggles visibility instead of choosing a
	 * symbol and closing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object tag = m_listAdapter.getItem(position);
		if (!(tag instanceof Symbol)) {
			return;
		}

		Symbol symbol = (Symbol)tag;
		boolean visibility = !symbol.isVisible();
		symbol.setVisible(visibility);

		// update visibility changed boolean
		m_visibilityChanged = true;

		// set the checkbox to match
		SymbolMultiSelectListAdapter.SymbolViewHolder viewHolder = (SymbolMultiSelectListAdapter.SymbolViewHolder)view.getTag();
		viewHolder.checkbox.setChecked(visibility);
	}

	/** Sets a {@link OnVisibilityChangeListener} to be notified about symbol visibility changes. */
	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		m_listener = listener;
	}

	/**
	 * Interface that can be used to notify someone that a symbol's visibility status has been changed.
	 */
	public interface OnVisibilityChangeListener {
		/** Notifies the listener that a symbol's visibility has been changed. */
		void onSymbolVisibilityChanged();
	}
}
