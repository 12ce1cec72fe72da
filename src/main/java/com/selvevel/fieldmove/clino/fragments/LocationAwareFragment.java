package com.selvevel.fieldmove.clino.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.FieldMoveModel;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.util.LocationUtils;

import java.util.Date;

/**
 * Base class for all the Fragments that would like to access location details.
 * 
 */
public abstract class LocationAwareFragment extends Fragment implements LocationListener
{
    /**
     * The host activity, cast in onAttach. All location requests and listener registration go
     * through it.
     */
    private FieldMoveModel m_model;
    private SharedPreferences m_privatePrefs;
    
    private Context m_context;
    private float m_10sp;
    
    /**
     * Boolean controlling whether location services are used. 
     */
    protected boolean m_useMyLocation = true;

    private final boolean enableLogging = true;
    
    /**
     * The host activity must implement FieldMoveModel, or attaching fails with a
     * ClassCastException naming the activity.
     */
    @Override
	public void onAttach(Activity activity)
    {    	
    	super.onAttach(activity);
    	if (enableLogging) Log.v("com_selvevel_fieldmove_clino", "LocalityFragment: onAttach");
    	
    	try 
        {
            m_model = (FieldMoveModel)activity;
        }
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement FieldMoveModel");
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceBundle)
    {
        super.onCreate(savedInstanceBundle);
        m_context = getActivity();

        m_privatePrefs = getActivity().getSharedPreferences(
                "prefs_private",
                Context.MODE_PRIVATE);
    	// Defaults to true when the preference has never been stored. This class only reads it.
    	m_useMyLocation = m_privatePrefs.getBoolean("prefs_private_use_my_location", true);
    
		// 10sp converted to pixels for the display's scaled density. It sets the size of the
		// timestamp line.
		m_10sp = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP,
				10,
				getResources().getDisplayMetrics());
    }
    
    /**
     * Sets the label with the location and details. Invalid locations result in a label
     * saying "Waiting for location...".
     * 
     * @param button Button to set the text of
     * @param l Location to display
     */
    protected void setLocationButtonText(Button button, Location l)
    {
    	if (null == l)
    	{
    		button.setText(R.string.waiting_for_location);
    	}
    	else
    	{	
    		// The trailing newline puts the timestamp on its own line. Its length also marks where
    		// the smaller span starts.
    		String location = LocationUtils.convert(l) + "\n";
			
    		Resources r = getResources(); 
    		String text = null;
    		// Passive fixes, or any fix while tracking is off, are labelled as edited. Only this
    		// app's own live updates show as updated.
    		if (l.getProvider().contentEquals(LocationManager.PASSIVE_PROVIDER)
					|| !m_useMyLocation)
			{
    			text = r.getString(R.string.edited);
			}
    		else
    		{
    			text = r.getString(R.string.updated);
    		}
    		
    		Date date = new Date(l.getTime());
    		String timestamp =  text + ": " + Constants.TIME_SHORT.format(date);
    		
    		// merge the 2 strings so that the timestamp part can be formatted separately
    		SpannableString buttonText = new SpannableString(location + timestamp);

    		// The span runs from the end of the location text to the end of the string, so only
    		// the timestamp is shown at 10sp. The cast drops the fraction.
    		buttonText.setSpan(new AbsoluteSizeSpan((int)m_10sp), location.length(), buttonText.length(), 0);
    		
    		button.setText(buttonText);
    	}
    }
    
    /**
     * Toggles between using our own location or the most recent value provided by another App.
     * 
     * By default use our own location (if it is available).
     */
    protected void toggleMyLocation()
    {
    	// The new state is kept only in the field. onResume rereads the stored preference and
    	// overrides it.
    	if (m_useMyLocation)
    	{
    		disableMyLocation();
    		Toast toast = Toast.makeText(m_context, R.string.tracking_disabled, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP|Gravity.LEFT, 0, 0);
			toast.show();
    	}
    	else
    	{
    		enableMyLocation();
    		Toast toast = Toast.makeText(m_context, R.string.tracking_enabled, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP|Gravity.LEFT, 0, 0);
			toast.show();
    	}
    }
    
    /**
     * Enables/disables updating our location from location services.
     */
    protected void enableMyLocation()
    {
		m_useMyLocation = true;
		m_model.requestLocationUpdates();
    }
    protected void disableMyLocation()
    {
		m_useMyLocation = false;
		m_model.removeLocationUpdates();
    }
    
    /**
     * Updates the location and stops using our own location.
     * 
     * This is used when a new location is provided. e.g. set by user, or it comes from an external application (i.e. passive)
     * 
     * @param location the new Location
     */
    protected void setLocation(Location location)
    {
		// Only the flag is cleared here. Unlike disableMyLocation, this does not call
		// removeLocationUpdates.
		m_model.addOnLocationChangedListener(this);
		m_useMyLocation = false;
    	m_model.setLocation(location);
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
		// this is probably already done in our parent, but this doesn't hurt to call again
		// and just update the UI...
		m_model.addOnLocationChangedListener(this);
		// Resumes from the stored preference, overriding changes made by toggleMyLocation or
		// setLocation since then.
		m_useMyLocation = m_privatePrefs.getBoolean("prefs_private_use_my_location", true);
    	if (m_useMyLocation) enableMyLocation();
    	else disableMyLocation();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Paired with the registration in onResume, so a paused fragment receives no location
		// callbacks.
		m_model.removeOnLocationChangedListener(this);
	}
}
