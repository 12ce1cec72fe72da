package com.selvevel.fieldmove.clino.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.location.LocationListener;
import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.BaseMap;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.LocalityId;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.util.BitmapUtils;
import com.selvevel.fieldmove.clino.util.LocationUtils;
import com.selvevel.fieldmove.clino.widget.SymbolView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OfflineMap implements MapInterface {

    private Context m_context;
    private Resources m_resources;
    private ModelManager m_modelManager;
    private ResourceProxy m_resourceProxy;

    private BaseMap m_activeMap;  // Offline map pack.
    private MapView m_mapView;  // The MapView for viewing on-screen.

    private BoundingBoxE6 m_boundingBox;  // The bounding box of the map
    private BoundingBoxE6 m_projectBounds;  // The fixed project bounding box
    private GeoPoint m_projectCenter;  // The fixed project GPS center

    private GeoPoint m_mapCenter = null;  // dynamic center of the map
    private float m_zoomLevel = DEFAULT_ZOOM_LEVEL;  // dynamic zoom level of the map

    private Locality m_locality;  // The currently visible locality
    private Map<LocalityId, ArrayList<OverlayItem>> m_markerStore =
            new HashMap<>();  // Stores markers for Map Overlay

    // Hashes of data associated with measurement and notes
    private ArrayList<String> m_measurementHashes = new ArrayList<>();
    private ArrayList<String> m_noteHashes = new ArrayList<>();

    private ItemizedIconOverlay<OverlayItem> m_visibleItems;

    // Display interactions
    private boolean m_snapToMyLocation = false;
    private boolean m_isUserDefinedLocationEnabled = false;

    // The current "visibility state"
    private VisibleData m_visibleData = VisibleData.ALL_DATA;

    private OverlayItem m_userDefinedLocationOverlay;

    // Handles user-defined location when menu item is selected.
    private LocationListener m_userDefinedLocationListener;

    // For showing location on the MapView.
    private BetterLocationOverlay m_locationOverlay;

    private boolean m_isMapReady = true;

    // For handling user-defined location (LongPress).
    private MapView.MapViewTouchCallback m_longPressListener =
            new MapView.MapViewTouchCallback() {
                @Override
                public boolean onLongPress(MotionEvent event) {
                    // Converts the press position from screen pixels to map coordinates. The
                    // listener is told before the marker moves, and returning true consumes the
                    // press.
                    float x = event.getX();
                    float y = event.getY();
                    IGeoPoint tapPoint = m_mapView.getProjection()
                            .fromPixels(x, y);
                    Location userLocation = new Location(
                            LocationManager.PASSIVE_PROVIDER);
                    userLocation.setLatitude(tapPoint.getLatitudeE6() / 1E6);
                    userLocation.setLongitude(tapPoint.getLongitudeE6() / 1E6);
                    if (m_userDefinedLocationListener != null)
                        m_userDefinedLocationListener.onLocationChanged
                                (userLocation);
                    setUserDefinedLocation(userLocation);
                    return true;
                }
            };

    /**
     * Project bounds and center are computed once here and stay fixed for the life of this map.
     * Snapping to the device location defaults to on when the preference has never been saved.
     */
    public OfflineMap(Context context) {
        m_context = context;
        m_resources = m_context.getResources();
        m_modelManager = ModelManager.INSTANCE;
        m_resourceProxy = new MveResourceProxy(m_context);
        m_activeMap = m_modelManager.project().activeMap();

        m_projectBounds = LocationUtils.projectBoundingBoxE6(m_modelManager
                .project());
        m_projectCenter = m_projectBounds.getCenter();

        SharedPreferences prefs =
                m_context.getSharedPreferences("prefs_private", Context
                        .MODE_PRIVATE);
        m_snapToMyLocation = prefs.getBoolean(
                "prefs_private_use_my_location", true);
    }

    @Override
    public boolean isMapReady() {
        return m_isMapReady;
    }

    @Override
    public boolean isOnlineMap() {
        return false;
    }

    @Override
    public View onCreateMapView(Location mapCenter, float zoomLevel) {
        // The center and zoom must be stored before the view is built, because onResume (called
        // below) reads them to place the camera.
        setMapCenter(mapCenter);
        setZoomLevel(zoomLevel);

        m_mapView = setupMap();

        m_locationOverlay = new BetterLocationOverlay(m_context, m_mapView,
                m_resourceProxy);
        m_locationOverlay.disableCompass();
        m_locationOverlay.setDrawAccuracyEnabled(true);
        m_mapView.getOverlayManager().add(m_locationOverlay);

        // prepareOverlays needs m_mapView, so it must run after setupMap.
        prepareOverlays();
        onResume();

        return m_mapView;
    }

    @Override
    public void setMapType(int map) {
        // Do nothing, since does not apply to offline maps.
    }

    @Override
    public void onResume() {

        // Markers are reapplied before the bounding box check, so they are set even when the
        // camera is not moved.
        setVisibleData(m_visibleData);

        // m_boundingBox is only set by setupMap, which leaves it null when the map pack is missing
        // or invalid.
        if (m_boundingBox == null) {
            Log.w("com_selvevel_fieldmove_clino", "OfflineMap.onResume: Invalid " +
                    "bounding box!");
            return;
        }

        // If a valid mapCenter/zoomLevel was supplied, use that
        if (m_mapCenter != null && m_boundingBox.contains(m_mapCenter)) {
            // The stored zoom is truncated to a whole level, so 15.7 becomes 15.
            m_mapView.getController().setZoom((int) m_zoomLevel);
            m_mapView.getController().setCenter(m_mapCenter);
        } else if (LocationUtils.contains(m_boundingBox, m_projectBounds)) {
            // Make sure both bounding boxes are visible
            zoomToProjectBounds();
        }
        // Default to somewhere within the bounding box region
        else {
            // Falls back to the current locality if it lies inside the map pack. animateTo keeps
            // the current zoom. Otherwise the view uses zoom 15 on the center of the pack.
            Locality l = m_modelManager.locality();
            GeoPoint p = new GeoPoint(l.latitude(), l.longitude());
            if (m_boundingBox.contains(p))
                m_mapView.getController().animateTo(p);
            else {
                m_mapView.getController().setZoom(15);
                m_mapView.getController().setCenter(m_boundingBox.getCenter());
            }
        }
    }

    @Override
    public void onPause() {
        // Do nothing.
    }

    @Override
    public void onLowMemory() {
        // Do nothing.
    }

    @Override
    public void onDestroy() {
        // Do nothing.
    }

    /**
     * Creates the map using osmdroid using an MBTiles archive as the Map
     * source.
     *
     * @return MapView for viewing on-screen, or null if the map is missing
     * or invalid
     */
    private MapView setupMap() {

        // Both checks must pass. Otherwise this returns null and m_boundingBox keeps its previous
        // value.
        if (!m_activeMap.exists() || !m_activeMap.isValid())
            return null;

        MBTilesFileArchive mapFile =
                MBTilesFileArchive.getDatabaseFileArchive(m_activeMap.file());
        IArchiveFile[] archives = {mapFile};
        // These bounds decide where onResume lets the camera go.
        m_boundingBox = mapFile.getBounds();
        SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver
                (m_context.getApplicationContext());

        // The min and max zoom come from the archive, so the view cannot zoom past the tiles it
        // holds. Tiles are 256 px PNGs.
        XYTileSource tileSource = new XYTileSource("mbtiles",
                ResourceProxy.string.offline_mode, mapFile.getMinZoomLevel(),
                mapFile.getMaxZoomLevel(), 256, ".png",
                "http://example.org/");
        MapTileModuleProviderBase mfap = new MapTileFileArchiveProvider
                (simpleReceiver, tileSource, archives);
        MapTileProviderArray mpta = new MapTileProviderArray(
                tileSource, null, new MapTileModuleProviderBase[]{mfap});

        MapView mv = new MapView(m_context, 256, m_resourceProxy, mpta);
        mv.setBuiltInZoomControls(true);
        mv.setMultiTouchControls(true);
        return mv;
    }

    @Override
    public void notifyDataSetChanged() {
        prepareOverlays();
        // prepareOverlays replaced the user location item, so a visible locality's new marker is
        // chosen again, as setVisibleLocality chose the old one.
        if (m_locality != null)
            setVisibleLocality(m_locality);
        setVisibleData(m_visibleData);
    }

    /**
     * Creates Markers for all project Localities and saves to a HashMap
     * for storage, to be later added to the map when necessary.
     */
    private void prepareOverlays() {

        // Everything is rebuilt from the project on each call, so the hash lists match the current
        // markers in m_markerStore.
        m_markerStore.clear();
        m_measurementHashes.clear();
        m_noteHashes.clear();

        Project p = m_modelManager.project();
        for (int i = 0; i < p.localityCount(); i++) {
            Locality l = p.locality(i);
            ArrayList<OverlayItem> markers = prepareLocalityOverlay(l);
            m_markerStore.put(l.id, markers);
        }

        // Replaces any locality marker that setVisibleLocality chose as the user location item. It
        // is placed at the stored map center, which may still be null at this point.
        m_userDefinedLocationOverlay = new OverlayItem("User Location",
                null, m_mapCenter);
        Drawable drawable = BitmapUtils.getColouredDrawable(m_resources
                .getDrawable(R.drawable.ic_locality_white), Color.RED);
        m_userDefinedLocationOverlay.setMarker(drawable);
        m_userDefinedLocationOverlay.setMarkerHotspot(OverlayItem
                .HotspotPlace.BOTTOM_CENTER);
        m_mapView.getOverlayManager().remove(m_visibleItems);
        m_visibleItems = new ItemizedIconOverlay<>(new ArrayList(), m_resources
                .getDrawable(R.drawable.ic_locality_white), new
                ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(int index, OverlayItem item) {
                return false;
            }

            @Override
            public boolean onItemLongPress(int index, OverlayItem item) {
                return false;
            }
        }, m_resourceProxy);
        // Each call replaces the item overlay of the previous call on the map view.
        m_mapView.getOverlayManager().add(m_visibleItems);
    }

    private ArrayList<OverlayItem> prepareLocalityOverlay
            (Locality locality) {

        // The locality marker is always at index 0. showNotesImages and showMeasurements rely on
        // this order.
        ArrayList<OverlayItem> markers = new ArrayList<>();
        OverlayItem m = prepareLocalityMarker(locality);
        markers.add(m);

        // The locality's data are loaded before dataCount is read.
        locality.load();
        for (int i = 0; i < locality.dataCount(); i++) {
            Datum d = locality.datum(i);
            // Unknown data types give null and get no marker.
            m = prepareDatumMarker(d);
            if (m != null)
                markers.add(m);
        }

        return markers;
    }

    /**
     * Called by prepareLocalityOverlay()
     *
     * @param locality The Locality from which to create the Marker
     * @return The Marker created from the specified input Locality
     */
    private OverlayItem prepareLocalityMarker(Locality locality) {
        // Degrees become integer microdegrees, and the cast truncates toward zero. For example,
        // -0.1234567 becomes -123456.7 and then -123456.
        int latE6 = (int) (locality.latitude() * 1E6);
        int lonE6 = (int) (locality.longitude() * 1E6);
        GeoPoint gp = new GeoPoint(latE6, lonE6);
        OverlayItem m = new OverlayItem(locality.id.hash, locality.name(),
                locality.description(), gp);

        SymbolView sv = new SymbolView(m_context);
        sv.setLocality(locality);
        sv.setDrawBackground(true);
        m.setMarker(new BitmapDrawable(m_resources, sv.getBitmap(32, 32)));
        // The locality symbol is anchored at its bottom center. Data markers use a smaller 26 px
        // symbol, anchored at the center or, for notes, at the upper left.
        m.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

        return m;
    }

    /**
     * Called by prepareLocalityOverlay()
     *
     * @param datum Specified datum from which to create the marker
     * @return The Marker created from the specified input data
     */
    private OverlayItem prepareDatumMarker(Datum datum) {

        int latE6 = (int) (datum.latitude() * 1E6);
        int lonE6 = (int) (datum.longitude() * 1E6);
        GeoPoint gp = new GeoPoint(latE6, lonE6);
        OverlayItem m = null;

        switch (datum.dataType()) {

            case ANNOTATION:
                m = prepareAnnotationMarker(datum, gp);
                // The marker uid is the datum hash. The show methods use it to sort markers into
                // notes and measurements.
                m_noteHashes.add(m.mUid);
                break;

            case IMAGE:
                m = prepareImageMarker(datum, gp);
                m_noteHashes.add(m.mUid);
                break;

            case PLANE:
                m = preparePlaneMarker(datum, gp);
                m_measurementHashes.add(m.mUid);
                break;

            case LINEATION:
                m = prepareLineationMarker(datum, gp);
                m_measurementHashes.add(m.mUid);
                break;

            case TYPE_UNKNOWN:
                return null;

            default:
                break;
        }

        SymbolView sv = new SymbolView(m_context);
        sv.setData(datum);
        sv.setDrawBackground(true);
        m.setMarker(new BitmapDrawable(m_resources, sv.getBitmap(26, 26)));

        return m;
    }

    /**
     * Returns a Marker represent a plane measurement
     *
     * @param datum The measurement data
     * @param gp    The GeoPoint on which to place the Marker
     * @return The new Marker object
     */
    private OverlayItem preparePlaneMarker(Datum datum, GeoPoint gp) {
        OverlayItem m;
        String text = Constants.DIP_DEGREE.format(datum.dip()) + " / "
                + Constants.AZIMUTH.format(datum.azimuth());
        m = new OverlayItem(datum.id.hash, text, datum.comment(), gp);
        m.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        return m;
    }

    /**
     * Returns a Marker represent a lineation measurement
     *
     * @param datum The measurement data
     * @param gp    The GeoPoint on which to place the Marker
     * @return The new Marker object
     */
    private OverlayItem prepareLineationMarker(Datum datum, GeoPoint gp) {
        OverlayItem m;
        String text = Constants.DIP_DEGREE.format(datum.plunge()) + " / "
                + Constants.AZIMUTH.format(datum.plungeAzimuth());
        m = new OverlayItem(datum.id.hash, text, datum.comment(), gp);
        m.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        return m;
    }

    /**
     * Returns a Marker represent a note
     *
     * @param datum The note data
     * @param gp    The GeoPoint on which to place the Marker
     * @return The new Marker object
     */
    private OverlayItem prepareAnnotationMarker(Datum datum, GeoPoint gp) {
        String title = m_resources.getString(R.string.note);
        OverlayItem m = new OverlayItem(datum.id.hash, title, datum.comment()
                , gp);
        m.setMarkerHotspot(OverlayItem.HotspotPlace.UPPER_LEFT_CORNER);
        return m;
    }

    /**
     * Returns a Marker represent a photo
     *
     * @param datum The photo data
     * @param gp    The GeoPoint on which to place the Marker
     * @return The new Marker object
     */
    private OverlayItem prepareImageMarker(Datum datum, GeoPoint gp) {
        String title = m_resources.getString(R.string.photo);
        OverlayItem m = new OverlayItem(datum.id.hash, title, datum.comment()
                , gp);
        m.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        return m;
    }

    /**
     * Adds the appropriate Markers to the map based on the selected
     * VisibleData value. Markers are created in prepareOverlays() and stored
     * in a HashMap for later use, at which point they are added and removed
     * from the map.
     *
     * @param state The selected VisibleData state, which affects what data
     *              is visible.
     */
    @Override
    public void setVisibleData(VisibleData state) {

        // This does nothing until the view exists. m_visibleData then keeps its old value, and
        // onResume reapplies it.
        if (m_mapView == null)
            return;

        // The visible set is always rebuilt from scratch, so switching state never leaves markers
        // from the previous state.
        m_visibleItems.removeAllItems();
        m_visibleData = state;

        switch (m_visibleData) {

            case ALL_DATA:
                showAllData();
                break;

            case LOCALITY:
                showLocality();
                break;

            case NONE:
                break;

            case NOTES_IMAGES:
                showNotesImages();
                break;

            case MEASUREMENTS:
                showMeasurements();
                break;

            default:
                showAllData();
        }

        // The user location marker is added after the state's markers, in every state, including
        // NONE, unless it is a locality's own marker (see setVisibleLocality). That one is left to
        // the state's markers, as in enableUserDefinedLocation.
        if (m_isUserDefinedLocationEnabled && m_locality == null)
            m_visibleItems.addItem(m_userDefinedLocationOverlay);

        // postInvalidate may be called from any thread.
        m_mapView.postInvalidate();
    }

    /**
     * Selects the correct Markers to be displayed based on the current State
     */
    private void showLocality() {
        if (m_locality == null)
            return;

        // Only the chosen locality's markers are shown, including its locality marker. The
        // locality's visible flag is not checked here.
        ArrayList<OverlayItem> markers = m_markerStore.get(m_locality.id);
        if (markers == null)
            return;

        for (OverlayItem item : markers)
            m_visibleItems.addItem(item);
    }

    private void showAllData() {
        Project p = m_modelManager.project();
        for (int i = 0; i < p.localityCount(); i++) {
            Locality l = p.locality(i);
            if (l.visible()) {
                // This assumes prepareOverlays has run since the project's localities last
                // changed, so every locality has a marker list.
                ArrayList<OverlayItem> markers = m_markerStore.get(l.id);
                for (OverlayItem marker : markers)
                    m_visibleItems.addItem(marker);
            }
        }
    }

    private void showNotesImages() {

        Project p = m_modelManager.project();

        for (int i = 0; i < p.localityCount(); i++) {
            Locality l = p.locality(i);
            if (l.visible()) {

                ArrayList<OverlayItem> markers = m_markerStore.get(l.id);

                // Always show the first marker (Locality marker)
                OverlayItem item = markers.get(0);
                m_visibleItems.addItem(item);

                for (int j = 1; j < markers.size(); j++) {
                    item = markers.get(j);
                    if (m_noteHashes.contains(item.mUid))
                        m_visibleItems.addItem(item);
                }
            }
        }
    }

    private void showMeasurements() {

        Project p = m_modelManager.project();

        for (int i = 0; i < p.localityCount(); i++) {
            Locality l = p.locality(i);
            if (l.visible()) {

                ArrayList<OverlayItem> markers = m_markerStore.get(l.id);
                OverlayItem item;

                // Don't add the first one = Locality Marker
                for (int j = 1; j < markers.size(); j++) {
                    item = markers.get(j);
                    if (m_measurementHashes.contains(item.mUid))
                        m_visibleItems.addItem(item);
                }
            }
        }
    }

    @Override
    public void setSnapToMyLocation(final boolean snapToMyLocation) {

        m_snapToMyLocation = snapToMyLocation;

        // Snapping moves the user location to the model's last location and reports it to the
        // listener, but only while user-defined location is on.
        if (snapToMyLocation && m_isUserDefinedLocationEnabled) {
            Location l = m_modelManager.location();
            setUserDefinedLocation(l);
            if (m_userDefinedLocationListener != null)
                m_userDefinedLocationListener.onLocationChanged(l);
        }
    }

    @Override
    public Location getMapCenter() {
        if (m_mapView == null)
            return null;

        Location l = new Location(LocationManager.PASSIVE_PROVIDER);
        // The center is converted from integer microdegrees back to degrees.
        IGeoPoint geoPoint = m_mapView.getMapCenter();
        l.setLatitude(geoPoint.getLatitudeE6() / 1E6);
        l.setLongitude(geoPoint.getLongitudeE6() / 1E6);
        return l;
    }

    @Override
    public float getZoomLevel() {
        // Before the view exists, this returns the zoom stored by setZoomLevel.
        if (m_mapView == null)
            return m_zoomLevel;
        else
            return (float) m_mapView.getZoomLevel();
    }

    @Override
    public void setMapCenter(Location l) {
        // A null location keeps the previous center.
        if (l != null)
            m_mapCenter = new GeoPoint(l.getLatitude(), l.getLongitude());
    }

    @Override
    public void setZoomLevel(float z) {
        m_zoomLevel = z;
    }

    @Override
    public void onLocationChanged(Location l) {

        m_locationOverlay.onLocationChanged(l);

        // While snapping, every fix moves the user marker and pans the map to the fix.
        if (m_snapToMyLocation) {
            setUserDefinedLocation(l);
            m_mapView.getController().animateTo(l.getLatitude(), l
                    .getLongitude());
        }
    }

    @Override
    public void enableUserDefinedLocation(boolean enable) {

        // Returns early when the state is unchanged, so the marker is never added twice.
        if (m_isUserDefinedLocationEnabled == enable)
            return;

        // The flag is set before setUserDefinedLocation, which returns early while it is false.
        m_isUserDefinedLocationEnabled = enable;
        if (enable) {
            m_mapView.setMapViewTouchCallback(m_longPressListener);
            setUserDefinedLocation(m_modelManager.location());
            // When a locality is set, the user location item is that locality's own marker (see
            // setVisibleLocality), so the visible set is left alone.
            if (m_locality == null)
                m_visibleItems.addItem(m_userDefinedLocationOverlay);
        } else {
            m_mapView.setMapViewTouchCallback(null);
            if (m_locality == null)
                m_visibleItems.removeItem(m_userDefinedLocationOverlay);
        }
    }

    @Override
    public void setUserDefinedLocation(Location userDefinedLocation) {
        // The model has no location before the first fix.
        if (!m_isUserDefinedLocationEnabled || userDefinedLocation == null)
            return;

        // The marker moves by changing its point's coordinates in place. The same item stays in
        // m_visibleItems. If setVisibleLocality chose it, this moves that locality's marker.
        GeoPoint newPoint = m_userDefinedLocationOverlay.getPoint();
        newPoint.setCoordsE6((int) (userDefinedLocation.getLatitude() * 1E6),
                (int) (userDefinedLocation.getLongitude() * 1E6));
        m_mapView.postInvalidate();
    }

    @Override
    public void setUserDefinedLocationListener(LocationListener listener) {
        m_userDefinedLocationListener = listener;
    }

    @Override
    public void setVisibleLocality(Locality locality) {
        m_locality = locality;

        // Use the locality marker as the location marker
        ArrayList<OverlayItem> markers = m_markerStore.get(m_locality.id);
        // Index 0 is the locality marker. This assumes prepareOverlays has built a list for this
        // locality.
        m_userDefinedLocationOverlay = markers.get(0);
    }

    @Override
    public void zoomToProjectBounds() {
        // This does nothing until the view exists.
        if (m_mapView != null)
            m_mapView.getController().animateToBoundingBox(m_projectBounds);
    }
}
