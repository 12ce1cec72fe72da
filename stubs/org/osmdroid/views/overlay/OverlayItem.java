// Stand-in for osmdroid's OverlayItem: a titled point with a marker and its hotspot.
package org.osmdroid.views.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

public class OverlayItem {

	public enum HotspotPlace {
		CENTER, BOTTOM_CENTER, UPPER_LEFT_CORNER
	}

	public final String mUid;
	protected final String mTitle;
	protected final String mDescription;
	protected final GeoPoint mGeoPoint;
	protected Drawable mMarker;
	protected HotspotPlace mHotspotPlace;

	public OverlayItem(String aTitle, String aDescription, GeoPoint aGeoPoint) {
		this(null, aTitle, aDescription, aGeoPoint);
	}

	public OverlayItem(String aUid, String aTitle, String aDescription, GeoPoint aGeoPoint) {
		mUid = aUid;
		mTitle = aTitle;
		mDescription = aDescription;
		mGeoPoint = aGeoPoint;
	}

	/** The item's own point, which may be null. */
	public GeoPoint getPoint() {
		return mGeoPoint;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	public void setMarkerHotspot(HotspotPlace place) {
		mHotspotPlace = place;
	}
}
