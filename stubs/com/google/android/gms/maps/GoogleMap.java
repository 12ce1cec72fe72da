// Stand-in for Google Maps' GoogleMap: keeps markers, camera, map type, UI settings, listeners and
// a Web-Mercator projection over the view size. It draws no map.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;

	private final MapView m_view;
	private final List<Marker> m_markers = new ArrayList<>();
	private final UiSettings m_uiSettings = new UiSettings();
	private LatLng m_target = new LatLng(0, 0);
	private float m_zoom = MIN_ZOOM;
	private int m_mapType = MAP_TYPE_NORMAL;

	private OnMapLongClickListener m_longClickListener;
	private OnInfoWindowClickListener m_infoWindowClickListener;
	private LocationSource m_locationSource;
	private boolean m_myLocationEnabled;
	private boolean m_sourceActive;
	private Location m_myLocation;
	private final LocationSource.OnLocationChangedListener m_myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			m_myLocation = location;
		}
	};

	GoogleMap(MapView view) {
		m_view = view;
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		m_markers.add(marker);
		return marker;
	}

	public void clear() {
		m_markers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		if (update.m_bounds != null) {
			double west = x(update.m_bounds.southwest.longitude, 0);
			double east = x(update.m_bounds.northeast.longitude, 0);
			double north = y(update.m_bounds.northeast.latitude, 0);
			double south = y(update.m_bounds.southwest.latitude, 0);
			m_target = latLng((west + east) / 2, (north + south) / 2, 0);
			int width = viewWidth() - 2 * update.m_padding;
			int height = viewHeight() - 2 * update.m_padding;
			if (viewWidth() > 0 && viewHeight() > 0) {
				double scale = Math.min(Math.max(width, 1) / (east - west), Math.max(height, 1) / (south - north));
				setZoom((float) (Math.log(scale) / Math.log(2)));
			}
			return;
		}
		m_target = update.m_target;
		if (!Float.isNaN(update.m_zoom)) {
			setZoom(update.m_zoom);
		}
	}

	/** Applies the update at once; the stand-in does not animate. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	private void setZoom(float zoom) {
		m_zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(m_target, m_zoom);
	}

	public void setMapType(int type) {
		m_mapType = type;
	}

	public UiSettings getUiSettings() {
		return m_uiSettings;
	}

	/**
	 * No location permission is checked here; Google Maps throws SecurityException when
	 * my-location is enabled without that permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		m_myLocationEnabled = enabled;
		updateLocationSource();
	}

	public void setLocationSource(LocationSource source) {
		if (m_sourceActive) {
			m_locationSource.deactivate();
			m_sourceActive = false;
		}
		m_locationSource = source;
		updateLocationSource();
	}

	private void updateLocationSource() {
		// Without a source set, nothing feeds the my-location layer here, whereas Google Maps then
		// falls back on its own location provider.
		boolean active = m_myLocationEnabled && m_locationSource != null;
		if (active && !m_sourceActive) {
			m_locationSource.activate(m_myLocationListener);
		} else if (!active && m_sourceActive) {
			m_locationSource.deactivate();
		}
		m_sourceActive = active;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		m_longClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		m_infoWindowClickListener = listener;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	/* Touch from the view: a long press gives the point under the finger, a tap on a visible marker
	 * stands for a click on its info window (the stand-in shows none). */

	void onLongPress(float x, float y) {
		if (m_longClickListener != null) {
			m_longClickListener.onMapLongClick(latLngAt(x, y));
		}
	}

	boolean onTap(float x, float y) {
		double cx = x(m_target.longitude, m_zoom) - viewWidth() / 2.0;
		double cy = y(m_target.latitude, m_zoom) - viewHeight() / 2.0;
		for (int i = m_markers.size() - 1; i >= 0; i--) {
			Marker marker = m_markers.get(i);
			LatLng p = marker.getPosition();
			if (!marker.isVisible() || p == null) continue;
			float dx = (float) (x - (x(p.longitude, m_zoom) - cx));
			float dy = (float) (y - (y(p.latitude, m_zoom) - cy));
			if (marker.iconContains(dx, dy)) {
				if (m_infoWindowClickListener != null) {
					m_infoWindowClickListener.onInfoWindowClick(marker);
				}
				return true;
			}
		}
		return false;
	}

	/* Web Mercator with 256 pixel tiles. */

	int viewWidth() {
		return m_view.getWidth();
	}

	int viewHeight() {
		return m_view.getHeight();
	}

	LatLng latLngAt(float x, float y) {
		double px = x(m_target.longitude, m_zoom) + x - viewWidth() / 2.0;
		double py = y(m_target.latitude, m_zoom) + y - viewHeight() / 2.0;
		return latLng(px, py, m_zoom);
	}

	private static double size(float zoom) {
		return 256 * Math.pow(2, zoom);
	}

	private static double x(double longitude, float zoom) {
		return (longitude + 180) / 360 * size(zoom);
	}

	private static double y(double latitude, float zoom) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size(zoom);
	}

	private static LatLng latLng(double x, double y, float zoom) {
		double size = size(zoom);
		double longitude = x / size * 360 - 180;
		double latitude = 90 - 360 * Math.atan(Math.exp((y / size - 0.5) * 2 * Math.PI)) / Math.PI;
		return new LatLng(latitude, longitude);
	}
}
