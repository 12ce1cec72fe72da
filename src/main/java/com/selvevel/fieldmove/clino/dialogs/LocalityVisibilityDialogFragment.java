/*
 * Builds a dialog whose list rows are the adapter's localities, with this fragment as the row
 * click handler. Each click flips one locality's visibility, stores it at once and sets a flag.
 * Done and cancel both read that flag, so the listener hears of the changes on whichever path
 * closes the dialog. Neither the flag nor the listener is saved, so a recreated fragment starts
 * with no changes and no listener.
 */
package com.selvevel.fieldmove.clino.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.listadapters.LocalityMultiSelectListAdapter;
import com.selvevel.fieldmove.clino.listadapters.LocalityMultiSelectListAdapter.LocalityViewHolder;
import com.selvevel.fieldmove.clino.model.Locality;

/**
 * Toggles visibility of the current project's localities. It reports once, on Done or on back, if
 * any row was clicked.
 */
public class LocalityVisibilityDialogFragment extends DialogFragment implements OnItemClickListener {

	/**
	 * May be null, and then no change is reported.
	 */
	private OnVisibilityChangeListener m_listener;
	private LocalityMultiSelectListAdapter m_listAdapter;
	/**
	 * Set by any row click and never cleared, so one toggle and its undo still count as a change.
	 */
	private boolean m_visibilityChanged = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		// Created once per fragment instance, and each dialog built in onCreateDialog binds its
		// list to this adapter.
		m_listAdapter = new LocalityMultiSelectListAdapter(getActivity(), R.layout.dialog__multi_select_locality_item);
	} 
    
    @SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View contentView = inflater.inflate(R.layout.dialog__multi_select_locality_list, null);

        // The done_button view holds the title.
        TextView listTitleTextView = contentView.findViewById(R.id.done_button);
        listTitleTextView.setText(R.string.menu_locality_visibility);
        
        ImageView clearImageView = contentView.findViewById(R.id.icon);
        clearImageView.setImageResource(R.drawable.ic_filter_white);
        
        ListView lv = contentView.findViewById(android.R.id.list);
        lv.setAdapter(m_listAdapter);
        lv.setOnItemClickListener(this);
        // Shown in place of the list when the adapter has no rows.
        lv.setEmptyView(contentView.findViewById(android.R.id.empty));
        
        builder.setView(contentView);
        
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
        	
        	@Override
        	public void onClick(DialogInterface dialog, int which) {

        		// Fires if any row was clicked, even if it was toggled back.
        		if (m_visibilityChanged && m_listener != null) {
        			
        			m_listener.onLocalityVisibilityChanged();
        		}
        		
        		dialog.dismiss();
        	}
        });
        
        return builder.create();
    }

	/** Back or a tap outside keeps the changes already made, so the listener hears of them as on "Done". */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Applies the same condition as the Done button, since the toggles are already stored.
		super.onCancel(dialog);
		if (m_visibilityChanged && m_listener != null) {
			m_listener.onLocalityVisibilityChanged();
		}
	}

    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// No header rows are added to the list, so the click position indexes the adapter
		// directly.
		Locality locality = (Locality) m_listAdapter.getItem(position);

		boolean invertedVisibility = !locality.visible();
		
		// Applied and stored at once, not when Done is pressed.
		locality.setVisible(invertedVisibility);
		// Each toggle is written on its own, so clicking a row twice writes twice and leaves the
		// locality as it was.
		locality.sync();
		m_visibilityChanged = true;
		
		// The cast requires the adapter to tag every row view with a LocalityViewHolder. The
		// checkbox is set here because the adapter is not notified of the change.
		LocalityViewHolder viewHolder = (LocalityViewHolder) view.getTag();
		viewHolder.checkbox.setChecked(invertedVisibility);
	}

	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		
		m_listener = listener;
	}
	
    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    // Public Interfaces
    // --------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public interface OnVisibilityChangeListener {
		
		void onLocalityVisibilityChanged();
	}
}
