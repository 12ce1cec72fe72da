// Stand-in for Google Maps' UiSettings: keeps the my-location button flag (no button is drawn).
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean m_myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		m_myLocationButtonEnabled = enabled;
	}
}
