package app.diagnostics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities for the diagnostics manager (mode 0): the count is kept in
 * manager.retryCount and the app is in the foreground while it is above 0, e.g. start A, start B,
 * stop A leaves 1 (foreground).
 */
public final class FocusHighlightListener implements Application.ActivityLifecycleCallbacks {
    public final int mode;
    public final DiagnosticsManager manager;

    public FocusHighlightListener(int mode, DiagnosticsManager manager) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (manager) {
            manager.retryCount++;
            manager.foreground = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (manager) {
            manager.retryCount = Math.max(0, manager.retryCount - 1);
            manager.foreground = manager.retryCount > 0;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
