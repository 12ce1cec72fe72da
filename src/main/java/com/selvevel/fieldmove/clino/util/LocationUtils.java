/*
 * Static helpers for locations. They rank two fixes by age, accuracy and provider, format
 * coordinates as degrees-minutes-seconds text, store a location in SharedPreferences as raw double
 * bits, estimate magnetic declination and compute map bounds around a project's localities.
 * getLocation and putLocation share one key scheme: the location name followed by "_latitude",
 * "_longitude" and "_time_stamp". A value stored under a name by one is therefore read back by the
 * other. projectBoundingBoxE6 builds on projectLatLngBounds to give the same box as an osmdroid
 * type.
 */
package com.selvevel.fieldmove.clino.util;

import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selvevel.fieldmove.clino.activities.ModelActivity;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.Project;

import java.util.Random;

import org.osmdroid.util.BoundingBoxE6;

public final class LocationUtils {
  public static final String RANDOM_LOCATION = "random_location";
  /**
   * Two minutes in milliseconds, compared against the difference between two Location.getTime
   * values.
   */
  private static final int TWO_MINUTES = 1000 * 60 * 2;
  /**
   * Metres of accuracy radius: a new fix whose radius is more than this much larger than the
   * current one counts as significantly worse.
   */
  private static final int ACCURACY_THRESHOLD = 50;

  private LocationUtils() {
  }

  /**
   * Determines whether one Location reading is better than the current Location
   * fix
   *
   * @param location            The new Location that you want to evaluate
   * @param currentBestLocation The current Location fix, to which you want to
   *                            compare the new one
   */
  public static boolean isBetterLocation(Location location, Location currentBestLocation) {
    if (currentBestLocation == null) {
      // A new location is always better than no location
      return true;
    }

    // Check whether the new location fix is newer or older
    final long timeDelta = location.getTime() - currentBestLocation.getTime();
    final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
    final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
    final boolean isNewer = timeDelta > 0;

    // If it's been more than two minutes since the current location, use the
    // new location
    if (isSignificantlyNewer) {
      return true;
      // If the new location is more than two minutes older, it must be worse
    } else if (isSignificantlyOlder) {
      return false;
    }

    // Check whether the new location fix is more or less accurate
    final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    final boolean isLessAccurate = accuracyDelta > 0;
    final boolean isMoreAccurate = accuracyDelta < 0;
    final boolean isSignificantlyLessAccurate = accuracyDelta > ACCURACY_THRESHOLD;

    // Determine location quality using a combination of timeliness and
    // accuracy; the providers are only compared as a last resort
    if (isMoreAccurate) {
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else return isNewer && !isSignificantlyLessAccurate
        && isSameProvider(location.getProvider(), currentBestLocation.getProvider());
  }

  /**
   * Checks whether two providers are the same
   */
  public static boolean isSameProvider(String provider1, String provider2) {
    if (provider1 == null) {
      return provider2 == null;
    }
    // Uses endsWith rather than equals, so provider1 matches when it equals provider2 or ends with
    // it as a suffix.
    return provider1.endsWith(provider2);
  }

  public static String convert(Location location) {
    return convertLatitude(location.getLatitude()) + ", " + convertLongitude(location.getLongitude());
  }

  public static String convertLatitude(double latitude) {
    // FORMAT_SECONDS gives text such as "33:15:0" for 33.25. The split accepts a colon, dot or
    // comma, so a locale decimal separator in the seconds also splits, and only the whole seconds
    // in the third piece are kept. The absolute value is formatted, so -33.25 becomes 33° 15' 0"
    // S, and 0.0 counts as north.
    final String latStr = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS);
    String[] latitudeVals = latStr.split("[\\:\\.\\,]");
    final char hemisphere = latitude >= 0.0 ? 'N' : 'S';
    return latitudeVals[0] + "° " + latitudeVals[1] + "' " + latitudeVals[2] + "\" " + hemisphere;
  }

