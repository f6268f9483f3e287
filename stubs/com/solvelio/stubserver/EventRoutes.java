/*
 * Stand-in for the app's REST back end (a small local replacement, not the real service):
 * events with their membership, team and challenges, and the RSS entries. Events and entries come
 * from the data file; each member's progress is worked out from the runs, achievements and steps
 * that the app has sent.
 */
package com.solvelio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvelio.stubserver.HttpCall.ApiError;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the events and RSS entries once, in the constructor, turning day offsets into instants
 * counted from today's UTC midnight, and from then on only answers GET requests. Progress is never
 * stored here: each membership, challenge or team answer recomputes it from the runs, run metrics
 * and steps that the store holds for the user. In a team answer the user's own figures are added
 * to the home team on top of the fixed teammate figures from the data file. The team's rank is one
 * plus the number of other teams with a higher score. Relative links in the answers are made
 * absolute against the request's origin, and page serves the HTML those links lead to.
 */
final class EventRoutes {

    static final class EventDef {
        int id;
        String title;
        String description;
        String type;
        String membershipType;
        boolean joined;
        int maxPerTeam;
        String bannerUrl;
        String registrationUrl;
        String fee;
        String reward;
        boolean ebib;
        double toCompleteDistance;
        long toCompleteSteps;
        Instant createdAt;
        Instant startAt;
        Instant endAt;
        Instant registrationStartAt;
        Instant registrationEndAt;
        final List<ChallengeDef> challenges = new ArrayList<>();
        final List<TeamDef> teams = new ArrayList<>();

        boolean isStepEvent() {
            return "StepEvent".equalsIgnoreCase(type);
        }

        boolean isConsistencyEvent() {
            return "ConsistencyEvent".equalsIgnoreCase(type);
        }
    }

    static final class ChallengeDef {
        int id;
        String description;
        Instant startAt;
        Instant endAt;
        double distance;
    }

    static final class TeamDef {
        int id;
        String name;
        String joinToken;
        /** The signed-in user's team; the first team when none is marked. */
        boolean home;
        double toCompleteDistance;
        long toCompleteSteps;
        final List<MemberDef> members = new ArrayList<>();
    }

    /** A team mate from the data file; the signed-in user is added to the home team with real figures. */
    static final class MemberDef {
        int id;
        String email;
        String firstName;
        String lastName;
        String imageUrl;
        double completedDistance;
        long completedSteps;
        int totalChallenges;
        int finishedChallenges;
    }

    private final Store store;
    private final Map<Integer, EventDef> events = new LinkedHashMap<>();
    private final List<JsonObject> rssEntries = new ArrayList<>();

