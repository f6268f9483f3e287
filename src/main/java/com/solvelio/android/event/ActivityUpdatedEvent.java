package com.solvelio.android.event;

import com.solvelio.android.model.Run;

/**
 * Posted sticky when a run was synced, changed or deleted, so that the run history can update or
 * remove its row. isDeleted tells which of the two applies.
 */
public class ActivityUpdatedEvent {
    public final Run run;
    /**
     * True means remove the run's row. False means update it.
     */
    public final boolean isDeleted;

    public ActivityUpdatedEvent(Run run, boolean isDeleted) {
        this.run = run;
        this.isDeleted = isDeleted;
    }
}
