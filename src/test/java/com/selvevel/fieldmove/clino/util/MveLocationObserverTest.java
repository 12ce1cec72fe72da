/*
 * Checks that MveLocationObserver passes a GPS fix on to ModelManager's shared location only after
 * GPS updates are enabled. With fine-location permission granted and the observer resumed, a first
 * simulated fix leaves the location null. A fix sent after enableGPSLocationUpdates(true) arrives
 * with its latitude. The main looper is idled after each fix so that queued deliveries run before
 * the asserts.
 */
package com.selvevel.fieldmove.clino.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.selvevel.fieldmove.clino.model.ModelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MveLocationObserverTest {

  /**
   * Builds a GPS fix at the given latitude. The elapsed-realtime stamp is the same time in
   * nanoseconds, so the second fix (120000 ms) is later than the first (60000 ms) on both clocks.
   */
  private static Location fix(double latitude, long time) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(7.5);
    location.setAccuracy(5);
    location.setTime(time);
    location.setElapsedRealtimeNanos(time * 1000000L);
    return location;
  }

  @Test
  public void gpsFixReachesModelManagerOnlyOnceGpsUpdatesAreEnabled() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    // ModelManager is a shared singleton, so its location is cleared first; a fix left by another
    // test would make the first assertNull fail.
    ModelManager.INSTANCE.setLocation(null);
    MveLocationObserver observer = new MveLocationObserver(activity);
    observer.onResume();

    shadowOf(locationManager).simulateLocation(fix(46.0, 60000));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ModelManager.INSTANCE.location());

    observer.enableGPSLocationUpdates(true);
    shadowOf(locationManager).simulateLocation(fix(46.5, 120000));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(46.5, ModelManager.INSTANCE.location().getLatitude(), 1e-9);
    observer.onPause();
  }
}
