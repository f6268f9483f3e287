// Small replacement for the icepick library (not served by Maven Central): writes a value that
// is no Bundle type by itself into a Bundle under a key, and reads it back.
package icepick;

import android.os.Bundle;

public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
