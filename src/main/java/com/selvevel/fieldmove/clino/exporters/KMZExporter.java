/*
 * Writes a project as a KMZ archive: a KML document with one folder per locality, holding a
 * placemark for the locality and one per supported datum, plus PNG marker icons and referenced
 * photos, zipped into a .kmz named after the project. export records the project and task and runs
 * exportProject, which builds the KML in memory. For each new icon it calls generateLocalityIcon
 * or generateDataIcon, which render a 64-pixel bitmap and save it through writeIconToFile; that
 * method records each saved path in m_iconPaths. exportProject then writes doc.kml and calls
 * compressKMZ, which zips doc.kml, those icons and the collected images. clean removes the icons
 * folder and, when success is false, the archive.
 */
package com.selvevel.fieldmove.clino.exporters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.preference.PlaneConvention;
import com.selvevel.fieldmove.clino.util.PathHandler;
import com.selvevel.fieldmove.clino.util.ZipUtils;
import com.selvevel.fieldmove.clino.widget.SymbolPainter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;

public class KMZExporter {

	private static final String KML_DOC = "doc.kml";
	
	private Context m_context;
	private ArrayList<String> m_iconPaths;
	private Paint m_paint;
	private Project m_project;
	private File m_KMZFile;
	private ExportAsyncTask m_task;
	/**
	 * This painter handle is taken from the project in export and passed to the datum drawing
	 * call.
	 */
	private long m_painterPointer;
	
	public KMZExporter(Context context) {
		m_context = context;
		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_iconPaths = new ArrayList<>();
	}
	
	public boolean export(Project project, ExportAsyncTask task) {
		m_project = project;
		m_task = task;
		// Cleared so that a reused exporter zips only the icons written during this run.
		m_iconPaths.clear();
		m_painterPointer = m_project.getSymbolPainterHandle();
		// Chooses whether plane names and descriptions show strike by the right-hand rule or dip
		// azimuth; the extended data always carries both values.
		boolean dipStrikeRHRPlaneConvention = 
				(PlaneConvention.getPlaneConvention(m_context) 
					== PlaneConvention.DIP_STRIKE_RHR);
		return exportProject(this, m_project.nativeHandle(), dipStrikeRHRPlaneConvention);
	}
	
	// Callback from JNI
	public boolean compressKMZ(String[] imagePaths) {
		// Once cancelled, this returns true without zipping. AsyncTask reports through onCancelled
		// rather than onPostExecute, so this value is not shown as a failure.
		if (m_task.isCancelled()) return true;
		ArrayList<ZipEntry> entries = new ArrayList<>();
		ArrayList<String> files = new ArrayList<>();
		// Entry names are paths relative to the archive root: doc.kml first, then each icon as
		// written (for example icons/L_<hash>.png), then each image. doc.kml and the icons are
		// read from the project folder, and images from the images folder.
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
		// Both icon callbacks draw into a 64 by 64 ARGB bitmap. Returning true while cancelled
		// lets exportProject keep looping without writing more icons.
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
		// The whole icons folder under the project path is removed in every case, because icons
		// exist only to be zipped; the archive itself is deleted only when success is false.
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
		// The file is computed on first call and cached, so compressKMZ and clean use the same
		// path. A project name that formats to an empty string falls back to export.kmz.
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
		
		// filePath must be exactly one folder and one file name. For example, "icons/D_abc.png"
		// splits into "icons" and "D_abc.png"; any other shape fails before anything is written.
		String[] pathElements = filePath.split("/");
		if (pathElements.length != 2) {
			Log.e("com_selvevel_fieldmove_clino", "KMZExporter.writeIconToFile: Invalid path: " + filePath);
			return false;
		}
		
		File subdir = new File(m_project.path() + File.separator + pathElements[0]);
		// The mkdirs result is ignored; if the folder is still missing, the failure surfaces as an
		// exception when the file is created and is caught below.
		subdir.mkdirs();
		File iconFile = new File(subdir, pathElements[1]);
		FileOutputStream fout = null;
		try {
			
			iconFile.createNewFile();
			fout = new FileOutputStream(iconFile);
			// PNG is lossless, so the quality argument 0 does not lower the image quality.
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, fout))
				Log.i("com_selvevel_fieldmove_clino", "Successfully wrote: " + iconFile.getAbsolutePath());
			else {
				Log.w("com_selvevel_fieldmove_clino", "Failed to write: " + iconFile.getAbsolutePath());
				return false;
			}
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
		