  public static String convertLongitude(double longitude) {
    // Works as for latitude, with east for zero and positive values and west for negative ones.
    final String longStr = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS);
    String[] longitudeVals = longStr.split("[\\:\\.\\,]");
    final char hemisphere = longitude >= 0.0 ? 'E' : 'W';
    return longitudeVals[0] + "° " + longitudeVals[1] + "' " + longitudeVals[2] + "\" " + hemisphere;
  }

  public static float estimateDeclination(Location location) {
    // GeomagneticField takes float degrees, altitude in metres and a time in milliseconds.
    // getDeclination returns degrees east of true north, negative when the declination is west.
    GeomagneticField geomagneticField = new GeomagneticField(
        (float) location.getLatitude(),
        (float) location.getLongitude(),
        (float) location.getAltitude(),
        ModelActivity.currentTime());

    return geomagneticField.getDeclination();
  }

  public static Location getLocation(SharedPreferences privatePrefs, final String locationName) {
    Location location = new Location("passive");
    // SharedPreferences has no double type, so coordinates are stored as raw long bits, and
    // Long.MAX_VALUE marks a missing key.
    final long longNaN = Long.MAX_VALUE;
    final long latitude = privatePrefs.getLong(locationName + "_latitude", longNaN);
    final long longitude = privatePrefs.getLong(locationName + "_longitude", longNaN);
    // A missing timestamp falls back to ModelActivity.currentTime() instead of making the location
    // unreadable.
    final long time = privatePrefs.getLong(locationName + "_time_stamp", ModelActivity.currentTime());
    // If either coordinate is missing the result is null, so callers must handle the case of no
    // stored location.
    if (latitude == longNaN || longitude == longNaN) {
      return null;
    }
    location.setLatitude(Double.longBitsToDouble(latitude));
    location.setLongitude(Double.longBitsToDouble(longitude));
    location.setTime(time);
    return location;
  }

  public static boolean putLocation(SharedPreferences privatePrefs, final String locationName, Location location) {
    if (location == null) {
      return false;
    }

    final SharedPreferences.Editor editor = privatePrefs.edit();
    final long latitude = Double.doubleToRawLongBits(location.getLatitude());
    final long longitude = Double.doubleToRawLongBits(location.getLongitude());
    editor.putLong(locationName + "_latitude", latitude);
    editor.putLong(locationName + "_longitude", longitude);
    editor.putLong(locationName + "_time_stamp", location.getTime());
    // commit writes synchronously and returns whether the write succeeded. A null location writes
    // nothing and returns false.
    return editor.commit();
  }

  public static Location generateRandomLocation() {
    // The RANDOM_LOCATION provider name lets callers tell this fix apart from a real one.
    Location location = new Location(RANDOM_LOCATION);
    Random random = new Random();
    // Values are uniform over latitude [-90, 90) and longitude [-180, 180), because nextDouble
    // returns values in [0, 1).
    double lat = -90.0 + 180.0 * random.nextDouble();
    double lon = -180.0 + 360.0 * random.nextDouble();
    location.setLatitude(lat);
    location.setLongitude(lon);
    return location;
  }

  public static LatLngBounds projectLatLngBounds(Project project) {
    // Needs at least one locality: locality 0 seeds both corners and the loop widens them from
    // index 1. For example, localities at (10, 20) and (12, 18) give southwest (10, 18) and
    // northeast (12, 20).
    Locality locality = project.locality(0);
    double minLat = locality.latitude();
    double minLon = locality.longitude();
    double maxLat = minLat;
    double maxLon = minLon;
    project.load();
    for (int i = 1; i < project.localityCount(); i++) {
      locality = project.locality(i);
      final double lat = locality.latitude();
      final double lon = locality.longitude();

      // The else branch is enough because min never exceeds max, so one value cannot be both above
      // max and below min.
      if (lat > maxLat) {
        maxLat = lat;
      } else if (lat < minLat) {
        minLat = lat;
      }

      if (lon > maxLon) {
        maxLon = lon;
      } else if (lon < minLon) {
        minLon = lon;
      }
    }
    LatLng southwest = new LatLng(minLat, minLon);
    LatLng northeast = new LatLng(maxLat, maxLon);
    return new LatLngBounds(southwest, northeast);
  }

  public static BoundingBoxE6 projectBoundingBoxE6(Project project) {
    LatLngBounds latLngBounds = projectLatLngBounds(project);
    // BoundingBoxE6 takes north, east, south and west in that order, so the northeast values come
    // before the southwest ones.
    return new BoundingBoxE6(latLngBounds.northeast.latitude, latLngBounds.northeast.longitude, latLngBounds.southwest.latitude, latLngBounds.southwest.longitude);
  }

  public static boolean contains(BoundingBoxE6 box1, BoundingBoxE6 box2) {
    // box2 counts as inside when both its northeast and southwest corners lie in box1.
    return box1.contains(box2.getLatNorthE6(), box2.getLonEastE6()) && box1.contains(box2.getLatSouthE6(), box2.getLonWestE6());
  }

  public static boolean isValidDeclination(float declination) {
    // The range is inclusive: -180 and 180 are accepted, 180.5 is rejected.
    return !(declination < -180.0f) && !(180.0f < declination);
  }
}
