// Small replacement for cloudant-sync (not served by Maven Central): a document store kept in a
// folder on disk; one instance per folder.
package com.cloudant.sync.documentstore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DocumentStore {
    private static final Map<File, DocumentStore> OPEN = new HashMap<>();

    private final File location;
    private final Database database;

    private DocumentStore(File location) throws DocumentStoreNotOpenedException {
        this.location = location;
        this.database = new Database(location);
    }

    public static synchronized DocumentStore getInstance(File location) throws DocumentStoreNotOpenedException {
        File key = location.getAbsoluteFile();
        DocumentStore store = OPEN.get(key);
        if (store == null) {
            store = new DocumentStore(key);
            OPEN.put(key, store);
        }
        return store;
    }

    public Database database() {
        return database;
    }

    /** The store's folder. */
    public File getLocation() {
        return location;
    }
}
