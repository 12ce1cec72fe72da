// Stand-in for Google Play services' fused location client: hands requests on to the platform
// LocationManager (GPS provider for updates, newest of GPS and network for the last fix).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

	/** Registrations by callback, shared by all clients as the Play services app shares them. */
	private static final Map<LocationCallback, Registration> s_registrations = new HashMap<>();

	private final LocationManager m_locationManager;

	FusedLocationProviderClient(Context context) {
		m_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Location> getLastLocation() {
		Location gps = lastKnown(LocationManager.GPS_PROVIDER);
		Location network = lastKnown(LocationManager.NETWORK_PROVIDER);
		Location newest = gps;
		if (newest == null || (network != null && network.getTime() > newest.getTime())) {
			newest = network;
		}
		return new Task<>(newest);
	}

	private Location lastKnown(String provider) {
		try {
			return m_locationManager.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		}
	}

	/** Delivers each GPS fix to the callback on the looper, or on the calling thread's looper when null. */
	public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
		removeLocationUpdates(callback);
		Registration registration = new Registration(m_locationManager, callback);
		m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
				registration, looper != null ? looper : Looper.myLooper());
		synchronized (s_registrations) {
			s_registrations.put(callback, registration);
		}
		return new Task<>(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		Registration registration;
		synchronized (s_registrations) {
			registration = s_registrations.remove(callback);
		}
		if (registration != null) {
			registration.m_manager.removeUpdates(registration);
		}
		return new Task<>(null);
	}

	private static class Registration implements android.location.LocationListener {

		final LocationManager m_manager;
		final LocationCallback m_callback;

		Registration(LocationManager manager, LocationCallback callback) {
			m_manager = manager;
			m_callback = callback;
		}

		@Override
		public void onLocationChanged(Location location) {
			m_callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
