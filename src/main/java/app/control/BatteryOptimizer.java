/*
 * Decides whether to offer an exemption from battery optimization, shows that offer, launches the
 * system screen and reports each outcome to diagnostics and onboarding. The exemption status is
 * cached in two volatile fields. It is refreshed at most every 30 seconds on a single-thread
 * executor, and the checking flag allows only one refresh to be queued at a time.
 * launchBatteryIntent stores a pending flag before starting the system screen, and
 * handlePendingRequest later consumes that flag, records onboarding completion and schedules
 * follow-up work. Both must use the same SharedPreferences for this hand-off to work.
 */
package app.control;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bootstrap.BootstrapTask;
import app.diagnostics.DiagnosticsManager;
import app.dispatch.AnnouncementManager;
import app.dispatch.NamedThreadFactory;
import app.dispatch.RefreshTask;
import app.focus.FocusDelay;
import device.TvUtils;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;

public abstract class BatteryOptimizer {
    /**
     * While true, compareAndSet in refreshStatusAsync refuses to queue another refresh.
     */
    public static final AtomicBoolean checking = new AtomicBoolean();
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(26));
    /**
     * elapsedRealtime milliseconds of the last successful status query.
     */
    public static volatile long lastCheckedAt;
    /**
     * Null means unknown; set only by a successful queryIgnoringBatteryOptimizations.
     */
    public static volatile Boolean ignoringBatteryOptimizations;

    /**
     * Returns false below API 23 or when the cached status already says exempt. Otherwise it
     * returns true if either the per-app request intent or the general settings screen resolves.
     * The refresh it starts is asynchronous, so this call still sees the old cached value, and a
     * null status falls through to the intent checks. A RuntimeException from resolveActivity
     * counts as not resolvable.
     */
    public static boolean canRequestIgnoreBatteryOptimization(MainActivity activity) {
        if (Build.VERSION.SDK_INT < 23) return false;
        refreshStatusAsync(activity);
        if (Boolean.TRUE.equals(ignoringBatteryOptimizations)) return false;
        Intent direct = new Intent(
                "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                Uri.parse("package:" + activity.getPackageName()));
        try {
            if (direct.resolveActivity(activity.getPackageManager()) != null) return true;
        } catch (RuntimeException ignored) {
        }
        Intent settings = new Intent(
                "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        try {
            return settings.resolveActivity(activity.getPackageManager()) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static void handlePendingRequest(
            MainActivity activity, SharedPreferences preferences, String source) {
        // Returns at once unless a launch set the flag. Removing the flag before the work means a
        // second resume does not repeat it.
        if (!preferences.getBoolean("battery_request_pending_v1", false)) return;
        preferences.edit().remove("battery_request_pending_v1").apply();
        onboarding.Onboarding.recordEvent("onboarding", "completed", "choices_handled", null);
        AnnouncementManager manager = AnnouncementManager.instance;
        if (manager != null) manager.mainHandler.post(new RefreshTask(manager, 0));
        Context appContext = activity.getApplicationContext();
        // Queued on the same single-thread executor, so it runs after any status refresh already
        // waiting there.
        executor.execute(new FocusDelay(1, appContext, source));
    }

    /**
     * Returns false without touching preferences when no activity handles the intent.
     */
    public static boolean launchBatteryIntent(
            MainActivity activity, Intent intent, SharedPreferences preferences, String outcome) {
        try {
            if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        } catch (RuntimeException ignored) {
            return false;
        }
        try {
            // Mark the request as pending so the result can be handled when the app resumes
            preferences.edit().putBoolean(
                    "battery_request_pending_v1", true).apply();
            activity.startActivityForResult(intent, 4816);
            onboarding.Onboarding.logVisible("battery_system");
            logPromptOutcome("battery_request_opened", outcome);
            return true;
        } catch (ActivityNotFoundException | SecurityException error) {
            // Rolls back the pending flag so handlePendingRequest does not act on a launch that
            // never happened.
            preferences.edit().remove("battery_request_pending_v1").apply();
            DiagnosticsManager.recordException("battery_request_failed", error);
            return false;
        }
    }

    /**
     * Synchronous query that also updates the cache. It returns null below API 23, without a
     * PowerManager, or on a RuntimeException, and leaves the cached fields unchanged in those
     * cases.
     */
    public static Boolean queryIgnoringBatteryOptimizations(Context context) {
        try {
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT < 23 || powerManager == null) return null;
            boolean value =
                    powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            ignoringBatteryOptimizations = value;
            lastCheckedAt = SystemClock.elapsedRealtime();
            return value;
        } catch (RuntimeException error) {
            DiagnosticsManager.recordException("battery_status_unavailable", error);
            return null;
        }
    }

    public static void refreshStatusAsync(ContextWrapper context) {
        if (Build.VERSION.SDK_INT < 23) return;
        // Example: with lastCheckedAt at 100000 ms, a call at 125000 skips the refresh and one at
        // 130000 queues it; a null status always qualifies.
        boolean needsRefresh = ignoringBatteryOptimizations == null
                || SystemClock.elapsedRealtime() - lastCheckedAt
                >= 30000L;
        if (needsRefresh && checking.compareAndSet(false, true)) {
            BootstrapTask task = new BootstrapTask(
                    context.getApplicationContext(), 6);
            executor.execute(task);
        }
    }

    /**
     * Every event goes to diagnostics, but only the four names below also feed onboarding. A
     * dismissal additionally completes onboarding and posts a refresh on the announcement
     * manager's main handler. Other names, such as "battery_request_opened", reach diagnostics
     * only.
     */
    public static void logPromptOutcome(String event, String outcome) {
        DiagnosticsManager.recordEvent(event, DiagnosticsManager.jsonWith("outcome", outcome));
        if (event.equals("battery_prompt_shown")) {
            onboarding.Onboarding.logVisible("battery_offer");
        } else if (event.equals("battery_prompt_accepted")) {
            onboarding.Onboarding.recordEvent("battery_offer", "accepted", "user_choice", null);
        } else if (event.equals("battery_prompt_dismissed")) {
            onboarding.Onboarding.recordEvent("battery_offer", "dismissed", "back_or_outside", null);
            onboarding.Onboarding.recordEvent("onboarding", "completed", "choices_handled", null);
            AnnouncementManager manager = AnnouncementManager.instance;
            if (manager != null) manager.mainHandler.post(new RefreshTask(manager, 0));
        } else if (event.equals("battery_prompt_skipped")) {
            onboarding.Onboarding.recordEvent("battery_offer", "skipped", outcome, null);
        }
    }

    /**
     * Returns null and shows nothing when the activity is finishing or destroyed. The offered flag
     * is written here before show and again by DialogShowListener once the dialog appears. There
     * is no negative button, so back or outside touch goes through BatteryPromptDismissListener.
     */
    public static AlertDialog showBatteryPrompt(
            MainActivity activity, SharedPreferences preferences) {
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        preferences.edit().putBoolean("battery_optimization_offered_v1", true)
                .apply();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.background_battery_optional_message)
                .setPositiveButton(R.string.ok,
                        new BatteryPromptAcceptListener(activity, preferences))
                .create();
        dialog.setOnCancelListener(new BatteryPromptDismissListener());
        dialog.setOnShowListener(new DialogShowListener(0, preferences));
        dialog.show();
        // getButton returns the button only after show(), so focus is requested after the dialog
        // is shown; on TV this lets the remote confirm at once.
        if (TvUtils.isTvDevice(activity)) {
            TvUtils.installFocusHighlight(dialog.getWindow().getDecorView());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
        }
        return dialog;
    }
}
