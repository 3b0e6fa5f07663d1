/*
 * Click handler for a launcher activity, with its behaviour chosen by action. Action 0 opens the
 * system home-settings screen, then falls back to general settings, then to a toast. Action 1
 * opens the main activity with a fallback reason. Any other value clears the stored handoff
 * throttling state, then finishes the activity if a handoff is now allowed and another home app
 * exists.
 */
package app.control;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;

import android.widget.Toast;

import tv.fenreren.android.FenreRenLauncherActivity;
import tv.fenreren.android.R;

public final class LauncherClickListener implements View.OnClickListener {
    public final int action;
    public final FenreRenLauncherActivity activity;

    public LauncherClickListener(FenreRenLauncherActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                FenreRenLauncherActivity activity = this.activity;
                // The intents are tried in order, and each failure (no matching activity, or not
                // permitted) moves on to the next. For example, a device without a home-settings
                // screen opens general settings.
                String[] actions = {"android.settings.HOME_SETTINGS", "android.settings.SETTINGS"};
                int i = 0;
                while (true) {
                    // Both intents failed, so a long toast tells the user that settings can't be
                    // opened (duration 1 is Toast.LENGTH_LONG).
                    if (i >= 2) {
                        Toast.makeText(activity,
                                activity.getText(R.string.home_recovery_settings_unavailable), 1).show();
                        return;
                    } else {
                        try {
                            activity.startActivity(new Intent(actions[i]));
                            return;
                        } catch (ActivityNotFoundException | SecurityException unused) {
                            i++;
                        }
                    }
                }
            }
            case 1:
                this.activity.launchMainActivity("home_fallback_open_app");
                return;
            default:
                FenreRenLauncherActivity activity2 = this.activity;
                SharedPreferences prefs = activity2.getSharedPreferences("fenreren_settings", 0);
                // The removal runs under the PlayerUtils class monitor and uses commit, which
                // writes synchronously. So the window, count and block keys are gone before
                // allowHandoff reads the same preferences below.
                synchronized (PlayerUtils.class) {
                    prefs.edit().remove("home_handoff_window").remove("home_handoff_count")
                            .remove("home_handoff_blocked").commit();
                }
                // allowHandoff now decides from cleared state and the monotonic elapsed-realtime
                // clock. The activity finishes only when another home app can take over; otherwise
                // it stays open.
                if (PlayerUtils.allowHandoff(
                        activity2.getSharedPreferences("fenreren_settings", 0),
                        SystemClock.elapsedRealtime()) &&
                        activity2.hasAlternativeHome()) {
                    activity2.finish();
                    return;
                }
                return;
        }
    }
}
