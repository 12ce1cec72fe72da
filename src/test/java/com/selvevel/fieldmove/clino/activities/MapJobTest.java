/*
 * Checks the map section of HomeActivity and the map in the locality editor, both the online
 * GoogleMap and the offline osmdroid map drawn from MBTiles files. setUp starts the app on a fresh
 * model and builds two localities from two fixes, each with one plane, so the markers and their
 * order are known. What a map shows is read from private fields through ReflectionHelpers: the
 * marker list, map type, map view and item overlays. Taps are touch events sent to the map view.
 * bergenMbtiles writes a small MBTiles database to external storage, and addBaseMaps registers
 * files as project base maps; both run before the map is opened, so it loads them.
 */
package com.selvevel.fieldmove.clino.activities;

import static com.selvevel.fieldmove.clino.ModelTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.dialogs.LocalityVisibilityDialogFragment;
import com.selvevel.fieldmove.clino.fragments.ClinoMapFragment;
import com.selvevel.fieldmove.clino.map.OfflineMap;
import com.selvevel.fieldmove.clino.map.OnlineMap;
import com.selvevel.fieldmove.clino.model.BaseMap;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.util.ReflectionHelpers;

/** The map section, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest
{
	/**
	 * Resumed in setUp and shared by the tests and helpers.
	 */
	private HomeActivity m_home;

	@Before
	public void setUp() throws Exception
	{
		ModelTestSupport.freshModel();
		m_home = ModelTestSupport.startHome().get();
		// Drains the help pages started at first run, so later intents are the test's own.
		while (shadowOf(m_home).getNextStartedActivity() != null) { }
		// Two localities, each with a plane
		assertTrue(m_home.createRockUnit("Sandstone", "#FFCC00", true));
		// The first fix places the first locality at 60.39, 5.32, and the 45/120 plane is added to
		// it.
		m_home.setLocation(fix(60.39, 5.32));
		assertTrue(m_home.createDatum(45, 120));
		// The second fix comes before createLocality, so Locality 2 is made at 60.41, 5.36 and the
		// 30/200 plane goes to it as the current locality.
		m_home.setLocation(fix(60.41, 5.36));
		assertTrue(m_home.createLocality());
		assertTrue(m_home.createDatum(30, 200));
	}


	/**
	 * Switches to the map section and returns its fragment, found by the tag "fragment_map".
	 */
	private ClinoMapFragment openMap()
	{
		m_home.findViewById(R.id.menu_map).performClick();
		ModelTestSupport.idle();
		return (ClinoMapFragment) m_home.getFragmentManager().findFragmentByTag("fragment_map");
	}

	/**
	 * Titles of visible, titled markers in the map's marker list order, e.g. each locality's name
	 * followed by its plane.
	 */
	private static List<String> visibleTitles(GoogleMap map)
	{
		List<String> titles = new ArrayList<>();
		for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map, "m_markers"))
			if (marker.isVisible() && marker.getTitle() != null)
				titles.add(marker.getTitle());
		return titles;
	}

	@Test
	public void onlineMapShowsLocalitiesAndDataAndHidesAFilteredLocality()
	{
		ClinoMapFragment fragment = openMap();
		OnlineMap online = (OnlineMap) fragment.getMap();
		assertTrue(online.isMapReady());
		GoogleMap map = ReflectionHelpers.getField(online, "m_map");
		// A plane's title is its dip, a degree sign, a slash and its dip direction, e.g. 45/120
		// gives "45° / 120".
		assertEquals(Arrays.asList("Locality 1", "45\u00B0 / 120", "Locality 2", "30\u00B0 / 200"), visibleTitles(map));

		// The locality visibility dialog hides the first locality with its data
		hideFirstLocality();
		// The first locality's plane is hidden with it, not only its pin.
		assertEquals(Arrays.asList("Locality 2", "30\u00B0 / 200"), visibleTitles(map));

		// Tapping a marker (its info window) opens its editor: the locality's pin, then its plane
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(60.41, 5.36)));
		View view = ReflectionHelpers.getField(online, "m_mapView");
		// The camera is centred on Locality 2; 25 px above the centre the pin is hit, and the
		// centre itself hits the plane.
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f - 25);
		Intent editor = shadowOf(m_home).getNextStartedActivityForResult().intent;
		assertEquals("ACTION_EDIT_LOCALITY", editor.getAction());
		// The intent carries the locality's id hash under "locality_id".
		assertEquals(ModelManager.INSTANCE.project().locality(1).id.hash, editor.getStringExtra("locality_id"));
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
		editor = shadowOf(m_home).getNextStartedActivityForResult().intent;
		assertEquals("ACTION_EDIT_DATUM", editor.getAction());
		// A changed datum rebuilds the markers under the same filter
		shadowOf(m_home).receiveResult(editor, EditActivity.DATA_CHANGED, new Intent());
		assertEquals(Arrays.asList("Locality 2", "30\u00B0 / 200"), visibleTitles(map));

		// Satellite
		shadowOf(m_home).clickMenuItem(R.id.submenu_satellite);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.getField(map, "m_mapType"));
	}

	/**
	 * Opens the locality visibility dialog, unticks its first row (Locality 1) and confirms it.
	 */
	private void hideFirstLocality()
	{
		shadowOf(m_home).clickMenuItem(R.id.menu_locality_visibility);
		ModelTestSupport.idle();
		LocalityVisibilityDialogFragment dialog =
			(LocalityVisibilityDialogFragment) m_home.getFragmentManager().findFragmentByTag("locality_list_dialog");
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		ListView list = (ListView) alert.findViewById(android.R.id.list);
		// Lays out the list rows, so getChildAt(0) returns a view to click.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ModelTestSupport.idle();
	}

	@Test
	public void aHiddenLocalityStaysHiddenWhenTheMapIsOpenedAgain()
	{
		// The filter is set on one map fragment; after the compass and a second openMap, the new
		// map is expected to keep it.
		openMap();
		hideFirstLocality();
		m_home.findViewById(R.id.menu_compass).performClick();
		ModelTestSupport.idle();
		GoogleMap map = ReflectionHelpers.getField(openMap().getMap(), "m_map");
		assertEquals(Arrays.asList("Locality 2", "30\u00B0 / 200"), visibleTitles(map));
	}

	@Test
	public void anMbtilesFileAddedThroughManageMapsIsShownAsTheOfflineMap() throws Exception
	{
		// bergenMbtiles creates the Maps folder, so the broken file can be written next to it.
		File maps = bergenMbtiles().getParentFile();
		Files.write(new File(maps, "broken.mbtiles").toPath(), "not a database".getBytes());

		ClinoMapFragment fragment = openMap();
		shadowOf(m_home).clickMenuItem(R.id.submenu_manage_maps);
		Intent manage = shadowOf(m_home).getNextStartedActivityForResult().intent;
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, manage).setup().get();
		ListView mapList = (ListView) edit.findViewById(android.R.id.list);
		shadowOf(mapList).populateItems();
		mapList.performItemClick(mapList.getChildAt(0), 0, 0); // the footer: add a map
		ModelTestSupport.idle();
		DialogFragment browser = (DialogFragment) edit.getFragmentManager().findFragmentByTag("mbtiles_file_browser");
		ListView files = (ListView) browser.getDialog().findViewById(android.R.id.list);
		// Rows are laid out before they are read; row() finds each file by its path, so the order
		// of the listing does not matter.
		shadowOf(files).populateItems();
		// A file that is not MBTiles shows the error and is refused; the dialog stays open
		int broken = row(files, "broken.mbtiles"), bergen = row(files, "bergen.mbtiles");
		// The broken file's row shows the MBTiles error where a valid file shows its zoom range.
		assertEquals(edit.getString(R.string.mbtiles_error), text(files.getChildAt(broken), R.id.map_zoom_level));
		files.performItemClick(files.getChildAt(broken), broken, 0);
		assertEquals(0, ModelManager.INSTANCE.project().baseMaps().size());
		// The range "10 - 16" comes from the minzoom and maxzoom rows of the metadata table.
		assertEquals(edit.getString(R.string.zoom_level) + " 10 - 16", text(files.getChildAt(bergen), R.id.map_zoom_level));
		files.performItemClick(files.getChildAt(bergen), bergen, 0);
		ModelTestSupport.idle();
		// Choosing a valid file closes the browser and lists the map under its metadata name.
		assertNull(edit.getFragmentManager().findFragmentByTag("mbtiles_file_browser"));
		shadowOf(mapList).populateItems();
		assertEquals("Bergen", text(mapList.getChildAt(0), R.id.map_name));
		assertEquals(edit.getString(R.string.zoom_level) + " 10 - 16", text(mapList.getChildAt(0), R.id.map_zoom_level));

		// Done, back on the map the new map is chosen from the map type menu
		shadowOf(edit).clickMenuItem(R.id.action_done);
		// Done finishes the editor; its result is handed back to HomeActivity, as for any edit.
		assertTrue(edit.isFinishing());
		shadowOf(m_home).receiveResult(manage, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Item id 1 in the map type menu is the first base map, here the only one, Bergen.
		MenuItem bergenItem = ReflectionHelpers.<Menu>getField(fragment, "m_menu").findItem(1);
		assertEquals("Bergen", bergenItem.getTitle().toString());
		assertTrue(bergenItem.isEnabled());
		// Dispatched as an options-panel selection, the path a real menu tap takes.
		m_home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, bergenItem);
		ModelTestSupport.idle();
		assertEquals("Bergen", ModelManager.INSTANCE.project().activeMap().name);
		OfflineMap offline = (OfflineMap) fragment.getMap();
		org.osmdroid.views.MapView view = ReflectionHelpers.getField(offline, "m_mapView");
		assertTrue(view.isAttachedToWindow());
		// The box takes north, east, south, west: 60.5, 5.5, 60.3, 5.2, the same box as the
		// "5.2,60.3,5.5,60.5" bounds (west, south, east, north in MBTiles).
		assertTrue(new BoundingBoxE6(60.5, 5.5, 60.3, 5.2).contains(view.getMapCenter()));
		assertTrue(view.getZoomLevel() >= 10 && view.getZoomLevel() <= 16);
		List<String> shown = new ArrayList<>();
		// Ids of the items on the visible-items overlay, in its list order.
		for (OverlayItem item : ReflectionHelpers.<List<OverlayItem>>getField(ReflectionHelpers.getField(offline, "m_visibleItems"), "mItemList"))
			shown.add(item.mUid);
		List<String> data = new ArrayList<>();
		// The expected order is each locality's id, then its single datum's, for both localities.
		for (int i = 0; i < 2; i++)
		{
			Locality locality = ModelManager.INSTANCE.project().locality(i);
			data.add(locality.id.hash);
			data.add(locality.datum(0).id.hash);
		}
		assertEquals(data, shown);
	}

	/** Clinometer/Maps/bergen.mbtiles: name, zoom range and bounds in its metadata, no tiles. */
	private static File bergenMbtiles()
	{
		// Under the external storage that freshModel points at a temporary directory, so every
		// test starts with an empty folder.
		File maps = new File(Environment.getExternalStorageDirectory(), "Clinometer/Maps");
		maps.mkdirs();
		// A real SQLite file; the tiles table stays empty, so only metadata is read.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(maps, "bergen.mbtiles"), null);
		db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		// Bounds go west, south, east, north, as the MBTiles format orders them.
		String[][] metadata = {{"name", "Bergen"}, {"minzoom", "10"}, {"maxzoom", "16"}, {"bounds", "5.2,60.3,5.5,60.5"}};
		for (String[] row : metadata)
			db.execSQL("INSERT INTO metadata VALUES (?, ?)", row);
		db.close();
		return new File(maps, "bergen.mbtiles");
	}

	/** The project's base maps, the first one active, and an offline map as the map type last chosen. */
	private void addBaseMaps(File... files)
	{
		Project project = ModelManager.INSTANCE.project();
		project.baseMaps();
		for (File file : files)
			assertTrue(project.addBaseMap(new BaseMap(file.getName(), file.getPath(), false)));
		// commit writes at once, so the fragment sees this map type when openMap runs right after.
		m_home.getSharedPreferences("prefs_private", 0).edit().putInt("prefs_private_map_type", 1).commit();
	}

	/** The marker ids on the offline map view, over all its item overlays. */
	private static List<String> shownOffline(org.osmdroid.views.MapView view)
	{
		List<String> shown = new ArrayList<>();
		// Collects items from every item overlay, so a datum drawn on two overlays would be
		// counted twice.
		for (Object overlay : view.getOverlayManager())
			if (overlay instanceof ItemizedIconOverlay)
				for (OverlayItem item : ReflectionHelpers.<List<OverlayItem>>getField(overlay, "mItemList"))
					shown.add(item.mUid);
		return shown;
	}

	@Test
	public void aMapFileThatIsNoMbtilesLeavesTheOnlineMapAndTheOfflineMapShowsEachDatumOnceAfterAnEdit() throws Exception
	{
		// bergen.sqlite holds plain text, and added first it becomes the active base map.
		File bergen = bergenMbtiles(), other = new File(bergen.getParentFile(), "bergen.sqlite");
		Files.write(other.toPath(), "not a database".getBytes());
		addBaseMaps(other, bergen);
		ClinoMapFragment fragment = openMap();
		// With the active map file unreadable, the fragment is expected to stay on the online map.
		assertTrue(fragment.getMap() instanceof OnlineMap);

		// Item id 2 is the second base map, bergen.mbtiles.
		m_home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, ReflectionHelpers.<Menu>getField(fragment, "m_menu").findItem(2));
		ModelTestSupport.idle();
		OfflineMap offline = (OfflineMap) fragment.getMap();
		// The new 10/300 plane goes to the current locality, the second one, which then has two
		// data.
		assertTrue(m_home.createDatum(10, 300));
		offline.notifyDataSetChanged();
		Locality first = ModelManager.INSTANCE.project().locality(0), second = ModelManager.INSTANCE.project().locality(1);
		// Five ids, each once: the two localities and their three data in order.
		assertEquals(Arrays.asList(first.id.hash, first.datum(0).id.hash, second.id.hash, second.datum(0).id.hash, second.datum(1).id.hash),
			shownOffline(ReflectionHelpers.getField(offline, "m_mapView")));
	}

	@Test
	public void theLocalityEditorOpensOnTheOfflineMapBeforeTheFirstFixAndMovesTheLocalityAfterAnEdit()
	{
		addBaseMaps(bergenMbtiles());
		// The intent is built while the model is loaded; resetModel then empties the model as a
		// new start with no fix would.
		Intent intent = EditActivity.editLocality(m_home, ModelManager.INSTANCE.project().locality(0));
		ModelTestSupport.resetModel(); // a new start, with no fix yet
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		ModelTestSupport.idle();
		// The editor holds its map fragment in content_frame, found by id and not by tag.
		OfflineMap offline = (OfflineMap) ((ClinoMapFragment) edit.getFragmentManager().findFragmentById(R.id.content_frame)).getMap();
		String locality = ModelManager.INSTANCE.project().locality(0).id.hash;
		assertTrue(shownOffline(ReflectionHelpers.getField(offline, "m_mapView")).contains(locality));

		// After the data changed, new coordinates still move the locality's marker
		offline.notifyDataSetChanged();
		offline.setUserDefinedLocation(fix(60.395, 5.33));
		Set<Integer> localityAt = new HashSet<>();
		for (OverlayItem item : ReflectionHelpers.<List<OverlayItem>>getField(ReflectionHelpers.getField(offline, "m_visibleItems"), "mItemList"))
			if (item.mUid.equals(locality))
				localityAt.add(item.getPoint().getLatitudeE6());
		// Latitudes are in E6: 60.395 * 1E6 = 60395000; a one-element set means each locality item
		// sits at the new place.
		assertEquals(Collections.singleton((int) (60.395 * 1E6)), localityAt);
	}

	@Test
	public void withoutLocationPermissionTheOnlineMapStillShowsAndFiltersTheData()
	{
		// Denied after setUp has resumed the activity, so only the map opening sees the missing
		// permission.
		shadowOf(m_home.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		GoogleMap map = ReflectionHelpers.getField(openMap().getMap(), "m_map");
		assertEquals(Arrays.asList("Locality 1", "45\u00B0 / 120", "Locality 2", "30\u00B0 / 200"), visibleTitles(map));
		// The measurements filter hides the locality pins and leaves the two plane markers.
		shadowOf(m_home).clickMenuItem(R.id.submenu_measurements);
		assertEquals(Arrays.asList("45\u00B0 / 120", "30\u00B0 / 200"), visibleTitles(map));
	}

	@Test
	public void inTheLocalityEditorALongPressAfterADatumEditMovesTheLocality()
	{
		Locality locality = ModelManager.INSTANCE.project().locality(0);
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, EditActivity.editLocality(m_home, locality)).setup().get();
		ModelTestSupport.idle();
		ClinoMapFragment fragment = (ClinoMapFragment) edit.getFragmentManager().findFragmentById(R.id.content_frame);
		GoogleMap map = ReflectionHelpers.getField(fragment.getMap(), "m_map");
		// Centres the camera on Locality 1, so its pin and plane are both at the view's centre.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(60.39, 5.32)));
		View view = ReflectionHelpers.getField(fragment.getMap(), "m_mapView");
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f + 10); // below the location pin, on the plane
		Intent editor = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("ACTION_EDIT_DATUM", editor.getAction());
		// The result code alone marks the datum as changed before the long press.
		shadowOf(edit).receiveResult(editor, EditActivity.DATA_CHANGED, new Intent());

		LatLng pressed = new LatLng(60.395, 5.33);
		// The long-click listener is called directly with the point, as a long press there would
		// do.
		ReflectionHelpers.<GoogleMap.OnMapLongClickListener>getField(map, "m_longClickListener").onMapLongClick(pressed);
		List<LatLng> localityAt = new ArrayList<>();
		for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map, "m_markers"))
			if ("Locality 1".equals(marker.getTitle()))
				localityAt.add(marker.getPosition());
		// Exactly one Locality 1 marker, at the pressed point.
		assertEquals(Arrays.asList(pressed), localityAt);
	}

	/**
	 * Sends a press and a release 50 ms apart at the same point, which counts as a tap, not a long
	 * press.
	 */
	private static void tap(View view, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Only rows that show a map path are checked; it throws an AssertionError naming the file when
	 * no laid-out row ends with it.
	 */
	private static int row(ListView list, String file)
	{
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.map_path) != null && text(list.getChildAt(i), R.id.map_path).endsWith(file))
				return i;
		throw new AssertionError(file);
	}

	/**
	 * Text of the TextView with that id inside a row.
	 */
	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
