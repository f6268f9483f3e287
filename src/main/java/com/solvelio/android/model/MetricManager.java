/*
 * Holds the current metric in one shared instance and its raw response text in SPManager under the
 * key metric. Callers pass both the parsed Metric and the text. loadCurrentMetric later restores
 * only the four summary totals from that text into the in-memory object.
 */
package com.solvelio.android.model;

import android.content.Context;

import com.solvelio.android.helper.SPManager;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MetricManager {
    private static final String TAG = "UserMetricManager";
    public Metric currentMetric = new Metric();
    static MetricManager singleton = new MetricManager();

    public static MetricManager getSharedInstance() {
        return singleton;
    }


    /**
     * Same effect as updateCurrentMetric without the log line, and always returns true.
     */
    public boolean UserMetricManager(Context cxt, Metric metric, String response) {
        SPManager.save(cxt, "metric", response);
        currentMetric = metric;
        return true;
    }

    public void loadCurrentMetric(Context cxt) {
        String json = SPManager.getString(cxt, "metric");
        if (json != null) {
            try {
                JSONObject user = new JSONObject(json).optJSONObject("data");
                JSONObject attributes = user.optJSONObject("attributes");
                // Writes into the existing currentMetric rather than replacing it; optInt gives 0
                // and optDouble gives NaN for a missing key, and per-activity fields stay
                // unchanged.
                currentMetric.activitySummaryData.attributes.totalRun = attributes.optInt("total_run");
                currentMetric.activitySummaryData.attributes.totalDistance = attributes.optDouble("total_distance");
                currentMetric.activitySummaryData.attributes.totalDuration = attributes.optString("total_duration");
                currentMetric.activitySummaryData.attributes.totalCaloriesBurnt = attributes.optDouble("total_calories_burnt");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public void updateCurrentMetric(Context cxt, Metric metric, String response) {
        SPManager.save(cxt, "metric", response);
        currentMetric = metric;
        Timber.i("Updated metric");
    }

}
