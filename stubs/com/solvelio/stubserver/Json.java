/*
 * Stand-in for the app's REST back end (a small local replacement, not the real service):
 * JSON reading and building helpers, and the date formats the app reads.
 */
package com.solvelio.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

final class Json {

    /** The app parses "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (and "yyyy-MM-dd HH:mm:ss"), both in UTC. */
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Json() {
    }

    /** An ordered map from key, value pairs; null values are left out of the JSON. */
    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static JsonObject obj(JsonObject parent, String key) {
        if (parent == null) return null;
        JsonElement element = parent.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    static boolean has(JsonObject parent, String key) {
        return parent != null && parent.has(key);
    }

    /** A string, number or boolean value as text; null when missing or JSON null. */
    static String str(JsonObject parent, String key) {
        if (parent == null) return null;
        JsonElement element = parent.get(key);
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonPrimitive()) return element.getAsString();
        return element.toString();
    }

    static String str(JsonObject parent, String key, String fallback) {
        String value = str(parent, key);
        return value == null ? fallback : value;
    }

    static double dbl(JsonObject parent, String key, double fallback) {
        String value = str(parent, key);
        if (value == null || value.trim().isEmpty()) return fallback;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw HttpCall.ApiError.invalid(key, "is not a number");
        }
    }

    static boolean bool(JsonObject parent, String key, boolean fallback) {
        String value = str(parent, key);
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    static String iso(Instant instant) {
        return instant == null ? null : ISO.format(instant);
    }

    /** Reads the date shapes the app sends and reads: ISO with or without zone, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd". */
    static Instant parseTime(String text) {
        if (text == null) return null;
        String value = text.trim();
        if (value.isEmpty()) return null;
        try {
            return OffsetDateTime.parse(value).toInstant();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDateTime.parse(value, PLAIN).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDate.parse(value.length() > 10 ? value.substring(0, 10) : value)
                    .atStartOfDay().toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
        }
        return null;
    }

    /** A date-time in the app's ISO shape when it can be read, else the text as sent. */
    static String normalizeTime(String text) {
        Instant instant = parseTime(text);
        return instant == null ? text : iso(instant);
    }

    /** The UTC day of a date or date-time text, or null. */
    static LocalDate day(String text) {
        Instant instant = parseTime(text);
        return instant == null ? null : instant.atZone(ZoneOffset.UTC).toLocalDate();
    }

    /** "HH:mm:ss" (hours may pass 24) to seconds; unreadable text counts as 0. */
    static long durationSeconds(String text) {
        if (text == null || text.trim().isEmpty()) return 0;
        String[] parts = text.trim().split(":");
        double seconds = 0;
        try {
            for (String part : parts) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return Math.round(seconds);
    }

    static String durationText(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /** Decimal text rounded to three places: 12.5 gives "12.5", 3 gives "3.0". */
    static String number(double value) {
        return String.valueOf((double) Math.round(value * 1000) / 1000);
    }
}
