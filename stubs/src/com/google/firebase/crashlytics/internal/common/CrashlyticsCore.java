// Stand-in for Firebase Crashlytics internals (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.common;

import android.content.Context;

import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers;
import com.google.firebase.crashlytics.internal.metadata.MetaDataStore;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;

import java.util.Map;
import java.util.UUID;

/** Owns the session controller; the start time lets breadcrumbs be stamped relative to it. */
public class CrashlyticsCore {
    public final Context context;
    public final long startTime;
    public final CrashlyticsWorkers crashlyticsWorkers;
    public final CrashlyticsController controller;

    public CrashlyticsCore(Context context) {
        this.context = context;
        this.startTime = System.currentTimeMillis();
        this.crashlyticsWorkers = new CrashlyticsWorkers();
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        UserMetadata userMetadata = new UserMetadata(sessionId, new MetaDataStore(), crashlyticsWorkers);
        this.controller = new CrashlyticsController(context, sessionId, userMetadata,
                new SessionReportingCoordinator(userMetadata));
    }

    public void setCustomKey(String key, String value) {
        crashlyticsWorkers.common.submit(() -> controller.setCustomKey(key, value));
    }

    public void logException(Throwable throwable, Map<String, String> keys) {
        Thread thread = Thread.currentThread();
        crashlyticsWorkers.common.submit(() -> controller.writeNonFatalException(thread, throwable, keys));
    }
}
