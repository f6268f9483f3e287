/*
 * Builds the request bodies for NeuPlusApi as nested HashMaps shaped as data holding type,
 * attributes and, for profiles, relationships. Each public builder fills an attributes map under
 * snake_case keys and passes it through one of the two baseRequest overloads. Instances keep no
 * fields and the builders don't depend on each other, so callers share the one reached through
 * getSharedInstance. createProfileRequest alone reads outside state: it takes the user id from the
 * current session in SessionManager.
 */
package com.solvelio.android.network;

import com.solvelio.android.model.SessionManager;
import com.solvelio.android.model.StepAttributes;

import java.util.ArrayList;
import java.util.HashMap;

public class Request {
    /**
     * The instance is created on the first getSharedInstance call and reused after that.
     */
    private static Request sharedInstance = null;

    public static Request getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new Request();
        }
        return sharedInstance;
    }

    /**
     * This wraps attributes as {"data":{"type":type,"attributes":attributes}}. The attributes map
     * is stored by reference, so changing it later also changes the request.
     */
    private static HashMap<String, Object> baseRequest(String type, HashMap<String, Object> attributes) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", type);
        data.put("attributes", attributes);

        HashMap<String, Object> request = new HashMap<>();
        request.put("data", data);

        return request;
    }

    /**
     * This is the same envelope with a relationships entry added; createProfileRequest is the only
     * caller here.
     */
    private static HashMap<String, Object> baseRequest(String type, HashMap<String, Object> attributes, HashMap<String, Object> relationship) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", type);
        data.put("attributes", attributes);
        data.put("relationships", relationship);

        HashMap<String, Object> request = new HashMap<>();
        request.put("data", data);

        return request;
    }

    /**
     * This uses type users, like the other four account builders; only the attributes differ
     * between them.
     */
    public HashMap<String, Object> signUpRequest(String email, String password, String passwordConfirmation) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("email", email);
        attributes.put("password", password);
        attributes.put("password_confirmation", passwordConfirmation);

        return baseRequest("users", attributes);
    }

    public HashMap<String, Object> signInRequest(String email, String password) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("email", email);
        attributes.put("password", password);

        return baseRequest("users", attributes);
    }

    public HashMap<String, Object> createPasswordResetRequest(String email) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("email", email);

        return baseRequest("users", attributes);
    }

    public HashMap<String, Object> resetPasswordRequest(String email, String resetPasswordToken, String password, String passwordConfirmation) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("email", email);
        attributes.put("reset_password_token", resetPasswordToken);
        attributes.put("password", password);
        attributes.put("password_confirmation", passwordConfirmation);

        return baseRequest("users", attributes);
    }

    /**
     * The old password is sent under current_password.
     */
    public HashMap<String, Object> changePasswordRequest(String oldPassword, String password, String passwordConfirmation) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("current_password", oldPassword);
        attributes.put("password", password);
        attributes.put("password_confirmation", passwordConfirmation);

        return baseRequest("users", attributes);
    }

    /**
     * The provider id is sent as uid, next to that provider's access token.
     */
    public HashMap<String, Object> socialIdentityRequest(String accessToken, String id, String provider) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("access_token", accessToken);
        attributes.put("uid", id);
        attributes.put("provider", provider);

        return baseRequest("social_identities", attributes);
    }

    /**
     * Every argument is stored as given, so a null becomes a null entry. base64Image is the only
     * argument that is checked, and it must not be null because isEmpty is called on it.
     */
    public HashMap<String, Object> createProfileRequest(String firstName, String lastName, String street,
                                                        String city, String ZIP, String country, String gender, String dob,
                                                        String base64Image, String height, String weight, int exp, String timeZone) {

        // The four address fields form their own map, nested under attributes.address.
        HashMap<String, Object> address = new HashMap<>();
        address.put("street" , street);
        address.put("city", city);
        address.put("postal_code", ZIP);
        address.put("country", country);

        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("first_name", firstName);
        attributes.put("last_name", lastName);
        attributes.put("address", address);
        attributes.put("gender", gender);
        attributes.put("dob", dob);
        // An empty image string leaves the image_base64 key out completely.
        if(!base64Image.isEmpty()){
            attributes.put("image_base64", base64Image);
        }
        attributes.put("height", height);
        attributes.put("weight", weight);
        // The int exp is sent under the key level.
        attributes.put("level", exp);
        attributes.put("time_zone", timeZone);

        HashMap<String, Object> relationships = new HashMap<>();
        HashMap<String, Object> user = new HashMap<>();
        HashMap<String, Object> userData = new HashMap<String, Object>();
        // This requires SessionManager's currentSession and its data to be set, or it throws
        // NullPointerException. For example, id 42 gives
        // {"user":{"data":{"id":"42","type":"users"}}}.
        int userId = SessionManager.getSharedInstance().currentSession.data.id;
        userData.put("id", String.valueOf(userId));
        userData.put("type", "users");
        user.put("data", userData);
        relationships.put("user", user);

        return baseRequest("user_profiles", attributes, relationships);
    }

    public HashMap<String, Object> registerGearRequest(String deviceClass, String mac) {

        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("device_class", deviceClass);
        attributes.put("mac_address", mac);

        return baseRequest("gears", attributes);
    }

    /**
     * fraudDetected is a Boolean object, so a null stays a null entry. category and map_base64 are
     * sent only here and not by updateActivityRequest.
     */
    public HashMap<String, Object> addActivityRequest(String gearId, String category, String startAt, String endAt, String pauseAt, String mapBase64, Boolean fraudDetected, String syncToken) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("gear_id", gearId);
        attributes.put("start_at", startAt);
        attributes.put("end_at", endAt);
        attributes.put("pause_at", pauseAt);
        attributes.put("category", category);
        attributes.put("map_base64", mapBase64);
        attributes.put("fraud_detected", fraudDetected);
        attributes.put("sync_token", syncToken);

        return baseRequest("activities", attributes);
    }

    public HashMap<String, Object> updateActivityRequest(String gearId, String startAt, String endAt, String pauseAt, String syncToken) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("gear_id", gearId);
        attributes.put("start_at", startAt);
        attributes.put("end_at", endAt);
        attributes.put("pause_at", pauseAt);
        attributes.put("sync_token", syncToken);

        return baseRequest("activities", attributes);
    }

    /**
     * Values keep their Java types in the map: distance and pace stay floats, calories stays an
     * int, and duration stays a string.
     */
    public HashMap<String, Object> activityMetricRequest(String duration, float distance, int caloriesBurnt, float pace, String sync_token) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("duration", duration);
        attributes.put("distance", distance);
        attributes.put("calories_burnt", caloriesBurnt);
        attributes.put("pace", pace);
        attributes.put("sync_token", sync_token);

        return baseRequest("activity_metrics", attributes);
    }

    /**
     * The lists are stored as given, not copied, under type activity_metrics, the same type that
     * activityMetricRequest uses.
     */
    public HashMap<String, Object> gpsInfoRequest(String interval_metric, ArrayList<Float> pace, ArrayList<Double> elevation, String path, ArrayList<String> coordinate_timestamps, ArrayList<Boolean> pauses, String syncToken) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("interval_metric", interval_metric);
        attributes.put("pace", pace);
        attributes.put("elevation", elevation);
        attributes.put("path", path);
        attributes.put("coordinate_timestamps", coordinate_timestamps);
        attributes.put("pauses", pauses);
        attributes.put("sync_token", syncToken);

        return baseRequest("activity_metrics", attributes);
    }

    /**
     * Both ids are sent as string attributes rather than as relationships.
     */
    public HashMap<String, Object> addAchievementRequest(String activityId, String eventId) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("activity_id", activityId);
        attributes.put("event_id", eventId);

        return baseRequest("event_achievements", attributes);
    }

    public HashMap<String, Object> mobileDeviceRequest(
            String platform,
            String device_token,
            String guid,
            String app_version,
            String brand,
            String model,
            String manufacturer,
            String os_version
    ) {
        // The eight device fields are copied into attributes under the same names as the
        // parameters.
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("platform", platform);
        attributes.put("device_token", device_token);
        attributes.put("guid", guid);
        attributes.put("app_version", app_version);
        attributes.put("brand", brand);
        attributes.put("model", model);
        attributes.put("manufacturer", manufacturer);
        attributes.put("os_version", os_version);

        return baseRequest("mobile_devices", attributes);
    }


    public HashMap<String, Object> connectStravaRequest(String code) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("code", code);

        return baseRequest("strava", attributes);
    }

    /**
     * A null list throws NullPointerException, and an empty list gives "steps": [].
     */
    public HashMap<String, Object> addStepsRequest(ArrayList<StepAttributes> stepAttributesArrayList) {
        HashMap<String, Object> attributes = new HashMap<>();

        ArrayList<HashMap<String, Object>> steps = new ArrayList<>();

        // Each StepAttributes becomes its own map and list order is kept, so three entries give a
        // steps array of three maps.
        for (StepAttributes stepAttributes:
                stepAttributesArrayList) {

            HashMap<String, Object> step = new HashMap<>();

            step.put("date", stepAttributes.getDate());
            step.put("steps_count", stepAttributes.getStepsCount());
            step.put("device_id", stepAttributes.getDeviceId());
            step.put("source_type", stepAttributes.getSourceType());

            steps.add(step);
        }
        attributes.put("steps", steps);

        return baseRequest("steps", attributes);
    }
}
