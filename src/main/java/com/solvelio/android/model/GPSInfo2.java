/*
 * Gson mapping for a response whose data is a single GPS record instead of a list.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GPSInfo2 {

    /**
     * Typed as GPSInfo.GPSData, so Gson fills GPSInfo's record classes, including pauses and
     * activity, and not the nested classes declared below.
     */
    @SerializedName("data")
    public GPSInfo.GPSData data;

    public class GPSData extends Data {

        @SerializedName("attributes")
        public Attributes attributes = new Attributes();

        @SerializedName("relationships")
        public Relationships relationships = new Relationships();
    }

    public class Relationships {
    }

    public class Attributes {

        @SerializedName("interval_metric")
        public String intervalMetric = "";

        @SerializedName("pace")
        public ArrayList<Float> pace = new ArrayList<>();

        @SerializedName("elevation")
        public ArrayList<Double> elevation = new ArrayList<>();

        @SerializedName("path")
        public String path = "";

        @SerializedName("coordinate_timestamps")
        public ArrayList<String> timestamps = new ArrayList<>();

    }
}
