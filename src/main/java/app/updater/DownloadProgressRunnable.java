/*
 * Refreshes the update screen with download progress. It reads the activity from the holder's
 * target and does nothing once that activity is destroyed or finishing. It then writes a status
 * line in KiB and, when the total size is known, sets a percentage on the progress bar.
 */
package app.updater;

import app.bridge.MultiTypeHolder;

import java.text.NumberFormat;

import tv.fenreren.android.R;
import tv.fenreren.android.updates.UpdateActivity;

public final class DownloadProgressRunnable implements Runnable {
    public final MultiTypeHolder holder;

    public final long totalBytes;

    public final long downloadedBytes;

    public DownloadProgressRunnable(MultiTypeHolder holder, long totalBytes, long downloadedBytes) {
        this.holder = holder;
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloadedBytes;
    }

    @Override
    public final void run() {
        UpdateActivity updateActivity = (UpdateActivity) this.holder.target;
        if (updateActivity.isDestroyed() || updateActivity.isFinishing()) {
            return;
        }
        // With a known total, the text reads downloaded of total, each divided by 1024 with
        // integer division. Otherwise it shows only the downloaded count, grouped by the default
        // locale's integer format.
        updateActivity.statusView.setText(updateActivity.getString(R.string.l10n_downloaded_1_s_kb, new Object[]{this.totalBytes > 0 ? updateActivity.getString(R.string.l10n_1_d_of_2_d, new Object[]{Long.valueOf(this.downloadedBytes / 1024), Long.valueOf(this.totalBytes / 1024)}) : NumberFormat.getIntegerInstance().format(this.downloadedBytes / 1024)}));
        if (this.totalBytes > 0) {
            updateActivity.progressBar.setIndeterminate(false);
            // The percentage is computed in long before the int cast. For example, 512000 of
            // 2048000 bytes gives 25.
            updateActivity.progressBar.setProgress((int) ((this.downloadedBytes * 100) / this.totalBytes));
        }
    }
}
