package app.diagnostics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities for the diagnostics manager (mode 0): the count is kept in
 * manager.retryCount and the app is in the foreground while it is above 0, e.g. start A, start B,
 * stop A leaves 1 (foreground). Entering and leaving the foreground are stored as app_foreground and
 * app_background events.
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
        boolean entered;
        // The manager's lock keeps the count and the foreground flag changing together.
        synchronized (manager) {
            // Post-increment: only the start that takes the count from 0 counts as entering the
            // foreground.
            entered = manager.retryCount++ == 0;
            manager.foreground = true;
        }
        if (entered) manager.dispatchEvent("app_foreground", DiagnosticsManager.jsonWith("activity", activity.getClass().getSimpleName()), false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean left;
        synchronized (manager) {
            // Only the stop that takes 1 to 0 leaves; the floor at 0 absorbs a stop with no
            // matching start.
            left = manager.retryCount == 1;
            manager.retryCount = Math.max(0, manager.retryCount - 1);
            manager.foreground = manager.retryCount > 0;
        }
        // Leaving the foreground also saves the checkpoint (EventSendTask) and refreshes the context.
        if (left) {
            manager.dispatchEvent("app_background", DiagnosticsManager.jsonWith("activity", activity.getClass().getSimpleName()), false);
            // compareAndSet lets only one refresh be queued at a time.
            if (manager.contextRefreshing.compareAndSet(false, true)) {
                try {
                    // Executed directly rather than through submit, so a rejection can clear the
                    // flag; otherwise it would stay set and block later refreshes.
                    manager.executor.execute(new TelemetryTask(manager, 5));
                } catch (RuntimeException rejected) {
                    manager.contextRefreshing.set(false);
                }
            }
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
