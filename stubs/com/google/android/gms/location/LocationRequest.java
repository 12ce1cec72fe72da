// Stand-in for Google Play services' LocationRequest: priority and interval of fused location updates.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private int m_priority = 102;
	private long m_interval = 3600000;

	public LocationRequest() {
	}

	public LocationRequest setPriority(int priority) {
		m_priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		m_interval = millis;
		return this;
	}

	long getInterval() {
		return m_interval;
	}
}
