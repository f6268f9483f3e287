/*
 * Wraps the progress on put and unwraps it on get; a null progress is stored as null and read back
 * as null.
 */
package com.solvelio.android.event;

import android.os.Bundle;

import com.solvelio.android.model.UserEventProgress;
import com.solvelio.android.model.UserEventProgress$$Parcelable;

import icepick.Bundler;

/**
 * Keeps a UserEventProgress in instance state through its UserEventProgress$$Parcelable wrapper.
 */
public class UserEventProgressBundler implements Bundler<UserEventProgress> {
    @Override
    public void put(String key, UserEventProgress value, Bundle bundle) {
        bundle.putParcelable(key, value == null ? null : new UserEventProgress$$Parcelable(value));
    }

    @Override
    public UserEventProgress get(String key, Bundle bundle) {
        UserEventProgress$$Parcelable wrapper = bundle.getParcelable(key);
        // A key never written also yields null, so a restore before any save returns null rather
        // than failing.
        return wrapper == null ? null : wrapper.getParcel();
    }
}
