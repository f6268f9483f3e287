/*
 * Gson mapping for the app-info response, whose data record holds the minimum and recommended
 * version strings.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

public class AppInfo {

    @SerializedName("data")
    public AppInfoData data = new AppInfoData();

    public class AppInfoData extends Data {

        @SerializedName("attributes")
        public Attributes attributes = new Attributes();

    }

    /**
     * Both version strings stay null when their keys are absent.
     */
    public class Attributes {

        @SerializedName("minimum_version")
        public String minimumVersion;

        @SerializedName("recommended_version")
        public String recommendedVersion;
    }
}
