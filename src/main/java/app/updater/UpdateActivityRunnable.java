/*
 * Dispatches work for the update screen by action number, mostly by calling one UpdateActivity
 * method. Case 5 instead loads a policy and posts it back. It tries a fresh fetch and saves it,
 * and otherwise falls back to the policy stored under the "policy" preference. It reports whether
 * the save happened, so the receiver can tell a fresh policy from a stored one, and either from
 * null.
 */
package app.updater;

import callbacks.UiTask;

import tv.fenreren.android.updates.UpdateActivity;

public final class UpdateActivityRunnable implements Runnable {
    public final int action;
    public final UpdateActivity activity;

    public UpdateActivityRunnable(UpdateActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int action = this.action;
        // These stay null and false unless case 5 fills them. A null policy is posted when both
        // the fetch and the fallback fail.
        UpdatePolicy updatePolicy = null;
        boolean saved = false;
        UpdateActivity updateActivity = this.activity;
        switch (action) {
            case 0:
                {
                    int requestCode = UpdateActivity.REQUEST_CODE;
                    updateActivity.checkForUpdates();
                    return;
                }
            case 1:
                {
                    int requestCode = UpdateActivity.REQUEST_CODE;
                    // Guarded so that no UI change is made on an activity that is finishing or
                    // destroyed.
                    if (!updateActivity.isFinishing() && !updateActivity.isDestroyed()) {
                        updateActivity.checking = false;
                        updateActivity.showReadyToInstall(null);
                    }
                    return;
                }
            case 2:
                {
                    int requestCode = UpdateActivity.REQUEST_CODE;
                    updateActivity.resumeOrDownload();
                    return;
                }
            case 3:
                {
                    int requestCode = UpdateActivity.REQUEST_CODE;
                    // Cases 3 and 4 differ only in the event name passed to deferUpdate.
                    updateActivity.deferUpdate("update_deferred");
                    return;
                }
            case 4:
                {
                    int requestCode = UpdateActivity.REQUEST_CODE;
                    updateActivity.deferUpdate("update_check_closed");
                    return;
                }
            case 5:
                {
                    int requestCode = UpdateActivity.REQUEST_CODE;
                    try {
                        updatePolicy = new UpdatePolicy(UpdateDownloader.fetchUpdatePolicy(updateActivity), updateActivity.getPackageName());
                        updateActivity.prefs.edit().putString("policy", updatePolicy.policyJson).commit();
                        // saved is set only after commit returns, so true means the fresh policy
                        // reached preferences.
                        saved = true;
                    } catch (Exception e) {
                        // Fall back to the last saved policy
                        try {
                            // A missing or invalid stored policy throws here and leaves
                            // updatePolicy null.
                            updatePolicy = new UpdatePolicy(updateActivity.prefs.getString("policy", ""), updateActivity.getPackageName());
                        } catch (Exception ignored) {
                        }
                    }
                    updateActivity.handler.post(new UiTask(3, updateActivity, updatePolicy, saved));
                    return;
                }
            default:
                {
                    int requestCode = UpdateActivity.REQUEST_CODE;
                    // The default covers every action above 5.
                    updateActivity.checkReturnFromInstaller(false);
                    return;
                }
        }
    }
}
