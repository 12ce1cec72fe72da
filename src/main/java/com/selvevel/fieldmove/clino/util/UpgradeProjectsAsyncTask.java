package com.selvevel.fieldmove.clino.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;

import java.util.ArrayList;

/**
 * This is a concrete task to be used for upgrading project files
 */
public class UpgradeProjectsAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The activity context used to display the progress dialog.
     */
    private Context m_context;

    /**
     * A model manager for loading projects.
     */
    private ModelManager m_modelManager;

    /**
     * This will display an "upgrading projects" progress dialog
     */
    private ProgressDialog m_progressDialog;

    /**
     * The projects that require upgrading.
     */
    private ArrayList<Project> m_projects;

    /**
     * Initialise the task.
     * @param c is the activity context requiring the task.
     */
    public UpgradeProjectsAsyncTask(Context c)
    {
        super();
        m_context = c;
        m_modelManager = ModelManager.INSTANCE;
        m_projects = new ArrayList<>();
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        Log.d("com_selvevel_fieldmove_clino", "UpgradeProjectsAsyncTask - onPreExecute");
        boolean importantWork = false;
        Project project;

        // check to see if any projects need upgrading.
        final int N = this.m_modelManager.projectCount();
        // Runs on the UI thread before doInBackground, so the list is complete when the worker
        // reads it. It must not be changed afterwards.
        for(int i = 0; i < N; ++i)
        {
            project = this.m_modelManager.project(i);
            if(project.isUpgradeRequired())
            {
                importantWork = true;
                this.m_projects.add(project);
            }
        }
        if(!importantWork)
        {
            Log.w("com_selvevel_fieldmove_clino", "UpgradeProjectsAsyncTask - cancelled - no work required!");

            // AsyncTask sends a cancelled task to onCancelled instead of onPostExecute. This
            // matters because the progress dialog is only created when there is work, and
            // onPostExecute dismisses it.
            this.cancel(true);
        }
        else
        {
            // A dialog needs an activity window, so m_context must be an activity.
            this.m_progressDialog = new ProgressDialog(this.m_context);
            this.m_progressDialog.setTitle(R.string.upgrade_projects_title);
            this.m_progressDialog.setMessage(this.m_context.getString(R.string.upgrade_project_message));
            this.m_progressDialog.setIndeterminate(true);
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute.
            this.m_progressDialog.setCancelable(false);
            this.m_progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        Log.d("com_selvevel_fieldmove_clino", "UpgradeProjectsAsyncTask - doInBackground");
        for(Project p : this.m_projects)
        {
            // Runs on a worker thread. Per-project outcomes are not collected, and the task always
            // reports true.
            p.upgradeProjectIfRequired();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean b)
    {
        super.onPostExecute(b);
        Log.d("com_selvevel_fieldmove_clino", "UpgradeProjectsAsyncTask - onPostExecute");
        this.m_progressDialog.dismiss();
    }
}
