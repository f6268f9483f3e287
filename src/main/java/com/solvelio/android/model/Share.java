/*
 * Holds the data behind an activity share image: the route map and route file names, the e-bib
 * flag and URL, the final bitmap name and a background image Uri, plus text summaries of distance,
 * duration, pace and calories. @Parcel lets Share$$Parcelable carry it between Android components.
 */
package com.solvelio.android.model;

import android.net.Uri;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;

@Parcel
public class Share {

    //share-image
    public String routeMapFileName;
    public String routeFileName;
    public boolean isEbib;
    public String eBibUrl;
    public String finalBitmapFileName;
    public Uri imageBgUri;

    //summary
    public String distance;
    public String duration;
    public String pace;
    public String calories;

    /**
     * Leaves every field null or false.
     */
    public Share() {
    }

    /**
     * Share$$Parcelable.read calls this constructor with the first six values it reads, in this
     * parameter order, and sets the remaining fields afterwards. A change here must be matched
     * there.
     */
    @ParcelConstructor
    public Share(String routeMapFileName, String routeFileName, String distance, String duration, String pace, String calories) {
        this.routeMapFileName = routeMapFileName;
        this.routeFileName = routeFileName;
        this.distance = distance;
        this.duration = duration;
        this.pace = pace;
        this.calories = calories;
    }

    public void setEBibUrl(String eBibUrl) {
        this.eBibUrl = eBibUrl;
    }

    public void setImageBgUri(Uri imageBgUri) {
        this.imageBgUri = imageBgUri;
    }

    public void setFinalBitmapFileName(String finalBitmapFileName) {
        this.finalBitmapFileName = finalBitmapFileName;
    }
}
