/*
 * Stand-in for the app's REST back end (a small local replacement, not the real service):
 * everything the server keeps, in memory, for as long as it runs.
 */
package com.solvelio.stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {

    static final class Account {
        int id;
        String email = "";
        String salt = "";
        String passwordHash = "";
        Instant createdAt;
        String stravaUserId = "";
        String mapmyrunUserId = "";
        String garminUserId = "";
        String corosUserId = "";
        boolean connectedToMapMyRun;
        boolean connectedToGarmin;
        boolean connectedToCoros;
        final Profile profile = new Profile();
    }

    /** Every account has one; its fields stay empty until the app creates the profile. */
    static final class Profile {
        String firstName = "";
        String lastName = "";
        String street = "";
        String city = "";
        String postalCode = "";
        String country = "";
        String dob = "";
        String gender = "";
        String imageUrl = "";
        String height = "";
        String weight = "";
        String timeZone = "";
        int level;
        Instant createdAt;
        Instant updatedAt;
    }

    static final class Device {
        int id;
        int userId;
        String guid;
        JsonObject attributes;
        Instant createdAt;
        Instant updatedAt;
    }

    static final class Activity {
        int id;
        int userId;
        int gearId;
        String category = "";
        String startAt = "";
        String endAt = "";
        String pauseAt = "";
        String mapUrl = "";
        String syncToken;
        boolean fraudDetected;
        boolean fraudVerified;
        Instant createdAt;
        Instant updatedAt;
    }

    static final class Metric {
        int id;
        int activityId;
        String duration = "";
        double distance;
        double caloriesBurnt;
        double pace;
        String syncToken;
        Instant createdAt;
        Instant updatedAt;
    }

    static final class GpsInfo {
        int id;
        int activityId;
        JsonObject attributes;
        Instant createdAt;
        Instant updatedAt;
    }

    static final class Achievement {
        int id;
        int userId;
        int activityId;
        int eventId;
        Instant createdAt;
    }

    static final class Gear {
        int id;
        int userId;
        String deviceClass = "";
        String macAddress = "";
        Instant createdAt;
        Instant updatedAt;
    }

    static final class Step {
        int id;
        int userId;
        String date = "";
        int stepsCount;
        String deviceId = "";
        String sourceType = "";
        Instant createdAt;
        Instant updatedAt;
    }

    static final class StoredFile {
        final String contentType;
        final byte[] bytes;

        StoredFile(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> counters = new HashMap<>();

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    /** auth_token -> account id, one entry per signed-in device. */
    final Map<String, Integer> sessions = new HashMap<>();
    /** "provider:uid" -> account id. */
    final Map<String, Integer> identities = new HashMap<>();
    /** lower-case email -> reset_password_token sent by the password reset request. */
    final Map<String, String> resetTokens = new HashMap<>();
    /** guid -> device. */
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<Integer, Activity> activities = new LinkedHashMap<>();
    /** activity id -> its one activity_metric. */
    final Map<Integer, Metric> metrics = new LinkedHashMap<>();
    final Map<Integer, GpsInfo> gpsInfos = new LinkedHashMap<>();
    final List<Achievement> achievements = new ArrayList<>();
    final List<Gear> gears = new ArrayList<>();
    final List<Step> steps = new ArrayList<>();
    /** Uploaded pictures (avatars, run maps) by path. */
    final Map<String, StoredFile> files = new HashMap<>();

    int nextId(String kind) {
        int id = counters.getOrDefault(kind, 0) + 1;
        counters.put(kind, id);
        return id;
    }

    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    String newToken(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        return HexFormat.of().formatHex(raw);
    }

    Account accountByEmail(String email) {
        if (email == null || email.trim().isEmpty()) return null;
        String wanted = email.trim().toLowerCase(Locale.ROOT);
        for (Account account : accounts.values()) {
            if (account.email.toLowerCase(Locale.ROOT).equals(wanted)) return account;
        }
        return null;
    }

    void setPassword(Account account, String password) {
        account.salt = newToken(8);
        account.passwordHash = hash(account.salt, password);
    }

    boolean passwordMatches(Account account, String password) {
        return password != null && !account.passwordHash.isEmpty()
                && MessageDigest.isEqual(account.passwordHash.getBytes(StandardCharsets.UTF_8),
                hash(account.salt, password).getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs the account in on one more device: a new auth_token. */
    String openSession(Account account) {
        String token = newToken(20);
        sessions.put(token, account.id);
        return token;
    }

    List<Activity> activitiesOf(int userId) {
        List<Activity> list = new ArrayList<>();
        for (Activity activity : activities.values()) {
            if (activity.userId == userId) list.add(activity);
        }
        return list;
    }

    Activity activityOf(int userId, int activityId) {
        Activity activity = activities.get(activityId);
        return activity != null && activity.userId == userId ? activity : null;
    }

    List<Achievement> achievementsOf(int userId, int eventId) {
        List<Achievement> list = new ArrayList<>();
        for (Achievement achievement : achievements) {
            if (achievement.userId == userId && achievement.eventId == eventId) list.add(achievement);
        }
        return list;
    }

    List<Step> stepsOf(int userId) {
        List<Step> list = new ArrayList<>();
        for (Step step : steps) {
            if (step.userId == userId) list.add(step);
        }
        return list;
    }

    /** Removes an activity with everything that hangs on it. */
    void deleteActivity(Activity activity) {
        activities.remove(activity.id);
        metrics.remove(activity.id);
        gpsInfos.values().removeIf(gps -> gps.activityId == activity.id);
        achievements.removeIf(achievement -> achievement.activityId == activity.id);
    }
}
