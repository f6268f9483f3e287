/*
 * Builds one event team from an org.json record and the response's included array. The team fields
 * come from attributes, and a second rank and a success rate come from meta.event_team. Each
 * included users record becomes a UserEventProgress, which also receives the full included array,
 * and is added to the team's members.
 */
package com.solvelio.android.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventTeam implements Serializable {

    public int id;

    public String name;

    public String join_token;

    public float to_complete_distance;

    public float completed_distance;

    public long to_complete_steps;

    public long completed_steps;

    public int rank;

    public int challengeRank = 0;

    public double successRate = 0;

    public ArrayList<UserEventProgress> users = new ArrayList<>();

    private static final String TYPE_USER = "users";

    public EventTeam(JSONObject obj, JSONArray included) {

        id = obj.optInt("id");

        // The record must carry an attributes object because the reads below use it directly.
        JSONObject attributes = obj.optJSONObject("attributes");

        name = attributes.optString("name");
        join_token = attributes.optString("join_token");
        // Values arrive as strings; a missing key falls back to "0", but a non-numeric value makes
        // the constructor throw NumberFormatException.
        to_complete_distance = Float.parseFloat(attributes.optString("to_complete_distance", "0"));
        completed_distance = Float.parseFloat(attributes.optString("completed_distance", "0"));
        to_complete_steps = Long.parseLong(attributes.optString("to_complete_steps", "0"));
        completed_steps = Long.parseLong(attributes.optString("completed_steps", "0"));
        rank = attributes.optInt("rank", 0);

        JSONObject meta = obj.optJSONObject("meta");
        if (meta != null) {
            JSONObject eventTeam = meta.optJSONObject("event_team");
            if (eventTeam != null) {
                challengeRank = eventTeam.optInt("rank");
                // optDouble yields NaN, not 0, when event_team lacks success_rate; without
                // event_team both fields keep 0.
                successRate = eventTeam.optDouble("success_rate");
            }
        }

        // The response holds this one team, and its included "users" records are its members, so
        // every one of them is added.
        for (int i = 0; i < included.length(); i++) {

            JSONObject obj1 = included.optJSONObject(i);

            if (TYPE_USER.equals(obj1.optString("type"))) {

                UserEventProgress userEventProgress = new UserEventProgress(obj1, included);

                users.add(userEventProgress);
            }
        }
    }
}
