package com.selvevel.fieldmove.clino.importers;

import com.selvevel.fieldmove.clino.activities.ModelActivity;
import com.selvevel.fieldmove.clino.model.HashId;
import com.selvevel.fieldmove.clino.model.Project;

/** Imports a non-active project into the active project.
 *
 * A typical usage would be:
 *
 *  Project src = m_modelManager.project(projectId);
 *  ProjectImporter importer = new ProjectImporter(m_modelManager.project());
 *  boolean success = importer.importProject(src, true, true);
 */
public class ProjectImporter  {

    // The active project receiving the import.
    private Project  m_project;

    /** Interface to receive progress notifications. */
    public interface ProgressChangedListener {

        /**
         * The progress changed and the call must respond by returning true if the process should continue; otherwise,
         * return false.
         */
        public boolean setProgress(int percent);
    }

    // Classes implementing this interface can receive percentage notifications from the JNI.
    private ProgressChangedListener m_progressListener;

    public ProjectImporter(Project project) {
        m_project = project;
    }

    /** Changes the progress notification listener. */
    public void setProgressChangedListener(ProgressChangedListener listener) {
        m_progressListener = listener;
    }

    /* Imports sourceProject into the current project. */
    public boolean importProject(Project sourceProject, boolean importImages, boolean importBaseMaps) {
        // This object is passed so native code can call setProgress back. Both projects are
        // identified by their native handles.
        return nativeImport(this, m_project.nativeHandle(), sourceProject.nativeHandle(), importImages, importBaseMaps);
    }

    /** Generates a project hash. */
    private String createHash(String text) {
        // Appending the current time makes repeated calls with the same text produce different
        // hashes.
        text += ModelActivity.currentTime();     // Add a time component to guarantee uniqueness.
        return HashId.MD5(text);
    }

    /* Callback invoked by the importer when the percent completed changes.  Returns true if the import should continue;
     * otherwise, returns false.
     */
    private boolean setProgress(int percent) {
        // With no listener, the import always continues.
        return m_progressListener != null? m_progressListener.setProgress(percent) : true;
    }

    /** Imports the source project into the target project natively. */
    private native boolean nativeImport(ProjectImporter callbackEngine, long implementer, long sourceProject, boolean importImages, boolean importBaseMaps);
}
