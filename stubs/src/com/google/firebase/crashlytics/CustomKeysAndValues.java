// Stand-in for Firebase Crashlytics CustomKeysAndValues (not served): only the members the app calls.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

/** Keys and values given with one recorded exception, e.g. {"kind": "embed"}. */
public final class CustomKeysAndValues {
    final Map<String, String> keysAndValues;

    public CustomKeysAndValues(Builder builder) {
        this.keysAndValues = new HashMap<>(builder.keysAndValues);
    }

    public static final class Builder {
        private final Map<String, String> keysAndValues = new HashMap<>();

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

        public Builder putFloat(String key, float value) {
            return putString(key, Float.toString(value));
        }

        public Builder putDouble(String key, double value) {
            return putString(key, Double.toString(value));
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(this);
        }
    }
}
