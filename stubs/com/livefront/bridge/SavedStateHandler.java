// Small replacement for com.livefront:bridge (not served by Maven Central): the app's hook that
// does the actual saving and restoring of an object's state into a Bundle.
package com.livefront.bridge;

import android.os.Bundle;

public interface SavedStateHandler {
    void saveInstanceState(Object target, Bundle state);

    void restoreInstanceState(Object target, Bundle state);
}
