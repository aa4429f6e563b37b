/*
 * Stand-in for the Firebase Crashlytics SDK, which Maven Central does not serve. This is not the
 * vendor's code: it is written from the project's calls (AstraTesterFeedback) and has only the
 * members the project uses.
 */
package com.google.firebase.crashlytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Custom keys that belong to one recorded exception; values are kept as text. */
public final class CustomKeysAndValues {
    final Map<String, String> keysAndValues;

    private CustomKeysAndValues(Map<String, String> keysAndValues) {
        this.keysAndValues = Collections.unmodifiableMap(new LinkedHashMap<>(keysAndValues));
    }

    public static class Builder {
        private final Map<String, String> keysAndValues = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            keysAndValues.put(key, value);
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            return putString(key, Boolean.toString(value));
        }

        public Builder putInt(String key, int value) {
            return putString(key, Integer.toString(value));
        }

        public Builder putLong(String key, long value) {
            return putString(key, Long.toString(value));
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(keysAndValues);
        }
    }
}
