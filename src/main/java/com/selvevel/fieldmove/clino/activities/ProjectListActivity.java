/*
 * Hosts the project list. On first creation it puts a ProjectListFragment into the content frame;
 * after recreation the fragment manager restores the fragment already there.
 */
package com.selvevel.fieldmove.clino.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.fragments.ProjectListFragment;

public class ProjectListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_list_activity__main);

        if (savedInstanceState == null) {
            toProjectListFragment(false);
        }
    }

    /**
     * Returns early when a fragment with the "fragment_project_list" tag already exists, so no
     * duplicate is added. When asked, it records a back-stack entry so Back undoes the replace.
     */
    private void toProjectListFragment(boolean addToBackStack) {
        if (getFragmentManager().findFragmentByTag("fragment_project_list") != null) {
            return;
        }

        ProjectListFragment projectFragment = new ProjectListFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.content_frame, projectFragment, "fragment_project_list");
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
