/*
 * Handles the positive button of the battery prompt. It logs the acceptance, then either completes
 * onboarding directly when the device is already exempt, or tries the per-app request screen and
 * falls back to the general settings list. Only when both launches fail does it record the
 * failure, complete onboarding, refresh announcements and show a toast.
 */
package app.control;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import app.check.InsetsPaddingListener;
import app.dispatch.AnnouncementManager;
import app.dispatch.RefreshTask;
import onboarding.Onboarding;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;

public final class BatteryPromptAcceptListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final SharedPreferences preferences;

    public BatteryPromptAcceptListener(MainActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        SharedPreferences preferences = this.preferences;
        BatteryOptimizer.logPromptOutcome("battery_prompt_accepted", "ok");
        // Below API 23, or once the activity is finishing or destroyed, only the acceptance is
        // logged.
        if (Build.VERSION.SDK_INT >= 23 && !activity.isFinishing() && !activity.isDestroyed()) {
            // Uses the cached status without querying again; an unknown (null) status falls
            // through to the launches.
            if (Boolean.TRUE.equals(BatteryOptimizer.ignoringBatteryOptimizations)) {
                Onboarding.recordEvent("onboarding", "completed", "choices_handled", null);
                AnnouncementManager manager = AnnouncementManager.instance;
                if (manager != null) manager.mainHandler.post(new RefreshTask(manager, 0));
            } else if (!BatteryOptimizer.launchBatteryIntent(activity, new Intent(
                    "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                    Uri.parse("package:" + activity.getPackageName())), preferences, "direct")
                    && !BatteryOptimizer.launchBatteryIntent(activity, new Intent(
                    "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"), preferences, "settings")) {
                Onboarding.recordEvent("battery_system", "failed", "unavailable", null);
                Onboarding.recordEvent("onboarding", "completed", "choices_handled", null);
                AnnouncementManager manager = AnnouncementManager.instance;
                if (manager != null) manager.mainHandler.post(new RefreshTask(manager, 0));
                Toast.makeText(
                        activity, activity.getText(R.string.background_settings_unavailable),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
