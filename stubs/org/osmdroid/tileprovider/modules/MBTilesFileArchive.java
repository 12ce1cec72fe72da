// Stand-in for osmdroid's MBTilesFileArchive: reads name, zoom range and bounds from the metadata
// table of a .mbtiles SQLite file (falling back to the tiles table for the zoom range). It reads
// no tiles, since the stand-in map view draws none.
package org.osmdroid.tileprovider.modules;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.osmdroid.util.BoundingBoxE6;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MBTilesFileArchive implements IArchiveFile {

	private static final double MAX_LATITUDE = 85.05112878;

	private final String mName;
	private final int mMinZoomLevel;
	private final int mMaxZoomLevel;
	private final BoundingBoxE6 mBounds;

	private MBTilesFileArchive(String name, int minZoomLevel, int maxZoomLevel, BoundingBoxE6 bounds) {
		mName = name;
		mMinZoomLevel = minZoomLevel;
		mMaxZoomLevel = maxZoomLevel;
		mBounds = bounds;
	}

	/**
	 * Opens the file read-only and reads its metadata; throws SQLiteException when the file is
	 * missing, not SQLite or has no metadata table. The database is closed again.
	 */
	public static MBTilesFileArchive getDatabaseFileArchive(File pFile) throws SQLiteException {
		// The handler keeps Android from deleting a file it finds corrupt.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(pFile.getAbsolutePath(), null,
				SQLiteDatabase.OPEN_READONLY, new DatabaseErrorHandler() {
					@Override
					public void onCorruption(SQLiteDatabase dbObj) {
					}
				});
		try {
			Map<String, String> metadata = new HashMap<>();
			Cursor cursor = database.rawQuery("SELECT name, value FROM metadata", null);
			try {
				while (cursor.moveToNext()) {
					metadata.put(cursor.getString(0), cursor.getString(1));
				}
			} finally {
				cursor.close();
			}

			String name = metadata.get("name");
			if (name == null) {
				name = pFile.getName().replaceFirst("\\.mbtiles$", "");
			}

			int minZoom = -1;
			int maxZoom = -1;
			if (metadata.get("minzoom") != null && metadata.get("maxzoom") != null) {
				minZoom = Integer.parseInt(metadata.get("minzoom").trim());
				maxZoom = Integer.parseInt(metadata.get("maxzoom").trim());
			} else {
				cursor = database.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null);
				try {
					if (cursor.moveToFirst() && !cursor.isNull(0)) {
						minZoom = cursor.getInt(0);
						maxZoom = cursor.getInt(1);
					}
				} finally {
					cursor.close();
				}
			}

			BoundingBoxE6 bounds;
			String value = metadata.get("bounds");
			if (value != null) {
				// left, bottom, right, top
				String[] edges = value.split(",");
				bounds = new BoundingBoxE6(Double.parseDouble(edges[3].trim()), Double.parseDouble(edges[2].trim()),
						Double.parseDouble(edges[1].trim()), Double.parseDouble(edges[0].trim()));
			} else {
				bounds = new BoundingBoxE6(MAX_LATITUDE, 180, -MAX_LATITUDE, -180);
			}
			return new MBTilesFileArchive(name, minZoom, maxZoom, bounds);
		} finally {
			database.close();
		}
	}

	public String getName() {
		return mName;
	}

	public int getMinZoomLevel() {
		return mMinZoomLevel;
	}

	public int getMaxZoomLevel() {
		return mMaxZoomLevel;
	}

	public BoundingBoxE6 getBounds() {
		return mBounds;
	}
}
