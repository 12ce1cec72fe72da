/*
 * Lists the current project's rock units with checkboxes and flips a unit's visibility the moment
 * its row is tapped. onCreate builds the adapter over project.rockUnits(), and onCreateDialog
 * binds it to the list. onItemClick changes the RockUnit itself, updates the row's checkbox in
 * place and sets m_visibilityChanged. The Done button and onCancel read that flag to call the
 * optional listener, and onDestroy unregisters the adapter from the project.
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
import com.selvevel.fieldmove.clino.listadapters.RockUnitMultiSelectListAdapter;
import com.selvevel.fieldmove.clino.listadapters.RockUnitMultiSelectListAdapter.RockUnitViewHolder;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.RockUnit;

/**
 * Toggles visibility of the project's rock units. It reports once, on Done or on back, if any row
 * was clicked.
 */
public class RockUnitVisibilityDialogFragment extends DialogFragment implements OnItemClickListener {

	/**
	 * Optional; without it visibility still changes, but no one is told.
	 */
	private OnVisibilityChangeListener m_listener;
	private RockUnitMultiSelectListAdapter m_listAdapter;
	/**
	 * Set on the first row click and never cleared, so toggling one unit twice still counts as a
	 * change.
	 */
	private boolean m_visibilityChanged = false;
	
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		Project project = ModelManager.INSTANCE.project();
		
		// Built in onCreate so it exists before onCreateDialog binds it; onDestroy removes its
		// registration.
		m_listAdapter = new RockUnitMultiSelectListAdapter(getActivity(), project.rockUnits(), R.layout.dialog__multi_select_rock_unit_item);
	} 
    
    @SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View contentView = inflater.inflate(R.layout.dialog__multi_select_locality_list, null);

        // The view with id done_button serves here as the list title, and R.id.icon shows a filter
        // icon.
        TextView listTitleTextView = contentView.findViewById(R.id.done_button);
        listTitleTextView.setText(R.string.menu_rock_unit_visibility);
        
        ImageView clearImageView = contentView.findViewById(R.id.icon);
        clearImageView.setImageResource(R.drawable.ic_filter_white);
        
        ListView lv = contentView.findViewById(android.R.id.list);
        lv.setAdapter(m_listAdapter);
        lv.setOnItemClickListener(this);
        // Shown in place of the list when the project has no rock units.
        lv.setEmptyView(contentView.findViewById(android.R.id.empty));
        
        builder.setView(contentView);
        
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
        	
        	@Override
        	public void onClick(DialogInterface dialog, int which) {

        		// Fires if any row was clicked, even if it was toggled back. Closing without Done
        		// fires it from onCancel, as the units have already changed.
        		if (m_visibilityChanged && m_listener != null) {
        			
        			m_listener.onRockUnitVisibilityChanged();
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
			m_listener.onRockUnitVisibilityChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter registered itself with the project's units in onCreate; it goes with the dialog.
		ModelManager.INSTANCE.project().removeRockUnitListChangedListener(m_listAdapter);
	}

    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// There is no header row, so the click position indexes the adapter directly.
		RockUnit unit = (RockUnit) m_listAdapter.getItem(position);

		// For example, a visible unit becomes hidden: setVisible(false) is called and the row's
		// checkbox is unchecked.
		boolean invertedVisibility = !unit.isVisible();
		
		// The change goes to the project's unit at once, not on Done.
		unit.setVisible(invertedVisibility);
		m_visibilityChanged = true;
		
		// The row's tag holds its RockUnitViewHolder, so the checkbox is set in place without
		// notifying the adapter.
		RockUnitViewHolder viewHolder = (RockUnitViewHolder) view.getTag();
		viewHolder.checkbox.setChecked(invertedVisibility);
	}

    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    
	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		
		// Must be set before the dialog closes for Done or a cancel to be reported; null turns
		// reporting off.
		m_listener = listener;
	}
	
    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    // Public Interfaces
    // --------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public interface OnVisibilityChangeListener {
		
		void onRockUnitVisibilityChanged();
	}
}
