/*
 * Gson mapping for an event-achievement response that keeps only the data record's id;
 * Relationships is an empty class, so anything under relationships is dropped.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

public class EventAchievements {

    @SerializedName("data")
    public EventAchievementData eventAchievementData = new EventAchievementData();

    public class EventAchievementData {

        @SerializedName("id")
        public int id;

        @SerializedName("relationships")
        public Relationships relationships = new Relationships();
    }

    public class Relationships {

    }
}
