/*
 * Saves the height and weight ints of an EditProfileActivity into a Bundle and reads them back, so
 * the picker choices survive when the activity is recreated.
 */
package com.solvelio.android.ui.main.activity;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class EditProfileActivity$$Icepick<T extends EditProfileActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.solvelio.android.ui.main.activity.EditProfileActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is no saved state, so nothing is restored and the superclass
    // restore is skipped too.
    if (state == null) return;
    target.height = H.getInt(state, "height");
    target.weight = H.getInt(state, "weight");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "height", target.height);
    H.putInt(state, "weight", target.weight);
  }
}
