/*
 * Stores the last device address through SPManager under biibAddress and mirrors it in one shared
 * instance.
 */
package com.solvelio.android.model;

import android.content.Context;

import com.solvelio.android.helper.SPManager;

import timber.log.Timber;

public class BiibManager {
    private static final String TAG = "BiibManager";
    public String biibAddress;
    public boolean biibConnection;
    static BiibManager singleton = new BiibManager();

    public static BiibManager getSharedInstance() {
        return singleton;
    }

    /**
     * Loads the saved address into the shared instance and returns true only when an address is
     * saved and it is non-empty.
     */
    public boolean getLastBiib(Context cxt) {
        if (SPManager.getString(cxt, "biibAddress") != null) {
            BiibManager.getSharedInstance().biibAddress = SPManager.getString(cxt, "biibAddress");
            Timber.d("Address: %s", biibAddress);

            return !"".equals(biibAddress);
        }

        return false;
    }

    /**
     * Writes to storage only; biibAddress in memory changes at the next getLastBiib call.
     */
    public void saveBiibAddress(Context cxt, String address) {
        SPManager.save(cxt, "biibAddress", address);
    }


}
