/*
 * Stand-in for the app's REST back end (a small local replacement, not the real service):
 * the document database that the diagnostics replication pushes to. Under /db/{name}/ it keeps
 * JSON documents and their attachments, given inline (_attachments with base64 data) or one by one,
 * and gives them back on GET. POST {name}/_bulk_docs stores several documents at once, as a push
 * replication sends them ({"new_edits": false, "docs": [...]}: each keeps the _rev it carries).
 */
package com.solvelio.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps every database in memory as a map from database name to its documents, each set kept in
 * the order the documents were first stored, and answers requests by the path length and HTTP
 * method. A POST on a database, a PUT on a document, a PUT on an attachment or a _bulk_docs POST
 * creates a missing database, while reads on a missing one give 404. Whole-document writes go
 * through put, which strips _id, _rev and _attachments from a copy of the body and decodes the
 * inline attachment data. It merges those attachments over the ones already stored, so an
 * attachment left out of a new body is kept. Each write, and each attachment PUT or DELETE, moves
 * the document to a new revision "generation-token" through bump. Only a _bulk_docs POST with
 * new_edits false replaces that revision with the well-formed _rev the document carries.
 */
final class DocumentRoutes {

    static final class Document {
        String id;
        int generation;
        String rev;
        JsonObject body;
        final Map<String, Store.StoredFile> attachments = new LinkedHashMap<>();
    }

    private final Store store;
    private final Map<String, Map<String, Document>> databases = new TreeMap<>();

    DocumentRoutes(Store store) {
        this.store = store;
    }

    /** path: the segments after /db/. */
    void handle(HttpCall call, List<String> path) throws IOException {
        String m = call.method;
        if (path.isEmpty()) {
            if (!m.equals("GET")) { error(call, 405, "method_not_allowed", "Only GET is allowed"); return; }
            call.send(200, new ArrayList<>(databases.keySet()));
            return;
        }
        String name = path.get(0);
        Map<String, Document> db = databases.get(name);
        if (path.size() == 1) {
            switch (m) {
                case "PUT":
                    if (db == null) databases.put(name, new LinkedHashMap<>());
                    call.send(db == null ? 201 : 200, Json.map("ok", true));
                    return;
                case "GET":
                    if (db == null) { error(call, 404, "not_found", "Database does not exist."); return; }
                    call.send(200, Json.map("db_name", name, "doc_count", db.size()));
                    return;
                case "POST":
                    JsonObject body = call.json();
                    String id = Json.str(body, "_id");
                    save(call, database(name), id == null || id.isEmpty() ? store.newToken(16) : id, body);
                    return;
                case "DELETE":
                    if (databases.remove(name) == null) { error(call, 404, "not_found", "Database does not exist."); return; }
                    call.send(200, Json.map("ok", true));
                    return;
                default:
                    error(call, 405, "method_not_allowed", "Method not allowed");
                    return;
            }
        }
        String docId = path.get(1);
        if (path.size() == 2 && docId.equals("_all_docs")) {
            if (db == null) { error(call, 404, "not_found", "Database does not exist."); return; }
            boolean withDocs = "true".equals(call.queryParam("include_docs"));
            List<Object> rows = new ArrayList<>();
            for (Document doc : db.values()) {
                rows.add(Json.map("id", doc.id, "key", doc.id, "value", Json.map("rev", doc.rev),
                        "doc", withDocs ? documentJson(doc, false) : null));
            }
            call.send(200, Json.map("total_rows", db.size(), "offset", 0, "rows", rows));
            return;
        }
        if (path.size() == 2 && docId.equals("_bulk_docs")) {
            if (!m.equals("POST")) { error(call, 405, "method_not_allowed", "Only POST is allowed"); return; }
            bulkDocs(call, database(name), call.json());
            return;
        }
        Document doc = db == null ? null : db.get(docId);
        if (path.size() == 2) {
            switch (m) {
                case "PUT":
                    save(call, database(name), docId, call.json());
                    return;
                case "GET":
                    if (doc == null) { error(call, 404, "not_found", "missing"); return; }
                    call.send(200, documentJson(doc, "true".equals(call.queryParam("attachments"))));
                    return;
                case "DELETE":
                    if (doc == null) { error(call, 404, "not_found", "missing"); return; }
                    db.remove(docId);
                    call.send(200, Json.map("ok", true, "id", docId, "rev", doc.rev));
                    return;
                default:
                    error(call, 405, "method_not_allowed", "Method not allowed");
                    return;
            }
        }
        String attachment = String.join("/", path.subList(2, path.size()));
        switch (m) {
            case "PUT":
                Map<String, Document> target = database(name);
                if (doc == null) {
                    doc = new Document();
                    doc.id = docId;
                    doc.body = new JsonObject();
                    target.put(docId, doc);
                }
                String type = call.header("Content-Type");
                doc.attachments.put(attachment, new Store.StoredFile(
                        type == null ? "application/octet-stream" : type, call.body()));
                bump(doc);
                call.send(201, Json.map("ok", true, "id", doc.id, "rev", doc.rev));
                return;
            case "GET":
                Store.StoredFile file = doc == null ? null : doc.attachments.get(attachment);
                if (file == null) { error(call, 404, "not_found", "Document is missing attachment"); return; }
                call.sendBytes(200, file.contentType, file.bytes);
                return;
            case "DELETE":
                if (doc == null || doc.attachments.remove(attachment) == null) {
                    error(call, 404, "not_found", "Document is missing attachment");
                    return;
                }
                bump(doc);
                call.send(200, Json.map("ok", true, "id", doc.id, "rev", doc.rev));
                return;
            default:
                error(call, 405, "method_not_allowed", "Method not allowed");
        }
    }

