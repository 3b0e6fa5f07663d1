// Stand-in for Firebase Crashlytics internals (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.metadata;

import java.util.Map;

/** The session, the extra keys and the time (in seconds) of one non-fatal event. */
public final class EventMetadata {
    public final String sessionId;
    public final Map<String, String> additionalCustomKeys;
    public final long timestamp;

    public EventMetadata(String sessionId, long timestamp, Map<String, String> additionalCustomKeys) {
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        this.additionalCustomKeys = additionalCustomKeys;
    }
}
