/*
 * Warns that a location provider is turned off and offers to open the system location settings or
 * to skip, with a checkbox to stop such warnings. newInstance picks the title and message string
 * resources for the given Provider and stores them, with the button labels, in the fragment
 * arguments. onCreateDialog reads them back to build the AlertDialog, so the text survives the
 * fragment being recreated. Provider.parseProvider maps LocationManager provider names onto the
 * enum.
 */
package com.selvevel.fieldmove.clino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;

public class MveProviderDisabledDialogFragment extends DialogFragment {
	
	public static final String GPS_PROVIDER_DISABLED_DIALOG_TAG = "gps_provider_disabled_dialog";
	public static final String NETWORK_PROVIDER_DISABLED_DIALOG_TAG = "network_provider_disabled_dialog";
	
	// ============================================================================================
	// Classes
	// ============================================================================================
	
	public enum Provider {
		GPS_PROVIDER,
		NETWORK_PROVIDER;
		
		/**
		 * Compares by content against LocationManager.GPS_PROVIDER and NETWORK_PROVIDER; any other
		 * name, such as "passive", yields null, and a null argument throws NullPointerException.
		 */
		public static Provider parseProvider(String provider) {
			
			Provider returnProvider = null;
			
			if (provider.contentEquals(LocationManager.GPS_PROVIDER)) {
				
				returnProvider = GPS_PROVIDER;
			} else if (provider.contentEquals(LocationManager.NETWORK_PROVIDER)) {
				
				returnProvider = NETWORK_PROVIDER;
			}

			return returnProvider;
		}
	}
	
	// ============================================================================================
	// Interfaces
	// ============================================================================================
	
	/**
	 * @brief
	 * Listener which listens for user actions on the dialog.
	 */
	public interface DialogManager {

		void onDialogPositiveClick(int action);
		void onDialogNegativeClick(int action);
	}
	
	// ============================================================================================
	// Members
	// ============================================================================================
	
	private static final String CONTENT_ID = "content_id";
	/**
	 * Argument keys holding string resource ids for the message, the title and the two button
	 * labels.
	 */
	private static final String TITLE_ID = "title_id";
	private static final String POSITIVE_TXT_ID = "positive_text_id";
	private static final String NEGATIVE_TXT_ID = "negative_text_id";
	
    
	// ============================================================================================
	// Public Methods
	// ============================================================================================
	
	public static MveProviderDisabledDialogFragment newInstance(Provider provider) {
		
		// A null provider throws NullPointerException at the switch. The default branch only
		// covers constants without their own case, so with GPS_PROVIDER and NETWORK_PROVIDER both
		// handled it is not reached.
		MveProviderDisabledDialogFragment fragment = new MveProviderDisabledDialogFragment();
		
        Bundle args = new Bundle();
        
        switch (provider) {
        
            case GPS_PROVIDER:
            
            	args.putInt(CONTENT_ID, R.string.gps_disabled_message);
                args.putInt(TITLE_ID, R.string.gps_disabled_title);
                break;
        	case NETWORK_PROVIDER:
            
        		args.putInt(CONTENT_ID, R.string.network_disabled_message);
                args.putInt(TITLE_ID, R.string.network_disabled_title);
                break;
            default:
            
            	args.putInt(CONTENT_ID, R.string.location_disabled_message);
                args.putInt(TITLE_ID, R.string.location_disabled_title);
                break;
        }
        
        // The button labels are the same whichever provider is passed.
        args.putInt(POSITIVE_TXT_ID, R.string.settings);
        args.putInt(NEGATIVE_TXT_ID, R.string.skip);
        
        fragment.setArguments(args);

        return fragment;
	}

	// ============================================================================================
	// Protected Methods
	// ============================================================================================

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
		// getInt returns 0 for a missing key; all four ids are only guaranteed when the fragment
		// comes from newInstance.
		final int titleId = getArguments().getInt(TITLE_ID);
		final int contentId = getArguments().getInt(CONTENT_ID);
		final int positiveTextId = getArguments().getInt(POSITIVE_TXT_ID);
		final int negativeTextId = getArguments().getInt(NEGATIVE_TXT_ID);
		
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog__checkbox_message, null);
        
        TextView messageTextView = contentView.findViewById(R.id.dialog_message);
        messageTextView.setText(contentId);

        CheckBox checkbox = contentView.findViewById(R.id.dialog_checkBox);
        checkbox.setText(R.string.never_show_again);
        checkbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
		        SharedPreferences.Editor prefEdit = getActivity().getSharedPreferences("prefs_private", Context.MODE_PRIVATE).edit();
		        // The stored flag is the inverse of the checkbox: checking "never show again"
		        // writes false to "prefs_private_location_notifications", and unchecking writes
		        // true. commit writes synchronously on each click.
		        prefEdit.putBoolean("prefs_private_location_notifications", !((CheckBox)v).isChecked());
		        prefEdit.commit();
			}
		});
	
	    return new AlertDialog.Builder(getActivity())
            .setTitle(titleId)
            .setIcon(R.drawable.ic_device_access_location_off_light)
            .setView(contentView)
            .setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() { 
            	
            	public void onClick(DialogInterface dialog, int whichButton) {
	            	        
            		// Closes this dialog, then starts the system location source settings screen.
            		dialog.dismiss();
            		
            		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            		startActivity(intent);
	            }})
	            
            .setNegativeButton(negativeTextId, new DialogInterface.OnClickListener() {
            	
	            public void onClick(DialogInterface dialog, int whichButton) {
		            	        
	                // Skip only closes the dialog; no preference is written unless the checkbox
	                // was clicked.
	                dialog.dismiss();
	            }})
           .create();
	}
}
