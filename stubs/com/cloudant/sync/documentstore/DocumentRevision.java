// Small replacement for cloudant-sync (not served by Maven Central): one revision of a document:
// id, revision id, JSON body, attachments by name, and whether it deletes the document.
package com.cloudant.sync.documentstore;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class DocumentRevision {
    private final String id;
    private final String revision;
    private final boolean deleted;
    private final long sequence;
    private final Map<String, Attachment> attachments;
    private DocumentBody body;

    /** A new document; its id is made when the store creates it. */
    public DocumentRevision() {
        this(null, null, new DocumentBody(new JsonObject()), new HashMap<String, Attachment>(), false, 0);
    }

    DocumentRevision(String id, String revision, DocumentBody body, Map<String, Attachment> attachments,
                     boolean deleted, long sequence) {
        this.id = id;
        this.revision = revision;
        this.body = body;
        this.attachments = attachments;
        this.deleted = deleted;
        this.sequence = sequence;
    }

    public String getId() {
        return id;
    }

    public String getRevision() {
        return revision;
    }

    public DocumentBody getBody() {
        return body;
    }

    public void setBody(DocumentBody body) {
        this.body = body;
    }

    /** Changes to this map are saved with the next update of this revision. */
    public Map<String, Attachment> getAttachments() {
        return attachments;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** The store's change number of this revision, increasing with every write. */
    public long getSequence() {
        return sequence;
    }
}
