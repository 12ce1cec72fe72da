// Stand-in for osmdroid's GeoPoint: a mutable point in integer microdegrees.
package org.osmdroid.util;

import org.osmdroid.api.IGeoPoint;

public class GeoPoint implements IGeoPoint {

	private int mLatitudeE6;
	private int mLongitudeE6;

	public GeoPoint(int aLatitudeE6, int aLongitudeE6) {
		mLatitudeE6 = aLatitudeE6;
		mLongitudeE6 = aLongitudeE6;
	}

	public GeoPoint(double aLatitude, double aLongitude) {
		this((int) (aLatitude * 1E6), (int) (aLongitude * 1E6));
	}

	@Override
	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	@Override
	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	public void setCoordsE6(int aLatitudeE6, int aLongitudeE6) {
		mLatitudeE6 = aLatitudeE6;
		mLongitudeE6 = aLongitudeE6;
	}
}
