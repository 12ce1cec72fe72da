/*
 * Keeps one best-known device location, shares it through ModelManager and notifies two listener
 * lists. The location is seeded from ModelManager or from the one stored in private preferences.
 * onResume starts fused location updates and onPause stops them and saves the location, so the
 * host activity must call both in step with its own lifecycle. Each incoming fix is ranked against
 * the current best with LocationUtils.isBetterLocation. It replaces the best and reaches the
 * regular listeners only while GPS use is enabled. Pass-through listeners get every better fix,
 * even while a manual location set through setLocation is in force.
 */
package com.selvevel.fieldmove.clino.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.selvevel.fieldmove.clino.model.ModelManager;

import java.util.ArrayList;

public class MveLocationObserver extends LocationCallback {

  /**
   * Used as the update interval requested from the fused provider.
   */
  private static final long TIME_THRESHOLD = 5000; //Milliseconds

  private Context m_context = null;
  private Activity m_activity = null;
  private Location m_currentBestLocation = null;
  private Location m_lastLocation = null;
  private ArrayList<LocationListener> m_locationChangedListeners = null;
  private ArrayList<LocationListener> m_passthroughLocationChangedListeners = null;
  private SharedPreferences m_privatePrefs = null;

  /**
   * Starts true, so results are ignored until onResume has registered for updates.
   */
  private boolean m_isPaused = true;
  private boolean m_useGPSLocation = false;
  private long m_lastProviderDisabledTime = 0;

  public MveLocationObserver(Activity activity) {
    m_context = activity;
    m_activity = activity;
    m_privatePrefs = activity.getSharedPreferences("prefs_private", Context.MODE_PRIVATE);
    // ModelManager's value wins and the stored location is only a fallback. The result, possibly
    // null, is written back so both hold the same value.
    Location location = ModelManager.INSTANCE.location();
    if (location == null) {
      location = LocationUtils.getLocation(m_privatePrefs, "prefs_private_location");
    }
    m_currentBestLocation = location;
    ModelManager.INSTANCE.setLocation(m_currentBestLocation);
  }

  public void onResume() {

    // With neither fine nor coarse permission the method returns early, leaving updates
    // unregistered and m_isPaused true.
    if (ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(m_context);

    // The last known fix is fetched only when no location is known yet. The listener is tied to
    // the activity, and a null result leaves the current state unchanged.
    if (m_currentBestLocation == null) {
      fusedLocationClient.getLastLocation().addOnSuccessListener(m_activity, new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
          if (location != null) {
            m_currentBestLocation = location;
            ModelManager.INSTANCE.setLocation(m_currentBestLocation);
          }
        }
      });
    }

    final LocationRequest locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(TIME_THRESHOLD);
    // A null looper delivers callbacks on the calling thread's looper.
    fusedLocationClient.requestLocationUpdates(locationRequest, this, null);

