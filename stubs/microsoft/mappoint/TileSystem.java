// Stand-in for osmdroid's microsoft.mappoint.TileSystem: Web-Mercator arithmetic with 256 pixel tiles.
package microsoft.mappoint;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

public final class TileSystem {

	private static final double EARTH_RADIUS = 6378137;
	private static final double MIN_LATITUDE = -85.05112878;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final double MIN_LONGITUDE = -180;
	private static final double MAX_LONGITUDE = 180;

	private static double Clip(double n, double minValue, double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}

	/** Width and height of the map in pixels at the level of detail. */
	public static int MapSize(int levelOfDetail) {
		return 256 << levelOfDetail;
	}

	/** Metres per pixel at the latitude and level of detail. */
	public static double GroundResolution(double latitude, int levelOfDetail) {
		latitude = Clip(latitude, MIN_LATITUDE, MAX_LATITUDE);
		return Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * EARTH_RADIUS / MapSize(levelOfDetail);
	}

	/** Pixel coordinates of a point at the level of detail, origin at the map's top-left corner. */
	public static Point LatLongToPixelXY(double latitude, double longitude, int levelOfDetail, Point reuse) {
		Point out = reuse == null ? new Point() : reuse;
		latitude = Clip(latitude, MIN_LATITUDE, MAX_LATITUDE);
		longitude = Clip(longitude, MIN_LONGITUDE, MAX_LONGITUDE);
		double x = (longitude + 180) / 360;
		double sinLatitude = Math.sin(latitude * Math.PI / 180);
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
		int mapSize = MapSize(levelOfDetail);
		out.x = (int) Clip(x * mapSize + 0.5, 0, mapSize - 1);
		out.y = (int) Clip(y * mapSize + 0.5, 0, mapSize - 1);
		return out;
	}

	/** The point at pixel coordinates at the level of detail. */
	public static GeoPoint PixelXYToLatLong(int pixelX, int pixelY, int levelOfDetail, GeoPoint reuse) {
		double mapSize = MapSize(levelOfDetail);
		double x = (Clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
		double y = 0.5 - (Clip(pixelY, 0, mapSize - 1) / mapSize);
		double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
		double longitude = 360 * x;
		if (reuse == null) return new GeoPoint(latitude, longitude);
		reuse.setCoordsE6((int) (latitude * 1E6), (int) (longitude * 1E6));
		return reuse;
	}
}
