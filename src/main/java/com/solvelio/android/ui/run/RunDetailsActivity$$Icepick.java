/*
 * Saves the activity's run field into a Bundle and reads it back, passing the value through
 * RunBundler under the key "run", which the helper prefixes with this class's name.
 */
package com.solvelio.android.ui.run;

import android.os.Bundle;

import com.solvelio.android.event.RunBundler;
import com.solvelio.android.model.Run;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class RunDetailsActivity$$Icepick<T extends RunDetailsActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H;

  static {
    BUNDLERS.put("run", new RunBundler());
    H = new Injector.Helper("com.solvelio.android.ui.run.RunDetailsActivity$$Icepick.", BUNDLERS);
  }

  @Override public void restore(T target, Bundle state) {
    // A null bundle means no saved state, so run keeps whatever value it already has.
    if (state == null) return;
    target.run = H.getWithBundler(state, "run");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putWithBundler(state, "run", target.run);
  }
}
