// Stand-in for osmdroid's IGeoPoint: a point in integer microdegrees.
package org.osmdroid.api;

public interface IGeoPoint {

	int getLatitudeE6();

	int getLongitudeE6();
}