    private Map<String, Document> database(String name) {
        return databases.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    /** Stores the body; inline attachments with data are decoded, stubs keep what is already stored. */
    private void save(HttpCall call, Map<String, Document> db, String id, JsonObject body) throws IOException {
        boolean created = !db.containsKey(id);
        Document doc;
        try {
            doc = put(db, id, body);
        } catch (IllegalArgumentException e) {
            error(call, 400, "bad_request", e.getMessage());
            return;
        }
        call.send(created ? 201 : 200, Json.map("ok", true, "id", doc.id, "rev", doc.rev));
    }

    /**
     * POST _bulk_docs: each document is stored as a PUT would store it, a "_deleted" one is removed.
     * With new_edits false (replication) each keeps the _rev it carries and the answer lists no results.
     */
    private void bulkDocs(HttpCall call, Map<String, Document> db, JsonObject body) throws IOException {
        JsonElement docs = body.get("docs");
        if (docs == null || !docs.isJsonArray()) {
            error(call, 400, "bad_request", "POST body must include `docs` parameter.");
            return;
        }
        boolean newEdits = Json.bool(body, "new_edits", true);
        List<Object> results = new ArrayList<>();
        for (JsonElement element : docs.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                error(call, 400, "bad_request", "Document must be a JSON object");
                return;
            }
            JsonObject json = element.getAsJsonObject();
            String id = Json.str(json, "_id");
            if (id == null || id.isEmpty()) id = store.newToken(16);
            String rev = Json.str(json, "_rev");
            if (Json.bool(json, "_deleted", false)) {
                db.remove(id);
                if (newEdits) results.add(Json.map("ok", true, "id", id, "rev", rev));
                continue;
            }
            Document doc;
            try {
                doc = put(db, id, json);
            } catch (IllegalArgumentException e) {
                error(call, 400, "bad_request", e.getMessage());
                return;
            }
            if (!newEdits && rev != null && rev.matches("\\d+-.+")) {
                doc.rev = rev;
                doc.generation = Integer.parseInt(rev.substring(0, rev.indexOf('-')));
            }
            if (newEdits) results.add(Json.map("ok", true, "id", doc.id, "rev", doc.rev));
        }
        call.send(201, results);
    }

    /** Stores the body under id as the document's next revision; throws on undecodable attachment data. */
    private Document put(Map<String, Document> db, String id, JsonObject body) {
        JsonObject copy = body.deepCopy();
        copy.remove("_id");
        copy.remove("_rev");
        JsonElement inline = copy.remove("_attachments");
        Map<String, Store.StoredFile> decoded = new LinkedHashMap<>();
        if (inline != null && inline.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : inline.getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonObject()) continue;
                JsonObject meta = entry.getValue().getAsJsonObject();
                String data = Json.str(meta, "data");
                if (data == null) continue;
                try {
                    decoded.put(entry.getKey(), new Store.StoredFile(
                            Json.str(meta, "content_type", "application/octet-stream"),
                            Base64.getMimeDecoder().decode(data)));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Invalid attachment data for " + entry.getKey(), e);
                }
            }
        }
        Document doc = db.get(id);
        if (doc == null) {
            doc = new Document();
            doc.id = id;
            db.put(id, doc);
        }
        doc.attachments.putAll(decoded);
        doc.body = copy;
        bump(doc);
        return doc;
    }

    private void bump(Document doc) {
        doc.generation++;
        doc.rev = doc.generation + "-" + store.newToken(16);
    }

    private static JsonObject documentJson(Document doc, boolean withData) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", doc.id);
        json.addProperty("_rev", doc.rev);
        for (Map.Entry<String, JsonElement> entry : doc.body.entrySet()) {
            json.add(entry.getKey(), entry.getValue());
        }
        if (!doc.attachments.isEmpty()) {
            JsonObject attachments = new JsonObject();
            for (Map.Entry<String, Store.StoredFile> entry : doc.attachments.entrySet()) {
                JsonObject meta = new JsonObject();
                meta.addProperty("content_type", entry.getValue().contentType);
                meta.addProperty("length", entry.getValue().bytes.length);
                if (withData) {
                    meta.addProperty("data", Base64.getEncoder().encodeToString(entry.getValue().bytes));
                } else {
                    meta.addProperty("stub", true);
                }
                attachments.add(entry.getKey(), meta);
            }
            json.add("_attachments", attachments);
        }
        return json;
    }

    private static void error(HttpCall call, int status, String error, String reason) throws IOException {
        call.send(status, Json.map("error", error, "reason", reason));
    }
}
