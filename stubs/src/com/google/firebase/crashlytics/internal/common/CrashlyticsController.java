// Stand-in for Firebase Crashlytics internals (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.common;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers;
import com.google.firebase.crashlytics.internal.metadata.EventMetadata;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;

import java.util.Map;

/** The open session: its id, user metadata, event coordinator and crash handler. */
public class CrashlyticsController {
    public final Context context;
    public final UserMetadata userMetadata;
    public final SessionReportingCoordinator reportingCoordinator;
    public CrashlyticsUncaughtExceptionHandler crashHandler;
    /** The workers of the user metadata (common, disk-write, data-collect). */
    public final CrashlyticsWorkers crashlyticsWorkers;
    /** Completed once the reports left from earlier runs have been handed over. */
    public final TaskCompletionSource<Void> unsentReportsTask = new TaskCompletionSource<>();
    /** App-exception events queued for analytics ("_ae"); logAnalyticsAppExceptionEvents drains them. */
    public final java.util.List<Throwable> appExceptionEvents = new java.util.ArrayList<>();
    private String sessionId;

    public CrashlyticsController(Context context, String sessionId, UserMetadata userMetadata,
            SessionReportingCoordinator reportingCoordinator) {
        this.context = context;
        this.sessionId = sessionId;
        this.userMetadata = userMetadata;
        this.reportingCoordinator = reportingCoordinator;
        this.crashlyticsWorkers = userMetadata != null ? userMetadata.crashlyticsWorkers : new CrashlyticsWorkers();
    }

    /** Opens a new session under the given id; the flag says whether a crash ended the previous one. */
    public synchronized void doOpenSession(String sessionIdentifier, Boolean isOnDemand) {
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Opening a new session with ID " + sessionIdentifier
                    + (Boolean.TRUE.equals(isOnDemand) ? " (on demand)" : ""));
        }
        // Only the id changes here; the real doOpenSession also begins the new session's report
        // through the reporting coordinator.
        this.sessionId = sessionIdentifier;
    }

    /** Logs every queued app-exception event (the count is logged) and clears the queue. */
    public Task<Void> logAnalyticsAppExceptionEvents() {
        int count;
        synchronized (appExceptionEvents) {
            count = appExceptionEvents.size();
            appExceptionEvents.clear();
        }
        if (count > 0 && Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Logged " + count + " app exception events.");
        }
        return Tasks.forResult(null);
    }

    public synchronized String getCurrentSessionId() {
        return sessionId;
    }

    public void setCustomKey(String key, String value) {
        try {
            userMetadata.setCustomKey(key, value);
        } catch (IllegalArgumentException e) {
            if (context != null && (context.getApplicationInfo().flags & 2) != 0) {
                throw e;
            }
            Log.e("FirebaseCrashlytics", "Attempting to set custom attribute with null key, ignoring.");
        }
    }

    /** Records a non-fatal for the open session; dropped while a crash is being handled. */
    public void writeNonFatalException(Thread thread, Throwable throwable, Map<String, String> keys) {
        if (crashHandler != null && crashHandler.isHandlingException()) {
            return;
        }
        String session = getCurrentSessionId();
        if (session == null) {
            Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.");
            return;
        }
        reportingCoordinator.persistNonFatalEvent(throwable, thread,
                new EventMetadata(session, System.currentTimeMillis() / 1000L, keys));
    }

    /** Installs the crash handler in front of the current default handler. */
    public void enableExceptionHandling() {
        crashHandler = new CrashlyticsUncaughtExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }
}
