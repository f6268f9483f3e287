package com.solvelio.android.run;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the device's Google Play services app, which Robolectric's device has not:
 * Play services counts as installed, and the location settings check answers from the platform
 * LocationManager's GPS provider (present and enabled, or a change the user can't make).
 * Use with @Config(shadows = {PlayServices.Installed.class, PlayServices.LocationSettings.class}).
 */
public final class PlayServices {
    private PlayServices() {
    }

    /**
     * The class comes with Play services, not the Android SDK, so Robolectric must not look for it
     * there.
     */
    @Implements(value = GooglePlayServicesUtilLight.class, isInAndroidSdk = false)
    public static class Installed {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            // Every minimum version passes.
            return ConnectionResult.SUCCESS;
        }
    }

    /** Play services' SettingsApi, the implementation behind LocationServices.SettingsApi. */
    @Implements(className = "com.google.android.gms.internal.location.zzbk", isInAndroidSdk = false)
    public static class LocationSettings {
        @Implementation
        protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
            // Present and usable are kept apart, so the states can say GPS exists while it is
            // switched off.
            boolean gpsPresent = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
            boolean gpsUsable = gpsPresent && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // With GPS off or absent the answer is SETTINGS_CHANGE_UNAVAILABLE, a status with no
            // resolution, so a test without GPS sees set-up's change-unavailable message.
            Status status = gpsUsable ? Status.RESULT_SUCCESS : new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
            // Only GPS is reported; the network and BLE flags are all false, both usable and
            // present.
            LocationSettingsStates states = new LocationSettingsStates(gpsUsable, false, false, gpsPresent, false, false);
            // The result is already complete, so callbacks and await() get it at once, with or
            // without a connected client.
            return PendingResults.immediatePendingResult(new LocationSettingsResult(status, states));
        }
    }
}
