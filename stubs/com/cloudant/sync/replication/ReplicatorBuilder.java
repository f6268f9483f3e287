// Small replacement for cloudant-sync (not served by Maven Central): builds a push replicator
// (local DocumentStore to remote database URI) or a pull replicator (the other way).
package com.cloudant.sync.replication;

import com.cloudant.sync.documentstore.DocumentStore;

import java.net.URI;

public final class ReplicatorBuilder {

    private ReplicatorBuilder() {
    }

    public static Push push() {
        return new Push();
    }

    public static Pull pull() {
        return new Pull();
    }

    public static class Push {
        private DocumentStore source;
        private URI target;

        public Push from(DocumentStore source) {
            this.source = source;
            return this;
        }

        public Push to(URI target) {
            this.target = target;
            return this;
        }

        public Replicator build() {
            return new Replicator(source, target, true);
        }
    }

    public static class Pull {
        private URI source;
        private DocumentStore target;

        public Pull from(URI source) {
            this.source = source;
            return this;
        }

        public Pull to(DocumentStore target) {
            this.target = target;
            return this;
        }

        public Replicator build() {
            return new Replicator(target, source, false);
        }
    }
}
