/*
 * Builds a minimal MBTiles SQLite file in external storage, with a name row in metadata and tiles
 * at zoom 3 and 12, then checks that MBTileFileAdapter's row view shows the metadata name and the
 * zoom range found in the tiles table.
 */
package com.selvevel.fieldmove.clino.listadapters;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MBTileFileAdapterTest {

  @Test
  public void showsNameAndZoomRangeOfAnMbtilesFile() {
    Application app = RuntimeEnvironment.getApplication();
    File dir = Environment.getExternalStorageDirectory();
    dir.mkdirs();
    File file = new File(dir, "alps.mbtiles");
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
    db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
    db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
    db.execSQL("INSERT INTO metadata VALUES (?, ?)", new Object[] {"name", "Alps"});
    // One one-byte tile at each of zoom 3 and 12, so the shown range "3 - 12" is the lowest and
    // highest zoom level present.
    for (int zoom : new int[] {3, 12}) {
      db.execSQL("INSERT INTO tiles VALUES (?, 0, 0, x'00')", new Object[] {zoom});
    }
    db.close();

    MBTileFileAdapter adapter = new MBTileFileAdapter(app, 0);
    adapter.add(file);
    // A null convertView makes the adapter build a new row view for the added file.
    View view = adapter.getView(0, null, new FrameLayout(app));

    assertEquals("Alps", ((TextView) view.findViewById(R.id.map_name)).getText().toString());
    assertEquals(app.getString(R.string.zoom_level) + " 3 - 12",
        ((TextView) view.findViewById(R.id.map_zoom_level)).getText().toString());
  }
}
