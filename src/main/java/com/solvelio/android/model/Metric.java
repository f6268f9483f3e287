/*
 * Gson mapping for a metric record. Its attributes carry both summary totals (run count, total
 * duration, distance and calories) and per-activity figures (duration, distance, calories, pace)
 * with a reference to their activity. MetricManager keeps one as the current metric, and
 * MetricList reuses ActivitySummaryData for lists.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

public class Metric {

    @SerializedName("data")
    public ActivitySummaryData activitySummaryData = new ActivitySummaryData();

    /**
     * Does not extend Data, so the record's type and id are dropped.
     */
    public class ActivitySummaryData {

        @SerializedName("attributes")
        public Attributes attributes = new Attributes();

        @SerializedName("relationships")
        public Relationships relationships = new Relationships();

        @Override
        public String toString() {
            return "ActivitySummaryData{" +
                    "attributes=" + attributes +
                    ", relationships=" + relationships +
                    '}';
        }
    }

    /**
     * Empty, so anything under relationships in the JSON is discarded.
     */
    public class Relationships {

    }

    public class Attributes {

        @Override
        public String toString() {
            return "Attributes{" +
                    "created_at='" + created_at + '\'' +
                    ", totalRun=" + totalRun +
                    ", totalDuration='" + totalDuration + '\'' +
                    ", totalDistance=" + totalDistance +
                    ", totalCaloriesBurnt=" + totalCaloriesBurnt +
                    ", duration='" + duration + '\'' +
                    ", distance=" + distance +
                    ", caloriesBurnt=" + caloriesBurnt +
                    ", pace=" + pace +
                    ", activity=" + activity +
                    '}';
        }

        @SerializedName("created_at")
        public String created_at = "";

        /**
         * Totals are int and double, while the per-activity distance, calories and pace below are
         * float.
         */
        @SerializedName("total_run")
        public int totalRun = 0;

        /**
         * Durations stay as the strings received, and nothing here parses them.
         */
        @SerializedName("total_duration")
        public String totalDuration = "";

        @SerializedName("total_distance")
        public double totalDistance = 0.0;

        @SerializedName("total_calories_burnt")
        public double totalCaloriesBurnt = 0.0;


        @SerializedName("duration")
        public String duration = "";

        @SerializedName("distance")
        public float distance;

        @SerializedName("calories_burnt")
        public float caloriesBurnt;

        @SerializedName("pace")
        public float pace;

        /**
         * Has no default, so it is null unless the JSON holds an activity object, in which case
         * toString prints activity=null.
         */
        @SerializedName("activity")
        public Activity activity;

        /**
         * Only created_at and distance have setters; all other fields are assigned directly.
         */
        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public class Activity {

            @SerializedName("id")
            public int id;

            @SerializedName("start_at")
            public String start_at;

            @Override
            public String toString() {
                return "Activity{" +
                        "id=" + id +
                        ", start_at='" + start_at + '\'' +
                        '}';
            }
        }
    }


}
