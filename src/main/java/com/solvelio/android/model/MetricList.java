/*
 * Gson mapping for a list response whose data array holds Metric.ActivitySummaryData records.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MetricList {

    @SerializedName("data")
    public ArrayList<Metric.ActivitySummaryData> metricList = new ArrayList<>();
}
