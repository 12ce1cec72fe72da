// Stand-in for osmdroid's MapController (3.0.8 plus animateToBoundingBox): moves the stand-in
// MapView at once, without animation.
package org.osmdroid.views;

import android.graphics.Point;

import microsoft.mappoint.TileSystem;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Returns the zoom level, clamped to the tile source's range. */
	public int setZoom(int zoomlevel) {
		return mMapView.setZoomLevel(zoomlevel);
	}

	public void setCenter(IGeoPoint point) {
		mMapView.setCenter(point.getLatitudeE6(), point.getLongitudeE6());
	}

	/** Moves at once and keeps the zoom. */
	public void animateTo(IGeoPoint point) {
		setCenter(point);
	}

	public void animateTo(double latitude, double longitude) {
		mMapView.setCenter((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	/** Centres the box and takes the largest zoom at which it fits the view. */
	public void animateToBoundingBox(BoundingBoxE6 boundingBox) {
		setCenter(boundingBox.getCenter());
		int width = mMapView.getWidth();
		int height = mMapView.getHeight();
		if (width == 0 || height == 0) return;
		Point northEast = new Point();
		Point southWest = new Point();
		int zoom = mMapView.getMaximumZoomLevel();
		for (; zoom > mMapView.getMinimumZoomLevel(); zoom--) {
			TileSystem.LatLongToPixelXY(boundingBox.getLatNorthE6() / 1E6, boundingBox.getLonEastE6() / 1E6, zoom, northEast);
			TileSystem.LatLongToPixelXY(boundingBox.getLatSouthE6() / 1E6, boundingBox.getLonWestE6() / 1E6, zoom, southWest);
			if (northEast.x - southWest.x <= width && southWest.y - northEast.y <= height) break;
		}
		setZoom(zoom);
	}
}
