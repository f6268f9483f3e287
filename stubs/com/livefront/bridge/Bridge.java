// Small replacement for com.livefront:bridge (not served by Maven Central): hands save and
// restore to the SavedStateHandler given to initialize. This stand-in keeps the state in the
// Bundle itself and holds nothing outside it, so clear has nothing to release.
package com.livefront.bridge;

import android.content.Context;
import android.os.Bundle;

public final class Bridge {
    private static SavedStateHandler handler;

    private Bridge() {
    }

    public static void initialize(Context context, SavedStateHandler savedStateHandler) {
        handler = savedStateHandler;
    }

    public static void saveInstanceState(Object target, Bundle state) {
        handler().saveInstanceState(target, state);
    }

    /** A null state is a fresh start: there is nothing to restore. */
    public static void restoreInstanceState(Object target, Bundle state) {
        if (state != null) {
            handler().restoreInstanceState(target, state);
        }
    }

    public static void clear(Object target) {
    }

    private static SavedStateHandler handler() {
        if (handler == null) {
            throw new IllegalStateException("Bridge.initialize must be called first");
        }
        return handler;
    }
}
