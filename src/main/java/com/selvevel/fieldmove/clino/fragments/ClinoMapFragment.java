package com.selvevel.fieldmove.clino.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.selvevel.fieldmove.clino.FieldMoveModel;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.AppSettingsActivity;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.dialogs.LocalityVisibilityDialogFragment;
import com.selvevel.fieldmove.clino.map.MapInterface;
import com.selvevel.fieldmove.clino.map.OfflineMap;
import com.selvevel.fieldmove.clino.map.OnlineMap;
import com.selvevel.fieldmove.clino.model.BaseMap;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.util.LocationUtils;

import java.util.ArrayList;

//TODO: break up this class into smaller, more manageable pieces!
public class ClinoMapFragment extends Fragment
        implements LocalityVisibilityDialogFragment.OnVisibilityChangeListener, LocationListener {

    /* References */
    private Context m_context;
    private ModelManager m_modelManager;
    private Menu m_menu; //Menu Item reference
    private MapInterface m_map; // the map

    /* Persistent state */
    private SharedPreferences m_privatePrefs;
    private MapInterface.VisibleData m_visibleData = MapInterface.VisibleData.NONE;
    /**
     * Offline map types are the positive menu ids from populateMapMenu, so they never clash with
     * 0, -1 or -2.
     */
    private int m_mapType = MapInterface.MAP_TYPE_NORMAL; // 0 normal, -1 satellite, -2 terrain, positive values offline maps
    private boolean m_snapToMyLocation = true;
    private boolean m_isOptionItemSelected = false;
    private float m_zoomLevel = MapInterface.DEFAULT_ZOOM_LEVEL;
    private Location m_mapCenter = null;

    @SuppressWarnings("FieldCanBeLocal")
    protected FieldMoveModel m_model; // FieldMoveModel activity must implement this!

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the model
        try {
            // The host activity supplies location updates and listeners, so attaching to any other
            // activity fails immediately.
            m_model = (FieldMoveModel)activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldMoveModel");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();

        // hide the title
        activity.getActionBar().setDisplayShowTitleEnabled(false);
        m_context = activity;
        m_modelManager = ModelManager.INSTANCE;

        setHasOptionsMenu(true);

        // update m_mapType and m_snapToMyLocation from private prefs
        m_privatePrefs = m_context.getSharedPreferences("prefs_private", Context.MODE_PRIVATE);
        m_mapType = m_privatePrefs.getInt("prefs_private_map_type", MapInterface.MAP_TYPE_NORMAL);
        m_snapToMyLocation = m_privatePrefs.getBoolean("prefs_private_use_my_location", true);

        // A stored offline type may no longer have a usable base map, so it falls back to the
        // normal online map.
        if (!isMapTypeAvailable(m_mapType)) {
            m_mapType = MapInterface.MAP_TYPE_NORMAL; // normal is the default online map.
        }

        m_map = getMap(m_mapType);
    }

    /**
     * Returns a fragment for the map.
     **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.maps__map_fragment, container, false);

        onCreateMapView(view, m_map);

        return view;
    }

    protected void onCreateMapView(View inflatedView, MapInterface map) {

        FrameLayout mapFrame = inflatedView.findViewById(R.id.map_frame);

        if (null == mapFrame) {
            throw new IllegalArgumentException(
                    "ClinoMapFragment.onCreateMapView must be provided with a view containing a " +
                    "FrameLayout with the id 'R.id.map_frame'!");
        }

        if (0 != mapFrame.getChildCount()) {
            mapFrame.removeAllViews();
        }

        // This reads the outgoing map, because m_map is replaced only further down. With no stored
        // center, the map opens on the project center.
        Location mapCenter = m_map.getMapCenter();

        View mapView = map.onCreateMapView((mapCenter == null) ? m_modelManager.project().projectCenter() : mapCenter, map.getZoomLevel());

        mapFrame.addView(mapView, MapInterface.LAYOUT_PARAMS);

        // m_map changes only after the new view is attached, so the center read above still comes
        // from the previous map.
        m_map = map;

        // Visibility is stored as an enum ordinal. Reordering VisibleData would change what saved
        // values mean. ALL_DATA is used when nothing is stored.
        setVisibleData(MapInterface.VisibleData.fromInteger(m_privatePrefs.getInt("prefs_private_map_data_visibility", MapInterface.VisibleData.ALL_DATA.ordinal())));
    }

    /**
     * Called when the user taps an offline map / normal / satellite / terrain in the options menu.
     * The zoom level and map center are taken from the current map, so the map can be changed
     * while it is displayed.
     *
     * @param mapType - 0 normal, -1 satellite, -2 terrain, or the menu id of an offline map
     */
    protected void switchMapType(int mapType) {

        // Choosing the map that is already shown re-zooms it to the project bounds instead of
        // reloading it.
        if (m_mapType == mapType) {
            m_map.zoomToProjectBounds();
            return;
        }

        // Make sure the desired map type is available. Revert to normal mode if it isn't.
        if (!isMapTypeAvailable(mapType)) {
            mapType = MapInterface.MAP_TYPE_NORMAL;
        }

        // Get reference to the new map.
        MapInterface map = getMap(mapType);

        // getMap may hand back the same instance (one online type to another), and then no view
        // rebuild is needed.
        if (map != m_map) {

            // Start with the zoom and map center of the current map.
            map.setZoomLevel(m_map.getZoomLevel());
            map.setMapCenter(m_map.getMapCenter());

            MapInterface outgoing = m_map;
            onCreateMapView(getView(), map);
            // The outgoing map has left the frame, so it is paused and destroyed as the fragment
            // would do.
            outgoing.onPause();
            outgoing.onDestroy();
            map.onResume();

            // setVisibleData returns early when the value has not changed, so the current filter
            // has to be pushed onto the new map here.
            map.setVisibleData(m_visibleData);
        }

        m_mapType = mapType;

        // commit writes synchronously, so the choice is saved before this method returns.
        m_privatePrefs.edit().putInt("prefs_private_map_type", m_mapType).commit();
    }

    /**
     * Determines if the requested map type is available.
     *
     * @return true for online map types, or if the project's active base map exists and is valid,
     * as OfflineMap needs to build its view.
     */
    public boolean isMapTypeAvailable(int mapType) {

        if (isOnlineMapType(mapType)) {
            return true;
        } else {

            // Any non-online type is judged by the project's active base map, not by the specific
            // id passed in.
            BaseMap baseMap = m_modelManager.project().activeMap();

            return (null == baseMap) ? false : baseMap.exists() && baseMap.isValid();
        }
    }

    public MapInterface getMap() {

        return m_map;
    }

    /**
     * returns an offline map if mapType is not an online map type, otherwise, returns the
     * online map of the specified mapType.
     */
    private MapInterface getMap(int mapType) {

        // On the first call, from onCreate, there is no map to reuse yet.
        if (m_map == null) {
            return isOnlineMapType(mapType) ? new OnlineMap(this, m_context, mapType) : new OfflineMap(m_context);
        }

        boolean isCurrentMapOnline = m_map.isOnlineMap();
        boolean isNewMapOnline = isOnlineMapType(mapType);

        // Online to online: the instance is reused and only its type is changed.
        if (isCurrentMapOnline && isNewMapOnline) {

            if (m_mapType != mapType) {
                m_map.setMapType(mapType);
            }
            return m_map;
        }

        // Online to offline and offline to online always build a new map object.
        if (isCurrentMapOnline && !isNewMapOnline) {
            return new OfflineMap(m_context);
        }

        if (!isCurrentMapOnline && isNewMapOnline) {
            return new OnlineMap(this, m_context, mapType);
        }

        // The same offline id keeps the current map. A different offline id builds a new
        // OfflineMap, which takes no id; onMapsSubMenuItemSelected sets the project's active map
        // before switching.
        if (m_mapType == mapType) {
            return m_map;
        } else {
            return new OfflineMap(m_context);
        }
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.map_menu, menu);

        // store the menu item of interest
        m_menu = menu;

        // setup the map type menu
        populateMapMenu();
    }

    public void onCreateOptionsMenu(Menu menu) {
        m_menu = menu; // store the menu item of interest

        populateMapMenu(); // setup the map type menu
    }

    /**
     * called in onCreateOptionsMenu to initialize the map menu
     */
    private void populateMapMenu()
    {
        // Get the "map type" submenu from the menu
        SubMenu subMenu = m_menu.findItem(R.id.menu_map_type).getSubMenu();

        // Everything below is rebuilt from scratch. This lets the menu be repopulated after the
        // map list changes without duplicating items.
        if (null == subMenu) {return;}

        // clear it
        subMenu.clear();

        //add normal, satellite and terrain
        subMenu.add(R.id.map_radio_group, R.id.submenu_normal, 0, R.string.submenu_normal);
        subMenu.add(R.id.map_radio_group, R.id.submenu_satellite, 0, R.string.submenu_satellite);
        subMenu.add(R.id.map_radio_group, R.id.submenu_terrain, 0, R.string.submenu_terrain);

        //fetch the baseMaps for this project
        ArrayList<BaseMap> baseMaps = m_modelManager.project().baseMaps();

        for (int j=0; j < baseMaps.size(); j++) {

            BaseMap baseMap = baseMaps.get(j);

            // the base map index + 1 is used as the MenuItem.getItemId
            int menuID = j + 1;

            // add new MenuItem to the group = R.id.map_radio_group, with desired ID
            MenuItem mapItem = subMenu.add(R.id.map_radio_group, menuID, 0, baseMap.name);

            // A base map stays listed but cannot be chosen unless it both exists and is valid.
            mapItem.setEnabled(baseMap.exists() && baseMap.isValid());
        }

        // set group properties
        subMenu.setGroupCheckable(R.id.map_radio_group, true, true);

        // now add the manage maps option
        subMenu.add(0, R.id.submenu_manage_maps, 0, R.string.submenu_manage_maps);
    }

    /**
     * Updates radio checks,
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Show the searching icon when tracking is off
        if (!m_snapToMyLocation) {
            MenuItem myLocationItem = m_menu.findItem(R.id.action_my_location);

            if (null != myLocationItem) {
                myLocationItem.setIcon(R.drawable.ic_device_access_location_searching);
            }
        }

        MenuItem mapTypeContainer = menu.findItem(R.id.menu_map_type);

        if (null != mapTypeContainer) {

            switch (m_mapType) {
                case MapInterface.MAP_TYPE_TERRAIN:
                    m_menu.findItem(R.id.submenu_terrain).setChecked(true);
                    break;

                case MapInterface.MAP_TYPE_SATELLITE:
                    m_menu.findItem(R.id.submenu_satellite).setChecked(true);
                    break;

                case MapInterface.MAP_TYPE_NORMAL:
                    m_menu.findItem(R.id.submenu_normal).setChecked(true);
                    break;

                // any other map type is an offline map, checked by onPrepareOfflineMapMenuItems
                default:
                    onPrepareOfflineMapMenuItems(menu);
                    break;
            }
        }

        MenuItem visibleDataContainer = menu.findItem(R.id.action_visible_data);

        if (null != visibleDataContainer) {

            switch (m_visibleData) {

                case ALL_DATA: m_menu.findItem(R.id.submenu_all_data).setChecked(true); break;
                case NOTES_IMAGES: m_menu.findItem(R.id.submenu_notes).setChecked(true); break;
                case MEASUREMENTS: m_menu.findItem(R.id.submenu_measurements).setChecked(true); break;

                default: m_menu.findItem(R.id.submenu_all_data).setChecked(true); break;
            }
        }
    }

    private void onPrepareOfflineMapMenuItems(Menu menu) {

        ArrayList<BaseMap> baseMaps = m_modelManager.project().baseMaps();

        for (int j=0; j < baseMaps.size(); j++) {

            if (baseMaps.get(j).isActive()) {

                MenuItem checkableMapItem = menu.findItem(j + 1);// works because the base map index + 1 is used as the itemID
                checkableMapItem.setChecked(true);
            }
        }
    }

    /**
     * Handles action bar item clicks here. The action bar will automatically handle clicks on
     * the Home/Up button, so long as you specify a parent activity in AndroidManifest.xml.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_my_location:
                // updates the user location and toggle setSnapToMyLocation.
                m_isOptionItemSelected = true;
                toggleSnapToMyLocation();
                m_isOptionItemSelected = false;

                if(m_snapToMyLocation) {
                    item.setIcon(R.drawable.ic_device_access_location_found);
                } else {
                    item.setIcon(R.drawable.ic_device_access_location_searching);
                }

                return true;

            case R.id.action_settings:
                Intent i = new Intent(getActivity(), AppSettingsActivity.class);

                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Request code 9 is matched in onActivityResult.
                startActivityForResult(i, 9);

                return true;

            case R.id.menu_locality_visibility: // launch Locality visibility dialog
                LocalityVisibilityDialogFragment lvd = new LocalityVisibilityDialogFragment();
                lvd.setOnVisibilityChangeListener(this);
                lvd.show(getFragmentManager(), "locality_list_dialog");
                return true;

            case R.id.submenu_all_data:
                setVisibleData(MapInterface.VisibleData.ALL_DATA);
                item.setChecked(true);
                return true;

            case R.id.submenu_notes:
                setVisibleData(MapInterface.VisibleData.NOTES_IMAGES);
                item.setChecked(true);
                return true;

            case R.id.submenu_measurements:
                setVisibleData(MapInterface.VisibleData.MEASUREMENTS);
                item.setChecked(true);
                return true;

            case R.id.submenu_normal:
                switchMapType(MapInterface.MAP_TYPE_NORMAL);
                item.setChecked(true);
                return true;

            case R.id.submenu_satellite:
                switchMapType(MapInterface.MAP_TYPE_SATELLITE);
                item.setChecked(true);
                return true;

            case R.id.submenu_terrain:
                switchMapType(MapInterface.MAP_TYPE_TERRAIN);
                item.setChecked(true);
                return true;

            case R.id.submenu_manage_maps:

                Intent intent = EditActivity.editMapList(getActivity());

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Request code 7 makes onActivityResult rebuild the map menu when the list
                // changes.
                startActivityForResult(intent, 7);

                return true;

            default:
                // onMapsSubMenuItemSelected only handles the offline map item ids
                return onMapsSubMenuItemSelected(item) || super.onOptionsItemSelected(item);

        }
    }

    public void setVisibleData(MapInterface.VisibleData visibleData) {

        if (m_visibleData == visibleData) {return;}

        m_visibleData = visibleData;
        m_map.setVisibleData(m_visibleData);

        m_privatePrefs.edit().putInt("prefs_private_map_data_visibility", m_visibleData.ordinal()).commit();
    }

    public void toggleSnapToMyLocation() {

        // set the tracking mode.
        m_snapToMyLocation = !m_snapToMyLocation;
        m_map.setSnapToMyLocation(m_snapToMyLocation);

        // update the menu item
        MenuItem myLocationMenuItem = m_menu.findItem(R.id.action_my_location);

        // display an appropriate toast, continuous vs one-time tracking modes
        if (m_snapToMyLocation) {

            // start location updates
            m_model.requestLocationUpdates();

            myLocationMenuItem.setIcon(R.drawable.ic_device_access_location_found);
            Toast tracking_enabled = Toast.makeText(m_context, R.string.tracking_enabled, Toast.LENGTH_SHORT);
            tracking_enabled.setGravity(Gravity.TOP|Gravity.LEFT, 0, 0);
            tracking_enabled.show();

        } else {

            // stop location updates
            m_model.removeLocationUpdates();

            myLocationMenuItem.setIcon(R.drawable.ic_device_access_location_searching);
            Toast tracking_disabled = Toast.makeText(m_context, R.string.tracking_disabled, Toast.LENGTH_SHORT);
            tracking_disabled.setGravity(Gravity.TOP|Gravity.LEFT, 0, 0);
            tracking_disabled.show();
        }

        //store the setting
        m_privatePrefs.edit().putBoolean("prefs_private_use_my_location", m_snapToMyLocation).commit();
    }

    /**
     * Toggles the tracking mode if it differs from the requested one, unless the toggle is
     * already being handled by onOptionsItemSelected.
     * @param snapToMyLocation the requested tracking mode
     */
    public void setSnapToMyLocation(boolean snapToMyLocation) {

        if (!m_isOptionItemSelected) {
            //update the boolean state
            if (m_snapToMyLocation != snapToMyLocation) {
                toggleSnapToMyLocation(); // update the menu and location request state
            }
        }
    }

    public boolean isSnapToMyLocationEnabled() {

        return m_snapToMyLocation;
    }

    private boolean onMapsSubMenuItemSelected(MenuItem item) {

        //fetch the baseMaps for this project
        ArrayList<BaseMap> baseMaps = m_modelManager.project().baseMaps();

        // For example, with 3 base maps this is 4. Ids from 4 up are not map items and fall
        // through to the superclass.
        int numMapItems = baseMaps.size() + 1;//= first menuID + baseMaps.size()

        // item IDs between 1 and baseMaps.size() were defined in populateMapMenu.
        if (item.getItemId() >= numMapItems) {
            return false;
        }

        BaseMap baseMap = baseMaps.get(item.getItemId() - 1);//MenuItem ID = baseMap_Index + 1

        // The active map must be set before switchMapType, because both its availability check and
        // the new OfflineMap rely on it.
        m_modelManager.project().setActiveMap(baseMap);

        //replace the current map in the View
        switchMapType(item.getItemId());

        item.setChecked(true);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode)
        {
            // Request code 1 falls through and is handled like 2.
            case 1:

            case 2:

                // A result code of 1 means the data changed.
                if (EditActivity.DATA_CHANGED == resultCode) {
                    m_map.notifyDataSetChanged();
                }
                break;

            case 7:

                if (EditActivity.DATA_CHANGED == resultCode) { // Map added or removed.
                    populateMapMenu();
                    onPrepareOptionsMenu(m_menu);
                }
                break;

            case 9:

                // After settings return, only an online map is refreshed.
                if (m_map.isOnlineMap()) {
                    m_map.notifyDataSetChanged();
                }
                break;

            default:

                super.onActivityResult(requestCode,resultCode, data);
                break;
        }
    }

    /**
     * Called when the fragment is visible to the user and actively running. This is generally
     * tied to Activity.onResume of the containing Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 15 is the zoom used when no zoom has been saved yet.
        m_zoomLevel = m_privatePrefs.getFloat("prefs_private_map_zoom_level", MapInterface.DEFAULT_ZOOM_LEVEL);
        // The saved zoom and center win over whatever the map held, so each resume reopens on the
        // last viewed area.
        m_mapCenter = LocationUtils.getLocation(m_privatePrefs, "prefs_private_map_location");

            m_map.setZoomLevel(m_zoomLevel);
            m_map.setMapCenter(m_mapCenter);
            m_map.onResume();

        // locationDidChange callbacks.
        m_model.addPassThroughLocationChangedListener(this);
    }

    /**
     * Called when the Fragment is no longer started. This is generally
     * tied to Activity.onPause of the containing Activity's lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Zoom and center are read from the map before it is paused, then saved for onResume to
        // restore.
        m_zoomLevel = m_map.getZoomLevel();
        m_mapCenter = m_map.getMapCenter();

        m_privatePrefs.edit().putFloat("prefs_private_map_zoom_level", m_zoomLevel).commit();
        LocationUtils.putLocation(m_privatePrefs, "prefs_private_map_location", m_mapCenter);


            m_map.onPause();

        // locationDidChange callbacks.
        m_model.removePassThroughLocationChangedListener(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        m_map.onLowMemory();
    }

    /**
     * Called when the fragment is no longer in use. This is called
     * after onStop and before onDetach.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        m_map.onDestroy();
    }

    @Override
    public void onLocalityVisibilityChanged() {

        m_map.setVisibleData(m_visibleData);
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.i("com_selvevel_fieldmove_clino", "ClinoMapFragment: received location " + LocationUtils.convert(location));
        m_map.onLocationChanged(location);
    }

    private boolean isOnlineMapType(int mapType) {

        // normal (0), satellite (-1) and terrain (-2) are the online map types.
        return mapType == MapInterface.MAP_TYPE_NORMAL || mapType == MapInterface.MAP_TYPE_SATELLITE
                || mapType == MapInterface.MAP_TYPE_TERRAIN;
    }
}
