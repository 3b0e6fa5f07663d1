/*
 * Switches the update screen's status, picked by action. Action 0 shows the verifying title with
 * an indeterminate bar and a wait message. Any other value shows the downloading title and logs
 * that the download started. Both read the activity from the holder's target and do nothing once
 * it is destroyed or finishing.
 */
package app.updater;

import app.bridge.MultiTypeHolder;

import tv.fenreren.android.R;
import tv.fenreren.android.updates.UpdateActivity;

public final class UpdateStatusRunnable implements Runnable {
    public final int action;
    public final MultiTypeHolder holder;

    public UpdateStatusRunnable(MultiTypeHolder holder, int action) {
        this.action = action;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                {
                    UpdateActivity updateActivity = (UpdateActivity) this.holder.target;
                    if (!updateActivity.isDestroyed() && !updateActivity.isFinishing()) {
                        updateActivity.titleView.setText(R.string.update_verifying);
                        // DownloadProgressRunnable turns indeterminate mode off only when a total
                        // size is known.
                        updateActivity.progressBar.setIndeterminate(true);
                        updateActivity.statusView.setText(R.string.l10n_please_wait_a_moment);
                    }
                    return;
                }
            default:
                {
                    UpdateActivity updateActivity = (UpdateActivity) this.holder.target;
                    if (!updateActivity.isDestroyed() && !updateActivity.isFinishing()) {
                        updateActivity.titleView.setText(R.string.l10n_downloading_update);
                        // Logged only while the screen is live, so no start event is recorded for
                        // a screen that has already closed.
                        updateActivity.logFlowEvent("update_download_started", "network_transfer", null);
                    }
                    return;
                }
        }
    }
}
