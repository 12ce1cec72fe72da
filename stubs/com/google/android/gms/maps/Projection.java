// Stand-in for Google Maps' Projection: the visible region follows the camera and the view size
// (Web Mercator, no tilt or bearing).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final GoogleMap m_map;

	Projection(GoogleMap map) {
		m_map = map;
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(m_map.latLngAt(0, 0), m_map.latLngAt(m_map.viewWidth(), m_map.viewHeight()));
	}
}
