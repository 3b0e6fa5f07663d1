package app.callback;

import android.content.Context;

/**
 * Reports app-running events (e.g. ("playbackstarted", "unspecified")) to the app-running monitor.
 */
public final class AppRunningMonitor {
    public final Context context;

    public AppRunningMonitor(Context context) {
        this.context = context;
    }

    public void reportEvent(String event, String detail) {
        throw new UnsupportedOperationException("not yet: The Application start, diagnostics, telemetry, analytics, onboarding");
    }
}
