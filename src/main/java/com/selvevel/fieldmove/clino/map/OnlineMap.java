/*
 * Shows a project's localities and their data as markers on a Google Maps MapView, and also serves
 * as the map's location source and info-window click handler. onCreateMapView builds the view and
 * asks for the map asynchronously. onMapReady then runs setUpMap, which rebuilds all markers,
 * applies the chosen visibility filter, creates the user-defined location marker and positions the
 * camera. Marker lists, category hash lists and the id-to-hash lookup are rebuilt together and
 * read by the show* filters and onInfoWindowClick. Most public setters only store their value
 * until the map is ready, and setUpMap applies it later.
 */
package com.selvevel.fieldmove.clino.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.fragments.ClinoMapFragment;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.DatumId;
import com.selvevel.fieldmove.clino.model.HashId;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.LocalityId;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.preference.PlaneConvention;
import com.selvevel.fieldmove.clino.util.LocationUtils;
import com.selvevel.fieldmove.clino.widget.SymbolView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OnlineMap implements MapInterface,
        LocationSource,
        GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback
{
    // Initial map type
    private int                                        m_mapType = MAP_TYPE_NORMAL;

    /**
     * Created in onCreateMapView; onResume, onPause, onDestroy and onLowMemory forward to it, so
     * onCreateMapView must run before any of them.
     */
    private MapView                                    m_mapView;
    /**
     * Null until onMapReady delivers it, at which point m_isMapReady is set as well.
     */
    private GoogleMap                                  m_map;

    private ModelManager                               m_modelManager;
    /**
     * For each locality, index 0 holds the locality marker and the datum markers follow in data
     * order; datums of unknown type are left out. The show* filters rely on index 0 being the
     * locality marker.
     */
    private Map<LocalityId, ArrayList<Marker>>         m_markerStore          = new HashMap<>();
    /**
     * Hash codes of plane and lineation markers; showMeasurements shows a datum marker only if its
     * hash is listed here.
     */
    private ArrayList<Integer>                         m_measurementHashes    = new ArrayList<>();
    /**
     * Hash codes of annotation and image markers, checked by showNotesImages.
     */
    private ArrayList<Integer>                         m_noteHashes           = new ArrayList<>();
    /**
     * Locality id to (model id to marker hash). The locality's own id maps to its locality marker,
     * so onInfoWindowClick can tell a locality click from a datum click.
     */
    private Map<LocalityId, Map<HashId, Integer>>      m_dataMap              = new HashMap<>();

    /**
     * Null until setMapCenter receives a non-null location; it is used for the camera only while
     * snapping is off.
     */
    private LatLng                                     m_mapCenter            = null;
    private float                                      m_zoomLevel            = DEFAULT_ZOOM_LEVEL;
    /**
     * When true, the camera and the user-defined marker follow the device location; the
     * constructor replaces this default with the saved preference.
     */
    private boolean                                    m_snapToMyLocation     = true;

    private VisibleData                                m_visibleData          = VisibleData.ALL_DATA;

    private LocationSource.OnLocationChangedListener   m_mapLocationListener;
    /**
     * Re-created after every map clear. While a locality is selected it is replaced by that
     * locality's index-0 marker, so positioning calls then move the locality marker.
     */
    private Marker                                     m_userDefinedLocationMarker;

    /**
     * Controls both the user-defined marker's visibility and whether the long-press listener is
     * installed.
     */
    private boolean                                    m_isUserDefinedLocationEnabled = false;
    private LocationListener                           m_userDefinedLocationListener;

    /**
     * Installed only while user-defined location is enabled. A long press moves the marker, gives
     * haptic feedback and reports the point to the listener.
     */
    private GoogleMap.OnMapLongClickListener m_longClickListener = new GoogleMap.OnMapLongClickListener()
    {
        @Override
        public void onMapLongClick(LatLng newLocation)
        {
            // The private LatLng overload moves the marker and possibly the camera; it leaves
            // m_userDefinedLocation as it was.
            setUserDefinedLocation(newLocation);
            m_mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            notifyUserDefinedLocationListener(newLocation);
        }
    };

    private Locality   m_locality;
    private Resources  m_resources;
    private Context    m_context;
    private PlaneConvention m_planeConvention;
    /**
     * Used to start the edit activities so that their results come back to the fragment.
     */
    private ClinoMapFragment m_fragment;

    /**
     * Set on the view's first layout; camera updates built from bounds need the view's size, so
     * zoomToProjectBounds waits for this flag.
     */
    private boolean m_hasMapLayoutChanged = false;
    /**
     * Records a bounds zoom that was requested before the first layout; the layout listener
     * carries it out.
     */
    private boolean m_shouldZoomToBounds  = false;
    private boolean m_isMapReady          = false;

    @Override
    public boolean isMapReady()
    {
        return m_isMapReady;
    }

    /**
     * Built once in the constructor and passed to every MapView that onCreateMapView creates.
     */
    private final GoogleMapOptions m_mapOptions;

    /**
     * Last non-null location given to the public setUserDefinedLocation; setUpMap replays it once
     * the map is ready.
     */
    private Location m_userDefinedLocation = null;

    /**
     * Turns off the compass, rotation and tilt so the map stays north-up and flat, and keeps
     * scrolling and zoom. The snap preference defaults to true when it is unset.
     */
    public OnlineMap(ClinoMapFragment fragment, Context context)
    {
        m_fragment = fragment;
        m_context = context;
        m_resources = m_context.getResources();
        m_modelManager = ModelManager.INSTANCE;
        m_planeConvention = PlaneConvention.getPlaneConvention(m_context);
        m_mapOptions = new GoogleMapOptions();
        m_mapOptions.compassEnabled(false);
        m_mapOptions.rotateGesturesEnabled(false);
        m_mapOptions.tiltGesturesEnabled(false);
        m_mapOptions.scrollGesturesEnabled(true);
        m_mapOptions.zoomControlsEnabled(true);
        m_mapOptions.zoomGesturesEnabled(true);

        // Initialize to the preference value
        m_snapToMyLocation = m_context.getSharedPreferences("prefs_private", Context.MODE_PRIVATE)
                .getBoolean("prefs_private_use_my_location", true);
    }

    /**
     * The map type is only stored here; setUpMap applies it once the map exists.
     */
    public OnlineMap(ClinoMapFragment fragment, Context context, int mapType)
    {
        this(fragment, context);
        m_mapType = mapType;
    }

    /**
     * Stores center and zoom, creates a fresh MapView, re-arms the one-shot layout listener and
     * drives the view's onCreate and onResume itself. The view is returned before the map is
     * ready, and onMapReady arrives later.
     */
    @Override
    public View onCreateMapView(Location mapCenter, float zoomLevel)
    {
        setMapCenter(mapCenter);
        setZoomLevel(zoomLevel);

        // Instantiate map view
        m_mapView = new MapView(m_context, m_mapOptions);

        m_hasMapLayoutChanged = false;

        m_mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // The listener removes itself, so only the first layout sets the flag and runs any
                // pending bounds zoom.
                m_mapView.removeOnLayoutChangeListener(this);
                m_hasMapLayoutChanged = true;
                if (m_shouldZoomToBounds)
                {
                    zoomToProjectBounds();
                }

                m_shouldZoomToBounds = false;
            }
        });

        // Handle Google Maps lifecycle
        m_mapView.onCreate(null);
        m_mapView.onResume();

        // Initialize Google Maps
        MapsInitializer.initialize(m_context.getApplicationContext());

        setUpMapIfNeeded();

        return m_mapView;

    }

    /**
     * Uses the same camera choice as setUpMap. The stored center wins when snapping is off;
     * otherwise the device location is used; otherwise the project bounds, now or after layout.
     * For example, with snapping on and no device location yet, the map zooms to the project
     * bounds.
     */
    @Override
    public void onResume()
    {
        m_mapView.onResume();
        setUpMapIfNeeded();
        // Before the map is ready only the map request is made; setUpMap positions the camera
        // later.
        if(!m_isMapReady) { return; }

        Location location = m_modelManager.location();

        if (!m_snapToMyLocation && m_mapCenter != null)
        {
           m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(m_mapCenter, m_zoomLevel));
        }
        else if (location != null)
        {
            m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()),
                    m_zoomLevel));
        }
        else
        {
            if(m_hasMapLayoutChanged)
            {
                zoomToProjectBounds();
            }
            else
            {
                m_shouldZoomToBounds = true;
            }
        }
    }

    /**
     * Callback from getMapAsync. The ready flag must be set before setUpMap, because setUpMap and
     * the marker helpers return early without it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        m_map = googleMap;
        m_isMapReady = true;
        setUpMap();
    }

    /**
     * Requests the map only while none is held, so repeated onResume calls do not queue more
     * callbacks once the map has arrived.
     */
    private void setUpMapIfNeeded()
    {
        if (m_map == null)
        {
            // Try to obtain the map from the MapView asynchronously.
            // Notification arrives in GoogleMap.onMapReady().
            m_mapView.getMapAsync(this);
        }
    }

    /**
     * Order matters: overlays are built first because prepareDataOverlays clears the map. The
     * user-defined marker is created after that clear, and the camera moves last.
     */
    private void setUpMap()
    {
        if(!m_isMapReady) { return; }

        if (m_map != null)
        {
            Location location;

            m_map.setMapType(toGoogleMapType(m_mapType));
            m_map.getUiSettings().setMyLocationButtonEnabled(false);

            // Only setMyLocationEnabled needs fine or coarse location permission. The markers
            // below are made without it.
            if (ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                m_map.setMyLocationEnabled(true);
            }

            // Making this object the location source means the my-location layer is fed from
            // onLocationChanged instead of its default provider.
            m_map.setLocationSource(this);
            m_map.setOnInfoWindowClickListener(this);

            // Prepare data
            prepareDataOverlays();
            setVisibleData(m_visibleData);

            // Prepare the user defined location marker, but we will pass on it and set position after
            // we move the camera on app startup.
            prepareUserDefinedLocationMarker();
            // Overrides the visibility chosen at creation, which also required a known device
            // location.
            m_userDefinedLocationMarker.setVisible(m_isUserDefinedLocationEnabled);

            if(m_isUserDefinedLocationEnabled)
            {
                m_map.setOnMapLongClickListener(m_longClickListener);
            }
            else
            {
                m_map.setOnMapLongClickListener(null);
            }

            // Replays a location set before the map was ready; the private overload does nothing
            // unless the feature is enabled.
            if(m_isUserDefinedLocationEnabled && m_userDefinedLocation != null)
            {
                setUserDefinedLocation(new LatLng(m_userDefinedLocation.getLatitude(), m_userDefinedLocation.getLongitude()));
            }

            // With a selected locality, later positioning moves that locality's marker instead of
            // the separate marker.
            if(m_locality != null)
            {
                m_userDefinedLocationMarker = m_markerStore.get(m_locality.id).get(0);
            }

            location = m_modelManager.location();

            if (!m_snapToMyLocation && m_mapCenter != null)
            {
                m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(m_mapCenter, m_zoomLevel));
            }
            else if (location != null)
            {
                m_map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()),
                        m_zoomLevel));
            }
            else
            {
                if(m_hasMapLayoutChanged)
                {
                    zoomToProjectBounds();
                }
                else
                {
                    m_shouldZoomToBounds = true;
                }
            }
        }
    }

    /**
     * Places the marker at the device location, or at m_mapCenter when none is known. It shows the
     * marker only when a location is known and the feature is enabled.
     */
    private void prepareUserDefinedLocationMarker()
    {
        if(!m_isMapReady) { return; }

        Location location = m_modelManager.location();
        boolean visible = (location != null && m_isUserDefinedLocationEnabled);
        LatLng position = location == null ? m_mapCenter : new LatLng(location.getLatitude(), location.getLongitude());

        // Anchor (0.5, 1.0) puts the bottom-centre of the icon on the point.
        m_userDefinedLocationMarker = m_map.addMarker(new MarkerOptions()
                .position(position)
                .visible(visible)
                .anchor(0.5f, 1.0f)
        );
    }

    @Override
    public void onPause() {m_mapView.onPause();}
    @Override
    public void onDestroy() {m_mapView.onDestroy();}
    @Override
    public void onLowMemory() {m_mapView.onLowMemory();}

    /**
     * The type is stored even before the map exists, so setUpMap can apply it; only a real change
     * reaches the map.
     */
    @Override
    public void setMapType(int newMapType)
    {
        // Redundant map type setting, return so we don't have to set it
        if(m_mapType == newMapType) { return; }

        m_mapType = newMapType;
        if(m_map == null) { return; }
        m_map.setMapType(toGoogleMapType(newMapType));
    }

    /**
     * The mode is stored first so that markers created later, and setUpMap, use it. Before the map
     * is ready the show* methods return without changing anything.
     */
    @Override
    public void setVisibleData(MapInterface.VisibleData visibleData)
    {
        m_visibleData = visibleData;
        switch(m_visibleData)
        {
            case NONE:
                showNoData();
                break;
            case LOCALITY:
                showLocality();
                break;
            case ALL_DATA:
                showAllData();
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
    }

    /**
     * Touches only markers in m_markerStore; the separate user-defined marker keeps its own
     * visibility.
     */
    private void showNoData()
    {
        if(!m_isMapReady) { return; }
        ArrayList<Marker> markers;
        for(Map.Entry<LocalityId, ArrayList<Marker>> entry : m_markerStore.entrySet())
        {
            markers = entry.getValue();
            for(Marker m : markers)
            {
                m.setVisible(false);
            }
        }
    }

    /**
     * Shows every marker of the selected locality, whatever its visible() flag, and hides all
     * others. Localities are matched by the content of their id hash rather than by object
     * identity. Without a selected locality nothing changes.
     */
    private void showLocality()
    {
        if(!m_isMapReady) { return; }
        if(m_locality == null) { return; }
        Project project = m_modelManager.project();
        Locality l;
        ArrayList<Marker> markers;
        boolean visible;
        for(int i = 0; i < project.localityCount(); ++i)
        {
            l = project.locality(i);
            visible = l.id.hash.contentEquals(m_locality.id.hash);
            markers = m_markerStore.get(l.id);
            if(markers == null) { return; }
            for(Marker m : markers)
            {
                m.setVisible(visible);
            }
        }
    }

    /**
     * Each locality's markers, including its locality marker, follow that locality's visible()
     * flag.
     */
    private void showAllData()
    {
        if(!m_isMapReady) { return; }
        Project project = m_modelManager.project();
        Locality l;
        ArrayList<Marker> markers;
        boolean visible;
        for(int i = 0; i < project.localityCount(); ++i)
        {
            l = project.locality(i);
            visible = l.visible();
            markers = m_markerStore.get(l.id);
            for(Marker m : markers)
            {
                m.setVisible(visible);
            }
        }
    }

    /**
     * The locality marker follows visible(); a datum marker is shown only if the locality is
     * visible and the marker is a note or image. For example, in a visible locality holding a
     * plane and a note, the plane is hidden and the note shown.
     */
    private void showNotesImages()
    {
        if(!m_isMapReady) { return; }
        Project project = m_modelManager.project();
        Locality l;
        boolean visible;
        ArrayList<Marker> markers;
        Marker marker;
        for(int i = 0; i < project.localityCount(); ++i)
        {
            l = project.locality(i);
            visible = l.visible();
            markers = m_markerStore.get(l.id);
            markers.get(0).setVisible(visible);
            for(int j = 1; j < markers.size(); ++j)
            {
                marker = markers.get(j);
                marker.setVisible(visible && m_noteHashes.contains(marker.hashCode()));
            }
        }
    }

    /**
     * Locality markers are always hidden here; datum markers are shown only for measurements in
     * visible localities.
     */
    private void showMeasurements()
    {
        if(!m_isMapReady) { return; }
        Project project = m_modelManager.project();
        Locality l;
        boolean visible;
        ArrayList<Marker> markers;
        Marker marker;
        for(int i = 0; i < project.localityCount(); ++i)
        {
            l = project.locality(i);
            visible = l.visible();
            markers = m_markerStore.get(l.id);
            markers.get(0).setVisible(false);
            for(int j = 1; j < markers.size(); ++j)
            {
                marker = markers.get(j);
                marker.setVisible(visible && m_measurementHashes.contains(marker.hashCode()));
            }
        }
    }

    /***
     * If locality or data items have been added, or the symbol
     * array has changes, or the plane orientation has been set, this function
     * needs to be called so that the view can reset itself to the updated state
     * of those attributes.
     */
    @Override
    public void notifyDataSetChanged()
    {
        // Re-read because plane marker titles depend on the plane convention.
        m_planeConvention = PlaneConvention.getPlaneConvention(m_context);
        prepareDataOverlays();
        setVisibleData(m_visibleData);
        // The clear in prepareDataOverlays also removed the user-defined marker, so it is made
        // again as setUpMap makes it.
        prepareUserDefinedLocationMarker();
        m_userDefinedLocationMarker.setVisible(m_isUserDefinedLocationEnabled);
        // Same reassignment as in setUpMap, so a selected locality keeps its marker as the
        // positioned one.
        if(m_locality != null) { m_userDefinedLocationMarker = m_markerStore.get(m_locality.id).get(0); }
    }

    /**
     * Needs m_map to be set. It clears every marker from the map and resets all derived stores
     * together, so no stored hash refers to a removed marker, then rebuilds one overlay per
     * locality in project order.
     */
    private void prepareDataOverlays()
    {
        m_map.clear();
        m_markerStore.clear();
        m_measurementHashes.clear();
        m_noteHashes.clear();
        m_dataMap.clear();

        Locality l;
        Project project = m_modelManager.project();

        for(int i = 0; i < project.localityCount(); ++i)
        {
            l = project.locality(i);
            m_markerStore.put(l.id, prepareLocalityOverlay(l));
        }
    }

    /**
     * Adds the locality marker first, keyed by the locality id, then one marker per datum keyed by
     * the datum id. A datum whose marker is null goes into neither the list nor the lookup. The
     * data are read only after load().
     */
    private ArrayList<Marker> prepareLocalityOverlay(Locality locality)
    {
        Datum datum;
        Marker marker;
        ArrayList<Marker> markers = new ArrayList<>();
        marker = prepareLocalityMarker(locality);
        markers.add(marker);

        Map<HashId, Integer> dataMap = new HashMap<>();
        dataMap.put(locality.id, marker.hashCode());

        locality.load();
        for(int i = 0; i < locality.dataCount(); ++i)
        {
            datum = locality.datum(i);
            marker = prepareDatumMarker(datum);
            if(marker == null) { continue; }
            markers.add(marker);
            dataMap.put(datum.id, marker.hashCode());
        }

        m_dataMap.put(locality.id, dataMap);

        return markers;
    }

    /**
     * Title is the name, snippet the description, and the icon a 32x32 symbol with background
     * anchored at its bottom-centre. The marker is hidden at once in NONE mode.
     */
    private Marker prepareLocalityMarker(Locality locality)
    {
        Marker locationMarker;
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(locality.latitude(), locality.longitude()));
        markerOptions.title(locality.name());
        markerOptions.snippet(locality.description());

        SymbolView sv = new SymbolView(m_context);
        sv.setLocality(locality);
        sv.setDrawBackground(true);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(sv.getBitmap(32, 32)));

        markerOptions.anchor(0.5f, 1.0f);

        locationMarker = m_map.addMarker(markerOptions);

        if(m_visibleData == VisibleData.NONE)
        {
            locationMarker.setVisible(false);
        }

        return locationMarker;
    }

    /**
     * Builds a 26x26 symbol icon, lets the type-specific helper fill title, snippet and anchor,
     * adds the marker and records its hash in the matching category list. Any type not matched by
     * a case returns null without adding a marker, and the caller skips it.
     */
    private Marker prepareDatumMarker(Datum datum)
    {
        Marker marker = null;
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(datum.latitude(), datum.longitude()));

        SymbolView sv = new SymbolView(m_context);
        sv.setData(datum);
        sv.setDrawBackground(true);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(sv.getBitmap(26, 26)));

        switch(datum.dataType())
        {
            case PLANE:
            {
                preparePlaneMarker(datum, markerOptions);
                marker = m_map.addMarker(markerOptions);
                m_measurementHashes.add(marker.hashCode());

                // Hiding at creation matches what setVisibleData does for this mode.
                if(m_visibleData == VisibleData.NOTES_IMAGES || m_visibleData == VisibleData.NONE)
                {
                    marker.setVisible(false);
                }

                break;
            }
            case LINEATION:
            {
                prepareLineationMarker(datum, markerOptions);
                marker = m_map.addMarker(markerOptions);
                m_measurementHashes.add(marker.hashCode());
                if(m_visibleData == VisibleData.NOTES_IMAGES || m_visibleData == VisibleData.NONE)
                {
                    marker.setVisible(false);
                }

                break;
            }
            case ANNOTATION:
            {
                prepareAnnotationMarker(datum, markerOptions);
                marker = m_map.addMarker(markerOptions);
                m_noteHashes.add(marker.hashCode());

                if(m_visibleData == VisibleData.MEASUREMENTS || m_visibleData == VisibleData.NONE)
                {
                    marker.setVisible(false);
                }

                break;
            }
            case IMAGE:
            {
                prepareImageMarker(datum, markerOptions);
                marker = m_map.addMarker(markerOptions);
                m_noteHashes.add(marker.hashCode());

                if(m_visibleData == VisibleData.MEASUREMENTS || m_visibleData == VisibleData.NONE)
                {
                    marker.setVisible(false);
                }

                break;
            }
            case TYPE_UNKNOWN:
            {
                return null;
            }
        }

        return marker;
    }

    /**
     * The title is the formatted dip and the rotation chosen by the plane convention, so a
     * convention change needs notifyDataSetChanged. The snippet is the symbol's name, and the icon
     * is centred on the point.
     */
    private void preparePlaneMarker(Datum datum, MarkerOptions markerOptions)
    {
        // Currently setting the title and the snippet
        markerOptions.title(Constants.DIP_DEGREE.format(datum.dip()) + " / " + Constants.AZIMUTH.format(m_planeConvention.getRotation(datum)));
        markerOptions.snippet(m_modelManager.project().symbol(datum.symbolId()).name());
        markerOptions.anchor(0.5f, 0.5f);
    }

    private void prepareLineationMarker(Datum datum, MarkerOptions markerOptions)
    {
        // Plunge uses the same degree formatter as a plane's dip.
        markerOptions.title(Constants.DIP_DEGREE.format(datum.plunge()) + " / " + Constants.AZIMUTH.format(datum.plungeAzimuth()));
        markerOptions.snippet(m_modelManager.project().symbol(datum.symbolId()).name());
        markerOptions.anchor(0.5f, 0.5f);
    }

    private void prepareAnnotationMarker(Datum datum, MarkerOptions markerOptions)
    {
        markerOptions.title(m_resources.getString(R.string.note));
        String comment = datum.comment();
        // Only show a snippet if there is a comment
        if(comment != null && !comment.isEmpty())
        {
            markerOptions.snippet(comment);
        }
        // Anchor (0, 0) puts the icon's top-left corner on the point rather than its centre.
        markerOptions.anchor(0.0f, 0.0f);
    }

    private void prepareImageMarker(Datum datum, MarkerOptions markerOptions)
    {
        markerOptions.title(m_resources.getString(R.string.photo));
        String comment = datum.comment();
        // Only show a snippet if there is a comment
        if(comment != null && !comment.isEmpty()) {
            markerOptions.snippet(comment);
        }
        markerOptions.anchor(0.5f, 0.5f);
    }

    /**
     * Turning snapping on while user-defined location is enabled moves the marker to the device
     * location and reports that location to the listener. Turning it off only stores the flag.
     */
    @Override
    public void setSnapToMyLocation(boolean snap)
    {
        m_snapToMyLocation = snap;
        if(snap && m_isUserDefinedLocationEnabled)
        {
            Location location = m_modelManager.location();
            // Because snapping is now on, the private overload moves the marker but skips its
            // camera logic.
            setUserDefinedLocation(location);

            if(m_userDefinedLocationListener != null)
            {
                m_userDefinedLocationListener.onLocationChanged(location);
            }
        }
    }

    @Override
    public Location getMapCenter()
    {
        // Returns null before the map exists; afterwards only latitude and longitude come from the
        // camera target, with the passive provider as a tag.
        if(m_map == null) { return null; }
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        LatLng point = m_map.getCameraPosition().target;
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        return location;
    }

    @Override
    public float getZoomLevel()
    {
        // Returns the live camera zoom once the map exists, otherwise the stored value.
        if(m_map == null) { return m_zoomLevel; }
        return m_map.getCameraPosition().zoom;
    }

    @Override
    public void setMapCenter(Location center)
    {
        // A null center is ignored, so the previous center stays.
        if(center != null)
        {
            m_mapCenter = new LatLng(center.getLatitude(), center.getLongitude());
        }
    }

    @Override
    public void setZoomLevel(float level)
    {
        // Only stored; it takes effect at the next camera move in onResume or setUpMap.
        m_zoomLevel = level;
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener)
    {
        // The map calls this when the my-location layer is turned on; onLocationChanged then feeds
        // the stored listener.
        m_mapLocationListener = onLocationChangedListener;
    }

    @Override
    public void deactivate()
    {
        m_mapLocationListener = null;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Updates are dropped before the map is ready and while the map has deactivated this
        // source.
        if(!m_isMapReady) { return; }
        if(m_mapLocationListener == null) { return; }

        m_mapLocationListener.onLocationChanged(location);

        if(m_snapToMyLocation)
        {
            setUserDefinedLocation(location);
            LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
            // newLatLng pans the camera and keeps the current zoom.
            m_map.animateCamera(CameraUpdateFactory.newLatLng(here));
        }
    }

    @Override
    public void enableUserDefinedLocation(boolean enable)
    {
        // A repeated value does nothing. A new value is stored even before the map is ready so
        // that setUpMap applies it.
        if(m_isUserDefinedLocationEnabled == enable) { return; }

        m_isUserDefinedLocationEnabled = enable;

        if(!m_isMapReady) { return; }

        m_userDefinedLocationMarker.setVisible(enable);

        if(m_isUserDefinedLocationEnabled)
        {
            m_map.setOnMapLongClickListener(m_longClickListener);
        }
        else
        {
            m_map.setOnMapLongClickListener(null);
        }
    }

    @Override
    public void setUserDefinedLocation(Location location)
    {
        // Null is ignored. The location is stored before the ready check so that setUpMap can
        // replay it.
        if(location == null) { return; }
        m_userDefinedLocation = location;

        if(!m_isMapReady) { return; }
        setUserDefinedLocation(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    private void setUserDefinedLocation(LatLng location)
    {
        // Does nothing while the feature is disabled. When snapping is on, the caller already
        // handles the camera, so only the marker moves.
        if(!m_isUserDefinedLocationEnabled) { return; }

        m_userDefinedLocationMarker.setPosition(location);

        if(m_snapToMyLocation) { return; }

        // Animate camera to be more gentle if user defined location is far from center of camera
        VisibleRegion region = m_map.getProjection().getVisibleRegion();
        // Weight the bounds by a quarter of the visible span. farLeft is the north-west corner, so
        // this is negative.
        double latWeight = (region.nearRight.latitude - region.farLeft.latitude) / 4;
        double lngWeight = (region.nearRight.longitude - region.farLeft.longitude) / 4;
        // For example, with farLeft at (10, 20) and nearRight at (6, 28), latWeight is -1 and
        // lngWeight is 2. The inner box then runs from latitude 7 to 9 and longitude 22 to 26, and
        // a point at latitude 9.5 pans the camera.
        LatLng southWesternCorner = new LatLng(region.nearRight.latitude - latWeight, region.farLeft.longitude + lngWeight);
        LatLng northEasternCorner = new LatLng(region.farLeft.latitude + latWeight, region.nearRight.longitude - lngWeight);

        double latitude = location.latitude;
        double longitude = location.longitude;

        boolean needsToMove = false;

        if(latitude < southWesternCorner.latitude || latitude > northEasternCorner.latitude)
        {
            needsToMove = true;
        }

        if(longitude < southWesternCorner.longitude || longitude > northEasternCorner.longitude)
        {
            needsToMove = true;
        }

        if(needsToMove)
        {
            // Only pans to the point; the zoom is kept.
            CameraPosition currentPosition = m_map.getCameraPosition();
            CameraUpdate position = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), currentPosition.zoom);
            m_map.animateCamera(position);
        }
    }

    @Override
    public void setUserDefinedLocationListener(LocationListener userDefinedLocationListener)
    {
        m_userDefinedLocationListener = userDefinedLocationListener;
    }

    /**
     * Sends a Location carrying only latitude and longitude; nothing happens without a listener.
     */
    private void notifyUserDefinedLocationListener(LatLng location)
    {
        if(m_userDefinedLocationListener != null)
        {
            Location l = new Location(LocationManager.PASSIVE_PROVIDER);
            l.setLatitude(location.latitude);
            l.setLongitude(location.longitude);
            m_userDefinedLocationListener.onLocationChanged(l);
        }
    }

    @Override
    public void setVisibleLocality(Locality locality)
    {
        // Stored even before the map is ready. This does not change visibility itself;
        // showLocality reads it when setVisibleData runs.
        m_locality = locality;

        if(!m_isMapReady) { return; }

        ArrayList<Marker> markers = m_markerStore.get(locality.id);
        m_userDefinedLocationMarker = markers.get(0);
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {
        // Reverse lookup: scans every locality's ids for the one whose stored hash equals the
        // clicked marker's hash, and the first match wins. If nothing matches, as for the
        // user-defined marker, no activity starts.
        for(LocalityId localityId : m_dataMap.keySet())
        {
            Map<HashId, Integer> markerLookup = m_dataMap.get(localityId);
            for(HashId id : markerLookup.keySet())
            {
                if(markerLookup.get(id) == marker.hashCode())
                {
                    Locality locality = m_modelManager.project().locality(localityId);
                    Datum datum;
                    Intent editIntent;
                    int requestCode;
                    // The locality's own id marks its locality marker and opens locality editing
                    // with request code 2; a datum opens datum editing with request code 1.
                    if(id.equals(localityId))
                    {
                        editIntent = EditActivity.editLocality(m_context, locality);
                        requestCode = 2;
                    }
                    else
                    {
                        datum = locality.datum((DatumId) id);
                        editIntent = EditActivity.editDatum(m_context, locality, datum);
                        requestCode = 1;
                    }
                    // Lets the edit activity read any content URIs carried in the intent.
                    editIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    m_fragment.startActivityForResult(editIntent, requestCode);
                    return;
                }
            }
        }
    }

    @Override
    public void zoomToProjectBounds()
    {
        // Nothing happens before the map exists and the view has been laid out. Callers set
        // m_shouldZoomToBounds so the zoom runs after layout, with 32 pixels of padding.
        if(m_map != null && m_hasMapLayoutChanged)
        {
            m_map.moveCamera(CameraUpdateFactory.newLatLngBounds(LocationUtils.projectLatLngBounds(m_modelManager.project()), 32));
        }
    }

    @Override
    public boolean isOnlineMap()
    {
        return true;
    }

    /**
     * Satellite and terrain map directly; any other value, unknown ones included, gives the normal
     * map.
     */
    public int toGoogleMapType(int mapType)
    {
        switch (mapType)
        {
            case MAP_TYPE_SATELLITE:
            {
                return GoogleMap.MAP_TYPE_SATELLITE;
            }
            case MAP_TYPE_TERRAIN:
            {
                return GoogleMap.MAP_TYPE_TERRAIN;
            }
            default:
            {
                return GoogleMap.MAP_TYPE_NORMAL;
            }
        }
    }
}
