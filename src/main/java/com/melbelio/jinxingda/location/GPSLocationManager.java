/*
 * Wraps the system LocationManager. start() stores the listener and subscribes the inner
 * mLocationListener to the GPS provider, which then forwards each fix, status change and provider
 * switch to it; stop() unsubscribes. Satellite status takes a separate path through
 * addGpsStatusListener and removeGpsStatusListener, which use either the legacy GpsStatus API or a
 * GnssStatus callback and record the choice in mGnssCallback. Each getInstances call builds a new
 * instance.
 */
package com.melbelio.jinxingda.location;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Delivers the phone's GPS fixes and provider changes to one GPSLocationListener.
 */
public class GPSLocationManager {
    private final LocationManager mLocationManager;
    /**
     * Set only by start(); the forwarding callbacks dereference it, which is why start() assigns
     * it before requesting updates.
     */
    private GPSLocationListener mListener;
    private GnssStatus.Callback mGnssCallback;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mListener.UpdateLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            mListener.UpdateStatus(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            mListener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_ENABLED);
        }

        @Override
        public void onProviderDisabled(String provider) {
            mListener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_DISABLED);
        }
    };

    private GPSLocationManager(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static GPSLocationManager getInstances(Context context) {
        return new GPSLocationManager(context);
    }

    /**
     * Fixes come every second from the GPS provider until stop().
     */
    public void start(GPSLocationListener listener) {
        mListener = listener;
        // Minimum interval 1000 ms and minimum distance 0 m, so fixes are never held back for lack
        // of movement.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
    }

    public void stop() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * Where the GpsStatus API is refused (Android 12 and later refuse it to apps that target them,
     * Robolectric on them to every app), GnssStatus updates reach the listener as
     * GPS_EVENT_SATELLITE_STATUS instead.
     */
    public void addGpsStatusListener(final GpsStatus.Listener listener) {
        try {
            mLocationManager.addGpsStatusListener(listener);
        } catch (UnsupportedOperationException e) {
            // Only satellite-status changes are forwarded this way, and the listener sees them
            // under the same event code the legacy API uses.
            mGnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
                }
            };
            // Callbacks are delivered on the main thread's looper, whichever thread registers
            // them.
            mLocationManager.registerGnssStatusCallback(mGnssCallback, new Handler(Looper.getMainLooper()));
        }
    }

    public void removeGpsStatusListener(GpsStatus.Listener listener) {
        // A stored GnssStatus callback means the fallback was taken, so that callback is
        // unregistered and the passed listener goes unused.
        if (mGnssCallback != null) {
            mLocationManager.unregisterGnssStatusCallback(mGnssCallback);
        } else {
            mLocationManager.removeGpsStatusListener(listener);
        }
    }

    public LocationManager getLocationManager() {
        return mLocationManager;
    }
}
