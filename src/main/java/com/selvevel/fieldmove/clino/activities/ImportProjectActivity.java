package com.selvevel.fieldmove.clino.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.fragments.ImportProjectListFragment;

public class ImportProjectActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_project_activity__main);

        // Assumes the theme supplies a framework action bar. getActionBar() returns null
        // otherwise.
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.import_project);

        // A recreated activity gets its shown fragment back from the saved state
        if (savedInstanceState != null)
            return;

        // Setup Import Projects  fragment
        ImportProjectListFragment importProjectListFragment = new ImportProjectListFragment();

        // Setup Fragment manager
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Replace the content with the correct fragment.
        fragmentTransaction.replace(R.id.content_frame, importProjectListFragment, "");
        fragmentTransaction.commit();
    }
}
