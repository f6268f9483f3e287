// Small replacement for cloudant-sync (not served by Maven Central): the documents of a
// DocumentStore. Each document is one JSON file under docs/ holding its current revision (id,
// revision, deleted flag, change number, body, attachment list); attachment contents are copied
// into files under attachments/. A deleted document stays as a tombstone so that push
// replication can send the deletion.
package com.cloudant.sync.documentstore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Each document here keeps only its current revision in one JSON file, so earlier revisions and
 * conflicting branches are not kept. This differs from cloudant-sync, which stores a revision tree
 * for each document in SQLite.
 */
public class Database {
    private final File docsDir;
    private final File attachmentsDir;
    private long lastSequence;

    Database(File location) throws DocumentStoreNotOpenedException {
        docsDir = new File(location, "docs");
        attachmentsDir = new File(location, "attachments");
        if (!(docsDir.isDirectory() || docsDir.mkdirs()) || !(attachmentsDir.isDirectory() || attachmentsDir.mkdirs())) {
            throw new DocumentStoreNotOpenedException("Cannot create the document store at " + location);
        }
        try {
            for (DocumentRevision revision : loadAll()) {
                lastSequence = Math.max(lastSequence, revision.getSequence());
            }
        } catch (DocumentStoreException e) {
            throw new DocumentStoreNotOpenedException("Cannot read the document store at " + location, e);
        }
    }

    /** Saves a new document; a revision without an id gets a new one. */
    public synchronized DocumentRevision create(DocumentRevision revision) throws DocumentException, DocumentStoreException {
        String id = revision.getId() != null ? revision.getId() : UUID.randomUUID().toString().replace("-", "");
        DocumentRevision current = load(id);
        if (current != null && !current.isDeleted()) {
            throw new ConflictException("Document " + id + " already exists");
        }
        return write(id, current, revision.getBody(), revision.getAttachments(), false);
    }

    /** Saves the revision's body and attachments as the next revision of its document. */
    public synchronized DocumentRevision update(DocumentRevision revision) throws DocumentException, DocumentStoreException {
        DocumentRevision current = current(revision);
        return write(current.getId(), current, revision.getBody(), revision.getAttachments(), false);
    }

    public synchronized DocumentRevision delete(DocumentRevision revision) throws DocumentException, DocumentStoreException {
        DocumentRevision current = current(revision);
        return write(current.getId(), current, null, new HashMap<String, Attachment>(), true);
    }

    /** Live documents in the order they were last written, newest first when descending. */
    public synchronized List<DocumentRevision> read(int offset, int limit, boolean descending) throws DocumentStoreException {
        List<DocumentRevision> live = new ArrayList<>();
        for (DocumentRevision revision : changes(0)) {
            if (!revision.isDeleted()) {
                live.add(revision);
            }
        }
        if (descending) {
            Collections.reverse(live);
        }
        int from = Math.min(Math.max(offset, 0), live.size());
        return new ArrayList<>(live.subList(from, Math.min(live.size(), from + Math.max(limit, 0))));
    }

    public synchronized int getDocumentCount() throws DocumentStoreException {
        int count = 0;
        for (DocumentRevision revision : loadAll()) {
            if (!revision.isDeleted()) {
                count++;
            }
        }
        return count;
    }

    /** Current revisions, deleted ones included, written after change number since, oldest first. */
    public synchronized List<DocumentRevision> changes(long since) throws DocumentStoreException {
        List<DocumentRevision> changed = new ArrayList<>();
        for (DocumentRevision revision : loadAll()) {
            if (revision.getSequence() > since) {
                changed.add(revision);
            }
        }
        Collections.sort(changed, new Comparator<DocumentRevision>() {
            @Override
            public int compare(DocumentRevision a, DocumentRevision b) {
                return Long.compare(a.getSequence(), b.getSequence());
            }
        });
        return changed;
    }

    private DocumentRevision current(DocumentRevision revision) throws DocumentException, DocumentStoreException {
        DocumentRevision current = revision.getId() == null ? null : load(revision.getId());
        if (current == null || current.isDeleted()) {
            throw new DocumentNotFoundException("No document " + revision.getId());
        }
        if (!current.getRevision().equals(revision.getRevision())) {
            throw new ConflictException("Revision " + revision.getRevision() + " of " + revision.getId()
                    + " is not the current one (" + current.getRevision() + ")");
        }
        return current;
    }

