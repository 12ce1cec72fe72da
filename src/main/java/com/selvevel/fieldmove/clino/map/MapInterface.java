package com.selvevel.fieldmove.clino.map;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.location.LocationListener;
import com.selvevel.fieldmove.clino.model.Locality;

/**
 * This interfaces defines the common methods and properties for all map implementation types
 */
public interface MapInterface {

	/**
	 * Preference constants
	 */
	public static final String ZOOM_LEVEL = "zoome_level";
	/**
	 * These strings are preference keys. Changing one leaves values saved under the old key
	 * unread.
	 */
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";

	/*
	* Map types
	*/
	public static final int MAP_TYPE_SATELLITE = -1;
	/**
	 * setMapType takes one of these values.
	 */
	public static final int MAP_TYPE_TERRAIN = -2;
	public static final int MAP_TYPE_NORMAL = 0;
	public static final int MAP_TYPE_MBTILES = 1;

	public static final float DEFAULT_ZOOM_LEVEL = 15f;
	/**
	 * A field of an interface is final, but this object is still mutable, and changing its fields
	 * affects every view sharing it.
	 */
	public static FrameLayout.LayoutParams LAYOUT_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * Indicates what VisibleData exist on the map
	 */
	public enum VisibleData {
		/**
		 * fromInteger maps explicit numbers, not ordinals. Keep it in step when adding or
		 * reordering constants.
		 */
		NONE,
		LOCALITY,
		ALL_DATA,
		NOTES_IMAGES,
		MEASUREMENTS;

		/**
		 * Cast a visible data value to its enum type
		 *
		 * @param value integer value to cast
		 * @return correct VisibleData enum type
		 */
		public static VisibleData fromInteger(int value) {
			switch (value) {
				case 0:
					return NONE;
				case 1:
					return LOCALITY;
				case 2:
					return ALL_DATA;
				case 3:
					return NOTES_IMAGES;
				case 4:
					return MEASUREMENTS;
				default:
					// Any unknown value, including a negative one, falls back to ALL_DATA rather
					// than NONE.
					return ALL_DATA;
			}
		}
	}

	/**
	 * Receive call from holding activity indicating data has been changed
	 */
	void notifyDataSetChanged();

	/**
	 * Called when a location has been received from android location service
	 *
	 * @param location  the location object from android location service
	 */
	void onLocationChanged(Location location);

	/**
	 * Receives call to indicate activity has been paused
	 */
	void onPause();

	/**
	 * Receives call to indicate activity has been resumed
	 */
	void onResume();

	/**
	 * Destroys current map instance
	 */
	void onDestroy();

	/**
	 * Receive call to pause method due to low memory
	 */
	void onLowMemory();

	/**
	 * Does top-level initialisation of the map and returns the map view to be used
	 *
	 * @param centre     location to centre map on initially
	 * @param defaultZoom    default zoom level to use
	 * @return           the map view to be added to the activity layout
	 */
	View onCreateMapView(Location centre, float defaultZoom);

	/*
	* Data access methods
	*/

	/**
	 * Return whether the map has actually been initialised and is ready to use
	 *
	 * @return true if the map is initialised
	 */
	boolean isMapReady();

	/**
	 * Returns an estimate of the current zoom level
	 *
	 * @return the current zoom level estimate
	 */
	float getZoomLevel();

	/**
	 * Sets the zoom level for the map
	 *
	 * @param zoomLevel  the new zoom level
	 */
	void setZoomLevel(float zoomLevel);

	/**
	 * Returns the location the map is currently centred on
	 *
	 * @return the map centre point
	 */
	Location getMapCenter();

	/**
	 * Moves the map centre point  to the specified location
	 *
	 * @param location  the new map centre
	 */
	void setMapCenter(Location location);

	void enableUserDefinedLocation(boolean isEnabled);

	void setUserDefinedLocation(Location location);

	public void setUserDefinedLocationListener(LocationListener listener);

	/*
	* Map UI methods
	*/

	/**
	 * Sets the kind of map to use
	 *
	 * @param mapType  a map type definition
	 */
	void setMapType(int mapType);

	/**
	 * Indicates whether this is an online map
	 *
	 * @return true for an online map
	 */
	boolean isOnlineMap();

	/**
	 * Whether the map can snap to your location as you move
	 *
	 * @param snapToMyLocation  true for snap to location state
	 */
	void setSnapToMyLocation(boolean snapToMyLocation);

	/**
	 * Zooms to the multi-locality project bounds
	 */
	void zoomToProjectBounds();

	/**
	 * Sets the locality to be viewed on the map
	 *
	 * @param locality active locality
	 */
	void setVisibleLocality(Locality locality);

	/**
	 * Sets the visibility of data on the map
	 *
	 * @param dataMode which data to show on the map
	 */
	void setVisibleData(VisibleData dataMode);
}
