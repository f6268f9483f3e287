// Small replacement for cloudant-sync (not served by Maven Central): thrown when
// the revision given is not the document's current one, or the id is taken.
package com.cloudant.sync.documentstore;

public class ConflictException extends DocumentException {

    public ConflictException(String message) {
        super(message);
    }

    public ConflictException(String message, Throwable cause) {
        super(message, cause);
    }
}
