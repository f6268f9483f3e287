package com.solvelio.android.helper;

import android.location.Location;

/**
 * Decides whether a new fix should replace the one in use.
 */
public class LocationUtil {

    /**
     * Location.getTime() is in epoch milliseconds, so this is 120000 ms.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    /**
     * A fix is better when there is none yet, when it is more than two minutes newer, or when it is
     * newer and not less accurate. A newer fix that is somewhat less accurate still wins if it
     * comes from the same provider; one that is more than two minutes older never does.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        // location must not be null. Only currentBestLocation may be null, and then any fix wins.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius in meters, so a larger value is worse. The cast truncates: 10.9
        // against 10.0 gives 0, which counts as equally accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // The fix is more than 200 m less precise. For example, 260 against 50 gives 210.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else {
            return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
        }
    }
}
