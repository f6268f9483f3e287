/*
 * Gson mapping for a list of GPS track records. Each record's attributes hold an interval metric
 * name, pace and elevation lists, a path string, one timestamp string per coordinate, pause flags,
 * and the owning activity's id and start time.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GPSInfo {

    /**
     * Here data is a JSON array of records, whereas GPSInfo2 expects a single record.
     */
    @SerializedName("data")
    public ArrayList<GPSData> data = new ArrayList<>();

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

        @SerializedName("pauses")
        public ArrayList<Boolean> pauses = new ArrayList<>();


        /**
         * Has no default, so it stays null unless the JSON supplies an activity object.
         */
        @SerializedName("activity")
        public Activity activity;

        public class Activity {

            @SerializedName("id")
            public int id;

            @SerializedName("start_at")
            public String start_at;
        }
    }
}
