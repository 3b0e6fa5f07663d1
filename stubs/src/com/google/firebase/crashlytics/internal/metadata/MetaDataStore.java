// Stand-in for Firebase Crashlytics internals (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.metadata;

import java.util.HashMap;
import java.util.Map;

/** Per-session user id, custom keys and internal keys, kept in memory. */
public class MetaDataStore {
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, Map<String, String>> keys = new HashMap<>();
    private final Map<String, Map<String, String>> internalKeys = new HashMap<>();

    public synchronized void writeUserData(String sessionId, String userId) {
        userIds.put(sessionId, userId);
    }

    public synchronized String readUserId(String sessionId) {
        return userIds.get(sessionId);
    }

    public synchronized void writeKeyData(String sessionId, Map<String, String> values, boolean isInternal) {
        (isInternal ? internalKeys : keys).put(sessionId, new HashMap<>(values));
    }

    public synchronized Map<String, String> readKeyData(String sessionId, boolean isInternal) {
        Map<String, String> values = (isInternal ? internalKeys : keys).get(sessionId);
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }
}
