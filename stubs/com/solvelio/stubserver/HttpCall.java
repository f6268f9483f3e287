/*
 * Stand-in for the app's REST back end (a small local replacement, not the real service):
 * one HTTP exchange of the stand-in server, with its JSON body and the answer helpers.
 */
package com.solvelio.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HttpCall {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final HttpExchange exchange;
    final String method;
    /** Decoded path segments, without empty ones: "/api/v1/me/profile" gives [api, v1, me, profile]. */
    final List<String> segments = new ArrayList<>();
    final Map<String, String> query = new LinkedHashMap<>();
    private byte[] body;

    HttpCall(HttpExchange exchange) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        String rawPath = exchange.getRequestURI().getRawPath();
        for (String part : rawPath.split("/")) {
            if (!part.isEmpty()) {
                segments.add(decode(part));
            }
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                query.put(key, value);
            }
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Scheme, host and port the client used, e.g. http://127.0.0.1:8080, for absolute URLs in answers. */
    String origin() {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String queryParam(String name) {
        return query.get(name);
    }

    int intParam(String name, int fallback) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("Query parameter " + name + " is not a number");
        }
    }

    byte[] body() throws IOException {
        if (body == null) {
            body = exchange.getRequestBody().readAllBytes();
        }
        return body;
    }

    /** The body as a JSON object; an empty body gives an empty object. */
    JsonObject json() throws IOException {
        String text = new String(body(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) throw ApiError.badRequest("The body must be a JSON object");
            return element.getAsJsonObject();
        } catch (JsonParseException e) {
            throw ApiError.badRequest("The body is not valid JSON");
        }
    }

    /** data.attributes of a JSON:API request body, or an empty object. */
    JsonObject attributes() throws IOException {
        JsonObject data = Json.obj(json(), "data");
        JsonObject attributes = Json.obj(data, "attributes");
        return attributes == null ? new JsonObject() : attributes;
    }

    void send(int status, Object answer) throws IOException {
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        sendBytes(status, "application/json; charset=utf-8", bytes);
    }

    void sendBytes(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(method)) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** The error body that ApiProvider's failure branches read: errors[].source.pointer and detail. */
    void sendError(ApiError error) throws IOException {
        Map<String, Object> entry = Json.map(
                "status", String.valueOf(error.status),
                "title", error.title(),
                "source", Json.map("pointer", error.pointer),
                "detail", error.getMessage());
        send(error.status, Json.map("errors", Arrays.asList(entry)));
    }

    /** An HTTP error answer, thrown from a route and turned into a JSON:API error body. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String pointer;

        ApiError(int status, String pointer, String detail) {
            super(detail);
            this.status = status;
            this.pointer = pointer == null ? "" : pointer;
        }

        static ApiError badRequest(String detail) {
            return new ApiError(400, "/data", detail);
        }

        static ApiError unauthorized() {
            return new ApiError(401, "", "You need to sign in or sign up before continuing.");
        }

        static ApiError notFound() {
            return new ApiError(404, "", "Not found");
        }

        static ApiError methodNotAllowed() {
            return new ApiError(405, "", "Method not allowed");
        }

        /** 422: the message reads "<pointer> <detail>", e.g. "/data/attributes/email has already been taken". */
        static ApiError invalid(String attribute, String detail) {
            return new ApiError(422, "/data/attributes/" + attribute, detail);
        }

        String title() {
            switch (status) {
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 405: return "Method Not Allowed";
                case 409: return "Conflict";
                case 422: return "Unprocessable Entity";
                default: return "Error";
            }
        }
    }
}
