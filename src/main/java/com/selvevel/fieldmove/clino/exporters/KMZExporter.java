package com.selvevel.fieldmove.clino.exporters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.preference.PlaneConvention;
import com.selvevel.fieldmove.clino.util.PathHandler;
import com.selvevel.fieldmove.clino.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;

public class KMZExporter {

	private static final String KML_DOC = "doc.kml";
	
	private Context m_context;
	private ArrayList<String> m_iconPaths;
	private Paint m_paint;
	private Project m_project;
	private File m_KMZFile;
	private ExportAsyncTask m_task;
	private long m_painterPointer;
	
	public KMZExporter(Context context) {
		m_context = context;
		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_iconPaths = new ArrayList<>();
	}
	
	public boolean export(Project project, ExportAsyncTask task) {
		m_project = project;
		m_task = task;
		m_iconPaths.clear();
		m_painterPointer = m_project.getSymbolPainterHandle();
		boolean dipStrikeRHRPlaneConvention = 
				(PlaneConvention.getPlaneConvention(m_context) 
					== PlaneConvention.DIP_STRIKE_RHR);
		return exportProject(this, m_project.nativeHandle(), dipStrikeRHRPlaneConvention);
	}
	
	// Callback from JNI
	public boolean compressKMZ(String[] imagePaths) {
		if (m_task.isCancelled()) return true;
		ArrayList<ZipEntry> entries = new ArrayList<>();
		ArrayList<String> files = new ArrayList<>();
		entries.add(new ZipEntry(KML_DOC));
		files.add(m_project.path() + File.separator + KML_DOC);
		for (String icon : m_iconPaths) {
			entries.add(new ZipEntry(icon));
			files.add(m_project.path() + File.separator + icon);
		}
		for (String image : imagePaths) {
			entries.add(new ZipEntry(image));
			files.add(m_project.imagesDir() + File.separator + image);
		}
		File kmzFile = this.getKMZFile();
		boolean success = ZipUtils.compress(
			files, entries, kmzFile.getAbsolutePath(), m_task);
		if (success) {
			PathHandler.notifyFileSystemChanged(m_context, kmzFile);
			Log.i("com_selvevel_fieldmove_clino", "KMZ Export success!");
			return true;
		}
		Log.e("com_selvevel_fieldmove_clino", "KMZ Export FAILED!");
		return false;
	}
	
	// Callback from JNI
	public boolean generateLocalityIcon(long localityPtr, String filePath) {
		if (m_task.isCancelled()) return true;
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		this.drawLocalityIcon(canvas, m_paint, localityPtr, m_painterPointer, 64, 64);
		return this.writeIconToFile(bitmap, filePath);
	}
	// Callback from JNI
	public boolean generateDataIcon(long dataPtr, String filePath) {
		if (m_task.isCancelled()) return true;
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		this.drawDataIcon(canvas, m_paint, m_project.nativeHandle(), dataPtr, m_painterPointer, 64, 64);
		return this.writeIconToFile(bitmap, filePath);
	}
	
	public void clean(boolean success) {
		Log.w("com_selvevel_fieldmove_clino", "Deleting icons");
		File iconDir = new File(m_project.path() + File.separator + "icons" + File.separator);
		PathHandler.deleteRecursive(iconDir);
		
		if (!success) {
			Log.w("com_selvevel_fieldmove_clino", "Export failed: deleting .kmz");
			File kmzFile = this.getKMZFile();
			kmzFile.delete();
		}
		
		PathHandler.notifyFileSystemChanged(m_context, m_project.path());
	}
	
	public File getKMZFile() {
		if (m_KMZFile == null) {
			String projectName = PathHandler.formatFileName(m_project.name());
			if (projectName.isEmpty()) {
				projectName = "export";
			}
			m_KMZFile = new File(m_project.path() + File.separator + projectName + ".kmz");
		}
		return m_KMZFile;
	}
	
	private boolean writeIconToFile(Bitmap bitmap, String filePath) {
		
		String[] pathElements = filePath.split("/");
		if (pathElements.length != 2) {
			Log.e("com_selvevel_fieldmove_clino", "KMZExporter.writeIconToFile: Invalide path: " + filePath);
			return false;
		}
		
		File subdir = new File(m_project.path() + File.separator + pathElements[0]);
		subdir.mkdirs();
		File iconFile = new File(subdir, pathElements[1]);
		FileOutputStream fout = null;
		try {
			
			iconFile.createNewFile();
			fout = new FileOutputStream(iconFile);
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, fout))
				Log.i("com_selvevel_fieldmove_clino", "Successfully wrote: " + iconFile.getAbsolutePath());
			else
				Log.w("com_selvevel_fieldmove_clino", "Failed to write: " + iconFile.getAbsolutePath());
			fout.flush();
			
		}
		catch (Exception e) {
			Log.e("com_selvevel_fieldmove_clino", "Failed to write: " + iconFile.getAbsolutePath() + " " + e);
			return false;
		}
		finally {
			if (fout != null) {
				try {
					fout.close();
				}
				catch (IOException e) {
					return false;
				}
			}
		}
		
		PathHandler.notifyFileSystemChanged(m_context, iconFile);
		m_iconPaths.add(filePath);
		return true;
	}

	private native void drawLocalityIcon(Canvas canvas, Paint paint, long localityPtr, long painterPtr, int  bitmapWidth, int bitmapHeight);
	
	private native void drawDataIcon(Canvas canvas, Paint paint, long projectPtr, long dataPtr, long painterPtr, int  bitmapWidth, int bitmapHeight);

	private native boolean exportProject(KMZExporter exporter, long projectPtr, boolean dipStrikeRHRPlaneConvention);

}