    private DocumentRevision write(String id, DocumentRevision previous, DocumentBody body,
                                   Map<String, Attachment> attachments, boolean deleted) throws DocumentStoreException {
        JsonObject bodyJson = body == null ? new JsonObject() : body.json();
        Map<String, Attachment> saved = new HashMap<>();
        JsonObject attachmentsJson = new JsonObject();
        for (Map.Entry<String, Attachment> entry : attachments.entrySet()) {
            StoredAttachment attachment = store(entry.getValue());
            saved.put(entry.getKey(), attachment);
            JsonObject meta = new JsonObject();
            meta.addProperty("content_type", attachment.type);
            meta.addProperty("length", attachment.getLength());
            meta.addProperty("file", attachment.file.getName());
            attachmentsJson.add(entry.getKey(), meta);
        }
        int generation = previous == null ? 1 : Integer.parseInt(previous.getRevision().split("-")[0]) + 1;
        String revision = generation + "-" + md5((previous == null ? "" : previous.getRevision())
                + bodyJson + attachmentsJson + deleted);
        long sequence = lastSequence + 1;

        JsonObject doc = new JsonObject();
        doc.addProperty("_id", id);
        doc.addProperty("_rev", revision);
        doc.addProperty("_deleted", deleted);
        doc.addProperty("seq", sequence);
        doc.add("body", bodyJson);
        doc.add("attachments", attachmentsJson);
        File file = docFile(id);
        File temp = new File(docsDir, file.getName() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            writer.write(doc.toString());
        } catch (IOException e) {
            throw new DocumentStoreException("Cannot write document " + id, e);
        }
        if (!temp.renameTo(file)) {
            throw new DocumentStoreException("Cannot write document " + id);
        }
        lastSequence = sequence;

        // Attachment files that the new revision no longer holds are dropped.
        if (previous != null) {
            Set<File> kept = new HashSet<>();
            for (Attachment attachment : saved.values()) {
                kept.add(((StoredAttachment) attachment).file);
            }
            for (Attachment attachment : previous.getAttachments().values()) {
                if (!kept.contains(((StoredAttachment) attachment).file)) {
                    ((StoredAttachment) attachment).file.delete();
                }
            }
        }
        return new DocumentRevision(id, revision, new DocumentBody(bodyJson), saved, deleted, sequence);
    }

    /** An attachment of this store is kept as it is; any other is copied into the store. */
    private StoredAttachment store(Attachment attachment) throws DocumentStoreException {
        if (attachment instanceof StoredAttachment
                && attachmentsDir.equals(((StoredAttachment) attachment).file.getParentFile())) {
            return (StoredAttachment) attachment;
        }
        File file = new File(attachmentsDir, UUID.randomUUID().toString());
        try (InputStream in = attachment.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            file.delete();
            throw new DocumentStoreException("Cannot store attachment", e);
        }
        return new StoredAttachment(file, attachment.type);
    }

    private List<DocumentRevision> loadAll() throws DocumentStoreException {
        List<DocumentRevision> revisions = new ArrayList<>();
        File[] files = docsDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".json")) {
                    revisions.add(load(file));
                }
            }
        }
        return revisions;
    }

    private DocumentRevision load(String id) throws DocumentStoreException {
        File file = docFile(id);
        return file.exists() ? load(file) : null;
    }

    private DocumentRevision load(File file) throws DocumentStoreException {
        JsonObject doc;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            doc = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new DocumentStoreException("Cannot read " + file, e);
        }
        Map<String, Attachment> attachments = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : doc.getAsJsonObject("attachments").entrySet()) {
            JsonObject meta = entry.getValue().getAsJsonObject();
            attachments.put(entry.getKey(), new StoredAttachment(
                    new File(attachmentsDir, meta.get("file").getAsString()), meta.get("content_type").getAsString()));
        }
        return new DocumentRevision(doc.get("_id").getAsString(), doc.get("_rev").getAsString(),
                new DocumentBody(doc.getAsJsonObject("body")), attachments,
                doc.get("_deleted").getAsBoolean(), doc.get("seq").getAsLong());
    }

    private File docFile(String id) {
        try {
            return new File(docsDir, URLEncoder.encode(id, "UTF-8") + ".json");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An attachment whose contents the store holds in one of its files. */
    private static class StoredAttachment extends Attachment {
        private final File file;

        StoredAttachment(File file, String type) {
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
}
