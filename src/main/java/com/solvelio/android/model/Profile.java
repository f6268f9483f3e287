/*
 * Gson mapping for a user profile record: data carries type and id from Data, plus attributes with
 * name, address, birth date, gender, image URL, height, weight, level, time zone and a tracking
 * flag. Every field has a non-null default, so ProfileManager can write stored values straight
 * into the nested objects of a fresh Profile.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

public class Profile {

    @Override
    public String toString() {
        return "Profile{" +
                "profileData=" + profileData +
                '}';
    }

    @SerializedName("data")
    public ProfileData profileData = new ProfileData();

    public class ProfileData extends Data {

        @SerializedName("attributes")
        public Attributes attributes = new Attributes();

        @SerializedName("relationships")
        public Relationships relationships = new Relationships();

        @Override
        public String toString() {
            return "ProfileData{" +
                    "attributes=" + attributes +
                    ", relationships=" + relationships +
                    '}';
        }
    }

    /**
     * Empty, so any relationships content in the JSON is discarded.
     */
    public class Relationships {}

    public class Attributes {

        @SerializedName("first_name")
        public String firstName = "";

        @SerializedName("last_name")
        public String lastName = "";

        @SerializedName("address")
        public Address address = new Address();

        @SerializedName("dob")
        public String dob = "";

        @SerializedName("gender")
        public String gender = "";

        @SerializedName("image_url")
        public String image_url = "";

        /**
         * Height and weight are strings that default to "0.0" here; a reload in ProfileManager
         * replaces them with the stored strings.
         */
        @SerializedName("height")
        public String height = "0.0";

        @SerializedName("weight")
        public String weight = "0.0";

        /**
         * A boxed Integer, so unlike the primitive fields it can hold null.
         */
        @SerializedName("level")
        public Integer level = 0;

        @SerializedName("time_zone")
        public String timezone = "";

        @SerializedName("is_biib_tracking_user")
        public boolean isBiibTrackingUser;

        /**
         * Address defines no toString, so address prints as its class name and hash code.
         */
        @Override
        public String toString() {
            return "Attributes{" +
                    "firstName='" + firstName + '\'' +
                    ", lastName='" + lastName + '\'' +
                    ", address=" + address +
                    ", dob='" + dob + '\'' +
                    ", gender='" + gender + '\'' +
                    ", image_url='" + image_url + '\'' +
                    ", height='" + height + '\'' +
                    ", weight='" + weight + '\'' +
                    ", level=" + level +
                    ", timezone='" + timezone + '\'' +
                    ", isBiibTrackingUser='" + isBiibTrackingUser + '\'' +
                    '}';
        }
    }

    /**
     * Street, city, country and postal code, each defaulting to the empty string.
     */
    public class Address {

        @SerializedName("street")
        public String street = "";

        @SerializedName("city")
        public String city = "";

        @SerializedName("country")
        public String country = "";

        @SerializedName("postal_code")
        public String postCode = "";
    }


}
