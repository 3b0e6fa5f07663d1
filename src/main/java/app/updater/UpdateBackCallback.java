/*
 * Handles the system back gesture for two screens, picked by action. On the update screen (action
 * 0), back defers the update only when a policy is loaded and the update is not forced. Otherwise
 * it logs an exit and finishes every activity in the task's affinity. Any other action delegates
 * to MainActivity's back navigation.
 */
package app.updater;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.updates.UpdateActivity;

public final class UpdateBackCallback implements OnBackInvokedCallback {
    public final int action;
    public final Activity activity;

    public UpdateBackCallback(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        switch (this.action) {
            case 0:
                {
                    UpdateActivity updateActivity = (UpdateActivity) this.activity;
                    int requestCode = UpdateActivity.REQUEST_CODE;
                    // A null policy takes the exit path, the same as a forced update, so back
                    // cannot defer before a policy exists.
                    if (updateActivity.policy != null && !updateActivity.isForced()) {
                        updateActivity.deferUpdate("update_deferred");
                    } else {
                        updateActivity.logFlowEvent("update_exited", "back_or_exit", null);
                        updateActivity.finishAffinity();
                    }
                    return;
                }
            default:
                MainActivity.navigateBack((MainActivity) this.activity);
                return;
        }
    }
}
