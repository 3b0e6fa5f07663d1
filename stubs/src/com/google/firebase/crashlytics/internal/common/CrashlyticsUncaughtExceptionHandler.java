// Stand-in for Firebase Crashlytics internals (not served): only the members the app calls.
package com.google.firebase.crashlytics.internal.common;

import java.util.concurrent.atomic.AtomicBoolean;

/** Marks while a crash is being handled (no non-fatals are written then), then chains on. */
public class CrashlyticsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final AtomicBoolean isHandlingException = new AtomicBoolean(false);
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final CrashlyticsController controller;

    public CrashlyticsUncaughtExceptionHandler(CrashlyticsController controller,
            Thread.UncaughtExceptionHandler defaultHandler) {
        this.controller = controller;
        this.defaultHandler = defaultHandler;
    }

    public boolean isHandlingException() {
        return isHandlingException.get();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        isHandlingException.set(true);
        // A persist failure propagates here; the real handler catches and logs it.
        try {
            controller.reportingCoordinator.persistFatalEvent(ex, thread, controller.getCurrentSessionId(),
                    System.currentTimeMillis() / 1000L);
        } finally {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
            isHandlingException.set(false);
        }
    }
}
