/*
 * The mode selects the handler: mode 0 runs the default-HOME setup flow for a LauncherSetup, mode
 * 1 forwards to the notification-offer handler, and any other mode goes to the live TV handler.
 * The mode 0 flow records the acceptance and finishes early if the app is already default or no
 * settings screen exists. Otherwise it remembers the current other HOME activity, stamps a
 * two-minute pending deadline and opens the system screen for request 701.
 */
package app.control;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import onboarding.Onboarding;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.livetv.PlaybackRunnable;

public final class HomeChoiceClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public HomeChoiceClickListener(int i, Object target) {
        this.mode = i;
        this.target = target;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                LauncherSetup setup = (LauncherSetup) this.target;
                Onboarding.recordEvent("launcher_offer", "accepted", "user_choice", null);
                SharedPreferences sharedPreferences = setup.prefs;
                MainActivity mainActivity = setup.activity;
                // The app is already the default HOME, so there is nothing to ask and setup just
                // finishes.
                if (setup.isDefaultHome()) {
                    setup.finishSetup();
                    return;
                }
                Intent intent;
                try {
                    intent = setup.buildHomeSettingsIntent();
                    if (intent == null) {
                        setup.finishSetup();
                        return;
                    }
                    PackageManager packageManager = mainActivity.getPackageManager();
                    // The current default HOME is saved only if it belongs to another package and
                    // also appears among the HOME activities. It is stored under
                    // previous_home_component with commit(), so it is written before the system
                    // screen opens.
                    ResolveInfo resolveActivity = packageManager
                            .resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    if (!(resolveActivity == null || resolveActivity.activityInfo == null
                            || mainActivity.getPackageName().equals(resolveActivity.activityInfo.packageName))) {
                        ComponentName componentName = new ComponentName(resolveActivity.activityInfo.packageName,
                                resolveActivity.activityInfo.name);
                        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(
                                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                                PackageManager.MATCH_DEFAULT_ONLY)) {
                            if (resolveInfo.activityInfo != null
                                    && componentName.equals(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name))) {
                                sharedPreferences.edit()
                                        .putString("previous_home_component", componentName.flattenToString()).commit();
                                break;
                            }
                        }
                    }
                } catch (RuntimeException e2) {
                    setup.finishSetup();
                    return;
                }
                // The flag is set before starting the screen, so resumeIfReturned treats the next
                // window focus as the return. The now + 120000 ms deadline equals
                // LAUNCHER_CHOICE_PENDING_MS, which isSetupPending checks after the activity is
                // recreated.
                setup.waitingForChoice = true;
                sharedPreferences.edit()
                        .putLong("launcher_setup_until", SystemClock.elapsedRealtime() + 120000).commit();
                try {
                    mainActivity.startActivityForResult(intent, 701);
                    Onboarding.logVisible("launcher_system");
                } catch (ActivityNotFoundException | SecurityException e) {
                    Onboarding.recordEvent("launcher_system", "failed", "unavailable", null);
                    setup.finishSetup();
                }
                return;
            case 1:
                MainActivity.onNotificationOfferAccept((MainActivity) this.target, dialogInterface, i);
                return;
            default:
                MainActivity.onLiveTvDialogClick((PlaybackRunnable) this.target, dialogInterface, i);
                return;
        }
    }
}
