package com.solvelio.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check used before every request.
 */
public class NetworkUtil {

    /**
     * @return true when the device has an active, connected network
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service the device is treated as offline.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Being connected only means a network link is up, so a request can still fail to reach
        // the server.
        return networkInfo != null && networkInfo.isConnected();
    }
}
