/*
 * Saves and restores three SelectShareActivity fields in a Bundle, each under its field name: the
 * photo path as a String, the photo Uri as a Parcelable, and shareEvent through ShareEventBundler.
 * save calls the parent first. restore does nothing when the state is null and calls the parent
 * last.
 */
package com.solvelio.android.ui.share;

import android.net.Uri;
import android.os.Bundle;

import com.solvelio.android.event.ShareEvent;
import com.solvelio.android.event.ShareEventBundler;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SelectShareActivity$$Icepick<T extends SelectShareActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H;
  static {
    // The key given to the bundler must match the "shareEvent" key used by putWithBundler and
    // getWithBundler below.
    BUNDLERS.put("shareEvent", new ShareEventBundler());
    H = new Injector.Helper("com.solvelio.android.ui.share.SelectShareActivity$$Icepick.", BUNDLERS);
  }

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mCurrentPhotoPath = H.getString(state, "mCurrentPhotoPath");
    target.currentPhotoURI = H.getParcelable(state, "currentPhotoURI");
    target.shareEvent = H.getWithBundler(state, "shareEvent");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mCurrentPhotoPath", target.mCurrentPhotoPath);
    H.putParcelable(state, "currentPhotoURI", target.currentPhotoURI);
    H.putWithBundler(state, "shareEvent", target.shareEvent);
  }
}
