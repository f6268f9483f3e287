/*
 * Gson mapping for one activity response in a data-plus-included layout. The data record holds the
 * activity's type and id (from Data) together with its times, map URL, gear id, external service
 * ids, sync token, category and fraud flags. Each included record holds calories, distance, pace
 * and duration, and names its activity by the nested activity id, which lets a caller pair it with
 * the data record.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Activities {

    /**
     * Pre-filled, so a response without a data key leaves an empty record rather than null.
     */
    @SerializedName("data")
    public ActivitiesData activitySummaryData = new ActivitiesData();

    /**
     * Starts as an empty list when the included key is absent.
     */
    @SerializedName("included")
    public List<Included> activityIncluded = new ArrayList<>();


    public class ActivitiesData extends Data {

        @SerializedName("attributes")
        public Attributes attributes = new Attributes();

        public class Attributes {

            @SerializedName("updated_at")
            public String updatedAt = "";

            @SerializedName("start_at")
            public String startAt = "";

            @SerializedName("end_at")
            public String endAt = "";

            @SerializedName("pause_at")
            public String pauseAt = "";

            @SerializedName("map_url")
            public String mapUrl = "";

            /**
             * A primitive int, so it reads 0 when the key is absent.
             */
            @SerializedName("gear_id")
            public int gearId;

            @SerializedName("strava_activity_id")
            public String stravaActivityId;

            @SerializedName("mapmyrun_activity_id")
            public String mapmyrunActivityId;

            @SerializedName("sync_token")
            public String syncToken;

            @SerializedName("coros_activity_id")
            public String corosActivityId;

            @SerializedName("garmin_activity_id")
            public String garminActivityId;

            @SerializedName("category")
            public String category;

            /**
             * Both flags are primitives and read false when their keys are absent.
             */
            @SerializedName("fraud_detected")
            public boolean fraudDetected;

            @SerializedName("fraud_verified")
            public boolean fraudVerified;

            @SerializedName("submission_id")
            public String submissionId;
        }
    }

    public class Included extends Data {

        @SerializedName("attributes")
        public Attributes attributes = new Attributes();

        public class Attributes {

            @SerializedName("calories_burnt")
            public float caloriesBurnt;

            @SerializedName("distance")
            public float distance;

            @SerializedName("pace")
            public float pace;

            @SerializedName("duration")
            public String duration = "";

            @SerializedName("activity")
            public BiibActivity biibActivity = new BiibActivity();

            public class BiibActivity {

                /**
                 * Stays 0 when the activity object carries no id.
                 */
                @SerializedName("id")
                public int activityId = 0;
            }
        }
    }
}
