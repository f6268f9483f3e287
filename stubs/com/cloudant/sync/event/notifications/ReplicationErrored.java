// Small replacement for cloudant-sync (not served by Maven Central): posted when a replication
// stopped on an error.
package com.cloudant.sync.event.notifications;

import com.cloudant.sync.replication.Replicator;

public class ReplicationErrored {
    public final Replicator replicator;
    public final Throwable errorInfo;

    public ReplicationErrored(Replicator replicator, Throwable errorInfo) {
        this.replicator = replicator;
        this.errorInfo = errorInfo;
    }
}
