/*
 * Saves and restores the four @State fields of RunActivity2 in a Bundle through Icepick's Injector
 * helper H, which was built with this class's name as its key prefix. save lets the parent
 * injector write first and then stores runType, runTypeName, runTime and runDistance. restore
 * reads those four back before handing the bundle to the parent. A null bundle leaves the target
 * untouched.
 */
package com.solvelio.android.ui.run;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class RunActivity2$$Icepick<T extends com.solvelio.android.ui.run.RunActivity2> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.solvelio.android.ui.run.RunActivity2$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.runType = H.getInt(state, "runType");
    target.runTypeName = H.getString(state, "runTypeName");
    target.runTime = H.getInt(state, "runTime");
    target.runDistance = H.getInt(state, "runDistance");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "runType", target.runType);
    H.putString(state, "runTypeName", target.runTypeName);
    H.putInt(state, "runTime", target.runTime);
    H.putInt(state, "runDistance", target.runDistance);
  }
}
