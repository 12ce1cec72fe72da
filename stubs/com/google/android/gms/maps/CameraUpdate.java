// Stand-in for Google Maps' CameraUpdate: a camera change that the stand-in GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final LatLng m_target;
	/** NaN keeps the zoom. */
	final float m_zoom;
	final LatLngBounds m_bounds;
	final int m_padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		m_target = target;
		m_zoom = zoom;
		m_bounds = bounds;
		m_padding = padding;
	}
}
