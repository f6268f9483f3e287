// Small replacement for cloudant-sync (not served by Maven Central): makes a JSON document body.
package com.cloudant.sync.documentstore;

import com.google.gson.JsonObject;

import java.util.Map;

public final class DocumentBodyFactory {

    private DocumentBodyFactory() {
    }

    public static DocumentBody create(Map<String, ?> map) {
        return new DocumentBody((JsonObject) DocumentBody.toJson(map));
    }
}
