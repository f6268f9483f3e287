/*
 * Keeps the current profile in one shared instance and its raw response text in SPManager under
 * the key profile. getCurrentProfile returns the in-memory copy, first refilling it from the saved
 * text when it is null or its gender or time zone is empty. loadCurrentProfile copies the stored
 * JSON field by field into the existing Profile rather than replacing it.
 */
package com.solvelio.android.model;

import android.content.Context;

import com.solvelio.android.helper.SPManager;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ProfileManager {
    private static final String TAG = "ProfileManager";
    /**
     * Loads write into this object in place, so callers already holding it see the refreshed
     * fields.
     */
    private Profile currentProfile = new Profile();
    private static ProfileManager singleton = new ProfileManager();

    public static ProfileManager getSharedInstance() {
        return singleton;
    }

    /**
     * Always returns true; later reloads overwrite the in-memory fields from the saved text, so
     * both arguments should describe the same profile.
     */
    public boolean createNewProfile(Context cxt, Profile profile, String response) {
        SPManager.save(cxt, "profile", response);
        currentProfile = profile;
        return true;
    }

    public Profile getCurrentProfile(Context cxt) {
        // Only setCurrentProfile can make this null, and then a fresh profile is created and
        // reloaded; after a successful reload the same object is returned.
        if (currentProfile == null) {
            currentProfile = new Profile();
            loadCurrentProfile(cxt);
        } else if (currentProfile.profileData != null) {
            Profile.Attributes attributes = currentProfile.profileData.attributes;
            // An empty gender or time zone triggers a reload, and if nothing is saved or the saved
            // JSON leaves them empty, every call reloads again.
            if ("".equals(attributes.gender) || "".equals(attributes.timezone)) {
                loadCurrentProfile(cxt);
            }
        }

        return currentProfile;
    }


    public void loadCurrentProfile(Context cxt) {
        String json = SPManager.getString(cxt, "profile");
        if (json != null) {
            try {
                JSONObject profile = new JSONObject(json).optJSONObject("data");

                // A missing data or attributes object is skipped, leaving those fields at their
                // previous values.
                if (profile != null) {
                    currentProfile.profileData.id = profile.optInt("id");
                    currentProfile.profileData.type = profile.optString("type");

                    JSONObject attributes = profile.optJSONObject("attributes");
                    if (attributes != null) {
                        currentProfile.profileData.attributes.lastName = attributes.optString("last_name");

                        currentProfile.profileData.attributes.firstName = attributes.optString("first_name");

                        JSONObject address = attributes.optJSONObject("address");
                        // Without an address object the old address fields stay, whereas the other
                        // attributes are reset to optString's empty default when their keys are
                        // missing.
                        if (address != null) {
                            currentProfile.profileData.attributes.address.street = address.optString("street");
                            currentProfile.profileData.attributes.address.city = address.optString("city");
                            currentProfile.profileData.attributes.address.postCode = address.optString("postal_code");
                            currentProfile.profileData.attributes.address.country = address.optString("country");
                        }
                        currentProfile.profileData.attributes.gender = attributes.optString("gender");
                        currentProfile.profileData.attributes.image_url = attributes.optString("image_url");
                        currentProfile.profileData.attributes.height = attributes.optString("height");
                        currentProfile.profileData.attributes.weight = attributes.optString("weight");
                        currentProfile.profileData.attributes.level = attributes.optInt("level");
                        currentProfile.profileData.attributes.timezone = attributes.optString("time_zone");
                        currentProfile.profileData.attributes.isBiibTrackingUser = attributes.optBoolean("is_biib_tracking_user");
                    }
                }
            } catch (JSONException e) {
                // Unparseable saved text is only printed, and the profile keeps its earlier
                // values.
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts null; getCurrentProfile then reloads into a fresh profile.
     */
    public void setCurrentProfile(Profile currentProfile) {
        // Replaces the in-memory copy only; nothing is saved, so a later reload fills the new
        // object from the previously saved JSON.
        this.currentProfile = currentProfile;
        Timber.i("Updated profile");
    }

}
