/*
 * Gson mapping for a page of activities that reuses the Activities record types for its data and
 * included arrays and adds the paging links.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ActivityList {

    @SerializedName("data")
    public ArrayList<Activities.ActivitiesData> activities = new ArrayList<>();

    @SerializedName("included")
    public ArrayList<Activities.Included> includeds = new ArrayList<>();

    public Links links = new Links();


    /**
     * True when links.last is the empty string, which is also the case when the response has no
     * links object.
     */
    public boolean isLastPage() {
        return links.last.isEmpty();
    }
}
