package com.solvelio.android.event;

import android.os.Bundle;

import com.solvelio.android.model.Share$$Parcelable;

import icepick.Bundler;

/**
 * Keeps a ShareEvent in instance state by storing its share through the Share$$Parcelable wrapper.
 * An event without a share comes back as null.
 */
public class ShareEventBundler implements Bundler<ShareEvent> {
    @Override
    public void put(String key, ShareEvent value, Bundle bundle) {
        // A null event and an event without a share both store null. After a restore, neither
        // comes back as an event.
        bundle.putParcelable(key, value == null || value.currentShare == null ? null : new Share$$Parcelable(value.currentShare));
    }

    @Override
    public ShareEvent get(String key, Bundle bundle) {
        Share$$Parcelable wrapper = bundle.getParcelable(key);
        // Restore builds a new ShareEvent around the share, not the instance that was put.
        return wrapper == null ? null : new ShareEvent(wrapper.getParcel());
    }
}
