package app.control;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.dispatch.AnnouncementManager;
import app.dispatch.RefreshTask;
import app.language.AppLanguage;
import app.layout.LayoutCallback;
import tv.fenreren.android.MainActivity;

/**
 * The main screen's device prompts, one after another once the app language is chosen: VPN consent
 * (until decided), the default-HOME offer (once) and the battery-optimisation prompt (once).
 * Each step's end posts the next; the battery step's outcome starts the announcement loop
 * (RefreshTask kind 0), e.g. a second start with everything decided starts it at once.
 */
public final class DevicePrompts {
    /**
     * Steps only move forward: advance tests each with "<", so a step once passed is never shown
     * again, even after recreation.
     */
    public static final int VPN = 1, LAUNCHER = 2, BATTERY = 3, DONE = 4;

    public final MainActivity activity;
    /** "fenreren_settings": battery_optimization_offered_v1, default_launcher_offered_v2, ... */
    public final SharedPreferences settings;
    /**
     * One callback object is handed to both helpers, so the end of either the consent or the HOME
     * offer runs advance.
     */
    public final LayoutCallback next = this::advance;
    public final LauncherSetup launcherSetup;
    public final PermissionController permissionController;
    /** 0 before the first step, then the step shown last; kept across recreation. */
    public int step;
    public AlertDialog batteryDialog;

    public DevicePrompts(MainActivity activity, Bundle savedState) {
        this.activity = activity;
        this.settings = activity.getSharedPreferences("fenreren_settings", 0);
        this.launcherSetup = new LauncherSetup(activity, savedState, next);
        this.permissionController = new PermissionController(activity, savedState, next);
        // Restoring the step keeps a recreated activity from repeating prompts; 0 lets onResume
        // start the chain.
        this.step = savedState == null ? 0 : savedState.getInt("device_prompt_step", 0);
    }

    /** From onResume: a finished battery request is handled, then the chain starts once. */
    public void onResume() {
        BatteryOptimizer.handlePendingRequest(activity, settings, "resume");
        // Until a language is chosen the step stays 0, so a later resume tries again.
        if (step == 0 && AppLanguage.isLanguageSelected(activity)) {
            step = VPN;
            if (permissionController.isDecided()) advance();
            else permissionController.showConsentDialog();
        }
    }

    /** Posted when a step ends (LayoutCallback); shows the next prompt that is still due. */
    public void advance() {
        // A finishing or destroyed activity gets no dialog; the step is left where it was.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (step < LAUNCHER) {
            // The step moves before the dialog, so the next advance goes past it whatever the user
            // picks; no dialog shown falls through to battery.
            step = LAUNCHER;
            if (!settings.getBoolean("default_launcher_offered_v2", false) && !launcherSetup.isDefaultHome()
                    && launcherSetup.showOfferDialog()) return;
        }
        if (step < BATTERY) {
            step = BATTERY;
            boolean offered = settings.getBoolean("battery_optimization_offered_v1", false);
            if (!offered && BatteryOptimizer.canRequestIgnoreBatteryOptimization(activity)) {
                batteryDialog = BatteryOptimizer.showBatteryPrompt(activity, settings);
                // A null dialog falls through to the skip log and on to starting the announcement
                // loop.
                if (batteryDialog != null) return;
            }
            // A dialog that could not be shown is also logged here, as not_needed.
            BatteryOptimizer.logPromptOutcome("battery_prompt_skipped", offered ? "already_offered" : "not_needed");
        }
        if (step < DONE) {
            step = DONE;
            AnnouncementManager manager = AnnouncementManager.instance;
            // With no manager the loop is not started, and step DONE keeps advance from trying
            // again.
            if (manager != null) manager.mainHandler.post(new RefreshTask(manager, 0));
        }
    }

    /** Request 2097 is the VPN consent; 701 the HOME chooser, decided once focus is back. */
    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == 2097) permissionController.onActivityResult(resultCode);
        else if (requestCode == 701) launcherSetup.resumeIfReturned();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Regained focus is the second route back from the HOME chooser, besides request 701.
        if (hasFocus) launcherSetup.resumeIfReturned();
    }

    public void saveState(Bundle outState) {
        // Read back under the same key by the constructor.
        outState.putInt("device_prompt_step", step);
        outState.putBoolean("waiting_for_home_choice", launcherSetup.waitingForChoice);
        permissionController.saveState(outState);
    }
}
