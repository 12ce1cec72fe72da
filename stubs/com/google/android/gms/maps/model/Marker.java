// Stand-in for Google Maps' Marker: keeps position, title, snippet, icon, anchor and visibility;
// nothing draws it. Identity equality, as the code keys markers by hashCode().
package com.google.android.gms.maps.model;

public final class Marker {

	/** Touch size around the position of a marker without an icon, in pixels. */
	private static final int DEFAULT_SIZE = 48;

	private LatLng m_position;
	private final String m_title;
	private final String m_snippet;
	private final BitmapDescriptor m_icon;
	private final float m_anchorU;
	private final float m_anchorV;
	private boolean m_visible;

	/** Made by the stand-in GoogleMap's addMarker. */
	public Marker(MarkerOptions options) {
		m_position = options.m_position;
		m_title = options.m_title;
		m_snippet = options.m_snippet;
		m_icon = options.m_icon;
		m_anchorU = options.m_anchorU;
		m_anchorV = options.m_anchorV;
		m_visible = options.m_visible;
	}

	public void setVisible(boolean visible) {
		m_visible = visible;
	}

	public boolean isVisible() {
		return m_visible;
	}

	public void setPosition(LatLng position) {
		m_position = position;
	}

	public LatLng getPosition() {
		return m_position;
	}

	public String getTitle() {
		return m_title;
	}

	public String getSnippet() {
		return m_snippet;
	}

	/**
	 * Used by the stand-in GoogleMap for taps: whether a point (dx, dy) pixels from the marker's
	 * position falls on its icon, placed by its anchor.
	 */
	public boolean iconContains(float dx, float dy) {
		int width = m_icon != null && m_icon.m_bitmap != null ? m_icon.m_bitmap.getWidth() : DEFAULT_SIZE;
		int height = m_icon != null && m_icon.m_bitmap != null ? m_icon.m_bitmap.getHeight() : DEFAULT_SIZE;
		float left = -m_anchorU * width;
		float top = -m_anchorV * height;
		return dx >= left && dx <= left + width && dy >= top && dy <= top + height;
	}
}