    m_isPaused = false;
  }

  public void onPause() {

    final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(m_context);
    fusedLocationClient.removeLocationUpdates(this);

    // Saves the location held by ModelManager rather than this object's field. putLocation writes
    // nothing when that location is null.
    if (PathHandler.isExternalStorageWritable()) {
      LocationUtils.putLocation(m_privatePrefs, "prefs_private_location", ModelManager.INSTANCE.location());
    }

    m_isPaused = true;
  }

  /*LocationCallback overrides*/

  @Override
  public void onLocationAvailability (LocationAvailability locationAvailability) {
    Log.v("com_selvevel_fieldmove_clino", "MveLocationObserver::onLocationAvailability");
  }

  @Override
  public void onLocationResult(LocationResult locationResult) {
    // Drops results that arrive after onPause has removed the registration.
    if (m_isPaused) {
      return;
    }

    Location location = locationResult.getLastLocation();
    if (location != null) {
      Log.v("com_selvevel_fieldmove_clino", "MveLocationObserver: got location " + locationResult.toString());
      // The fix is compared with the current best even when GPS use is off. Pass-through listeners
      // then hear fixes better than a manual location, while the best stays unchanged.
      final boolean isBetterLocation = LocationUtils.isBetterLocation(location, m_currentBestLocation);
      if (m_useGPSLocation && isBetterLocation) {
        m_currentBestLocation = location;
        ModelManager.INSTANCE.setLocation(m_currentBestLocation);
        notifyLocationListeners();
      }

      if (isBetterLocation) {
        notifyPassthroughLocationListeners(location);
      }
    }
  }

  public void setLocation(Location location) {
    // GPS use is turned off first, so later fixes do not replace the location chosen here.
    enableGPSLocationUpdates(false);
    m_currentBestLocation = location;
    ModelManager.INSTANCE.setLocation(m_currentBestLocation);
    notifyLocationListeners();
  }

  @SuppressWarnings({"MissingPermission"})
  public void enableGPSLocationUpdates(boolean flag) {
    Log.v("com_selvevel_fieldmove_clino", "LocationObserver enableGPSUpdates: " + flag);

    // Only the flag and its saved preference change. Updates keep arriving after onResume either
    // way, and the flag only decides whether onLocationResult adopts them.
    m_useGPSLocation = flag;
    m_privatePrefs.edit().putBoolean("prefs_private_use_my_location", m_useGPSLocation).commit();
  }

  public Location location() {
    return m_currentBestLocation;
  }

  public void setLastKnownLocation(Location lastKnownNetworkLocation, Location lastKnownGpsLocation) {
    // The network fix wins when it ranks better, and a null GPS fix counts as worse than any fix.
    // Only the field is set: ModelManager is not updated and no listeners are notified.
    if (LocationUtils.isBetterLocation(lastKnownNetworkLocation, lastKnownGpsLocation)) {
       m_currentBestLocation = lastKnownNetworkLocation;
    }
    else {
       m_currentBestLocation = lastKnownGpsLocation;
    }
  }

  public void addOnLocationChangedListener(LocationListener listener) {
    // The list is created on first use, and the same listener is never added twice.
    if(m_locationChangedListeners == null) {
      m_locationChangedListeners = new ArrayList<>();
    }
    if(!m_locationChangedListeners.contains(listener)) {
      m_locationChangedListeners.add(listener);
    }
  }

  public void removeOnLocationChangedListener(LocationListener listener) {
    if(m_locationChangedListeners == null) {
      return;
    }
    m_locationChangedListeners.remove(listener);
  }

  protected void notifyLocationListeners() {
    if (m_locationChangedListeners == null || m_locationChangedListeners.isEmpty()) {
      return;
    }

    // Notify in reverse order, so handlers may remove themselves from the list.
    for(int idx = m_locationChangedListeners.size() -1; idx >= 0 ; --idx) {
      m_locationChangedListeners.get(idx).onLocationChanged(m_currentBestLocation);
    }
  }

  public void addPassThroughLocationChangedListener(LocationListener listener) {
    // Null listeners are ignored, and duplicates are skipped below.
    if(listener == null) {
      return;
    }
    if(m_passthroughLocationChangedListeners == null) {
      m_passthroughLocationChangedListeners = new ArrayList<>();
    }
    if(!m_passthroughLocationChangedListeners.contains(listener)) {
      m_passthroughLocationChangedListeners.add(listener);
    }
  }

  public void removePassThroughLocationChangedListener(LocationListener listener) {
    if(m_passthroughLocationChangedListeners == null || listener == null) {
      return;
    }
    m_passthroughLocationChangedListeners.remove(listener);
  }

  protected void notifyPassthroughLocationListeners(Location location) {
    if (m_passthroughLocationChangedListeners == null || m_passthroughLocationChangedListeners.isEmpty()) {
      return;
    }

    // Notify in reverse order, so handlers may remove themselves from the list.
    for(int idx = m_passthroughLocationChangedListeners.size() -1; idx >= 0 ; --idx) {
      // Listeners receive the raw incoming fix, which can differ from m_currentBestLocation.
      m_passthroughLocationChangedListeners.get(idx).onLocationChanged(location);
    }
  }
}
