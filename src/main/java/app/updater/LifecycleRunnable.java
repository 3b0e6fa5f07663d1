/*
 * Runs one of two deferred checks for UpdateLifecycleTracker, picked by action. Action 0 clears
 * the suppression deadline once no activity is started. Any other value starts an update check on
 * the resumed activity, but only if it is not the update screen and the deadline has passed.
 */
package app.updater;

import android.app.Activity;
import android.os.SystemClock;

import tv.fenreren.android.updates.UpdateActivity;

public final class LifecycleRunnable implements Runnable {
    public final int action;
    public final UpdateLifecycleTracker tracker;

    public LifecycleRunnable(UpdateLifecycleTracker tracker, int action) {
        this.action = action;
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                {
                    UpdateLifecycleTracker updateLifecycleTracker = this.tracker;
                    // Rechecked at run time because an activity may have started during the post
                    // delay, and in that case the deadline is kept.
                    if (updateLifecycleTracker.startedActivities.isEmpty()) {
                        updateLifecycleTracker.suppressUntil = 0L;
                    }
                    return;
                }
            default:
                {
                    UpdateLifecycleTracker updateLifecycleTracker = this.tracker;
                    Activity activity = updateLifecycleTracker.resumedActivity;
                    // Compares against elapsedRealtime, the same clock that suppress uses to set
                    // suppressUntil, so the two values are comparable.
                    if (activity != null && !(activity instanceof UpdateActivity) && SystemClock.elapsedRealtime() >= updateLifecycleTracker.suppressUntil) {
                        UpdateLifecycleTracker.checkAndRefresh(updateLifecycleTracker.resumedActivity);
                    }
                    return;
                }
        }
    }
}