		// The path is recorded only after a successful write and close, so compressKMZ never zips
		// an icon that failed.
		PathHandler.notifyFileSystemChanged(m_context, iconFile);
		m_iconPaths.add(filePath);
		return true;
	}

	private void drawLocalityIcon(Canvas canvas, Paint paint, long localityPtr, long painterPtr, int  bitmapWidth, int bitmapHeight) {
		// bitmapWidth / 32f evaluates to 2 for these 64-pixel icons.
		SymbolPainter.drawLocality(canvas, paint, SymbolPainter.locality(localityPtr), "#FFFFFF", false,
				bitmapWidth / 32f, bitmapWidth, bitmapHeight);
	}
	
	private void drawDataIcon(Canvas canvas, Paint paint, long projectPtr, long dataPtr, long painterPtr, int  bitmapWidth, int bitmapHeight) {
		SymbolPainter.drawDatum(canvas, paint, painterPtr, SymbolPainter.project(projectPtr), SymbolPainter.datum(dataPtr),
				"#FFFFFF", false, bitmapWidth / 32f, bitmapWidth, bitmapHeight);
	}

	private boolean exportProject(KMZExporter exporter, long projectPtr, boolean dipStrikeRHRPlaneConvention) {
		Project project = exporter.m_project;
		// The project is loaded before its counts and children are read; each locality is loaded
		// the same way before its data is read.
		project.load();
		// icons.add returns false for a path already seen, so each id hash gets its icon generated
		// once. The LinkedHashSet of images keeps first-seen order and drops repeats, so each
		// photo is zipped once.
		HashSet<String> icons = new HashSet<>();
		LinkedHashSet<String> images = new LinkedHashSet<>();
		StringBuilder kml = new StringBuilder();
		kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
		kml.append("<name>").append(xml(project.name())).append("</name><description>")
				.append(xml(project.description())).append("</description>\n");
		int localityCount = project.localityCount();
		for (int i = 0; i < localityCount; ++i) {
			Locality locality = project.locality(i);
			locality.load();
			String icon = "icons/L_" + locality.id.hash + ".png";
			// Thanks to short-circuiting, the generator runs only for a new icon. A false result
			// aborts the export before doc.kml is written.
			if (icons.add(icon) && !exporter.generateLocalityIcon(locality.nativeHandle(), icon))
				return false;
			kml.append("<Folder>\n<name>").append(xml(locality.name())).append("</name>\n");
			// The locality description ends with its UTC time. A hotSpot y of 0 anchors the bottom
			// edge of the icon on the point, while data placemarks use 0.5 to centre it.
			placemark(kml, locality.name(), locality.description() + "<br/>" + dateTime(locality.timeStamp()),
					icon, "0", null, locality.longitude(), locality.latitude(), locality.altitude());
			int dataCount = locality.dataCount();
			for (int j = 0; j < dataCount; ++j) {
				Datum datum = locality.datum(j);
				Datum.DataType type = datum.dataType();
				// Unknown types produce neither an icon nor a placemark.
				if (type == Datum.DataType.TYPE_UNKNOWN)
					continue;
				icon = "icons/D_" + datum.id.hash + ".png";
				if (icons.add(icon) && !exporter.generateDataIcon(datum.nativeHandle(), icon))
					return false;
				String name;
				StringBuilder description = new StringBuilder();
				StringBuilder data = new StringBuilder();
				Symbol symbol = project.symbol(datum.symbolId());
				RockUnit unit = project.rockUnitById(datum.rockUnitId());
				String date = dateTime(datum.timeStamp());
				switch (type) {
					case PLANE: {
						// Strike by the right-hand rule is the dip azimuth minus 90, wrapped into
						// 0..360. Azimuth 45 gives (45-90+360)%360 = 315, and azimuth 120 gives
						// 30. Adding 360 first keeps the operand positive, because % on a negative
						// float yields a negative result.
						float strike = (datum.azimuth() - 90f + 360f) % 360f;
						float rotation = dipStrikeRHRPlaneConvention ? strike : datum.azimuth();
						// The values are rounded and zero-padded: dip 5.4 with rotation 30 gives
						// "05 / 030".
						name = String.format(Locale.US, "%02.0f / %03.0f", datum.dip(), rotation);
						description.append("Symbol: ").append(symbol == null ? "" : symbol.name())
								.append("<br/>Rock unit: ").append(unit == null ? "" : unit.getName())
								.append("<br/>Dip: ").append(number(datum.dip()))
								.append(dipStrikeRHRPlaneConvention ? "<br/>Strike (RHR): " : "<br/>Dip azimuth: ")
								.append(number(rotation));
						data(data, "dip", number(datum.dip()));
						data(data, "dip_azimuth", number(datum.azimuth()));
						data(data, "strike_rhr", number(strike));
						break;
					}
					case LINEATION:
						name = String.format(Locale.US, "%02.0f / %03.0f", datum.plunge(), datum.plungeAzimuth());
						description.append("Symbol: ").append(symbol == null ? "" : symbol.name())
								.append("<br/>Rock unit: ").append(unit == null ? "" : unit.getName())
								.append("<br/>Plunge: ").append(number(datum.plunge()))
								.append("<br/>Plunge azimuth: ").append(number(datum.plungeAzimuth()));
						data(data, "plunge", number(datum.plunge()));
						data(data, "plunge_azimuth", number(datum.plungeAzimuth()));
						break;
					case ANNOTATION:
						name = "Note";
						description.append(datum.comment());
						break;
					// Any other type is treated as a photo. Its heading is added only when the
					// azimuth lies within 0 to 360, so a value such as -1 leaves it out.
					default:
						name = "Photo";
						description.append(datum.comment());
						if (datum.azimuth() >= 0 && datum.azimuth() <= 360)
							description.append("<br/>Heading: ").append(number(datum.azimuth()));
						break;
				}
				// Comment and rock unit are appended only for planes and lineations, because notes
				// and photos already use the comment as their description.
				if (type == Datum.DataType.PLANE || type == Datum.DataType.LINEATION) {
					if (!datum.comment().isEmpty())
						description.append("<br/>").append(datum.comment());
					if (unit != null)
						data(data, "rock_unit", unit.getName());
				}
				String image = datum.imagePath();
				// An image is referenced and queued for zipping only for photos and notes whose
				// path is non-empty and names a real file in the images folder. The path must also
				// not clash with the doc.kml or icons/ entries the archive already holds.
				if ((type == Datum.DataType.IMAGE || type == Datum.DataType.ANNOTATION) && !image.isEmpty()
						&& !image.equals(KML_DOC) && !image.startsWith("icons/")
						&& new File(project.imagesDir(), image).isFile()) {
					images.add(image);
					description.append("<br/><img src=\"").append(image).append("\" width=\"400\"/>");
				}
				description.append("<br/>").append(date);
				placemark(kml, name, description.toString(), icon, "0.5", data.toString(),
						datum.longitude(), datum.latitude(), datum.altitude());
			}
			kml.append("</Folder>\n");
		}
		kml.append("</Document></kml>\n");
		Writer writer = null;
		try {
			// The file is written as UTF-8 to match the encoding declared in the KML header. A
			// failure while closing is ignored once the content has been written.
			writer = new OutputStreamWriter(new FileOutputStream(new File(project.path(), KML_DOC)), "UTF-8");
			writer.write(kml.toString());
		} catch (IOException e) {
			Log.e("com_selvevel_fieldmove_clino", "KMZ Export: could not write " + KML_DOC + " " + e);
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Images are passed in the order they were first met.
		return exporter.compressKMZ(images.toArray(new String[images.size()]));
	}
	
	private static void placemark(StringBuilder kml, String name, String description, String icon, String hotSpotY,
			String data, double longitude, double latitude, double altitude) {
		kml.append("<Placemark>\n<name>").append(xml(name)).append("</name>\n<description><![CDATA[")
				.append(description.replace("]]>", "]]]]><![CDATA[>")).append("]]></description>\n");
		kml.append("<Style><IconStyle><Icon><href>").append(icon).append("</href></Icon><hotSpot x=\"0.5\" y=\"")
				.append(hotSpotY).append("\" xunits=\"fraction\" yunits=\"fraction\"/></IconStyle></Style>\n");
		// ExtendedData is emitted only when some Data element exists; notes, photos and localities
		// have none.
		if (data != null && !data.isEmpty())
			kml.append("<ExtendedData>").append(data).append("</ExtendedData>\n");
		// Locale.US keeps a dot as the decimal separator that KML coordinates need, in the order
		// longitude, latitude, altitude.
		kml.append(String.format(Locale.US, "<Point><coordinates>%.8f,%.8f,%.2f</coordinates></Point>\n</Placemark>\n",
				longitude, latitude, altitude));
	}
	
	private static void data(StringBuilder data, String name, String value) {
		data.append("<Data name=\"").append(name).append("\"><value>").append(xml(value)).append("</value></Data>");
	}
	
	private static String number(float value) {
		// With Locale.US and two decimals, 12.5 becomes "12.50" on any device locale.
		return String.format(Locale.US, "%.2f", value);
	}
	
	private static String dateTime(long seconds) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The timestamp is in seconds, so it is scaled to milliseconds for Date and printed in
		// UTC.
		return format.format(new Date(seconds * 1000L));
	}
	
	private static String xml(String text) {
		// & must be replaced first, otherwise the & of the entities added later would be escaped
		// again; "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
