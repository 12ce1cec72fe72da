// Stand-in for osmdroid's BoundingBoxE6: a latitude/longitude box in integer microdegrees.
package org.osmdroid.util;

import org.osmdroid.api.IGeoPoint;

public class BoundingBoxE6 {

	private final int mLatNorthE6;
	private final int mLonEastE6;
	private final int mLatSouthE6;
	private final int mLonWestE6;

	public BoundingBoxE6(double north, double east, double south, double west) {
		mLatNorthE6 = (int) (north * 1E6);
		mLonEastE6 = (int) (east * 1E6);
		mLatSouthE6 = (int) (south * 1E6);
		mLonWestE6 = (int) (west * 1E6);
	}

	public int getLatNorthE6() {
		return mLatNorthE6;
	}

	public int getLonEastE6() {
		return mLonEastE6;
	}

	public int getLatSouthE6() {
		return mLatSouthE6;
	}

	public int getLonWestE6() {
		return mLonWestE6;
	}

	/** The midpoint of the box. */
	public GeoPoint getCenter() {
		return new GeoPoint((mLatNorthE6 + mLatSouthE6) / 2, (mLonEastE6 + mLonWestE6) / 2);
	}

	/** Edges are inside. */
	public boolean contains(int aLatitudeE6, int aLongitudeE6) {
		// Points exactly on an edge count as inside in this stub, whereas osmdroid's own contains
		// uses strict comparisons and leaves them out.
		return aLatitudeE6 <= mLatNorthE6 && aLatitudeE6 >= mLatSouthE6
				&& aLongitudeE6 <= mLonEastE6 && aLongitudeE6 >= mLonWestE6;
	}

	public boolean contains(IGeoPoint aGeoPoint) {
		return contains(aGeoPoint.getLatitudeE6(), aGeoPoint.getLongitudeE6());
	}
}
