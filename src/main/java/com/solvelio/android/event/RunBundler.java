/*
 * Wraps the Run on put and unwraps it on get, so a null Run is stored as null and comes back as
 * null.
 */
package com.solvelio.android.event;

import android.os.Bundle;

import com.solvelio.android.model.Run;
import com.solvelio.android.model.Run$$Parcelable;

import icepick.Bundler;

/**
 * Keeps a Run in instance state through its Run$$Parcelable wrapper.
 */
public class RunBundler implements Bundler<Run> {
    @Override
    public void put(String key, Run value, Bundle bundle) {
        bundle.putParcelable(key, value == null ? null : new Run$$Parcelable(value));
    }

    @Override
    public Run get(String key, Bundle bundle) {
        Run$$Parcelable wrapper = bundle.getParcelable(key);
        // A key never written also gives null here.
        return wrapper == null ? null : wrapper.getParcel();
    }
}
