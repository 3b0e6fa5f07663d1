package notifications;

import android.content.Context;
import android.app.Notification;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;

import java.util.List;

/**
 * Builds the download service's progress notification on the "fenreren_on_demand_downloads"
 * channel, e.g. two running downloads at 40 % and 70 % show one combined progress bar.
 */
public final class DownloadNotifier {
    public final DownloadNotificationHelper helper;

    public DownloadNotifier(Context context) {
        this.helper = new DownloadNotificationHelper(context, "fenreren_on_demand_downloads");
    }

    public Notification createNotification(Context context, List<Download> downloads, int notMetRequirements) {
        return helper.buildProgressNotification(context, android.R.drawable.stat_sys_download, null, null, downloads, notMetRequirements);
    }
}
