// Small replacement for cloudant-sync (not served by Maven Central): a file attached to a
// document, with its content type.
package com.cloudant.sync.documentstore;

import java.io.IOException;
import java.io.InputStream;

public abstract class Attachment {
    public final String type;

    protected Attachment(String type) {
        this.type = type;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract long getLength();
}
