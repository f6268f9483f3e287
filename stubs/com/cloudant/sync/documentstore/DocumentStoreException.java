// Small replacement for cloudant-sync (not served by Maven Central): thrown when
// the document store's files could not be read or written.
package com.cloudant.sync.documentstore;

public class DocumentStoreException extends Exception {

    public DocumentStoreException(String message) {
        super(message);
    }

    public DocumentStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