    EventRoutes(Store store, JsonObject data) {
        this.store = store;
        // Dates given in days are counted from today (UTC), so the sample events stay current.
        Instant today = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC);
        for (JsonElement element : array(data, "events")) {
            EventDef event = readEvent(element.getAsJsonObject(), today);
            events.put(event.id, event);
        }
        for (JsonElement element : array(data, "rss_entries")) {
            rssEntries.add(element.getAsJsonObject());
        }
    }

    private static JsonArray array(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /** "<name>_at" is a fixed time; "<name>_in_days" counts days from today, the end of that day for ends. */
    private static Instant time(JsonObject item, String name, Instant today, boolean endOfDay, Instant fallback) {
        Instant fixed = Json.parseTime(Json.str(item, name + "_at"));
        if (fixed != null) return fixed;
        if (Json.has(item, name + "_in_days")) {
            Instant day = today.plus((long) Json.dbl(item, name + "_in_days", 0), ChronoUnit.DAYS);
            return endOfDay ? day.plus(1, ChronoUnit.DAYS).minusSeconds(1) : day;
        }
        return fallback;
    }

    private static EventDef readEvent(JsonObject item, Instant today) {
        EventDef event = new EventDef();
        event.id = (int) Json.dbl(item, "id", 0);
        event.title = Json.str(item, "title", "");
        event.description = Json.str(item, "description", "");
        event.type = Json.str(item, "type", "RunEvent");
        event.membershipType = Json.str(item, "membership_type", "solo");
        event.joined = Json.bool(item, "joined", false);
        event.maxPerTeam = (int) Json.dbl(item, "max_per_team", 1);
        event.bannerUrl = Json.str(item, "banner_url", "/static/event-" + event.id + ".png");
        event.registrationUrl = Json.str(item, "registration_url", "/events/" + event.id + "/register");
        event.fee = Json.str(item, "fee", "");
        event.reward = Json.str(item, "reward", "");
        event.ebib = Json.bool(item, "ebib", false);
        event.toCompleteDistance = Json.dbl(item, "to_complete_distance", 0);
        event.toCompleteSteps = (long) Json.dbl(item, "to_complete_steps", 0);
        event.startAt = time(item, "start", today, false, today);
        event.endAt = time(item, "end", today, true, event.startAt.plus(1, ChronoUnit.DAYS));
        event.registrationStartAt = time(item, "registration_start", today, false,
                event.startAt.minus(30, ChronoUnit.DAYS));
        event.registrationEndAt = time(item, "registration_end", today, true, event.endAt);
        event.createdAt = event.registrationStartAt;
        for (JsonElement element : array(item, "challenges")) {
            JsonObject challenge = element.getAsJsonObject();
            ChallengeDef def = new ChallengeDef();
            def.id = (int) Json.dbl(challenge, "id", 0);
            def.description = Json.str(challenge, "description", "");
            def.startAt = time(challenge, "start", today, false, event.startAt);
            def.endAt = time(challenge, "end", today, true, event.endAt);
            def.distance = Json.dbl(challenge, "distance", 0);
            event.challenges.add(def);
        }
        for (JsonElement element : array(item, "teams")) {
            JsonObject team = element.getAsJsonObject();
            TeamDef def = new TeamDef();
            def.id = (int) Json.dbl(team, "id", 0);
            def.name = Json.str(team, "name", "");
            def.joinToken = Json.str(team, "join_token", "");
            def.home = Json.bool(team, "home", false);
            def.toCompleteDistance = Json.dbl(team, "to_complete_distance", event.toCompleteDistance);
            def.toCompleteSteps = (long) Json.dbl(team, "to_complete_steps", event.toCompleteSteps);
            for (JsonElement memberElement : array(team, "members")) {
                JsonObject member = memberElement.getAsJsonObject();
                MemberDef mate = new MemberDef();
                mate.id = (int) Json.dbl(member, "id", 0);
                mate.email = Json.str(member, "email", "");
                mate.firstName = Json.str(member, "first_name", "");
                mate.lastName = Json.str(member, "last_name", "");
                mate.imageUrl = Json.str(member, "image_url", "");
                mate.completedDistance = Json.dbl(member, "completed_distance", 0);
                mate.completedSteps = (long) Json.dbl(member, "completed_steps", 0);
                mate.totalChallenges = (int) Json.dbl(member, "total_challenges", 0);
                mate.finishedChallenges = (int) Json.dbl(member, "total_finished_challenges", 0);
                def.members.add(mate);
            }
            event.teams.add(def);
        }
        return event;
    }

    boolean exists(int eventId) {
        return events.containsKey(eventId);
    }

    /** Registration happens on the organiser's web pages; the data file says which events every account joined. */
    boolean isMember(int eventId) {
        EventDef event = events.get(eventId);
        return event != null && event.joined;
    }

    // ----- routes -----

    /** path: the segments after /api/v1/, starting with "events" or "rss". */
    void handle(HttpCall call, List<String> p, Store.Account user) throws IOException {
        if (!call.method.equals("GET")) throw ApiError.methodNotAllowed();
        int n = p.size();
        if (p.get(0).equals("rss")) {
            if (n == 2 && p.get(1).equals("entries")) {
                rss(call);
                return;
            }
            throw ApiError.notFound();
        }
        if (n == 1) {
            eventList(call, user);
            return;
        }
        EventDef event;
        try {
            event = events.get(Integer.parseInt(p.get(1)));
        } catch (NumberFormatException e) {
            event = null;
        }
        if (event == null || n > 3) throw ApiError.notFound();
        if (n == 2) {
            List<Object> included = new ArrayList<>();
            if (includes(call, "event_memberships") && event.joined) included.add(membership(call, event, user));
            call.send(200, Json.map("data", eventJson(call, event), "included", included));
            return;
        }
        switch (p.get(2)) {
            case "event_membership":
                if (!event.joined) throw ApiError.notFound();
                call.send(200, Json.map("data", membership(call, event, user)));
                return;
            case "event_team":
                if (!event.joined || !"team".equals(event.membershipType) || event.teams.isEmpty()) {
                    throw ApiError.notFound();
                }
                team(call, event, user);
                return;
            case "challenges":
                challenges(call, event, user);
                return;
            default:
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

    private static String url(HttpCall call, String value) {
        return value != null && value.startsWith("/") ? call.origin() + value : value;
    }

    private List<EventDef> sortedEvents() {
        List<EventDef> list = new ArrayList<>(events.values());
        list.sort(Comparator.comparing((EventDef e) -> e.startAt).thenComparingInt(e -> e.id));
        return list;
    }

    private void eventList(HttpCall call, Store.Account user) throws IOException {
        List<EventDef> list = sortedEvents();
        int page = Math.max(1, call.intParam("page[number]", 1));
        int size = Math.max(1, call.intParam("page[size]", 20));
        List<Object> data = new ArrayList<>();
        List<Object> included = new ArrayList<>();
        for (EventDef event : ApiRoutes.slice(list, page, size)) {
            data.add(eventJson(call, event));
            if (includes(call, "event_memberships") && event.joined) included.add(membership(call, event, user));
        }
        call.send(200, Json.map("data", data, "included", included,
                "links", ApiRoutes.links(call, page, size, list.size())));
    }

    /** Events the user joined whose time span holds the run's start; step events take no runs. */
    void eligible(HttpCall call, Store.Account user, Store.Activity activity) throws IOException {
        Instant start = Json.parseTime(activity.startAt);
        List<Object> data = new ArrayList<>();
        List<Object> included = new ArrayList<>();
        for (EventDef event : sortedEvents()) {
            if (!event.joined || event.isStepEvent() || start == null
                    || start.isBefore(event.startAt) || start.isAfter(event.endAt)) {
                continue;
            }
            data.add(eventJson(call, event));
            if (includes(call, "event_memberships")) included.add(membership(call, event, user));
        }
        call.send(200, Json.map("data", data, "included", included));
    }

    /** model/BiibEvent. */
    private static Map<String, Object> eventJson(HttpCall call, EventDef event) {
        List<Object> teams = new ArrayList<>();
        for (TeamDef team : event.teams) {
            teams.add(Json.map("type", "event_teams", "id", String.valueOf(team.id)));
        }
        return Json.map(
                "id", String.valueOf(event.id),
                "type", "events",
                "attributes", Json.map(
                        "created_at", Json.iso(event.createdAt),
                        "updated_at", Json.iso(event.createdAt),
                        "start_at", Json.iso(event.startAt),
                        "end_at", Json.iso(event.endAt),
                        "title", event.title,
                        "description", event.description,
                        "banner_url", url(call, event.bannerUrl),
                        "max_per_team", event.maxPerTeam,
                        "registration_start_at", Json.iso(event.registrationStartAt),
                        "registration_end_at", Json.iso(event.registrationEndAt),
                        "registration_url", url(call, event.registrationUrl),
                        "fee", event.fee,
                        "reward", event.reward,
                        "joined", event.joined,
                        "membership_type", event.membershipType,
                        "type", event.type),
                "relationships", Json.map("event_teams", Json.map("data", teams)));
    }

    // ----- progress -----

    /** Distance of the user's runs put into the event (POST me/achievements) that start within from..to. */
    private double runDistance(EventDef event, Store.Account user, Instant from, Instant to) {
        double distance = 0;
        for (Store.Achievement achievement : store.achievementsOf(user.id, event.id)) {
            Store.Activity activity = store.activities.get(achievement.activityId);
            Store.Metric metric = store.metrics.get(achievement.activityId);
            Instant start = activity == null ? null : Json.parseTime(activity.startAt);
            if (metric == null || start == null || start.isBefore(from) || start.isAfter(to)) continue;
            distance += metric.distance;
        }
        return distance;
    }

    /** Steps the user sent (POST me/steps) for the days of the event. */
    private long steps(EventDef event, Store.Account user) {
        LocalDate first = event.startAt.atZone(ZoneOffset.UTC).toLocalDate();
        LocalDate last = event.endAt.atZone(ZoneOffset.UTC).toLocalDate();
        long total = 0;
        for (Store.Step step : store.stepsOf(user.id)) {
            LocalDate day = Json.day(step.date);
            if (day != null && !day.isBefore(first) && !day.isAfter(last)) total += step.stepsCount;
        }
        return total;
    }

    /** model/EventMembership: figures are strings, as EventMembershipAttributes reads them; to_complete_* is what is left. */
    private Map<String, Object> membership(HttpCall call, EventDef event, Store.Account user) {
        double distance = event.isStepEvent() ? 0 : runDistance(event, user, event.startAt, event.endAt);
        long steps = event.isStepEvent() ? steps(event, user) : 0;
        String ebib = "/static/ebib-" + event.id + "-" + user.id + ".png";
        String ebibSmall = "/static/ebib-" + event.id + "-" + user.id + "-small.png";
        return Json.map(
                "id", String.valueOf(event.id * 100000 + user.id),
                "type", "event_memberships",
                "attributes", Json.map(
                        "user_id", user.id,
                        "event_id", event.id,
                        "to_complete_distance", Json.number(event.toCompleteDistance - distance),
                        "completed_distance", Json.number(distance),
                        "to_complete_steps", String.valueOf(event.toCompleteSteps - steps),
                        "completed_steps", String.valueOf(steps),
                        "ebib_url", event.ebib ? url(call, ebib) : null,
                        "ebib_small_url", event.ebib ? url(call, ebibSmall) : null,
                        "created_at", Json.iso(event.registrationStartAt)),
                "relationships", Json.map(
                        "user", Json.map("data", Json.map("id", String.valueOf(user.id), "type", "users")),
                        "event", Json.map("data", Json.map("id", String.valueOf(event.id), "type", "events"))));
    }

    /** One challenge session of the user: pending before it starts, then in progress, then finished or failed. */
    private Map<String, Object> session(EventDef event, ChallengeDef challenge, Store.Account user, Instant now) {
        double completed = runDistance(event, user, challenge.startAt, challenge.endAt);
        String status;
        if (now.isBefore(challenge.startAt)) {
            status = "pending";
        } else if (!now.isAfter(challenge.endAt)) {
            status = "in_progress";
        } else {
            status = completed >= challenge.distance ? "finished" : "failed";
        }
        return Json.map(
                "id", String.valueOf(challenge.id),
                "type", "challenges",
                "attributes", Json.map(
                        "id", challenge.id,
                        "start_at", Json.iso(challenge.startAt),
                        "end_at", Json.iso(challenge.endAt),
                        "description", challenge.description,
                        "status", status,
                        "to_complete_distance", Math.max(0, challenge.distance - completed),
                        "total_to_complete_distance", challenge.distance,
                        "completed_distance", completed));
    }

    private void challenges(HttpCall call, EventDef event, Store.Account user) throws IOException {
        if (!event.joined) throw ApiError.notFound();
        List<ChallengeDef> list = new ArrayList<>(event.challenges);
        Comparator<ChallengeDef> order = Comparator.comparing((ChallengeDef c) -> c.startAt).thenComparingInt(c -> c.id);
        String sort = call.queryParam("sort");
        list.sort(sort != null && sort.startsWith("-") ? order.reversed() : order);
        Instant now = Instant.now();
        List<Object> data = new ArrayList<>();
        for (ChallengeDef challenge : list) data.add(session(event, challenge, user, now));
        call.send(200, Json.map("data", data));
    }

    /** Finished and ended challenge sessions of the user: {finished, ended}. */
    private int[] challengeCounts(EventDef event, Store.Account user) {
        Instant now = Instant.now();
        int finished = 0;
        int ended = 0;
        for (ChallengeDef challenge : event.challenges) {
            if (!now.isAfter(challenge.endAt)) continue;
            ended++;
            if (runDistance(event, user, challenge.startAt, challenge.endAt) >= challenge.distance) finished++;
        }
        return new int[]{finished, ended};
    }

    private TeamDef homeTeam(EventDef event) {
        for (TeamDef team : event.teams) {
            if (team.home) return team;
        }
        return event.teams.get(0);
    }

    /** A team's totals: {distance, steps, finished challenges, ended challenges}; the user counts in the home team. */
    private double[] teamTotals(EventDef event, TeamDef team, Store.Account user) {
        double[] totals = new double[4];
        for (MemberDef mate : team.members) {
            totals[0] += mate.completedDistance;
            totals[1] += mate.completedSteps;
            totals[2] += mate.finishedChallenges;
            totals[3] += mate.totalChallenges;
        }
        if (team == homeTeam(event)) {
            int[] counts = challengeCounts(event, user);
            totals[0] += event.isStepEvent() ? 0 : runDistance(event, user, event.startAt, event.endAt);
            totals[1] += event.isStepEvent() ? steps(event, user) : 0;
            totals[2] += counts[0];
            totals[3] += counts[1];
        }
        return totals;
    }

    /** What ranks teams: success rate in consistency events, steps in step events, else distance. */
    private double score(EventDef event, double[] totals) {
        if (event.isConsistencyEvent()) return totals[3] == 0 ? 0 : totals[2] / totals[3];
        return event.isStepEvent() ? totals[1] : totals[0];
    }

    /** The raw answer that model/EventTeam and UserEventProgress parse: the team, its users, profiles and memberships. */
    private void team(HttpCall call, EventDef event, Store.Account user) throws IOException {
        TeamDef team = homeTeam(event);
        double[] totals = teamTotals(event, team, user);
        double score = score(event, totals);
        int rank = 1;
        for (TeamDef other : event.teams) {
            if (other != team && score(event, teamTotals(event, other, user)) > score) rank++;
        }
        double successRate = totals[3] == 0 ? 0 : totals[2] / totals[3];

        List<Object> included = new ArrayList<>();
        List<Object> memberIds = new ArrayList<>();
        for (MemberDef mate : team.members) {
            addMember(included, event, team, mate.id, mate.email, mate.firstName, mate.lastName, url(call, mate.imageUrl),
                    mate.completedDistance, mate.completedSteps, mate.totalChallenges, mate.finishedChallenges);
            memberIds.add(Json.map("id", String.valueOf(mate.id), "type", "users"));
        }
        int[] counts = challengeCounts(event, user);
        Store.Profile profile = user.profile;
        addMember(included, event, team, user.id, user.email, profile.firstName, profile.lastName, profile.imageUrl,
                event.isStepEvent() ? 0 : runDistance(event, user, event.startAt, event.endAt),
                event.isStepEvent() ? steps(event, user) : 0, counts[1], counts[0]);
        memberIds.add(Json.map("id", String.valueOf(user.id), "type", "users"));

        Map<String, Object> data = Json.map(
                "id", String.valueOf(team.id),
                "type", "event_teams",
                "attributes", Json.map(
                        "name", team.name,
                        "join_token", team.joinToken,
                        "to_complete_distance", Json.number(team.toCompleteDistance - totals[0]),
                        "completed_distance", Json.number(totals[0]),
                        "to_complete_steps", String.valueOf(team.toCompleteSteps - (long) totals[1]),
                        "completed_steps", String.valueOf((long) totals[1]),
                        "rank", rank),
                "meta", Json.map("event_team", Json.map("rank", rank, "success_rate", successRate)),
                "relationships", Json.map(
                        "event", Json.map("data", Json.map("id", String.valueOf(event.id), "type", "events")),
                        "members", Json.map("data", memberIds)));
        call.send(200, Json.map("data", data, "included", included));
    }

    private static void addMember(List<Object> included, EventDef event, TeamDef team, int id, String email,
                                  String firstName, String lastName, String imageUrl, double distance, long steps,
                                  int totalChallenges, int finishedChallenges) {
        Map<String, Object> owner = Json.map("data", Json.map("id", String.valueOf(id), "type", "users"));
        included.add(Json.map("id", String.valueOf(id), "type", "users", "attributes", Json.map("email", email)));
        included.add(Json.map("id", String.valueOf(id), "type", "user_profiles",
                "attributes", Json.map("first_name", firstName, "last_name", lastName, "image_url", imageUrl),
                "relationships", Json.map("user", owner)));
        int members = Math.max(1, team.members.size() + 1);
        included.add(Json.map("id", String.valueOf(team.id * 100000L + id), "type", "event_team_memberships",
                "attributes", Json.map(
                        "to_complete_distance", Json.number(team.toCompleteDistance / members - distance),
                        "completed_distance", Json.number(distance),
                        "to_complete_steps", String.valueOf(team.toCompleteSteps / members - steps),
                        "completed_steps", String.valueOf(steps)),
                "meta", Json.map("total_challenges", totalChallenges, "total_finished_challenges", finishedChallenges),
                "relationships", Json.map("user", owner,
                        "event", Json.map("data", Json.map("id", String.valueOf(event.id), "type", "events")))));
    }

    // ----- news -----

    private void rss(HttpCall call) throws IOException {
        int page = Math.max(1, call.intParam("page[number]", 1));
        int size = Math.max(1, call.intParam("page[size]", 20));
        List<Object> data = new ArrayList<>();
        for (JsonObject entry : ApiRoutes.slice(rssEntries, page, size)) {
            String id = Json.str(entry, "id", "0");
            data.add(Json.map(
                    "id", id,
                    "type", "rss_entries",
                    "attributes", Json.map(
                            "title", Json.str(entry, "title", ""),
                            "description", Json.str(entry, "description", ""),
                            "url", url(call, Json.str(entry, "url", "/news/" + id)),
                            "image_url", url(call, Json.str(entry, "image_url", "/static/news-" + id + ".png")))));
        }
        call.send(200, Json.map("data", data, "links", ApiRoutes.links(call, page, size, rssEntries.size())));
    }

    /** The web pages the data's relative links lead to: /news/{id} and /events/{id}/register. */
    boolean page(HttpCall call, List<String> path) throws IOException {
        String title = null;
        String text = null;
        if (path.size() == 2 && path.get(0).equals("news")) {
            for (JsonObject entry : rssEntries) {
                if (path.get(1).equals(Json.str(entry, "id"))) {
                    title = Json.str(entry, "title", "");
                    text = Json.str(entry, "body", Json.str(entry, "description", ""));
                }
            }
        } else if (path.size() == 3 && path.get(0).equals("events") && path.get(2).equals("register")) {
            for (EventDef event : events.values()) {
                if (path.get(1).equals(String.valueOf(event.id))) {
                    title = event.title;
                    text = event.description + " Registration is open from " + Json.iso(event.registrationStartAt)
                            + " to " + Json.iso(event.registrationEndAt) + ".";
                }
            }
        }
        if (title == null) return false;
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1><p>" + escape(text) + "</p></body></html>";
        call.sendBytes(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
