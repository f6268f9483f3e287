/*
 * Holds one process-wide Share that is built step by step. createNewShare replaces currentShare,
 * and the two setters then fill in the background Uri and the final bitmap name. The setters need
 * createNewShare to run first, because currentShare starts null. Each method returns true.
 */
package com.solvelio.android.model;

import android.net.Uri;

@Deprecated
public class ShareManager {

    public Share currentShare;

    private static ShareManager singleton = new ShareManager();

    public ShareManager() {
    }

    public static ShareManager getSharedInstance() {
        return singleton;
    }

    /**
     * mapImagePath becomes routeMapFileName and gpxPath becomes routeFileName.
     */
    public boolean createNewShare(String mapImagePath, String gpxPath, String distance, String duration, String pace, String calories) {
        currentShare = new Share(mapImagePath, gpxPath, distance, duration, pace, calories);
        return true;
    }

    public boolean setImageBgUri(Uri imgUri) {
        currentShare.setImageBgUri(imgUri);
        return true;
    }

    public boolean setFinalBitmapFileName(String fileName) {
        currentShare.setFinalBitmapFileName(fileName);
        return true;
    }


}
