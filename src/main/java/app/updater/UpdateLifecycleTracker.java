/*
 * Watches activity lifecycle across the app to decide when to start a background update check.
 * Resuming any activity other than the update screen calls checkAndRefresh, which queues at most
 * one refresh on a single-thread executor once the suppression deadline has passed. suppress
 * pushes that deadline out by an hour or indefinitely. When every started activity has stopped, a
 * task posted 700 ms later resets the deadline, so coming back to the app can check again. The
 * static methods read all state through the instance held in current.
 */
package app.updater;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.language.AppLanguage;

import app.proxy.ProxyTask2;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.fenreren.android.updates.UpdateActivity;

public final class UpdateLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * suppress does nothing and checkAndRefresh returns false while this is null.
     */
    public static UpdateLifecycleTracker current;
    public Activity resumedActivity;
    /**
     * A deadline on the elapsedRealtime clock: 0 allows checks at once, and Long.MAX_VALUE blocks
     * them until the stop task resets it.
     */
    public long suppressUntil;
    /**
     * When set, checkAndRefresh returns true without starting a refresh. suppress clears it, and
     * so does the update screen being destroyed for good.
     */
    public boolean updateShown;
    public boolean ready = true;
    /**
     * Set before a refresh is queued, so later resumes do not queue another while it stays true.
     */
    public boolean refreshing;
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Identity-based, so activities are matched by reference rather than by equals.
     */
    public final Set startedActivities = Collections.newSetFromMap(new IdentityHashMap<>());
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LifecycleRunnable stopCheckTask = new LifecycleRunnable(this, 0);
    public final LifecycleRunnable delayedCheckTask = new LifecycleRunnable(this, 1);

    // With delayed set, the next check is allowed after one hour; otherwise checks stay off
    public static void suppress(boolean delayed) {
        UpdateLifecycleTracker updateLifecycleTracker = current;
        if (updateLifecycleTracker != null) {
            updateLifecycleTracker.ready = true;
            updateLifecycleTracker.updateShown = false;
            // One hour is 3600000 ms. With delayed false, the deadline never passes until the stop
            // task sets it back to 0.
            updateLifecycleTracker.suppressUntil = delayed ? SystemClock.elapsedRealtime() + 3600000L : Long.MAX_VALUE;
            UpdateLifecycleTracker updateLifecycleTracker2 = current;
            // Removing first keeps at most one delayed check pending, even when suppress is called
            // repeatedly.
            updateLifecycleTracker2.mainHandler.removeCallbacks(updateLifecycleTracker2.delayedCheckTask);
            if (delayed) {
                UpdateLifecycleTracker updateLifecycleTracker3 = current;
                // Fires after the same hour, so a check can run on whatever activity is resumed
                // then without waiting for another resume.
                updateLifecycleTracker3.mainHandler.postDelayed(updateLifecycleTracker3.delayedCheckTask, 3600000L);
            }
        }
    }

    public static boolean checkAndRefresh(Activity activity) {
        // A check needs a tracker, an activity that is not the update screen, and a chosen
        // language. Otherwise the result is false.
        if (current != null && !(activity instanceof UpdateActivity) && AppLanguage.isLanguageSelected(activity)) {
            UpdateLifecycleTracker updateLifecycleTracker = current;
            // Returning true tells the caller the update screen is already marked as shown.
            if (updateLifecycleTracker.updateShown) {
                return true;
            }
            if (!updateLifecycleTracker.refreshing && SystemClock.elapsedRealtime() >= updateLifecycleTracker.suppressUntil) {
                updateLifecycleTracker.refreshing = true;
                Context applicationContext = activity.getApplicationContext();
                // The application context is passed, so the queued task does not hold the activity
                // itself.
                updateLifecycleTracker.backgroundExecutor.execute(new ProxyTask2(21, applicationContext, updateLifecycleTracker));
            }
        }
        return false;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        this.startedActivities.remove(activity);
        if (this.resumedActivity == activity) {
            this.resumedActivity = null;
        }
        // A configuration change recreates the update screen, so updateShown stays set across a
        // rotation.
        if ((activity instanceof UpdateActivity) && !activity.isChangingConfigurations()) {
            this.updateShown = false;
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        if (this.resumedActivity == activity) {
            this.resumedActivity = null;
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        this.resumedActivity = activity;
        if (activity instanceof UpdateActivity) {
            return;
        }
        checkAndRefresh(activity);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // A start within 700 ms of the last stop cancels the pending deadline reset, so switching
        // between activities keeps suppression.
        this.mainHandler.removeCallbacks(this.stopCheckTask);
        this.startedActivities.add(activity);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        this.startedActivities.remove(activity);
        if (this.startedActivities.isEmpty()) {
            // The 700 ms delay lets the next activity start first, and LifecycleRunnable checks
            // for emptiness again when it runs.
            this.mainHandler.postDelayed(this.stopCheckTask, 700L);
        }
    }
}
