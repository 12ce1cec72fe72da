// Stand-in for Google Play services' LocationResult: the fixes of one fused location delivery.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {

	private final List<Location> m_locations;

	private LocationResult(List<Location> locations) {
		m_locations = locations;
	}

	public static LocationResult create(List<Location> locations) {
		return new LocationResult(new ArrayList<>(locations));
	}

	public Location getLastLocation() {
		return m_locations.isEmpty() ? null : m_locations.get(m_locations.size() - 1);
	}

	@Override
	public String toString() {
		return "LocationResult[locations: " + m_locations + "]";
	}
}
