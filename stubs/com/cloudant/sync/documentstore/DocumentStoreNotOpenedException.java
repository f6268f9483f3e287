// Small replacement for cloudant-sync (not served by Maven Central): thrown when
// the document store's folder could not be created.
package com.cloudant.sync.documentstore;

public class DocumentStoreNotOpenedException extends Exception {

    public DocumentStoreNotOpenedException(String message) {
        super(message);
    }

    public DocumentStoreNotOpenedException(String message, Throwable cause) {
        super(message, cause);
    }
}
