/*
 * Models one event as Gson reads it: its type and id, an attributes block of event details, and a
 * relationships block that lists the event's teams by type and id. An event can also be built
 * locally through the constructor, which fills only attributes. Every nested class is
 * Serializable, so a whole event can pass through Java serialization, and natural ordering sorts
 * events by start time.
 */
package com.solvelio.android.model;

import com.solvelio.android.helper.Utilities;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BiibEvent implements Serializable, Comparable<BiibEvent> {

    /**
     * Defaults to 1, and the public constructor leaves it at that value because it sets only
     * attributes.
     */
    @SerializedName("id")
    public int id = 1;

    @SerializedName("type")
    public String type;

    /**
     * Null for locally built events because the constructor never sets it, so toString then prints
     * relationships=null.
     */
    @SerializedName("relationships")
    public Relationships relationships;

    /**
     * Record type string for event membership records, exposed as a constant for callers.
     */
    public static final String EVENT_MEMBERSHIPS = "event_memberships";

    @Override
    public String toString() {
        return "BiibEvent{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", attributes=" + attributes +
                ", relationships=" + relationships +
                '}';
    }

    public class Relationships implements Serializable {

        @SerializedName("event_teams")
        public EventTeams eventTeams;

        @Override
        public String toString() {
            return "Relationships{" +
                    "eventTeams=" + eventTeams +
                    '}';
        }
    }

    /**
     * Wraps the list of team references found under relationships.event_teams.data.
     */
    public class EventTeams implements Serializable {

        /**
         * Starts with an empty list, so an instance made this way has non-null data.
         */
        public EventTeams() {
            data = new ArrayList<>();
        }

        @SerializedName("data")
        public List<EventTeamData> data;

        @Override
        public String toString() {
            // Each team reference prints through Object.toString because EventTeamData defines no
            // toString.
            return "EventTeams{" +
                    "data=" + data +
                    '}';
        }
    }

    /**
     * One team reference: the record type and the team id, with the id kept as a string.
     */
    private class EventTeamData implements Serializable {

        @SerializedName("type")
        public String type;

        @SerializedName("id")
        public String id;
    }

    @SerializedName("attributes")
    public Attributes attributes;

    /**
     * Field names mirror the JSON keys in snake case, and the constructor takes them in the order
     * they are declared.
     */
    public class Attributes implements Serializable {

        @SerializedName("created_at")
        public String created_at;

        @SerializedName("updated_at")
        public String updated_at;

        @SerializedName("start_at")
        public String start_at;

        @SerializedName("end_at")
        public String end_at;

        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;

        @SerializedName("banner_url")
        public String banner_url;

        /**
         * Primitive, so 0 when the key is absent.
         */
        @SerializedName("max_per_team")
        public int max_per_team;

        @SerializedName("registration_start_at")
        public String registration_start_at;

        @SerializedName("registration_end_at")
        public String registration_end_at;

        @SerializedName("registration_url")
        public String registration_url;

        /**
         * Fee and reward are free-form strings, and nothing here parses them.
         */
        @SerializedName("fee")
        public String fee;

        @SerializedName("reward")
        public String reward;

        @SerializedName("joined")
        public boolean joined;

        @SerializedName("membership_type")
        public String membership_type;

        @SerializedName("type")
        public String type;

        @Override
        public String toString() {
            return "Attributes{" +
                    "created_at='" + created_at + '\'' +
                    ", updated_at='" + updated_at + '\'' +
                    ", start_at='" + start_at + '\'' +
                    ", end_at='" + end_at + '\'' +
                    ", title='" + title + '\'' +
                    ", description='" + description + '\'' +
                    ", banner_url='" + banner_url + '\'' +
                    ", max_per_team=" + max_per_team +
                    ", registration_start_at='" + registration_start_at + '\'' +
                    ", registration_end_at='" + registration_end_at + '\'' +
                    ", registration_url='" + registration_url + '\'' +
                    ", fee='" + fee + '\'' +
                    ", reward='" + reward + '\'' +
                    ", joined=" + joined +
                    ", membership_type='" + membership_type + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }

        public Attributes(String created_at, String updated_at, String start_at, String end_at, String title, String description, String banner_url, int max_per_team, String registration_start_at, String registration_end_at, String registration_url, String fee, String reward, boolean joined, String membership_type, String type) {
            this.created_at = created_at;
            this.updated_at = updated_at;
            this.start_at = start_at;
            this.end_at = end_at;
            this.title = title;
            this.description = description;
            this.banner_url = banner_url;
            this.max_per_team = max_per_team;
            this.registration_start_at = registration_start_at;
            this.registration_end_at = registration_end_at;
            this.registration_url = registration_url;
            this.fee = fee;
            this.reward = reward;
            this.joined = joined;
            this.membership_type = membership_type;
            this.type = type;
        }

        /**
         * Returns the joined flag, which is false when the JSON had no joined key.
         */
        public boolean getJoined() {
            return joined;
        }
    }

    /**
     * Arguments go to Attributes in the same order, so membershipType lands in
     * attributes.membership_type and eventType in attributes.type, not in the event's own type
     * field.
     */
    public BiibEvent(String createdAt, String updateAt, String beginAt, String endAt, String title, String description, String bannerUrl, int maxPerTeam, String registrationBeginAt, String registrationEndAt, String registration_url, String fee, String reward, boolean joined, String membershipType, String eventType) {
        attributes = new Attributes(createdAt, updateAt, beginAt, endAt, title, description, bannerUrl, maxPerTeam, registrationBeginAt, registrationEndAt, registration_url, fee, reward, joined, membershipType, eventType);
    }

    /**
     * Compares the values Utilities.parseDate returns for both start_at strings, so start_at alone
     * decides the order and both events need non-null attributes.
     */
    @Override
    public int compareTo(BiibEvent o) {
        return Utilities.parseDate(attributes.start_at).compareTo(Utilities.parseDate(o.attributes.start_at));
    }
}
