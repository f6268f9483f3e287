// Small replacement for cloudant-sync (not served by Maven Central): thrown when
// no live document has the given id.
package com.cloudant.sync.documentstore;

public class DocumentNotFoundException extends DocumentException {

    public DocumentNotFoundException(String message) {
        super(message);
    }

    public DocumentNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
