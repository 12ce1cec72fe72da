/*
 * Runs one project export off the UI thread. onPreExecute shows a cancellable spinner, and
 * doInBackground picks the CSV, MVE or KMZ path by the chosen type and returns the produced files,
 * or null on failure. onPostExecute then either offers the files for sharing or shows a failure
 * toast. Cancelling the dialog only flags the task: the MVE and KMZ exporters receive the task and
 * poll isCancelled, and onCancelled asks the active exporter to delete its partial output.
 */
package com.selvevel.fieldmove.clino.exporters;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.dialogs.ExportCompleteDialogFragment;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.util.PathHandler;

import java.io.File;

public class ExportAsyncTask extends AsyncTask<Void, Void, File[]> {
	
	public enum ExportType {
		CSV,
		MVE,
		KMZ
	}

	private Context m_context;
	private FragmentManager m_fragmentManager;
	private ModelManager m_modelManager;
	private ProgressDialog m_progressDialog;
	private ExportType m_type;
	private KMZExporter m_KMZExporter;
	private MVEExporter m_MVEExporter;
	/**
	 * cancel(false) does not interrupt the worker thread, so the export stops only where the
	 * exporters check isCancelled. AsyncTask then calls onCancelled instead of onPostExecute.
	 */
	private DialogInterface.OnCancelListener m_cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(false);
		}
	};
	
	public ExportAsyncTask(Context context, FragmentManager fm, ExportType type) {
		super();
		m_context = context;
		m_fragmentManager = fm;
		m_modelManager = ModelManager.INSTANCE;
		m_type = type;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// onPreExecute runs on the UI thread before doInBackground, so the dialog exists before
		// any work starts; onPostExecute dismisses it.
		m_progressDialog = new ProgressDialog(m_context);
		m_progressDialog.setTitle(
			m_context.getString(R.string.export_progress_1) + " " + m_modelManager.project().name());
		m_progressDialog.setMessage(m_context.getString(R.string.export_progress_2));
		m_progressDialog.setIndeterminate(true);
		m_progressDialog.setCancelable(true);
		m_progressDialog.setOnCancelListener(m_cancelListener);
		m_progressDialog.show();
	}

	@Override
	protected File[] doInBackground(Void... params) {
		// files stays null when the chosen export reports failure, and onPostExecute treats null
		// as a failed export.
		File[] files = null;
		switch (m_type) {
			case CSV:
				files = this.exportCSV();
				break;
				
			case MVE:
				files = this.exportMVE();
				break;
				
			case KMZ:
				files = this.exportKMZ();
				break;
		}
		return files;
	}
	
	/**
	 * The project writes its CSV tables itself and reports only success. The seven File objects
	 * are built from fixed names in the project folder rather than read back, so these names must
	 * match what exportToCSV writes.
	 */
	private File[] exportCSV() {
		File[] files = null;
		
		String projectPath = m_modelManager.project().path();
		boolean success = m_modelManager.project().exportToCSV();		
		if (success) {
			files = new File[7];
			files[0] = new File(projectPath, "localities.csv");
			files[1] = new File(projectPath, "plane.csv");
			files[2] = new File(projectPath, "line.csv");
			files[3] = new File(projectPath, "image.csv");
			files[4] = new File(projectPath, "note.csv");
			files[5] = new File(projectPath, "line-geometry.csv");
			files[6] = new File(projectPath, "stratcolumn.csv");

			// Notify the file system about the exported files
			for (File f : files) {
				PathHandler.notifyFileSystemChanged(m_context, f);
			}
		}
		
		return files;
	}
	
	private File[] exportMVE() {
		File[] files = null;
		// A fresh exporter is made per run and kept in a field so onCancelled can clean up after
		// it.
		m_MVEExporter = new MVEExporter(m_context);
		boolean success = m_MVEExporter.export(m_modelManager.project(), this);
		if (success) {
			files = new File[1];
			files[0] = m_MVEExporter.getMVEFile();
		}
		return files;
	}
	
	private File[] exportKMZ() {
		File[] files = null;
		m_KMZExporter = new KMZExporter(m_context);
		boolean success = m_KMZExporter.export(m_modelManager.project(), this);
		if (success) {
			files = new File[1];
			files[0] = m_KMZExporter.getKMZFile();
		}
		return files;
	}
	
	@Override
	protected void onCancelled(File[] files) {
		Toast.makeText(m_context, R.string.export_cancelled, Toast.LENGTH_SHORT).show();
		// CSV has no exporter object, so only the MVE and KMZ cases remove partial output;
		// clean(false) deletes the partly written archive.
		switch (m_type) {
			case MVE:
				m_MVEExporter.clean(false);
				break;
				
			case KMZ:
				m_KMZExporter.clean(false);
				break;
				
			default:
		}
	}
	
	@Override
	protected void onPostExecute(File[] files) {
		super.onPostExecute(files);
		m_progressDialog.dismiss();
		// files is null only when the selected export method returned false.
		if (files != null) {
			ExportCompleteDialogFragment completeFragment 
					= ExportCompleteDialogFragment.shareFiles(files, m_type);
			completeFragment.show(m_fragmentManager, "export_project_dialog");
		}
		else {
			Toast.makeText(m_context, R.string.export_failed, Toast.LENGTH_SHORT).show();
		}
	}

}
