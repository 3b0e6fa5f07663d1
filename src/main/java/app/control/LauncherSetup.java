/*
 * showOfferDialog asks whether to choose a HOME app, and its accept button runs
 * HomeChoiceClickListener, which opens the system screen and sets waitingForChoice. When the
 * activity regains window focus, resumeIfReturned calls onReturned. Both finishSetup and
 * onReturned clear the flag and post the layout callback on the main thread. The
 * launcher_setup_until preference holds an elapsedRealtime deadline, so a recreated activity can
 * tell whether a choice is still pending.
 */
package app.control;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import device.TvUtils;
import eventstore.TransportBridge;
import onboarding.Onboarding;
import app.layout.LayoutCallback;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;

/**
 * Offers to make the app the default HOME app and handles the return from the
 * system chooser.
 */
public final class LauncherSetup {
    private static final String PREF_LAUNCHER_SETUP = "launcher_setup_until";
    /**
     * On a granted return the deadline is moved to now + 1.5 s instead of being removed.
     */
    private static final long LAUNCHER_RETURN_GRACE_MS = 1_500L;
    /**
     * Upper bound on a valid remaining time; it equals the 120000 ms that the accept handler
     * writes.
     */
    private static final long LAUNCHER_CHOICE_PENDING_MS = 120_000L;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final LayoutCallback callback;
    public boolean waitingForChoice;
    public AlertDialog dialog;

    public LauncherSetup(MainActivity activity, Bundle savedState, LayoutCallback callback) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("fenreren_settings", Context.MODE_PRIVATE);
        this.callback = callback;
        // Restored only if the saved state says a choice was pending and the stored deadline is
        // still valid.
        this.waitingForChoice = savedState != null
                && savedState.getBoolean("waiting_for_home_choice") && isSetupPending();
    }

    public final void finishSetup() {
        waitingForChoice = false;
        prefs.edit().remove(PREF_LAUNCHER_SETUP).apply();
        handler.post(callback);
    }

    public final void onReturned() {
        boolean granted = isDefaultHome();
        Onboarding.recordEvent("launcher_system", granted ? "granted" : "not_granted", "returned", null);
        waitingForChoice = false;
        if (isDefaultHome()) {
            prefs.edit().putLong(PREF_LAUNCHER_SETUP, SystemClock.elapsedRealtime()
                    + LAUNCHER_RETURN_GRACE_MS).apply();
        } else {
            prefs.edit().remove(PREF_LAUNCHER_SETUP).apply();
        }
        handler.post(callback);
    }

    /**
     * From Android Q on, the result is whether the HOME role is available and held. On earlier
     * versions it is whether the default HOME resolves to this package. Any RuntimeException
     * counts as not default.
     */
    public final boolean isDefaultHome() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = TransportBridge
                    .asRoleManager(activity.getSystemService(TransportBridge.roleManagerClass()));
                return roleManager != null
                        && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                        && roleManager.isRoleHeld(RoleManager.ROLE_HOME);
            }
            ResolveInfo resolveInfo = activity.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                    PackageManager.MATCH_DEFAULT_ONLY);
            return resolveInfo != null && resolveInfo.activityInfo != null
                    && activity.getPackageName().equals(resolveInfo.activityInfo.packageName);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public final void resumeIfReturned() {
        // Window focus is taken as the sign that the system screen closed; a finishing or
        // destroyed activity is skipped.
        if (waitingForChoice
                && activity.hasWindowFocus()
                && !activity.isFinishing()
                && !activity.isDestroyed()) {
            onReturned();
        }
    }

    /**
     * Returns null when the HOME role is unavailable on Q and later, or when nothing resolves the
     * intent, so callers treat null as nothing to offer.
     */
    public final Intent buildHomeSettingsIntent() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = TransportBridge
                .asRoleManager(activity.getSystemService(TransportBridge.roleManagerClass()));
            if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                return null;
            }
            intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
        } else {
            intent = new Intent(Settings.ACTION_HOME_SETTINGS);
        }
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }

    public final boolean isSetupPending() {
        // A missing key reads as 0, which gives a negative remaining time. A remaining time above
        // 120 s is rejected too: elapsedRealtime restarts near zero after a reboot, so an old
        // deadline could otherwise look far in the future.
        long until = prefs.getLong(PREF_LAUNCHER_SETUP, 0);
        long remaining = until - SystemClock.elapsedRealtime();
        return remaining > 0 && remaining <= LAUNCHER_CHOICE_PENDING_MS;
    }

    public final boolean showOfferDialog() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        try {
            if (buildHomeSettingsIntent() == null) {
                return false;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        // The offered flag is written before the dialog shows, so it is set even if the user never
        // answers.
        prefs.edit().putBoolean("default_launcher_offered_v2", true).apply();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.default_launcher_title)
                .setMessage(R.string.default_launcher_optional_message)
                .setPositiveButton(R.string.default_launcher_choose, new HomeChoiceClickListener(0, this))
                .setOnCancelListener(new CancelListener(1, this))
                .create();
        dialog.show();
        Onboarding.logVisible("launcher_offer");
        // On a TV device the positive button takes focus, so the remote can accept at once.
        if (TvUtils.isTvDevice(activity)) {
            TvUtils.installFocusHighlight(dialog.getWindow().getDecorView());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
        }
        return true;
    }
}
