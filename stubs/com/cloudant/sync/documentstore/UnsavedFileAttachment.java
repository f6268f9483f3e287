// Small replacement for cloudant-sync (not served by Maven Central): an attachment read from a
// file; the document store copies the file when the revision holding it is saved.
package com.cloudant.sync.documentstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UnsavedFileAttachment extends Attachment {
    private final File file;

    public UnsavedFileAttachment(File file, String type) {
        super(type);
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public long getLength() {
        return file.length();
    }
}
