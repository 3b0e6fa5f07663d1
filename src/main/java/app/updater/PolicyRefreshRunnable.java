/*
 * Refreshes the update policy and hands each outcome back through the activity's handler as a new
 * runnable of this class, picked by action. The default action fetches and stores a fresh policy,
 * keeping the one it was given if that fails. It then posts action 0 when no update applies, or
 * posts action 1 and downloads when one does. Actions 0 and 1 change the activity only while it is
 * neither finishing nor destroyed.
 */
package app.updater;

import android.os.Handler;

import app.bridge.MultiTypeHolder;

import app.proxy.ProxyTask2;

import diagnostics.ErrorDetails;

import java.io.File;

import tv.fenreren.android.updates.UpdateActivity;

public final class PolicyRefreshRunnable implements Runnable {
    public final int action;
    public final UpdateActivity activity;
    public final UpdatePolicy policy;

    public PolicyRefreshRunnable(UpdateActivity activity, UpdatePolicy policy, int action) {
        this.action = action;
        this.activity = activity;
        this.policy = policy;
    }

    @Override
    public final void run() {
        int action = this.action;
        UpdatePolicy updatePolicy = this.policy;
        UpdateActivity updateActivity = this.activity;
        switch (action) {
            case 0:
                {
                    int requestCode = UpdateActivity.REQUEST_CODE;
                    if (!updateActivity.isFinishing() && !updateActivity.isDestroyed()) {
                        updateActivity.policy = updatePolicy;
                        updateActivity.checking = false;
                        // Passing false sets the deadline to Long.MAX_VALUE, so automatic checks
                        // stay off until every activity has stopped and the stop task clears it.
                        UpdateLifecycleTracker.suppress(false);
                        updateActivity.finish();
                    }
                    return;
                }
            case 1:
                {
                    int requestCode = UpdateActivity.REQUEST_CODE;
                    if (!updateActivity.isFinishing() && !updateActivity.isDestroyed()) {
                        updateActivity.policy = updatePolicy;
                    }
                    return;
                }
            default:
                {
                    Handler handler = updateActivity.handler;
                    Exception failure;
                    refresh: {
                        try {
                            // Any exception here, including a policy that fails validation, leaves
                            // updatePolicy as the one this runnable was built with.
                            updatePolicy = new UpdatePolicy(UpdateDownloader.fetchUpdatePolicy(updateActivity), updateActivity.getPackageName());
                            // commit writes synchronously, so the fresh policy is stored before
                            // the version check below uses it.
                            updateActivity.prefs.edit().putString("policy", updatePolicy.policyJson).commit();
                        } catch (Exception e) {
                            // Report the failure and continue with the current policy
                            try {
                                updateActivity.logFlowEvent("update_policy_refresh_failed", ErrorDetails.errorType(e), ErrorDetails.errorContext(updateActivity, null, e));
                            } catch (Exception logFailure) {
                                // A failure while logging skips the version check and goes
                                // straight to the error post with the logging exception.
                                failure = logFailure;
                                break refresh;
                            }
                        }
                        try {
                            // An update applies only when the policy is enabled and its latest
                            // code is above the installed one. Otherwise, action 0 stores the
                            // policy and closes the screen.
                            if (!updatePolicy.isUpdateAvailable(updateActivity.installedVersionCode())) {
                                handler.post(new PolicyRefreshRunnable(updateActivity, updatePolicy, 0));
                                return;
                            }
                            // Action 1 is posted before the download starts, so the activity holds
                            // the policy while the transfer runs.
                            handler.post(new PolicyRefreshRunnable(updateActivity, updatePolicy, 1));
                            // downloadUpdate returns the file directly, so this thread waits until
                            // it finishes or throws. A throw lands in the catch below.
                            File downloadUpdate = UpdateDownloader.downloadUpdate(updateActivity, updatePolicy, new MultiTypeHolder(23, updateActivity));
                            handler.post(new ProxyTask2(19, updateActivity, downloadUpdate));
                            return;
                        } catch (Exception e) {
                            failure = e;
                        }
                    }
                    // Reached only through break refresh or the catch above, so failure is always
                    // assigned here.
                    handler.post(new ProxyTask2(20, updateActivity, failure));
                    return;
                }
        }
    }
}
