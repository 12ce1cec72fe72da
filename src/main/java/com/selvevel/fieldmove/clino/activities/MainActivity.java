/*
 * Start-up gate that lets the app continue only with camera, storage and location permissions.
 * onCreate checks all five, and if any is missing it requests them. onRequestPermissionsResult
 * then continues, asks again, or finishes when a denial can no longer be asked again. Once
 * everything is granted, onCreateAfterPermissions lifts StrictMode's file URI restriction, starts
 * HomeActivity and finishes itself.
 */
package com.selvevel.fieldmove.clino.activities;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity
{
	/**
	 * Request code shared by RequestMultiplePermissions and the matching case in
	 * onRequestPermissionsResult; results with any other code are ignored there.
	 */
	public static final int RequestPermissionCode = 7; 

	private boolean permissionsGranted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.w("com_selvevel_fieldmove_clino", "MainActivity::onCreate");
		
		super.onCreate(savedInstanceState);

    	// When onCreate, if user has not granted permissions, request
		permissionsGranted = CheckingPermissionIsEnabledOrNot();
		if(permissionsGranted)
		{
			Log.w("com_selvevel_fieldmove_clino", "MainActivity::onCreate All Permissions Granted Successfully");

			// When permissions were granted in an earlier run, no dialog is shown and HomeActivity
			// opens at once.
			onCreateAfterPermissions();
		}		
		else
		{
			RequestMultiplePermissions();
		}
	}

	private void onCreateAfterPermissions()
	{
        Log.w("com_selvevel_fieldmove_clino", "MainActivity::onCreateAfterPermissions");

		// Allow file:// URIs to be passed to other apps
		try
		{
			// The method is looked up by reflection because it is not part of the public
			// StrictMode API. If the lookup or the call fails, the stack trace is printed and
			// HomeActivity is still started.
			Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
			m.invoke(null);
		} catch(Exception e)
		{
			e.printStackTrace();
		}

		Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// This activity is finished here, so leaving HomeActivity does not return to its empty screen.
		startActivity(intent);
		finish();
	}

	private void RequestMultiplePermissions()
	{
		// All five permissions are requested together, so one result callback covers them all, in
		// the order given here.
		ActivityCompat.requestPermissions(MainActivity.this,
				new String[]{CAMERA, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_EXTERNAL_STORAGE}, RequestPermissionCode);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RequestPermissionCode:
				// An empty result array, as from an interrupted request, leads straight to another
				// request without checking any rationale.
				if (grantResults.length > 0)
				{
					boolean AllPermissionsGranted = true;			
					boolean RefusedForGood = false;
					// Example: if camera is denied with its rationale still available and the rest
					// are granted, AllPermissionsGranted is false and RefusedForGood stays false,
					// so the request repeats. If camera is denied for good, RefusedForGood becomes
					// true and the activity finishes after the toast.
					for(int i = 0; i < grantResults.length; i++)
					{
						if(grantResults[i] != PackageManager.PERMISSION_GRANTED) 
						{
							AllPermissionsGranted = false;
							// No rationale after a denial means "don't ask again": the system refuses each new request at once
							RefusedForGood |= !ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[i]);
						}
					}
					
					if (AllPermissionsGranted)
					{
						Log.w("com_selvevel_fieldmove_clino", "MainActivity::onRequestPermissionsResult Permissions Granted");
						onCreateAfterPermissions(); // start Home Activity
					}
					else
					{
						Toast.makeText(MainActivity.this,"Permissions Denied - Clino needs this permission", Toast.LENGTH_LONG).show();

						Log.e("com_selvevel_fieldmove_clino", "MainActivity::onRequestPermissionsResult Permissions Denied");

						// Go around loop again to get permissions, unless asking again can only be refused
						if (RefusedForGood)
							finish();
						else
							RequestMultiplePermissions(); 
					}
				}
				else
				{
					// Go around loop again to get permissions
					RequestMultiplePermissions(); 
				}
			break;
		}
	}
	
	/**
	 * Returns true only when all five permissions are granted; onCreate uses it to skip the
	 * request dialog.
	 */
	public boolean CheckingPermissionIsEnabledOrNot() 
	{		
		Log.w("com_selvevel_fieldmove_clino", "MainActivity::CheckingPermissionIsEnabledOrNot");

		int FirstPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA);
		int SecondPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
		int ThirdPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_FINE_LOCATION);
 		int FourthPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_COARSE_LOCATION);
		int FifthPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);

		return(((FirstPermissionResult == PackageManager.PERMISSION_GRANTED)
			 && (SecondPermissionResult == PackageManager.PERMISSION_GRANTED)
			 && (ThirdPermissionResult == PackageManager.PERMISSION_GRANTED)
			 && (FourthPermissionResult == PackageManager.PERMISSION_GRANTED)
			 && (FifthPermissionResult == PackageManager.PERMISSION_GRANTED)));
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
}
