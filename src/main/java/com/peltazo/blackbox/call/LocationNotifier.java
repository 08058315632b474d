/*
 * Shares one LocationManager subscription among any number of observers. The first
 * registerObserver calls startUpdates, which needs the fine-location permission and subscribes to
 * each enabled provider, GPS and network. The last unregisterObserver removes the updates again.
 * Each fix from either provider replaces lastLocation and goes to a copy of the observer list.
 */
package com.peltazo.blackbox.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.qualavik.appframework.activity.SessionManager;

import java.util.ArrayList;

/**
 * The app's location source for its screens. It listens to the LocationManager only while it has
 * observers, and hands each new fix to all of them.
 */
public class LocationNotifier implements LocationListener {
    public interface LocationObserver {
        void onLocationUpdated(Location location);
    }

    static LocationNotifier instance;

    ArrayList<LocationObserver> observers = new ArrayList<>();
    LocationManager locationManager;
    Location lastLocation;

    public static LocationNotifier getInstance() {
        if (instance == null)
            instance = new LocationNotifier();
        return instance;
    }

    /**
     * Returns false, registering nothing, when there is no location permission or no enabled
     * provider. A known last fix is handed to the new observer at once.
     */
    public boolean registerObserver(LocationObserver observer) {
        // startUpdates runs only for the first observer; later observers share the running
        // subscription.
        if (observers.isEmpty() && !startUpdates())
            return false;
        observers.add(observer);
        // A new observer gets the newest known fix at once instead of waiting for the next update.
        if (lastLocation != null)
            observer.onLocationUpdated(lastLocation);
        return true;
    }

    public void unregisterObserver(LocationObserver observer) {
        observers.remove(observer);
        // The subscription stops only when the list becomes empty; removing an observer never
        // registered changes nothing.
        if (observers.isEmpty() && locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    boolean startUpdates() {
        Context context = SessionManager.getInstance().getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return false;

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Each enabled provider is subscribed, so fixes may arrive from both; locationManager is
        // set if at least one is enabled.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (manager.isProviderEnabled(provider)) {
                // Updates every 1000 ms with a 0 m minimum distance, so fixes keep coming even
                // when the device does not move.
                manager.requestLocationUpdates(provider, 1000, 0, this);
                Location last = manager.getLastKnownLocation(provider);
                // Of the providers' cached fixes, the one with the latest time is kept, so an
                // older network fix does not replace a newer GPS one.
                if (last != null && (lastLocation == null || last.getTime() > lastLocation.getTime()))
                    lastLocation = last;
                locationManager = manager;
            }
        }
        // False when neither provider is enabled, and registerObserver then adds nothing.
        return locationManager != null;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        // A copy is iterated so an observer may unregister itself in its callback without breaking
        // the loop.
        for (LocationObserver observer : new ArrayList<>(observers))
            observer.onLocationUpdated(location);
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
