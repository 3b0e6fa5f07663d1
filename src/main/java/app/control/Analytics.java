package app.control;

import android.app.Application;
import android.os.Bundle;

/**
 * The app's analytics entry: events are queued (AnalyticsQueue) and delivered to Firebase Analytics
 * once start(app) has run. logEvent("player_opened", "movie") sends the event with the single
 * parameter value = "movie".
 */
public final class Analytics {
    private Analytics() {}

    public static void start(Application application) {
        synchronized (AnalyticsQueue.lock) {
            AnalyticsQueue.appContext = application;
        }
        // Events logged before start were only queued, and this flush delivers them.
        AnalyticsQueue.scheduleFlush(0L);
    }

    public static void logEvent(String name, Bundle params) {
        // The bundle is copied, so later changes by the caller do not alter the queued event.
        AnalyticsQueue.enqueue(new AnalyticsEvent(name, params == null ? new Bundle() : new Bundle(params)));
    }

    public static void logEvent(String name, String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        logEvent(name, params);
    }
}
