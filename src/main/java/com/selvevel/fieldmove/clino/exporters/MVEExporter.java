package com.selvevel.fieldmove.clino.exporters;

import android.content.Context;
import android.util.Log;

import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.util.PathHandler;
import com.selvevel.fieldmove.clino.util.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipEntry;

public class MVEExporter {

	private Context m_context;
	private Project m_project;
	private ExportAsyncTask m_task;
	private File m_MVEFile;
	
	public MVEExporter(Context context) {
		m_context = context;
	}
	
	public boolean export(Project project, ExportAsyncTask task) {
		m_project = project;
		m_task = task;
		return exportProject(this, m_project.nativeHandle());
	}
	
	public void clean(boolean success) {
		if (!success) {
			Log.w("com_selvevel_fieldmove_clino", "Export failed: deleting .mve");
			File mveFile = this.getMVEFile();
			mveFile.delete();
		}
		PathHandler.notifyFileSystemChanged(m_context, m_project.path());
	}
	
	public File getMVEFile() {
		if (m_MVEFile == null) {
			String projectName = PathHandler.formatFileName(m_project.name());
			if (projectName.isEmpty()) {
				projectName = "export";
			}
			m_MVEFile = new File(m_project.path() + File.separator + projectName + ".mve");
		}
		return m_MVEFile;
	}
	
	// Callback from JNI
	private boolean compressMVE() {
		if (m_task.isCancelled()) return true;
		File mveFile = this.getMVEFile();
		ArrayList<String> files = new ArrayList<>();
		ArrayList<ZipEntry> entries = new ArrayList<>();
		files.add(m_project.path() + File.separator + "main.xml");
		entries.add(new ZipEntry("main.xml"));
		m_project.load();
		for (int i = 0; i < m_project.localityCount(); i++) {
			if (m_task.isCancelled()) break;
			Locality locality = m_project.locality(i);
			locality.load();
			for (int j = 0; j < locality.dataCount(); j++) {
				Datum datum = locality.datum(j);
				switch (datum.dataType()) {
					case ANNOTATION:
					case IMAGE:
						String imagePath;
						if ((imagePath = datum.imagePath()) != null && !imagePath.isEmpty()) {
							files.add(m_project.imagesDir() + File.separator + imagePath);
							entries.add(new ZipEntry(imagePath));
						}
						break;
				}
			}
		}
		if (m_task.isCancelled()) return false;
		boolean success = ZipUtils.compress(
			files, entries, mveFile.getAbsolutePath(), m_task);
		if (success) {
			PathHandler.notifyFileSystemChanged(m_context, mveFile);
			return true;
		}
		return false;
	}
	
	private native boolean exportProject(MVEExporter exporter, long projectPtr);
	
}
