// Stand-in for Google Maps' VisibleRegion: the corners of the area the map view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLng farLeft;
	public final LatLng nearRight;

	public VisibleRegion(LatLng farLeft, LatLng nearRight) {
		this.farLeft = farLeft;
		this.nearRight = nearRight;
	}
}
