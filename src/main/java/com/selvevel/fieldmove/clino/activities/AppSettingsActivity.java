package com.selvevel.fieldmove.clino.activities;

import android.app.Activity;
import android.os.Bundle;

import com.selvevel.fieldmove.clino.fragments.AppSettingsFragment;

/**
 * Shows the user preferences. No result is set; callers only refresh when they come back.
 */
public class AppSettingsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the settings fragment itself.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AppSettingsFragment())
                    .commit();
        }
    }
}
