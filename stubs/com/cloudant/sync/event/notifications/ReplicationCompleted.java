// Small replacement for cloudant-sync (not served by Maven Central): posted when a replication
// has finished.
package com.cloudant.sync.event.notifications;

import com.cloudant.sync.replication.Replicator;

public class ReplicationCompleted {
    public final Replicator replicator;
    public final int documentsReplicated;

    public ReplicationCompleted(Replicator replicator, int documentsReplicated) {
        this.replicator = replicator;
        this.documentsReplicated = documentsReplicated;
    }
}
