package com.selvevel.fieldmove.clino.importers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.ProjectId;

import java.io.File;

/**
 * Options is a non-static inner class, so callers need a task instance to build one, e.g. task.new
 * Options(...).
 */
public class ImportAsyncTask extends AsyncTask<ImportAsyncTask.Options, Integer, Boolean> implements ProjectImporter.ProgressChangedListener {

    private Context             m_context;                  // Parent context.
    private ModelManager        m_modelManager;             // Provides access to the active project.
    private String              m_sourceProjectName = "";   // Name of the project being imported.
    private ProjectImporter     m_projectImporter;          // Imports a project.

    /** Progress modal dialog. */
    private ProgressDialog m_progressDialog;

    public ImportAsyncTask(Context context, String sourceProjectName) {
        m_context = context;
        m_sourceProjectName = sourceProjectName;
        m_modelManager = ModelManager.INSTANCE;

        // The target is the project that is active when the task is constructed, not when it runs.
        m_projectImporter = new ProjectImporter(m_modelManager.project());
    }

    /** Called on the UI thread before execute. */
    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        m_progressDialog = new ProgressDialog(m_context);
        m_progressDialog.setTitle(m_context.getString(R.string.importing) + m_sourceProjectName);
        m_progressDialog.setIndeterminate(false);
        m_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_progressDialog.setCancelable(true);
        m_progressDialog.setOnCancelListener(m_cancelListener);
        m_progressDialog.show();

        // The importer reports its progress through this listener.
        m_projectImporter.setProgressChangedListener(this);
    }

    /** Imports the project into the current project. */
    @Override
    protected Boolean doInBackground(Options... options) {

        // Only the first Options is used. Executing with none throws
        // ArrayIndexOutOfBoundsException.
        Options projectOptions = options[0];

        // Make sure the images directory exists.
        File imagesDir = new File(m_modelManager.project().imagesDir());

        // The result of mkdirs is not checked; the import proceeds either way.
        if (!imagesDir.exists())
            imagesDir.mkdirs();

        // Copy the selected import project to the current project.
        Project src = m_modelManager.project(projectOptions.sourceProjectId());
        return m_projectImporter.importProject(src, projectOptions.importImages(), projectOptions.importBaseMaps());
    }

    /** The importer reports its percentage completed. */
    @Override
    public boolean setProgress(int percent) {
        // Runs on the worker thread. The value is scaled by ten for the dialog, e.g. 7 becomes 70.
        publishProgress(percent * 10);
        // Returning false after a cancel is the only way the importer learns to stop.
        return !isCancelled();
    }

    /** Update the progress dialog. */
    @Override
    protected void onProgressUpdate(Integer... progress) {

        m_progressDialog.setProgress(progress[0]);
    }

    /** Called on the UI thread after doInBackground is finished. */
    @Override
    protected void onPostExecute(Boolean result) {

        super.onPostExecute(result);

        m_progressDialog.dismiss();

        // importProject returns a primitive, so the boxed result is never null here.
        if (result) {
            Toast.makeText(m_context, R.string.import_complete, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(m_context, R.string.import_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /** Called when the import task is cancelled on the UI thread. */
    @Override
    protected void onCancelled(Boolean result) {
        // Called instead of onPostExecute after a cancel. On the dialog's cancel path, the dialog
        // has already been dismissed by that action.
        Toast.makeText(m_context, R.string.import_cancelled, Toast.LENGTH_SHORT).show();
    }

    /** Cancels the task when the progress dialog is cancelled. */
    private DialogInterface.OnCancelListener m_cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialogInterface) {
            // false does not interrupt the worker; the import stops only when setProgress next
            // returns false.
            ImportAsyncTask.this.cancel(false);
        }
    };

    /** Data passed to the task. */
    public class Options {
        private boolean m_importImages = false;
        private boolean m_importBaseMaps = false;
        private ProjectId m_sourceProjectId = null;

        public Options(ProjectId sourceProjectId, boolean importImages, boolean importBaseMaps) {
            m_sourceProjectId = sourceProjectId;
            m_importImages = importImages;
            m_importBaseMaps = importBaseMaps;
        }

        public ProjectId    sourceProjectId()   { return m_sourceProjectId; }
        public boolean      importImages()      { return m_importImages; }
        public boolean      importBaseMaps()    { return m_importBaseMaps; }
    }
}
