// Stand-in for Google Play services' LocationCallback: the base class fused location results go to.
package com.google.android.gms.location;

public class LocationCallback {

	public void onLocationResult(LocationResult result) {
	}

	public void onLocationAvailability(LocationAvailability locationAvailability) {
	}
}
