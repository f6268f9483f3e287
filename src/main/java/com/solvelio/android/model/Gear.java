/*
 * Gson mapping for one gear record: device class, MAC address, and created and updated timestamps,
 * each defaulting to the empty string.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

public class Gear {

    @SerializedName("data")
    public ActivitySummaryData activitySummaryData = new ActivitySummaryData();

    /**
     * Does not extend Data, so the record's type and id are not kept.
     */
    public class ActivitySummaryData {

        @SerializedName("attributes")
        public Attributes attributes = new Attributes();
    }

    public class Attributes {
        @SerializedName("device_class")
        public String deviceClass = "";

        @SerializedName("mac_address")
        public String macAddress = "";

        @SerializedName("created_at")
        public String createdAt = "";

        @SerializedName("updated_at")
        public String updatedAt = "";
    }
}
