/*
 * Edits a rock unit's name and colour, or creates a new unit when no existing one is found.
 * newInstance stores the unit's list index and id; onCreate looks the unit up by id in the current
 * project, and onCreateDialog prefills the name field and colour picker from it. The save button
 * either calls createRockUnit on the host's FieldMoveModel or writes the changed unit back at the
 * stored index. It closes the dialog only when that reports success.
 */
package com.selvevel.fieldmove.clino.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.FieldMoveModel;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.util.ColourUtils;
import com.selvevel.widget.ColorPickerView;

public class RockUnitDialogFragment extends DialogFragment {

	private static final String UNIT_INDEX = "unit_index";
	private static final String UNIT_ID = "unit_id";

	private Context m_context;
	private RockUnit m_unit = null;
	/**
	 * Stays -1 unless the arguments carry an index; it is only used when updating an existing
	 * unit.
	 */
	private int m_index = -1;
	private FieldMoveModel m_model;
	
	public static RockUnitDialogFragment newInstance(int unitIndex, int unitId) {
		
		RockUnitDialogFragment fragment = new RockUnitDialogFragment();
		
        Bundle args = new Bundle();
    	args.putInt(UNIT_INDEX, unitIndex);
    	args.putInt(UNIT_ID, unitId);
        
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
	        super.onAttach(activity);

	        // Kept for getting the layout inflater in onCreateDialog.
	        this.m_context = activity;

	        try {
	        	
	            m_model = (FieldMoveModel) activity;
	            
	        } catch (ClassCastException e) {
            
	        	throw new ClassCastException(activity.toString() + " must implement FieldMoveModel");
	        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
	
    	m_index = getArguments().getInt(UNIT_INDEX, -1);
		// Integer.MIN_VALUE marks a missing id: m_unit then stays null and saving creates a new
		// unit, the same as when rockUnitById gives null.
		final int unitId = getArguments().getInt(UNIT_ID, Integer.MIN_VALUE);
		
		if (unitId == Integer.MIN_VALUE) {
			
			return;
		}
		
		final Project project = ModelManager.INSTANCE.project();
		m_unit = project.rockUnitById(unitId);
	} 
	
    @SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
		LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View contentView = inflater.inflate(R.layout.dialog__new_rock_unit, null);
        final EditText unitName = contentView.findViewById(R.id.unit_name);
        final ColorPickerView colourPicker = contentView.findViewById(R.id.color_picker);
        
        if (m_unit != null) {
        	
        	unitName.setText(m_unit.getName());
        	colourPicker.setColor(m_unit.getColour());
        }

        // This is a button inside the layout rather than an AlertDialog button, so a save that is
        // ignored or fails leaves the dialog open.
        Button saveButton = contentView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {

        	public void onClick(View view) {
        		
        		String unitNameString = unitName.getText().toString();
        		
        		// An empty name is ignored silently; whitespace such as " " is not empty and
        		// passes.
        		if (unitNameString.isEmpty()) {
        			
        			return;
        		}

        		boolean saved = false;
        		// The picker's colour is turned into the string that ColourUtils.parseColour
        		// produces, and that string is used for both create and update.
        		String colourString = ColourUtils.parseColour(colourPicker.getColor());
        		
        		if (m_unit == null) {
        			
        			saved = m_model.createRockUnit(unitNameString, colourString, false);
        			
        		} else {
        			
        			m_unit.setName(unitNameString);
        			m_unit.setColour(colourString);
        			saved = ModelManager.INSTANCE.project().setRockUnit(m_index, m_unit);
        		}
        		
        		if (saved) {
        			
        			RockUnitDialogFragment.this.dismiss();
        			
        		} else {
        			
        			// Failure keeps the dialog open with a short toast, so the user can retry.
        			Toast.makeText(getActivity(), "Failed :(", Toast.LENGTH_SHORT).show();
        		}
        	}
        	
        });
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
    		.setView(contentView)
    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            	
	            public void onClick(DialogInterface dialog, int which) {

	            	RockUnitDialogFragment.this.dismiss();
	            }
	        });

        return builder.create();
    }
}
