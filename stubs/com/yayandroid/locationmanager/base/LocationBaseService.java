// Small replacement for yayandroid's LocationManager library (not served by Maven Central): a
// Service that gets locations from the platform LocationManager (GPS provider) as its
// getLocationConfiguration() asks, and receives them in onLocationChanged.
package com.yayandroid.locationmanager.base;

import android.app.Service;
import android.location.LocationListener;

import com.yayandroid.locationmanager.LocationManager;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;

public abstract class LocationBaseService extends Service implements LocationListener {
    private LocationManager locationManager;

    public abstract LocationConfiguration getLocationConfiguration();

    /** failType is one of LocationManager's FAIL_ constants. */
    public abstract void onLocationFailed(int failType);

    /** processType is LocationManager.PROCESS_GPS_PROVIDER once GPS updates are requested. */
    public void onProcessTypeChanged(int processType) {
    }

    protected LocationManager getLocationManager() {
        return locationManager;
    }

    protected void getLocation() {
        if (locationManager == null) {
            locationManager = new LocationManager(this, getLocationConfiguration(), this);
        }
        locationManager.get();
    }
}
