/*
 * Saves and restores the activity's currentUser field through a Bundle, using a
 * UserEventProgressBundler registered under the "currentUser" key and reached through a helper
 * that holds the bundler map. restore returns at once on a null state, and both methods chain to
 * the superclass so inherited saved fields are handled too.
 */
package com.solvelio.android.ui.event.activity;

import android.os.Bundle;

import com.solvelio.android.event.UserEventProgressBundler;
import com.solvelio.android.model.UserEventProgress;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class EventProgressActivity$$Icepick<T extends EventProgressActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H;
  static {
    BUNDLERS.put("currentUser", new UserEventProgressBundler());
    H = new Injector.Helper("com.solvelio.android.ui.event.activity.EventProgressActivity$$Icepick.", BUNDLERS);
  }

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.currentUser = (UserEventProgress) H.getWithBundler(state, "currentUser");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putWithBundler(state, "currentUser", target.currentUser);
  }
}
