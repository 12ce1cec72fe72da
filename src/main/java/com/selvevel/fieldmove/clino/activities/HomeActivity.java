/*
 * Main field screen, reached after the launcher has obtained permissions. onCreate checks the same
 * five permissions again, lets the drawer superclass build the screen, checks for Google Play
 * services and starts a background help-writing task. A Play services problem either shows a
 * resolution dialog, whose outcome returns to onActivityResult under request code 8, or ends the
 * activity with a toast. Button handlers named in the layout open the locality, data type and
 * comment dialogs, create rock units or go back, and the data type dialog reports its choice
 * through setSymbolId.
 */
package com.selvevel.fieldmove.clino.activities;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.dialogs.CommentDialogFragment;
import com.selvevel.fieldmove.clino.dialogs.LocalityListDialogFragment;
import com.selvevel.fieldmove.clino.dialogs.SymbolDialogFragment;
import com.selvevel.fieldmove.clino.util.HelpWriterAsyncTask;

// Misc Home Tab
public class HomeActivity extends DrawerActivity implements ActivityCompat.OnRequestPermissionsResultCallback, SymbolDialogFragment.SymbolDialogCallback
{
	private final boolean enableLogging = false;

	public static final int RequestPermissionCode = 7; 
	/**
	 * Holds the result of the permission check made in onCreate; only onCreate sets it.
	 */
	private boolean m_permissionsGranted = false;
	
	Button button; 

    /**
     * Resolution dialog created by checkGooglePlayServices, kept so onActivityResult can dismiss
     * it once services are available; it stays null when no dialog was needed.
     */
    private Dialog m_googlePlayDialog;
    /**
     * Set to this activity in onCreate before checkGooglePlayServices runs, so the availability
     * checks, the toasts and the cancel listener all use it.
     */
    private Context m_context;
    private Bundle m_savedInstanceState;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.w("com_selvevel_fieldmove_clino", "HomeActivity::onCreate");
		
		m_savedInstanceState = savedInstanceState;
		m_context = this;

		// Leave if any required permission is no longer granted
		m_permissionsGranted = CheckingPermissionIsEnabledOrNot();
		// Permissions can be revoked in system settings while the app is in the background, so
		// this branch closes the task instead of running without them.
		if(m_permissionsGranted)
		{
			Log.w("com_selvevel_fieldmove_clino", "HomeActivity::onCreate All Permissions Granted Successfully");
		}		
		else
		{
			Toast.makeText(this, "Permissions have been changed and are now Denied", Toast.LENGTH_LONG).show();
			Log.e("com_selvevel_fieldmove_clino", "HomeActivity::onCreate Permissions have been changed and are now Denied - exiting App");
			// finishAndRemoveTask does not return from onCreate, so super.onCreate and the later
			// steps below still run before the activity is torn down.
			finishAndRemoveTask();
		}

		super.onCreate(savedInstanceState);

		checkGooglePlayServices();

		// Started on every creation, including recreation, because nothing here checks the saved
		// state first.
		new HelpWriterAsyncTask(this).execute();
	}
	
	/**
	 * Returns true only when camera, both storage and both location permissions are granted; a
	 * single denial gives false. It checks the same set that MainActivity requests.
	 */
	public boolean CheckingPermissionIsEnabledOrNot() 
	{		
		int FirstPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA);
		int SecondPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
		int ThirdPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_FINE_LOCATION);
 		int FourthPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_COARSE_LOCATION);
		int FifthPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);

		if((FirstPermissionResult == PackageManager.PERMISSION_GRANTED)
		&& (SecondPermissionResult == PackageManager.PERMISSION_GRANTED)
		&& (ThirdPermissionResult == PackageManager.PERMISSION_GRANTED)
		&& (FourthPermissionResult == PackageManager.PERMISSION_GRANTED)
		&& (FifthPermissionResult == PackageManager.PERMISSION_GRANTED))
			return true;
		else
			return false;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}



    /* GOOGLE PLAY SERVICES METHODS */

    private void checkGooglePlayServices()
    {
        // Show google play services dialog when not available
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(m_context);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            // User-resolvable codes, such as missing or outdated services, get a dialog. The 8
            // passed to getErrorDialog is the request code that onActivityResult matches when the
            // user returns from the resolution screen.
            if (googleApiAvailability.isUserResolvableError(resultCode))
            {
                // Google Play Services is missing or update is required
                m_googlePlayDialog = googleApiAvailability.getErrorDialog(this, resultCode, 8, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Leave if services are unavailable.
                        Toast.makeText(m_context, R.string.google_play_services_required, Toast.LENGTH_LONG).show();
                        // Cancelling the dialog ends the activity, so the user cannot get past a
                        // missing or outdated services install.
                        finish();
                    }
                });

                m_googlePlayDialog.show();
            }
            else
            {
                // This resultCode is a permanent error and google play services can't be updated.
                Toast.makeText(m_context, R.string.google_play_services_required, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Only request code 8 from the Play services dialog is handled here. Availability is
            // checked again because coming back from the store does not by itself show whether the
            // install or update worked.
            case 8:
                // Check for google play services, when user comes back from google play / settings.
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                int availability = googleApiAvailability.isGooglePlayServicesAvailable(m_context);
                if (availability == ConnectionResult.SUCCESS)
                {
                    // The null check covers a result that arrives when this instance created no
                    // dialog, for example after the activity was recreated.
                    if (m_googlePlayDialog != null)
                        m_googlePlayDialog.dismiss();
                }
                else
                {
                    // User resolved the error, but another error occurred.
                    Toast.makeText(m_context, R.string.google_play_services_required, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            // Every other request code goes to the superclass.
            default:
                // Default code when super.onActivityResult(...) was called.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


	public void onLocalityButtonClicked(View view)
	{
		LocalityListDialogFragment localityListDialog = new LocalityListDialogFragment();
        localityListDialog.show(getFragmentManager(), "locality_list_dialog");
	}

    public void onDataTypeButtonClicked(View view)
    {
        // On button click, open data type dialog
        SymbolDialogFragment symbolDialog = new SymbolDialogFragment();
        // Registering this activity as the callback sends the dialog's selection to setSymbolId
        // below.
        symbolDialog.setSymbolDialogCallback(this);
        symbolDialog.show(getFragmentManager(), "data_type_dialog");
    }

    @Override
    public void setSymbolId(int dataTypeId)
    {
        // The selected id goes unchanged to the drawer superclass.
        super.setSymbolId(dataTypeId);
    }

    public void onCreateRockUnit(View view)
	{
		createRockUnit(true);
	}

	public void onEmptyRockUnitClicked(View view)
	{
		// Makes the same creation call as onCreateRockUnit, then opens the unit list editor with
		// the read-URI flag added to the intent.
		createRockUnit(true);

        Intent intent = new Intent(this, EditUnitListActivity.class);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Calling the second activity, with the intent defined
        startActivity(intent);	
	}


	public void onCommentButtonClicked(View view)
	{
        CommentDialogFragment commentDialogFragment = new CommentDialogFragment();
        // The activity itself is passed as the comment callback, so the dialog reports back here.
        commentDialogFragment.setCommentDialogCallback(this);
        commentDialogFragment.show(getFragmentManager(), "comment_dialog");
    }

	/**
	 * Layout button handler that acts like the system back key by calling the superclass's back
	 * handling.
	 */
	public void cancel(View view)
	{
		// User back button press
		super.onBackPressed();
	}
}
