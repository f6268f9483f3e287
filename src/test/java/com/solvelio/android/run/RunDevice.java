package com.solvelio.android.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.solvelio.android.TestServer;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.service.RunService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The phone a run is recorded on, as the tests stand in for it: location and phone permissions
 * granted, animations off, a last known position, the app's mock-satellite setting on (Robolectric
 * reports no GPS satellites), and RunService run as the system runs it: one instance, its binder
 * handed to every bindService, each startService handed to its onStartCommand on the main thread
 * (with ServiceStarts among the test's shadows). Settings that the service reads in onCreate are
 * saved before service() is first called.
 */
public final class RunDevice {
    public static final double LAT = 1.3;
    public static final double LNG = 103.8;
    private static RunService service;

    private RunDevice() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setUp() {
        // Cleared so each test builds a new RunService after saving the settings it reads.
        service = null;
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // A zero scale ends animations at once, so idling needs no extra time for them.
        ValueAnimator.setDurationScale(0);
        SPManager.save(app(), "satelliteConnection", true);
        // This gives a position to start from before the first simulated fix.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, at(LAT, LNG));
    }

    public static RunService service() {
        if (service == null) {
            // create() runs onCreate, which reads the saved settings.
            service = Robolectric.buildService(RunService.class).create().get();
            // Every bindService for RunService is answered with this instance's binder.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), RunService.class),
                    new ComponentName(app(), RunService.class), service.onBind(null));
        }
        return service;
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(LocationManager.class);
    }

    public static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Every fix has 5 m accuracy.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Elapsed realtime moves forward with idle, so each fix is newer than the one before.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A GPS fix at the position, then a second passes. */
    public static void moveTo(double lat, double lng) {
        shadowOf(locationManager()).simulateLocation(at(lat, lng));
        idle(1);
    }

    public static void idle(long seconds) {
        // Runs whatever falls due on the main looper as its clock moves forward by that many
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A new account signed up (and so signed in) with a profile, through ApiProvider's own calls. */
    public static void signIn() {
        // A random address gives each call a new account.
        TestServer.newUser("runner-" + UUID.randomUUID() + "@example.com", "Ann", "Runner", "1990-04-02", "Europe/Berlin");
    }

    public static void waitUntil(BooleanSupplier condition) {
        TestServer.waitFor(condition);
    }

    /** Context.startService as the system runs it for RunService. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceStarts extends ShadowContextImpl {
        /**
         * Never reset, so every start gets a higher id, even across tests.
         */
        private static int startId;

        @Implementation
        protected ComponentName startService(Intent intent) {
            // super is called first, so Robolectric still records the start for
            // getNextStartedService.
            ComponentName name = super.startService(intent);
            // Only explicit starts of RunService are passed on.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(RunService.class.getName())) {
                Intent start = new Intent(intent);
                // The start is posted, so onStartCommand runs on the main looper's next idle
                // rather than inside startService; the intent is copied first.
                new Handler(Looper.getMainLooper()).post(() -> service().onStartCommand(start, 0, ++startId));
            }
            return name;
        }
    }

    /**
     * LocationManager's GpsStatus listeners as a device keeps them for an app that targets Android
     * 11 or lower, which the app's GpsStatus code is written for (Robolectric refuses them on every
     * Android 12+ device, whatever the target).
     */
    @Implements(LocationManager.class)
    public static class GpsStatusListeners extends ShadowLocationManager {
        /**
         * Listeners are only kept here; nothing in this class calls them.
         */
        private final Set<GpsStatus.Listener> listeners = new HashSet<>();

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // Above R (API 30) the listener is refused, as on a device.
            if (app().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
                throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
            }
            listeners.add(listener);
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            listeners.remove(listener);
        }
    }
}
