/*
 * Keeps the device's position on one object. startTracking subscribes it to every enabled
 * provider, with callbacks on the main looper, and onLocationChanged stores each new fix. Until
 * one arrives, getLocation fills the same field from the providers' newest cached fix.
 * canDetectGPS, getLatitude and getLongitude all read that one value. stopTracking unsubscribes
 * the listener but keeps the last location.
 */
package ru.galleza.application.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device location through the platform LocationManager. startTracking subscribes to the
 * enabled providers (needs the location permission); until a fix arrives, the newest last known
 * location of the enabled providers is used.
 */
public class GPSTracker implements LocationListener {

    /**
     * Passed to every provider's subscription as the minimum time between updates; the next
     * constant is the minimum distance.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager locationManager;
    private Location location;
    private boolean connected;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void startTracking() {
        try {
            // Only providers enabled at this moment are subscribed. onProviderEnabled does
            // nothing, so a provider turned on later is used only after startTracking runs again.
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            }
            connected = true;
        } catch (SecurityException e) {
            // A missing location permission leaves connected false, so isConnected reports whether
            // subscribing worked, not whether a fix exists.
            connected = false;
        }
    }

    public void stopTracking() {
        locationManager.removeUpdates(this);
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The latest fix, or null when the location is unknown.
     */
    public Location getLocation() {
        // The field is filled only once. After any location is stored, the providers are not asked
        // again, and only onLocationChanged replaces it.
        if (location == null) {
            try {
                for (String provider : locationManager.getProviders(true)) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    // Keeps the newest fix by time; for example, a fix with time 2000 wins over
                    // one with time 1000, whichever provider gave it.
                    if (last != null && (location == null || last.getTime() > location.getTime())) {
                        location = last;
                    }
                }
            } catch (SecurityException e) {
                return null;
            }
        }
        return location;
    }

    public boolean canDetectGPS() {
        return getLocation() != null;
    }

    public double getLatitude() {
        Location l = getLocation();
        // 0 stands for an unknown position here, so callers use canDetectGPS to tell it apart from
        // a real zero.
        return l != null ? l.getLatitude() : 0;
    }

    public double getLongitude() {
        Location l = getLocation();
        return l != null ? l.getLongitude() : 0;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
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
