// Small replacement for cloudant-sync (not served by Maven Central): the JSON body of a document
// revision. Objects read back as HashMaps, arrays as ArrayLists, whole numbers as Longs.
package com.cloudant.sync.documentstore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentBody {
    private final JsonObject json;

    DocumentBody(JsonObject json) {
        this.json = json;
    }

    public Map<String, Object> asMap() {
        return (Map<String, Object>) fromJson(json);
    }

    /** The body as UTF-8 JSON. */
    public byte[] asBytes() {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    JsonObject json() {
        return json;
    }

    /** Attachments inside a body are written as their content type and length. */
    static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.add(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        } else if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object element : (Collection<?>) value) {
                array.add(toJson(element));
            }
            return array;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Attachment) {
            JsonObject object = new JsonObject();
            object.addProperty("content_type", ((Attachment) value).type);
            object.addProperty("length", ((Attachment) value).getLength());
            return object;
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        } else if (element.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return map;
        } else if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(fromJson(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isNumber()) {
            String text = primitive.getAsString();
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                return Double.parseDouble(text);
            }
        }
        return primitive.getAsString();
    }
}
