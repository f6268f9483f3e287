// Small replacement for yayandroid's LocationManager library (not served by Maven Central):
// requests GPS updates from android.location.LocationManager and passes them to the service.
// A first fix that does not come within the GPS wait period is reported as a timeout.
package com.yayandroid.locationmanager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yayandroid.locationmanager.base.LocationBaseService;
import com.yayandroid.locationmanager.configuration.DefaultProviderConfiguration;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;

public class LocationManager {
    public static final int PROCESS_GPS_PROVIDER = 3;
    public static final int FAIL_TIMEOUT = 1;
    public static final int FAIL_PERMISSION_DENIED = 2;
    private static final String TAG = "LocationManager";
    private static boolean logEnabled;

    private final Context context;
    private final LocationConfiguration configuration;
    private final LocationBaseService service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean requesting;
    private boolean gotLocation;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (requesting && !gotLocation) {
                log("No GPS fix within the wait period");
                service.onLocationFailed(FAIL_TIMEOUT);
            }
        }
    };

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            gotLocation = true;
            handler.removeCallbacks(timeout);
            if (!configuration.keepTracking()) {
                cancel();
            }
            service.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            service.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            service.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            service.onProviderDisabled(provider);
        }
    };

    public static void enableLog(boolean enable) {
        logEnabled = enable;
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    public LocationManager(Context context, LocationConfiguration configuration, LocationBaseService service) {
        this.context = context;
        this.configuration = configuration;
        this.service = service;
    }

    /** Starts GPS updates; a second call while updates run does nothing. */
    public void get() {
        if (requesting) {
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            service.onLocationFailed(FAIL_PERMISSION_DENIED);
            return;
        }
        android.location.LocationManager platform =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        DefaultProviderConfiguration providers = configuration.defaultProviderConfiguration();
        requesting = true;
        gotLocation = false;
        service.onProcessTypeChanged(PROCESS_GPS_PROVIDER);
        log("Requesting GPS updates");
        // This stub only ever requests the GPS provider, with a minimum distance of 0; the Google
        // Play Services and network sources that the library can also use are never tried.
        platform.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER,
                providers.requiredTimeInterval(), 0, listener, Looper.getMainLooper());
        long wait = providers.waitPeriod(DefaultProviderConfiguration.PROVIDER_GPS);
        if (wait > 0) {
            handler.postDelayed(timeout, wait);
        }
    }

    public void cancel() {
        handler.removeCallbacks(timeout);
        if (requesting) {
            requesting = false;
            log("Removing GPS updates");
            ((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                    .removeUpdates(listener);
        }
    }
}
