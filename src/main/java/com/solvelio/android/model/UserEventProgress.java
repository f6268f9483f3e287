/*
 * Models one user's standing in an event: id, email, profile and progress totals. It can be built
 * empty, from explicit values, or from a JSON:API-style response. In that case data supplies the
 * id and email, and entries in the included array are matched to the user through
 * relationships.user.data.id. Being Serializable and @Parcel, it can be passed through the
 * generated parcel wrapper, which carries the nested profile and progress by serialization.
 */
package com.solvelio.android.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.parceler.Parcel;

@Parcel
public class UserEventProgress implements Serializable {
    /**
     * The type values in included entries that mark a profile object and a membership-progress
     * object.
     */
    private static final String TYPE_PROFILE = "user_profiles";
    private static final String TYPE_PROGRESS = "event_team_memberships";

    public int id;
    public String email;
    public UserProfile profile;
    public UserProgress progress;

    /**
     * profile stays null while progress is a zeroed object, so only profile needs a null check.
     */
    public UserEventProgress() {
        id = 0;
        email = "";
        profile = null;
        progress = new UserProgress();
    }


    public UserEventProgress(int id, String email, String firstName, String lastName, String imageURL, float toCompleteDistance, float completedDistance, long toCompleteSteps, long completedSteps) {
        this.id = id;
        this.email = email;
        this.profile = new UserProfile(firstName, lastName, imageURL);
        this.progress = new UserProgress(toCompleteDistance, completedDistance, toCompleteSteps, completedSteps);
    }

    /**
     * Needs non-null data.attributes and included arrays, and every profile or progress entry
     * needs relationships.user.data, otherwise a null from optJSONObject throws here. Entries for
     * other users are skipped, and if several match, the last one wins.
     */
    public UserEventProgress(JSONObject data, JSONArray included) {
        this.progress = new UserProgress();
        // optInt accepts numeric strings, so an id of "42" becomes 42, and a missing or
        // non-numeric id gives 0.
        this.id = data.optInt("id");
        this.email = data.optJSONObject("attributes").optString("email");

        for (int j = 0; j < included.length(); j++) {
            JSONObject obj = included.optJSONObject(j);
            String type = obj.optString("type");

            if (TYPE_PROFILE.equals(type)) {
                //profile
                JSONObject userPath = obj.optJSONObject("relationships").optJSONObject("user").optJSONObject("data");
                int userID = userPath.optInt("id");

                // With data id 42, a profile entry whose user id is 42 is taken and one with 7 is
                // ignored; with no match, profile stays null.
                if (userID == this.id)
                    this.profile = new UserProfile(obj);
            } else if (TYPE_PROGRESS.equals(type)) {
                //progress
                JSONObject userPath = obj.optJSONObject("relationships").optJSONObject("user").optJSONObject("data");
                int userID = userPath.optInt("id");

                if (userID == this.id)
                    this.progress = new UserProgress(obj);
            }
        }
    }

    @Override
    public String toString() {
        return "UserEventProgress{" +
                "id=" + id +
                ", email='" + email + '\'' +
                ", profile=" + profile +
                ", progress=" + progress +
                '}';
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing UserEventProgress.
     */
    public class UserProgress implements Serializable {
        public float to_complete_distance;
        public float completed_distance;
        public long to_complete_steps;
        public long completed_steps;

        /**
         * Only the JSON constructor sets these, from meta; every other path leaves them at 0.
         */
        public int totalChallenges = 0;
        public int totalFinishedChallenges = 0;

        public UserProgress() {
            this.to_complete_distance = 0;
            this.completed_distance = 0;
            this.to_complete_steps = 0;
            this.completed_steps = 0;
        }

        public UserProgress(float toCompleteDistance, float completedDistance, long toCompleteSteps, long completedSteps) {
            this.to_complete_distance = toCompleteDistance;
            this.completed_distance = completedDistance;
            this.to_complete_steps = toCompleteSteps;
            this.completed_steps = completedSteps;
        }

        /**
         * Each attribute is read as text and parsed. "12.5" gives 12.5f, and a missing key yields
         * "", which throws NumberFormatException, as does a step count written like "1200.0".
         */
        public UserProgress(JSONObject jsonObject) {
            JSONObject meta = jsonObject.optJSONObject("meta");
            JSONObject attributes = jsonObject.optJSONObject("attributes");

            this.to_complete_distance = Float.parseFloat(attributes.optString("to_complete_distance"));
            this.completed_distance = Float.parseFloat(attributes.optString("completed_distance"));
            this.to_complete_steps = Long.parseLong(attributes.optString("to_complete_steps"));
            this.completed_steps = Long.parseLong(attributes.optString("completed_steps"));

            // meta is optional; without it both challenge counts stay 0.
            if (meta != null) {
                this.totalFinishedChallenges = meta.optInt("total_finished_challenges", 0);
                this.totalChallenges = meta.optInt("total_challenges", 0);
            }
        }

        @Override
        public String toString() {
            return "UserProgress{" +
                    "to_complete_distance=" + to_complete_distance +
                    ", completed_distance=" + completed_distance +
                    ", to_complete_steps=" + to_complete_steps +
                    ", completed_steps=" + completed_steps +
                    ", totalChallenges=" + totalChallenges +
                    ", totalFinishedChallenges=" + totalFinishedChallenges +
                    '}';
        }
    }

    public class UserProfile implements Serializable {
        public String firstName;
        public String lastName;
        public String imageURL;

        public UserProfile(String firstName, String lastName, String imageURL) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.imageURL = imageURL;
        }


        /**
         * Requires an attributes object; a missing name or image key becomes an empty string.
         */
        public UserProfile(JSONObject jsonObject) {
            this.firstName = jsonObject.optJSONObject("attributes").optString("first_name");
            this.lastName = jsonObject.optJSONObject("attributes").optString("last_name");
            this.imageURL = jsonObject.optJSONObject("attributes").optString("image_url");
        }

        @Override
        public String toString() {
            return "UserProfile{" +
                    "firstName='" + firstName + '\'' +
                    ", lastName='" + lastName + '\'' +
                    ", imageURL='" + imageURL + '\'' +
                    '}';
        }
    }

}
