/*
 * Shows the model's localities in a dialog list, with a button to create a new one. The host
 * activity serves as the FieldMoveModel: onAttach casts it, onCreate builds the adapter and
 * onCreateDialog binds it to the list. Tapping a row passes that locality to setLocality, and the
 * create button calls createLocality; either action then dismisses the dialog.
 */
package com.selvevel.fieldmove.clino.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.selvevel.fieldmove.clino.FieldMoveModel;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.listadapters.LocalityListAdapter;
import com.selvevel.fieldmove.clino.model.Locality;

public class LocalityListDialogFragment extends DialogFragment implements OnItemClickListener {

	private FieldMoveModel m_model;
	private LocalityListAdapter m_listAdapter;
	
	private final boolean enableLogging = false;
	
	@Override
	public void onAttach(Activity activity) {
	        super.onAttach(activity);

	        // A host that does not implement FieldMoveModel fails here at attach time, with a
	        // message naming the activity, rather than on the first click.
	        try {
	        	
	            m_model = (FieldMoveModel) activity;
	            
	        } catch (ClassCastException e) {
            
	        	throw new ClassCastException(activity.toString() + " must implement FieldMoveModel");
	        }
	}
	
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Built in onCreate so it exists before onCreateDialog binds it to the list.
		m_listAdapter = new LocalityListAdapter(getActivity(), R.layout.dialog__locality_item);
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View contentView = inflater.inflate(R.layout.dialog__locality_list, null);
        
        Button createButton = contentView.findViewById(R.id.createLocalityButton);
        createButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)  {
				
				m_model.createLocality();
				dismiss();
			}
        });
        
        ListView lv = contentView.findViewById(android.R.id.list);
        lv.setAdapter(m_listAdapter);
        
        lv.setOnItemClickListener(this);
        // The empty view shows in place of the list when the adapter has no localities.
        lv.setEmptyView(contentView.findViewById(android.R.id.empty));
        
        builder.setView(contentView);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        	
            public void onClick(DialogInterface dialog, int which) {
            	            	
                dialog.dismiss();
            }
        });

        return builder.create();
    }
    
    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    // Event Handlers
    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The list has no header row, so the click position is the adapter index directly.
		Locality locality = (Locality) m_listAdapter.getItem(position);
		
		m_model.setLocality(locality); 
		
		dismiss();
	}
}
