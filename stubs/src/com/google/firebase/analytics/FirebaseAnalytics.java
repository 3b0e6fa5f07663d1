// Stand-in for Firebase Analytics (not served): only the members the app calls.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.internal.measurement.g1_2;
import com.google.android.gms.internal.measurement.m1_2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs events through the measurement client a, which keeps them in memory (and logcat, tag
 * "FA") instead of sending them. Collection can be switched off, after which events are dropped;
 * user properties are kept in a map.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** The measurement client that logs the events. */
    public final m1_2 a = new m1_2();
    private final Map<String, String> userProperties = new HashMap<>();
    private boolean collectionEnabled = true;
    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (this) {
            if (!collectionEnabled) {
                return;
            }
        }
        a.a(new g1_2(a, null, name, params, true));
        Log.i("FA", "Logging event: " + name + " " + params);
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    /**
     * The id is only stored in this stub; Firebase Analytics attaches it to the events logged
     * after it.
     */
    public synchronized void setUserId(String id) {
        userId = id;
    }

    /** "origin:name" of the events logged so far, oldest first (a copy). */
    public List<String> getLoggedEvents() {
        return a.getLoggedEvents();
    }
}
