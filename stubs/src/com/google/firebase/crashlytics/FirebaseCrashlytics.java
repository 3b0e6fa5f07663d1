// Stand-in for Firebase Crashlytics (not served): only the members the app calls.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps custom keys in a map and recorded non-fatal exceptions in a list, in memory. Nothing is
 * sent anywhere; each recorded exception is also logged under the tag "FirebaseCrashlytics".
 */
public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();
    private final List<Map<String, String>> recordedKeys = new ArrayList<>();

    FirebaseCrashlytics() {
    }

    /**
     * Created on first call without any FirebaseApp; the real getInstance takes it from the
     * default FirebaseApp and throws IllegalStateException when that app is not initialized.
     */
    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCustomKey(String key, String value) {
        if (key == null) {
            Log.e("FirebaseCrashlytics", "Attempting to set custom attribute with null key, ignoring.");
            return;
        }
        synchronized (customKeys) {
            customKeys.put(key, value);
        }
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, Boolean.toString(value));
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, Integer.toString(value));
    }

    public void setCustomKey(String key, long value) {
        setCustomKey(key, Long.toString(value));
    }

    public void setCustomKey(String key, float value) {
        setCustomKey(key, Float.toString(value));
    }

    public void setCustomKey(String key, double value) {
        setCustomKey(key, Double.toString(value));
    }

    public void setCustomKeys(CustomKeysAndValues keysAndValues) {
        synchronized (customKeys) {
            customKeys.putAll(keysAndValues.keysAndValues);
        }
    }

    public void recordException(Throwable throwable) {
        recordException(throwable, new CustomKeysAndValues.Builder().build());
    }

    /** Records a non-fatal; the extra keys belong to this event only, e.g. {"kind": "embed"}. */
    public void recordException(Throwable throwable, CustomKeysAndValues keysAndValues) {
        if (throwable == null) {
            Log.w("FirebaseCrashlytics", "A null value was passed to recordException. Ignoring.");
            return;
        }
        Map<String, String> keys;
        synchronized (customKeys) {
            keys = new LinkedHashMap<>(customKeys);
        }
        keys.putAll(keysAndValues.keysAndValues);
        synchronized (recordedExceptions) {
            recordedExceptions.add(throwable);
            recordedKeys.add(keys);
        }
        Log.w("FirebaseCrashlytics", "Non-fatal recorded " + keys, throwable);
    }

    /** The custom keys set so far (a copy). */
    public Map<String, String> getCustomKeys() {
        synchronized (customKeys) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(customKeys));
        }
    }

    /** The non-fatal exceptions recorded so far, oldest first (a copy). */
    public List<Throwable> getRecordedExceptions() {
        synchronized (recordedExceptions) {
            return Collections.unmodifiableList(new ArrayList<>(recordedExceptions));
        }
    }
}
