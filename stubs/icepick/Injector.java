// Small replacement for the icepick library (not served by Maven Central): the base class of the
// project's $$Icepick classes and the Helper they read and write Bundle entries with.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.Map;

public class Injector {

    /** Base of a class's $$Icepick injector; this level has no fields of its own to save. */
    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /** Reads and writes entries under baseKey + field name, custom types through their Bundler. */
    public static class Helper {
        private final String baseKey;
        private final Map<String, Bundler<?>> bundlers;

        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
            this.bundlers = bundlers;
        }

        public int getInt(Bundle state, String key) {
            return state.getInt(baseKey + key);
        }

        public void putInt(Bundle state, String key, int value) {
            state.putInt(baseKey + key, value);
        }

        public String getString(Bundle state, String key) {
            return state.getString(baseKey + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(baseKey + key, value);
        }

        public <T extends Parcelable> T getParcelable(Bundle state, String key) {
            return state.getParcelable(baseKey + key);
        }

        public void putParcelable(Bundle state, String key, Parcelable value) {
            state.putParcelable(baseKey + key, value);
        }

        @SuppressWarnings("unchecked")
        public <T> T getWithBundler(Bundle state, String key) {
            return ((Bundler<T>) bundler(key)).get(baseKey + key, state);
        }

        /** A null value writes nothing, so the bundler only ever sees real values. */
        @SuppressWarnings("unchecked")
        public <T> void putWithBundler(Bundle state, String key, T value) {
            if (value != null) {
                ((Bundler<T>) bundler(key)).put(baseKey + key, value, state);
            }
        }

        private Bundler<?> bundler(String key) {
            Bundler<?> bundler = bundlers.get(key);
            if (bundler == null) {
                throw new IllegalStateException("No Bundler registered for " + baseKey + key);
            }
            return bundler;
        }
    }
}
