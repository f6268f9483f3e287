/*
 * Stand-in for the app's REST back end (a small local replacement, not the real service):
 * the /api/v1/ calls of network/NeuPlusApi.java for accounts, sessions, profile, devices,
 * activities with their metric and GPS data, achievements, metrics, gears, steps and support,
 * plus the postman and support_api calls. Answers follow the JSON shapes of the app's model/*.
 */
package com.solvelio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvelio.stubserver.HttpCall.ApiError;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class ApiRoutes {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /** The app's own registration form asks for at least 8 characters. */
    private static final int MIN_PASSWORD = 8;

    private final Store store;
    private final EventRoutes events;
    private final JsonObject data;

    /** The signed-in account of a me/ call and the auth_token it used. */
    static final class Auth {
        final Store.Account account;
        final String token;

        Auth(Store.Account account, String token) {
            this.account = account;
            this.token = token;
        }
    }

    ApiRoutes(Store store, EventRoutes events, JsonObject data) {
        this.store = store;
        this.events = events;
        this.data = data;
    }

    /** path: the segments after /api/v1/. */
    void handle(HttpCall call, List<String> path) throws IOException {
        String first = path.isEmpty() ? "" : path.get(0);
        if (path.size() == 1) {
            switch (first) {
                case "mobile_app":
                    if (call.method.equals("GET")) { mobileApp(call); return; }
                    throw ApiError.methodNotAllowed();
                case "postman":
                    if (call.method.equals("GET")) { postman(call); return; }
                    throw ApiError.methodNotAllowed();
                case "session":
                    if (call.method.equals("POST")) { signIn(call); return; }
                    if (call.method.equals("DELETE")) { signOut(call); return; }
                    throw ApiError.methodNotAllowed();
                case "password":
                    if (call.method.equals("POST")) { resetPasswordRequest(call); return; }
                    if (call.method.equals("PATCH")) { resetPassword(call); return; }
                    throw ApiError.methodNotAllowed();
                case "signup":
                    if (call.method.equals("POST")) { signUp(call); return; }
                    throw ApiError.methodNotAllowed();
                case "social_identities":
                    if (call.method.equals("POST")) { socialIdentity(call); return; }
                    throw ApiError.methodNotAllowed();
                default:
                    break;
            }
        }
        if ("me".equals(first) && path.size() > 1) {
            me(call, path.subList(1, path.size()), authenticate(call));
            return;
        }
        throw ApiError.notFound();
    }

    private void me(HttpCall call, List<String> p, Auth auth) throws IOException {
        String m = call.method;
        String a = p.get(0);
        int n = p.size();
        Store.Account user = auth.account;

        if (n == 1 && a.equals("account")) {
            if (m.equals("GET")) { call.send(200, sessionJson(user, auth.token)); return; }
            if (m.equals("PATCH")) { changePassword(call, auth); return; }
            throw ApiError.methodNotAllowed();
        }
        if (n == 1 && a.equals("profile")) {
            if (m.equals("GET")) { call.send(200, profileJson(user)); return; }
            if (m.equals("POST")) { saveProfile(call, user); call.send(201, profileJson(user)); return; }
            if (m.equals("PUT")) { saveProfile(call, user); call.send(200, profileJson(user)); return; }
            throw ApiError.methodNotAllowed();
        }
        if (a.equals("mobile_devices") && n <= 2) {
            if (n == 1 && m.equals("POST")) { createDevice(call, user); return; }
            if (n == 2 && m.equals("PATCH")) { updateDevice(call, user, p.get(1)); return; }
            throw ApiError.methodNotAllowed();
        }
        if (n == 1 && a.equals("support")) {
            if (!m.equals("GET")) throw ApiError.methodNotAllowed();
            JsonObject support = Json.obj(data, "support");
            call.send(200, Json.map("data", Json.map("id", "1", "type", "supports",
                    "attributes", Json.map("visible", Json.bool(support, "visible", false)))));
            return;
        }
        if (n == 2 && p.get(1).equals("deauthorize")
                && (a.equals("coros") || a.equals("garmin") || a.equals("map_my_run"))) {
            if (!m.equals("DELETE")) throw ApiError.methodNotAllowed();
            deauthorize(user, a);
            call.send(200, sessionJson(user, auth.token));
            return;
        }
        if (a.equals("events") || a.equals("rss")) {
            events.handle(call, p, user);
            return;
        }
        if (a.equals("activities")) {
            activities(call, p, user);
            return;
        }
        if (n == 1) {
            switch (a) {
                case "achievements":
                    if (m.equals("POST")) { addAchievement(call, user); return; }
                    throw ApiError.methodNotAllowed();
                case "activity_metric_summaries":
                    if (m.equals("GET")) { summary(call, user); return; }
                    throw ApiError.methodNotAllowed();
                case "activity_metrics":
                    if (m.equals("GET")) { metricList(call, user); return; }
                    throw ApiError.methodNotAllowed();
                case "gears":
                    if (m.equals("POST")) { registerGear(call, user); return; }
                    throw ApiError.methodNotAllowed();
                case "steps":
                    if (m.equals("POST")) { addSteps(call, user); return; }
                    if (m.equals("GET")) { stepList(call, user); return; }
                    throw ApiError.methodNotAllowed();
                default:
                    break;
            }
        }
        throw ApiError.notFound();
    }

    // ----- sign-in, accounts and passwords -----

    /**
     * Reads the Authorization value the app sends, "Token token=<auth_token>,email=<email>":
     * the token must belong to a live session, and the email, when given, to its account.
     */
    Auth authenticate(HttpCall call) {
        String header = call.header("Authorization");
        if (header == null) throw ApiError.unauthorized();
        String value = header.trim();
        String token = null;
        String email = null;
        if (value.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = value.substring(7).trim();
        } else {
            if (value.regionMatches(true, 0, "Token ", 0, 6)) value = value.substring(6);
            for (String part : value.split(",")) {
                String item = part.trim();
                if (item.startsWith("token=")) token = unquote(item.substring(6));
                if (item.startsWith("email=")) email = unquote(item.substring(6));
            }
        }
        Integer id = token == null ? null : store.sessions.get(token);
        Store.Account account = id == null ? null : store.accounts.get(id);
        if (account == null || (email != null && !email.equalsIgnoreCase(account.email))) {
            throw ApiError.unauthorized();
        }
        return new Auth(account, token);
    }

    private static String unquote(String text) {
        String value = text.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    private void signUp(HttpCall call) throws IOException {
        JsonObject at = call.attributes();
        String email = Json.str(at, "email", "").trim();
        String password = Json.str(at, "password", "");
        if (email.isEmpty()) throw ApiError.invalid("email", "can't be blank");
        if (!EMAIL.matcher(email).matches()) throw ApiError.invalid("email", "is invalid");
        if (store.accountByEmail(email) != null) throw ApiError.invalid("email", "has already been taken");
        checkNewPassword(password, Json.str(at, "password_confirmation"));

        Store.Account account = newAccount(email);
        store.setPassword(account, password);
        call.send(201, sessionJson(account, store.openSession(account)));
    }

    private void checkNewPassword(String password, String confirmation) {
        if (password == null || password.isEmpty()) throw ApiError.invalid("password", "can't be blank");
        if (password.length() < MIN_PASSWORD) {
            throw ApiError.invalid("password", "is too short (minimum is " + MIN_PASSWORD + " characters)");
        }
        if (confirmation != null && !confirmation.equals(password)) {
            throw ApiError.invalid("password_confirmation", "doesn't match Password");
        }
    }

    private Store.Account newAccount(String email) {
        Store.Account account = new Store.Account();
        account.id = store.nextId("users");
        account.email = email;
        account.createdAt = Store.now();
        account.profile.createdAt = account.createdAt;
        account.profile.updatedAt = account.createdAt;
        store.accounts.put(account.id, account);
        return account;
    }

    private void signIn(HttpCall call) throws IOException {
        JsonObject at = call.attributes();
        Store.Account account = store.accountByEmail(Json.str(at, "email"));
        if (account == null || !store.passwordMatches(account, Json.str(at, "password"))) {
            throw ApiError.invalid("password", "is invalid");
        }
        call.send(201, sessionJson(account, store.openSession(account)));
    }

    private void signOut(HttpCall call) throws IOException {
        Auth auth = authenticate(call);
        store.sessions.remove(auth.token);
        call.send(200, Json.map("meta", Json.map("message", "Signed out")));
    }

    /** A third-party sign-in: the identity (provider, uid) finds its account or makes a new one. */
    private void socialIdentity(HttpCall call) throws IOException {
        JsonObject at = call.attributes();
        String accessToken = Json.str(at, "access_token", "");
        String uid = Json.str(at, "uid", "");
        String provider = Json.str(at, "provider", "").toLowerCase(Locale.ROOT);
        if (accessToken.isEmpty()) throw ApiError.invalid("access_token", "can't be blank");
        if (uid.isEmpty()) throw ApiError.invalid("uid", "can't be blank");
        if (provider.isEmpty()) throw ApiError.invalid("provider", "can't be blank");

        String key = provider + ":" + uid;
        Integer id = store.identities.get(key);
        Store.Account account = id == null ? null : store.accounts.get(id);
        int status = 200;
        if (account == null) {
            account = newAccount("");
            store.identities.put(key, account.id);
            status = 201;
        }
        call.send(status, sessionJson(account, store.openSession(account)));
    }

    /** Sends the reset token the way a mail would: the server's log, and StubServer.resetTokenFor. */
    private void resetPasswordRequest(HttpCall call) throws IOException {
        String email = Json.str(call.attributes(), "email", "");
        Store.Account account = store.accountByEmail(email);
        if (account == null) throw new ApiError(404, "/data/attributes/email", "not found");
        String token = store.newToken(4);
        store.resetTokens.put(account.email.toLowerCase(Locale.ROOT), token);
        System.out.println("[stub-server] reset_password_token for " + account.email + ": " + token);
        call.send(200, sessionJson(account, null));
    }

    private void resetPassword(HttpCall call) throws IOException {
        JsonObject at = call.attributes();
        Store.Account account = store.accountByEmail(Json.str(at, "email"));
        if (account == null) throw new ApiError(404, "/data/attributes/email", "not found");
        String key = account.email.toLowerCase(Locale.ROOT);
        String token = Json.str(at, "reset_password_token", "");
        if (token.isEmpty() || !token.equals(store.resetTokens.get(key))) {
            throw ApiError.invalid("reset_password_token", "is invalid");
        }
        String password = Json.str(at, "password", "");
        checkNewPassword(password, Json.str(at, "password_confirmation"));
        store.setPassword(account, password);
        store.resetTokens.remove(key);
        call.send(200, sessionJson(account, null));
    }

    String resetTokenFor(String email) {
        return email == null ? null : store.resetTokens.get(email.trim().toLowerCase(Locale.ROOT));
    }

    private void changePassword(HttpCall call, Auth auth) throws IOException {
        JsonObject at = call.attributes();
        if (!store.passwordMatches(auth.account, Json.str(at, "current_password"))) {
            throw ApiError.invalid("current_password", "is invalid");
        }
        String password = Json.str(at, "password", "");
        checkNewPassword(password, Json.str(at, "password_confirmation"));
        store.setPassword(auth.account, password);
        call.send(200, sessionJson(auth.account, auth.token));
    }

    private void deauthorize(Store.Account user, String provider) {
        switch (provider) {
            case "coros":
                user.connectedToCoros = false;
                user.corosUserId = "";
                break;
            case "garmin":
                user.connectedToGarmin = false;
                user.garminUserId = "";
                break;
            default:
                user.connectedToMapMyRun = false;
                user.mapmyrunUserId = "";
                break;
        }
    }

    /** model/Session: data.id and data.attributes; the token is left out where none is handed over. */
    private static Map<String, Object> sessionJson(Store.Account account, String token) {
        return Json.map("data", Json.map(
                "id", String.valueOf(account.id),
                "type", "users",
                "attributes", Json.map(
                        "email", account.email,
                        "auth_token", token,
                        "strava_user_id", account.stravaUserId,
                        "mapmyrun_user_id", account.mapmyrunUserId,
                        "garmin_user_id", account.garminUserId,
                        "coros_user_id", account.corosUserId,
                        "connected_to_map_my_run", account.connectedToMapMyRun,
                        "connected_to_garmin", account.connectedToGarmin,
                        "connected_to_coros", account.connectedToCoros,
                        "created_at", Json.iso(account.createdAt))));
    }

    // ----- profile and devices -----

    /** Takes the attributes the request carries; an image_base64 becomes the stored picture at image_url. */
    private void saveProfile(HttpCall call, Store.Account user) throws IOException {
        JsonObject at = call.attributes();
        Store.Profile profile = user.profile;
        for (String key : new String[]{"height", "weight"}) {
            String value = Json.str(at, key);
            if (value != null && !value.trim().isEmpty()) Json.dbl(at, key, 0);
        }
        String image = Json.str(at, "image_base64");
        if (image != null && !image.trim().isEmpty()) {
            profile.imageUrl = call.origin() + storePicture("avatars", user.id, image, "image_base64");
        }
        profile.firstName = Json.str(at, "first_name", profile.firstName);
        profile.lastName = Json.str(at, "last_name", profile.lastName);
        profile.gender = Json.str(at, "gender", profile.gender);
        profile.dob = Json.str(at, "dob", profile.dob);
        profile.height = Json.str(at, "height", profile.height);
        profile.weight = Json.str(at, "weight", profile.weight);
        profile.level = (int) Json.dbl(at, "level", profile.level);
        profile.timeZone = Json.str(at, "time_zone", profile.timeZone);
        JsonObject address = Json.obj(at, "address");
        if (address != null) {
            profile.street = Json.str(address, "street", profile.street);
            profile.city = Json.str(address, "city", profile.city);
            profile.postalCode = Json.str(address, "postal_code", profile.postalCode);
            profile.country = Json.str(address, "country", profile.country);
        }
        profile.updatedAt = Store.now();
    }

    /** Decodes a base64 picture (a data: prefix allowed) into the file store; returns its path. */
    private String storePicture(String folder, int ownerId, String base64, String attribute) {
        String text = base64.trim();
        int comma = text.indexOf(',');
        if (text.startsWith("data:") && comma > 0) text = text.substring(comma + 1);
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw ApiError.invalid(attribute, "is invalid");
        }
        if (bytes.length == 0) throw ApiError.invalid(attribute, "is invalid");
        boolean png = bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N';
        String path = "/files/" + folder + "/" + ownerId + "-" + store.nextId("files") + (png ? ".png" : ".jpg");
        store.files.put(path, new Store.StoredFile(png ? "image/png" : "image/jpeg", bytes));
        return path;
    }

    /** model/Profile; the profile id is the user's id, which the app compares with memberships' user_id. */
    private Map<String, Object> profileJson(Store.Account user) {
        Store.Profile profile = user.profile;
        boolean hasGear = store.gears.stream().anyMatch(gear -> gear.userId == user.id);
        return Json.map("data", Json.map(
                "id", String.valueOf(user.id),
                "type", "user_profiles",
                "attributes", Json.map(
                        "first_name", profile.firstName,
                        "last_name", profile.lastName,
                        "address", Json.map(
                                "street", profile.street,
                                "city", profile.city,
                                "postal_code", profile.postalCode,
                                "country", profile.country),
                        "dob", profile.dob,
                        "gender", profile.gender,
                        "image_url", profile.imageUrl,
                        "height", profile.height,
                        "weight", profile.weight,
                        "level", profile.level,
                        "time_zone", profile.timeZone,
                        "is_biib_tracking_user", hasGear,
                        "created_at", Json.iso(profile.createdAt),
                        "updated_at", Json.iso(profile.updatedAt)),
                "relationships", Json.map("user", Json.map("data",
                        Json.map("id", String.valueOf(user.id), "type", "users")))));
    }

    private void createDevice(HttpCall call, Store.Account user) throws IOException {
        JsonObject at = call.attributes();
        String guid = Json.str(at, "guid", "");
        if (guid.isEmpty()) throw ApiError.invalid("guid", "can't be blank");
        Store.Device device = store.devices.get(guid);
        int status = 200;
        if (device == null) {
            device = new Store.Device();
            device.id = store.nextId("mobile_devices");
            device.guid = guid;
            device.createdAt = Store.now();
            store.devices.put(guid, device);
            status = 201;
        }
        device.userId = user.id;
        device.attributes = at;
        device.updatedAt = Store.now();
        call.send(status, deviceJson(device));
    }

    /** An unknown guid answers 404, on which the app registers the device anew. */
    private void updateDevice(HttpCall call, Store.Account user, String guid) throws IOException {
        Store.Device device = store.devices.get(guid);
        if (device == null || device.userId != user.id) throw ApiError.notFound();
        JsonObject at = call.attributes();
        for (Map.Entry<String, JsonElement> entry : at.entrySet()) {
            if (!entry.getKey().equals("guid")) device.attributes.add(entry.getKey(), entry.getValue());
        }
        device.updatedAt = Store.now();
        call.send(200, deviceJson(device));
    }

    private static Map<String, Object> deviceJson(Store.Device device) {
        JsonObject attributes = device.attributes.deepCopy();
        attributes.addProperty("guid", device.guid);
        attributes.addProperty("created_at", Json.iso(device.createdAt));
        attributes.addProperty("updated_at", Json.iso(device.updatedAt));
        return Json.map("data", Json.map("id", String.valueOf(device.id), "type", "mobile_devices",
                "attributes", attributes));
    }

    // ----- activities, their metric and GPS data -----

    private void activities(HttpCall call, List<String> p, Store.Account user) throws IOException {
        String m = call.method;
        int n = p.size();
        if (n == 1) {
            if (m.equals("GET")) { activityList(call, user); return; }
            if (m.equals("POST")) { addActivity(call, user); return; }
            throw ApiError.methodNotAllowed();
        }
        Store.Activity activity = store.activityOf(user.id, parseId(p.get(1)));
        if (activity == null) throw ApiError.notFound();
        if (n == 2) {
            switch (m) {
                case "GET":
                    call.send(200, activityJson(activity, includes(call, "activity_metric")));
                    return;
                case "PUT":
                case "PATCH":
                    applyActivity(call, activity, call.attributes());
                    call.send(200, activityJson(activity, false));
                    return;
                case "DELETE":
                    Map<String, Object> answer = activityJson(activity, true);
                    store.deleteActivity(activity);
                    call.send(200, answer);
                    return;
                default:
                    throw ApiError.methodNotAllowed();
            }
        }
        String part = p.get(2);
        if (n == 3 && part.equals("events")) {
            if (!m.equals("GET")) throw ApiError.methodNotAllowed();
            events.eligible(call, user, activity);
            return;
        }
        if (n == 3 && part.equals("activity_metric")) {
            activityMetric(call, activity);
            return;
        }
        if (n == 3 && part.equals("gps_infos")) {
            if (m.equals("GET")) {
                List<Object> list = new ArrayList<>();
                for (Store.GpsInfo gps : store.gpsInfos.values()) {
                    if (gps.activityId == activity.id) list.add(gpsJson(gps, activity));
                }
                call.send(200, Json.map("data", list));
                return;
            }
            if (m.equals("POST")) { addGps(call, activity); return; }
            throw ApiError.methodNotAllowed();
        }
        if (n == 4 && part.equals("gps_info")) {
            Store.GpsInfo gps = store.gpsInfos.get(parseId(p.get(3)));
            if (gps == null || gps.activityId != activity.id) throw ApiError.notFound();
            // model/GPSInfo, which these two calls read, holds data as a list.
            if (m.equals("PUT") || m.equals("PATCH")) {
                mergeGps(gps, call.attributes());
                call.send(200, Json.map("data", List.of(gpsJson(gps, activity))));
                return;
            }
            if (m.equals("DELETE")) {
                store.gpsInfos.remove(gps.id);
                call.send(200, Json.map("data", List.of(gpsJson(gps, activity))));
                return;
            }
            throw ApiError.methodNotAllowed();
        }
        throw ApiError.notFound();
    }

    private static int parseId(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw ApiError.notFound();
        }
    }

    private static boolean includes(HttpCall call, String name) {
        String include = call.queryParam("include");
        if (include == null) return false;
        for (String part : include.split(",")) {
            if (part.trim().equals(name)) return true;
        }
        return false;
    }

    /** A run sent again with the same sync_token is the same run: the stored one is answered. */
    private void addActivity(HttpCall call, Store.Account user) throws IOException {
        JsonObject at = call.attributes();
        String syncToken = Json.str(at, "sync_token", "");
        if (!syncToken.isEmpty()) {
            for (Store.Activity existing : store.activitiesOf(user.id)) {
                if (syncToken.equals(existing.syncToken)) {
                    call.send(200, activityJson(existing, false));
                    return;
                }
            }
        }
        if (Json.parseTime(Json.str(at, "start_at")) == null) {
            throw ApiError.invalid("start_at", Json.str(at, "start_at") == null ? "can't be blank" : "is invalid");
        }
        Store.Activity activity = new Store.Activity();
        activity.id = store.nextId("activities");
        activity.userId = user.id;
        activity.createdAt = Store.now();
        activity.category = "basic_run";
        applyActivity(call, activity, at);
        store.activities.put(activity.id, activity);
        call.send(201, activityJson(activity, false));
    }

    private void applyActivity(HttpCall call, Store.Activity activity, JsonObject at) {
        if (Json.has(at, "start_at")) {
            String startAt = Json.str(at, "start_at");
            if (Json.parseTime(startAt) == null) throw ApiError.invalid("start_at", "is invalid");
            activity.startAt = Json.normalizeTime(startAt);
        }
        if (Json.has(at, "end_at")) activity.endAt = Json.normalizeTime(Json.str(at, "end_at", ""));
        if (Json.has(at, "pause_at")) activity.pauseAt = Json.normalizeTime(Json.str(at, "pause_at", ""));
        if (Json.has(at, "gear_id")) activity.gearId = (int) Json.dbl(at, "gear_id", 0);
        if (Json.str(at, "category", "").length() > 0) activity.category = Json.str(at, "category");
        if (Json.has(at, "fraud_detected")) activity.fraudDetected = Json.bool(at, "fraud_detected", false);
        if (Json.has(at, "sync_token")) activity.syncToken = Json.str(at, "sync_token");
        String map = Json.str(at, "map_base64", "");
        if (!map.trim().isEmpty()) {
            activity.mapUrl = call.origin() + storePicture("maps", activity.id, map, "map_base64");
        }
        activity.updatedAt = Store.now();
    }

    /** model/Activities: the activity, and its activity_metric in included when asked for. */
    private Map<String, Object> activityJson(Store.Activity activity, boolean withMetric) {
        List<Object> included = new ArrayList<>();
        Store.Metric metric = store.metrics.get(activity.id);
        if (withMetric && metric != null) included.add(metricData(metric, activity));
        return Json.map("data", activityData(activity), "included", included);
    }

    private Map<String, Object> activityData(Store.Activity activity) {
        Store.Metric metric = store.metrics.get(activity.id);
        return Json.map(
                "id", String.valueOf(activity.id),
                "type", "activities",
                "attributes", Json.map(
                        "created_at", Json.iso(activity.createdAt),
                        "updated_at", Json.iso(activity.updatedAt),
                        "start_at", activity.startAt,
                        "end_at", activity.endAt,
                        "pause_at", activity.pauseAt,
                        "map_url", activity.mapUrl,
                        "gear_id", activity.gearId,
                        "category", activity.category,
                        "sync_token", activity.syncToken,
                        "fraud_detected", activity.fraudDetected,
                        "fraud_verified", activity.fraudVerified),
                "relationships", Json.map("activity_metric", Json.map("data", metric == null ? null
                        : Json.map("id", String.valueOf(metric.id), "type", "activity_metrics"))));
    }

    /** Newest first by default (sort=-created_at); paged with page[number] and page[size]. */
    private void activityList(HttpCall call, Store.Account user) throws IOException {
        List<Store.Activity> list = store.activitiesOf(user.id);
        String sort = call.queryParam("sort");
        if (sort == null || sort.isEmpty()) sort = "-created_at";
        boolean descending = sort.startsWith("-");
        String key = descending ? sort.substring(1) : sort;
        Comparator<Store.Activity> order;
        switch (key) {
            case "start_at":
                order = Comparator.comparing(a -> Json.parseTime(a.startAt));
                break;
            case "updated_at":
                order = Comparator.comparing(a -> a.updatedAt);
                break;
            default:
                order = Comparator.comparing(a -> a.createdAt);
                break;
        }
        order = order.thenComparingInt(a -> a.id);
        list.sort(descending ? order.reversed() : order);

        int page = Math.max(1, call.intParam("page[number]", 1));
        int size = Math.max(1, call.intParam("page[size]", 20));
        List<Object> pageData = new ArrayList<>();
        List<Object> included = new ArrayList<>();
        boolean withMetric = includes(call, "activity_metric");
        for (Store.Activity activity : slice(list, page, size)) {
            pageData.add(activityData(activity));
            Store.Metric metric = store.metrics.get(activity.id);
            if (withMetric && metric != null) included.add(metricData(metric, activity));
        }
        call.send(200, Json.map("data", pageData, "included", included,
                "links", links(call, page, size, list.size()), "meta", Json.map("total", list.size())));
    }

    static <T> List<T> slice(List<T> list, int page, int size) {
        int from = (int) Math.min((long) (page - 1) * size, list.size());
        return list.subList(from, Math.min(from + size, list.size()));
    }

    /**
     * Paging links. model/ActivityList and RssEntryList take an empty "last" link for the last
     * page, so "next" and "last" are given only while more pages follow.
     */
    static Map<String, Object> links(HttpCall call, int page, int size, int total) {
        int lastPage = Math.max(1, (total + size - 1) / size);
        Map<String, Object> links = new LinkedHashMap<>();
        links.put("self", pageUrl(call, page, size));
        links.put("first", pageUrl(call, 1, size));
        if (page > 1) links.put("prev", pageUrl(call, Math.min(page - 1, lastPage), size));
        if (page < lastPage) {
            links.put("next", pageUrl(call, page + 1, size));
            links.put("last", pageUrl(call, lastPage, size));
        }
        return links;
    }

    private static String pageUrl(HttpCall call, int page, int size) {
        Map<String, String> query = new LinkedHashMap<>(call.query);
        query.put("page[number]", String.valueOf(page));
        query.put("page[size]", String.valueOf(size));
        StringBuilder url = new StringBuilder(call.origin()).append(call.exchange.getRequestURI().getRawPath());
        char separator = '?';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            url.append(separator).append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return url.toString();
    }

    private void activityMetric(HttpCall call, Store.Activity activity) throws IOException {
        Store.Metric metric = store.metrics.get(activity.id);
        switch (call.method) {
            case "GET":
                if (metric == null) throw ApiError.notFound();
                call.send(200, Json.map("data", metricData(metric, activity)));
                return;
            case "POST":
                int status = metric == null ? 201 : 200;
                if (metric == null) {
                    metric = new Store.Metric();
                    metric.id = store.nextId("activity_metrics");
                    metric.activityId = activity.id;
                    metric.createdAt = Store.now();
                }
                applyMetric(metric, call.attributes());
                store.metrics.put(activity.id, metric);
                call.send(status, Json.map("data", metricData(metric, activity)));
                return;
            case "PUT":
            case "PATCH":
                if (metric == null) throw ApiError.notFound();
                applyMetric(metric, call.attributes());
                call.send(200, Json.map("data", metricData(metric, activity)));
                return;
            default:
                throw ApiError.methodNotAllowed();
        }
    }

    private static void applyMetric(Store.Metric metric, JsonObject at) {
        if (Json.has(at, "duration")) metric.duration = Json.str(at, "duration", "");
        metric.distance = Json.dbl(at, "distance", metric.distance);
        metric.caloriesBurnt = Json.dbl(at, "calories_burnt", metric.caloriesBurnt);
        metric.pace = Json.dbl(at, "pace", metric.pace);
        if (Json.has(at, "sync_token")) metric.syncToken = Json.str(at, "sync_token");
        metric.updatedAt = Store.now();
    }

    /** model/Metric's data, and one of Activities' included records: attributes.activity holds the run's id. */
    static Map<String, Object> metricData(Store.Metric metric, Store.Activity activity) {
        return Json.map(
                "id", String.valueOf(metric.id),
                "type", "activity_metrics",
                "attributes", Json.map(
                        "duration", metric.duration,
                        "distance", metric.distance,
                        "calories_burnt", metric.caloriesBurnt,
                        "pace", metric.pace,
                        "sync_token", metric.syncToken,
                        "created_at", Json.iso(metric.createdAt),
                        "updated_at", Json.iso(metric.updatedAt),
                        "activity", Json.map("id", activity.id, "start_at", activity.startAt)),
                "relationships", Json.map("activity", Json.map("data",
                        Json.map("id", String.valueOf(activity.id), "type", "activities"))));
    }

    private void addGps(HttpCall call, Store.Activity activity) throws IOException {
        JsonObject at = call.attributes();
        String syncToken = Json.str(at, "sync_token", "");
        for (Store.GpsInfo existing : store.gpsInfos.values()) {
            if (existing.activityId == activity.id && !syncToken.isEmpty()
                    && syncToken.equals(Json.str(existing.attributes, "sync_token"))) {
                mergeGps(existing, at);
                call.send(200, Json.map("data", gpsJson(existing, activity)));
                return;
            }
        }
        Store.GpsInfo gps = new Store.GpsInfo();
        gps.id = store.nextId("gps_infos");
        gps.activityId = activity.id;
        gps.attributes = new JsonObject();
        gps.createdAt = Store.now();
        mergeGps(gps, at);
        store.gpsInfos.put(gps.id, gps);
        call.send(201, Json.map("data", gpsJson(gps, activity)));
    }

    private static void mergeGps(Store.GpsInfo gps, JsonObject at) {
        for (Map.Entry<String, JsonElement> entry : at.entrySet()) {
            gps.attributes.add(entry.getKey(), entry.getValue());
        }
        gps.updatedAt = Store.now();
    }

    private static Map<String, Object> gpsJson(Store.GpsInfo gps, Store.Activity activity) {
        JsonObject attributes = gps.attributes.deepCopy();
        for (String list : new String[]{"pace", "elevation", "coordinate_timestamps", "pauses"}) {
            if (!attributes.has(list) || !attributes.get(list).isJsonArray()) attributes.add(list, new JsonArray());
        }
        attributes.addProperty("created_at", Json.iso(gps.createdAt));
        attributes.addProperty("updated_at", Json.iso(gps.updatedAt));
        JsonObject owner = new JsonObject();
        owner.addProperty("id", activity.id);
        owner.addProperty("start_at", activity.startAt);
        attributes.add("activity", owner);
        return Json.map("id", String.valueOf(gps.id), "type", "gps_infos", "attributes", attributes,
                "relationships", Json.map("activity", Json.map("data",
                        Json.map("id", String.valueOf(activity.id), "type", "activities"))));
    }

    // ----- achievements, metric summaries and lists -----

    /** Puts a run into an event the user takes part in; the same pair sent again is answered as stored. */
    private void addAchievement(HttpCall call, Store.Account user) throws IOException {
        JsonObject at = call.attributes();
        Store.Activity activity = store.activityOf(user.id, (int) Json.dbl(at, "activity_id", -1));
        if (activity == null) throw ApiError.invalid("activity_id", "is invalid");
        int eventId = (int) Json.dbl(at, "event_id", -1);
        if (!events.exists(eventId)) throw ApiError.invalid("event_id", "is invalid");
        if (!events.isMember(eventId)) throw ApiError.invalid("event_id", "is not an event you joined");
        Store.Achievement achievement = null;
        for (Store.Achievement existing : store.achievementsOf(user.id, eventId)) {
            if (existing.activityId == activity.id) achievement = existing;
        }
        int status = 200;
        if (achievement == null) {
            achievement = new Store.Achievement();
            achievement.id = store.nextId("event_achievements");
            achievement.userId = user.id;
            achievement.activityId = activity.id;
            achievement.eventId = eventId;
            achievement.createdAt = Store.now();
            store.achievements.add(achievement);
            status = 201;
        }
        call.send(status, Json.map("data", Json.map(
                "id", String.valueOf(achievement.id),
                "type", "event_achievements",
                "attributes", Json.map("activity_id", achievement.activityId, "event_id", achievement.eventId,
                        "created_at", Json.iso(achievement.createdAt)),
                "relationships", Json.map(
                        "activity", Json.map("data", Json.map("id", String.valueOf(activity.id), "type", "activities")),
                        "event", Json.map("data", Json.map("id", String.valueOf(eventId), "type", "events"))))));
    }

    /** The user's runs that have a metric and start on a day from..to (either bound may be missing). */
    private List<Store.Activity> runsBetween(Store.Account user, String from, String to) {
        LocalDate fromDay = Json.day(from);
        LocalDate toDay = Json.day(to);
        List<Store.Activity> list = new ArrayList<>();
        for (Store.Activity activity : store.activitiesOf(user.id)) {
            LocalDate day = Json.day(activity.startAt);
            if (store.metrics.get(activity.id) == null || day == null) continue;
            if (fromDay != null && day.isBefore(fromDay)) continue;
            if (toDay != null && day.isAfter(toDay)) continue;
            list.add(activity);
        }
        list.sort(Comparator.comparing((Store.Activity a) -> Json.parseTime(a.startAt)).thenComparingInt(a -> a.id));
        return list;
    }

    /** Totals over the runs from start_at to end_date, in model/Metric's total_* attributes. */
    private void summary(HttpCall call, Store.Account user) throws IOException {
        List<Store.Activity> runs = runsBetween(user, call.queryParam("start_at"), call.queryParam("end_date"));
        double distance = 0;
        double calories = 0;
        long seconds = 0;
        for (Store.Activity run : runs) {
            Store.Metric metric = store.metrics.get(run.id);
            distance += metric.distance;
            calories += metric.caloriesBurnt;
            seconds += Json.durationSeconds(metric.duration);
        }
        call.send(200, Json.map("data", Json.map(
                "id", String.valueOf(user.id),
                "type", "activity_metric_summaries",
                "attributes", Json.map(
                        "created_at", Json.iso(Store.now()),
                        "total_run", runs.size(),
                        "total_duration", Json.durationText(seconds),
                        "total_distance", distance,
                        "total_calories_burnt", calories))));
    }

    private void metricList(HttpCall call, Store.Account user) throws IOException {
        List<Store.Activity> runs = runsBetween(user, call.queryParam("filter[from_date]"),
                call.queryParam("filter[to_date]"));
        int page = Math.max(1, call.intParam("page[number]", 1));
        int size = Math.max(1, call.intParam("page[size]", 20));
        List<Object> list = new ArrayList<>();
        for (Store.Activity run : slice(runs, page, size)) {
            list.add(metricData(store.metrics.get(run.id), run));
        }
        call.send(200, Json.map("data", list, "links", links(call, page, size, runs.size())));
    }

    // ----- gears and steps -----

    private void registerGear(HttpCall call, Store.Account user) throws IOException {
        JsonObject at = call.attributes();
        String mac = Json.str(at, "mac_address", "").trim();
        if (mac.isEmpty()) throw ApiError.invalid("mac_address", "can't be blank");
        Store.Gear gear = null;
        for (Store.Gear existing : store.gears) {
            if (existing.userId == user.id && existing.macAddress.equalsIgnoreCase(mac)) gear = existing;
        }
        int status = 200;
        if (gear == null) {
            gear = new Store.Gear();
            gear.id = store.nextId("gears");
            gear.userId = user.id;
            gear.macAddress = mac;
            gear.createdAt = Store.now();
            store.gears.add(gear);
            status = 201;
        }
        gear.deviceClass = Json.str(at, "device_class", gear.deviceClass);
        gear.updatedAt = Store.now();
        call.send(status, Json.map("data", Json.map(
                "id", String.valueOf(gear.id),
                "type", "gears",
                "attributes", Json.map(
                        "device_class", gear.deviceClass,
                        "mac_address", gear.macAddress,
                        "created_at", Json.iso(gear.createdAt),
                        "updated_at", Json.iso(gear.updatedAt)))));
    }

    /** One record per day, device and source: a day sent again replaces its count. */
    private void addSteps(HttpCall call, Store.Account user) throws IOException {
        JsonObject at = call.attributes();
        if (!at.has("steps") || !at.get("steps").isJsonArray()) throw ApiError.invalid("steps", "can't be blank");
        List<Object> answer = new ArrayList<>();
        boolean created = false;
        for (JsonElement element : at.getAsJsonArray("steps")) {
            if (!element.isJsonObject()) throw ApiError.invalid("steps", "is invalid");
            JsonObject item = element.getAsJsonObject();
            String date = Json.str(item, "date", "");
            if (Json.day(date) == null) throw ApiError.invalid("steps", "has an invalid date");
            String deviceId = Json.str(item, "device_id", "");
            String source = Json.str(item, "source_type", "");
            Store.Step step = null;
            for (Store.Step existing : store.stepsOf(user.id)) {
                if (Json.day(existing.date).equals(Json.day(date)) && existing.deviceId.equals(deviceId)
                        && existing.sourceType.equals(source)) {
                    step = existing;
                }
            }
            if (step == null) {
                step = new Store.Step();
                step.id = store.nextId("steps");
                step.userId = user.id;
                step.deviceId = deviceId;
                step.sourceType = source;
                step.createdAt = Store.now();
                store.steps.add(step);
                created = true;
            }
            step.date = date;
            step.stepsCount = (int) Json.dbl(item, "steps_count", 0);
            step.updatedAt = Store.now();
            answer.add(stepJson(step));
        }
        call.send(created ? 201 : 200, Json.map("data", answer));
    }

    private void stepList(HttpCall call, Store.Account user) throws IOException {
        List<Store.Step> list = store.stepsOf(user.id);
        String sort = call.queryParam("sort");
        Comparator<Store.Step> order = Comparator.comparing((Store.Step s) -> Json.parseTime(s.date))
                .thenComparingInt(s -> s.id);
        list.sort(sort != null && sort.startsWith("-") ? order.reversed() : order);
        int page = Math.max(1, call.intParam("page[number]", 1));
        int size = Math.max(1, call.intParam("page[size]", 20));
        List<Object> pageData = new ArrayList<>();
        for (Store.Step step : slice(list, page, size)) pageData.add(stepJson(step));
        call.send(200, Json.map("data", pageData, "links", links(call, page, size, list.size())));
    }

    private static Map<String, Object> stepJson(Store.Step step) {
        return Json.map(
                "id", String.valueOf(step.id),
                "type", "steps",
                "attributes", Json.map(
                        "steps_count", step.stepsCount,
                        "date", step.date,
                        "device_id", step.deviceId,
                        "source_type", step.sourceType,
                        "created_at", Json.iso(step.createdAt),
                        "updated_at", Json.iso(step.updatedAt)));
    }

    // ----- app version, postman and support_api -----

    private void mobileApp(HttpCall call) throws IOException {
        String platform = call.queryParam("platform");
        JsonObject versions = Json.obj(Json.obj(data, "mobile_app"), platform == null ? "" : platform);
        if (versions == null) throw ApiError.notFound();
        // Data ids are numbers in the app's models: the platform's place in the data file.
        int id = new ArrayList<>(Json.obj(data, "mobile_app").keySet()).indexOf(platform) + 1;
        call.send(200, Json.map("data", Json.map(
                "id", String.valueOf(id),
                "type", "mobile_apps",
                "attributes", Json.map(
                        "platform", platform,
                        "minimum_version", Json.str(versions, "minimum_version"),
                        "recommended_version", Json.str(versions, "recommended_version")))));
    }

    private void postman(HttpCall call) throws IOException {
        call.send(200, Json.map("apiKey", Json.str(Json.obj(data, "postman"), "apiKey", "")));
    }

    /** GET /v1/me/support_api: the diagnostics database settings, for the key that postman hands out. */
    void supportApi(HttpCall call) throws IOException {
        if (!call.method.equals("GET")) throw ApiError.methodNotAllowed();
        String key = Json.str(Json.obj(data, "postman"), "apiKey", "");
        String given = call.header("x-api-key");
        if (key.isEmpty() || !key.equals(given)) throw new ApiError(403, "", "Invalid API key");
        JsonObject settings = Json.obj(data, "support_api");
        call.send(200, Json.map("data", Json.map(
                "id", "1",
                "type", "support_apis",
                "attributes", Json.map(
                        "username", Json.str(settings, "username", ""),
                        "dbName", Json.str(settings, "dbName", ""),
                        "apiKey", Json.str(settings, "apiKey", ""),
                        "apiSecret", Json.str(settings, "apiSecret", "")))));
    }
}
