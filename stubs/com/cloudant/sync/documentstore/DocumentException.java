// Small replacement for cloudant-sync (not served by Maven Central): thrown when
// a document could not be created, read, updated or deleted.
package com.cloudant.sync.documentstore;

public class DocumentException extends Exception {

    public DocumentException(String message) {
        super(message);
    }

    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
