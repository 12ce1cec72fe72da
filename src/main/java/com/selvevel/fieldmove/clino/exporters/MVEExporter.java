/*
 * Writes a project as an MVE archive. exportProject loads the project and builds main.xml, which
 * holds the project attributes, rock units, symbols, base maps, and each locality with its planes,
 * lineations, notes and images. It writes that file to the project folder and then calls
 * compressMVE to zip main.xml plus every referenced image into a .mve named after the project.
 * export only records the project and task before starting. Cancellation is polled through the
 * task in compressMVE and passed to ZipUtils, and clean deletes the archive when success is false.
 */
package com.selvevel.fieldmove.clino.exporters;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.selvevel.fieldmove.clino.model.BaseMap;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.util.PathHandler;
import com.selvevel.fieldmove.clino.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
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
		// The name is computed once and cached. A project name that formats to an empty string
		// falls back to export.mve.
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
		// Once cancelled, this returns true without zipping, since AsyncTask reports through
		// onCancelled rather than onPostExecute.
		if (m_task.isCancelled()) return true;
		File mveFile = this.getMVEFile();
		ArrayList<String> files = new ArrayList<>();
		ArrayList<ZipEntry> entries = new ArrayList<>();
		files.add(m_project.path() + File.separator + "main.xml");
		entries.add(new ZipEntry("main.xml"));
		// The project and each locality are loaded again here, and the image list is rebuilt by
		// walking the data instead of reusing anything from exportProject.
		m_project.load();
		for (int i = 0; i < m_project.localityCount(); i++) {
			// Cancellation is checked between localities; after the loop, a cancelled task returns
			// false before any zipping.
			if (m_task.isCancelled()) break;
			Locality locality = m_project.locality(i);
			locality.load();
			for (int j = 0; j < locality.dataCount(); j++) {
				Datum datum = locality.datum(j);
				switch (datum.dataType()) {
					case ANNOTATION:
					case IMAGE:
						String imagePath;
						// Only non-empty paths are added. The entry name is the path relative to
						// the images folder, which matches the image and path attributes written
						// into main.xml.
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
	
	private boolean exportProject(MVEExporter exporter, long projectPtr) {
		Project project = exporter.m_project;
		project.load();
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fieldmove format=\"mve\" version=\"1\">\n");
		x.append("<project");
		attr(x, "id", project.id.id);
		attr(x, "name", project.name());
		attr(x, "region", project.region());
		attr(x, "description", project.description());
		attr(x, "timeStamp", project.timeStamp());
		attr(x, "declination", project.declination());
		attr(x, "lastLatitude", project.lastLatitude());
		attr(x, "lastLongitude", project.lastLongitude());
		attr(x, "localityBaseName", project.localityBaseName());
		x.append("/>\n<rockUnits>\n");
		// position records list order and restarts at 0 for base maps.
		int position = 0;
		for (RockUnit unit : project.rockUnits()) {
			x.append("<rockUnit");
			attr(x, "position", position++);
			attr(x, "id", unit.id());
			attr(x, "name", unit.getName());
			attr(x, "colour", unit.getColour());
			x.append("/>\n");
		}
		x.append("</rockUnits>\n<symbols>\n");
		SparseArray<Symbol> symbols = project.symbols();
		for (int i = 0; i < symbols.size(); ++i) {
			Symbol symbol = symbols.valueAt(i);
			x.append("<symbol");
			attr(x, "id", symbol.id);
			attr(x, "name", symbol.name());
			attr(x, "icon", symbol.iconId());
			// Every symbol type other than LINE is written as "plane".
			attr(x, "type", symbol.symbolType() == Symbol.SymbolType.LINE ? "line" : "plane");
			attr(x, "locked", symbol.isLocked);
			x.append("/>\n");
		}
		x.append("</symbols>\n<baseMaps>\n");
		position = 0;
		for (BaseMap map : project.baseMaps()) {
			x.append("<baseMap");
			attr(x, "position", position++);
			attr(x, "name", map.name);
			attr(x, "path", map.path);
			attr(x, "active", map.isActive());
			x.append("/>\n");
		}
		x.append("</baseMaps>\n<localities>\n");
		for (int i = 0; i < project.localityCount(); i++) {
			Locality locality = project.locality(i);
			locality.load();
			x.append("<locality");
			attr(x, "id", locality.id.hash);
			attr(x, "name", locality.name());
			attr(x, "description", locality.description());
			attr(x, "timeStamp", locality.timeStamp());
			attr(x, "latitude", locality.latitude());
			attr(x, "longitude", locality.longitude());
			attr(x, "altitude", locality.altitude());
			attr(x, "horizontalAccuracy", locality.horizontalAccuracy());
			attr(x, "verticalAccuracy", locality.verticalAccuracy());
			attr(x, "colour", locality.colour());
			attr(x, "visible", locality.visible());
			x.append(">\n");
			for (int j = 0; j < locality.dataCount(); j++) {
				Datum datum = locality.datum(j);
				String element;
				// The default case's continue skips to the next datum in the loop, so unknown
				// types produce no element at all.
				switch (datum.dataType()) {
					case PLANE: element = "plane"; break;
					case LINEATION: element = "lineation"; break;
					case ANNOTATION: element = "note"; break;
					case IMAGE: element = "image"; break;
					default: continue;
				}
				x.append('<').append(element);
				attr(x, "id", datum.id.hash);
				attr(x, "timeStamp", datum.timeStamp());
				attr(x, "latitude", datum.latitude());
				attr(x, "longitude", datum.longitude());
				attr(x, "altitude", datum.altitude());
				attr(x, "horizontalAccuracy", datum.horizontalAccuracy());
				attr(x, "verticalAccuracy", datum.verticalAccuracy());
				// Notes store their comment in a "text" child; every other element uses "comment".
				String text = "comment";
				switch (datum.dataType()) {
					case PLANE:
						attr(x, "dip", datum.dip());
						attr(x, "dipAzimuth", datum.azimuth());
						attr(x, "symbolId", datum.symbolId());
						attr(x, "rockUnitId", datum.rockUnitId());
						break;
					case LINEATION:
						attr(x, "plunge", datum.plunge());
						attr(x, "plungeAzimuth", datum.plungeAzimuth());
						attr(x, "symbolId", datum.symbolId());
						attr(x, "rockUnitId", datum.rockUnitId());
						break;
					case ANNOTATION:
						attr(x, "image", datum.imagePath());
						text = "text";
						break;
					// This branch is reached only by images, which get a heading taken from the
					// azimuth plus their file path.
					default:
						attr(x, "heading", datum.azimuth());
						attr(x, "path", datum.imagePath());
						break;
				}
				// This closes the start tag and adds the text child, giving for example <note
				// id="…" image="a.jpg"><text>hi</text></note>.
				x.append("><").append(text).append('>').append(xml(datum.comment())).append("</").append(text)
						.append("></").append(element).append(">\n");
			}
			x.append("</locality>\n");
		}
		x.append("</localities>\n</fieldmove>\n");
		Writer writer = null;
		try {
			// FileOutputStream without append replaces any earlier main.xml, and UTF-8 matches the
			// encoding declared in the header.
			writer = new OutputStreamWriter(new FileOutputStream(new File(project.path(), "main.xml")), "UTF-8");
			writer.write(x.toString());
		} catch (IOException e) {
			Log.e("com_selvevel_fieldmove_clino", "MVE Export: could not write main.xml " + e);
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Zipping starts only after main.xml has been fully written and closed.
		return exporter.compressMVE();
	}
	
	private static void attr(StringBuilder x, String name, Object value) {
		// String.valueOf turns numbers and booleans into text (true becomes "true") and a null
		// value into "null". Values are always double-quoted, which is why xml escapes quotation
		// marks.
		x.append(' ').append(name).append("=\"").append(xml(String.valueOf(value))).append('"');
	}
	
	private static String xml(String text) {
		// & is replaced first so the entities added afterwards are not escaped twice; "a<b&c"
		// becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
}
