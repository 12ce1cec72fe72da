// Stand-in for Google Maps' GoogleMapOptions: keeps the gesture and control flags of a new map.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

	/**
	 * Nothing in this stub reads these flags, whereas Google Maps applies them to the map it
	 * creates.
	 */
	private boolean m_compassEnabled = true;
	private boolean m_rotateGesturesEnabled = true;
	private boolean m_tiltGesturesEnabled = true;
	private boolean m_scrollGesturesEnabled = true;
	private boolean m_zoomControlsEnabled = true;
	private boolean m_zoomGesturesEnabled = true;

	public GoogleMapOptions() {
	}

	public GoogleMapOptions compassEnabled(boolean enabled) {
		m_compassEnabled = enabled;
		return this;
	}

	public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
		m_rotateGesturesEnabled = enabled;
		return this;
	}

	public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
		m_tiltGesturesEnabled = enabled;
		return this;
	}

	public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
		m_scrollGesturesEnabled = enabled;
		return this;
	}

	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		m_zoomControlsEnabled = enabled;
		return this;
	}

	public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
		m_zoomGesturesEnabled = enabled;
		return this;
	}
}
