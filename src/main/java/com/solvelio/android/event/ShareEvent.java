package com.solvelio.android.event;

import com.solvelio.android.model.Share;

/**
 * Posted sticky to carry the share being composed through the share screens.
 */
public class ShareEvent {
    /**
     * Not final, so screens can replace the share that the posted event holds.
     */
    public Share currentShare;

    public ShareEvent(Share currentShare) {
        this.currentShare = currentShare;
    }
}
