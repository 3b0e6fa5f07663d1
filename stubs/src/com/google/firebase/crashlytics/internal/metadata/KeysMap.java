// Stand-in for Firebase Crashlytics internals (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.metadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Custom keys, at most maxEntries of them; keys and values are trimmed and cut to
 * maxEntryLength characters (e.g. with 1024, a 2000-character value keeps its first 1024).
 */
public class KeysMap {
    private final Map<String, String> keys = new HashMap<>();
    private final int maxEntries;
    private final int maxEntryLength;

    public KeysMap(int maxEntries, int maxEntryLength) {
        this.maxEntries = maxEntries;
        this.maxEntryLength = maxEntryLength;
    }

    public static String sanitizeString(String input, int maxLength) {
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();
        return trimmed.length() > maxLength ? trimmed.substring(0, maxLength) : trimmed;
    }

    public synchronized Map<String, String> getKeys() {
        return Collections.unmodifiableMap(new HashMap<>(keys));
    }

    /** Sets a key; false when nothing changed or the map is full. A null key throws. */
    public synchronized boolean setKey(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("Custom attribute key must not be null.");
        }
        String k = sanitizeString(key, maxEntryLength);
        String v = sanitizeString(value, maxEntryLength);
        // A full map drops the key silently here; the real KeysMap logs a warning.
        if (keys.size() >= maxEntries && !keys.containsKey(k)) {
            return false;
        }
        return !java.util.Objects.equals(keys.put(k, v), v) || !keys.containsKey(k);
    }

    public synchronized void setKeys(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            setKey(entry.getKey(), entry.getValue());
        }
    }
}
