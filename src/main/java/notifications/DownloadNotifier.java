package notifications;

import android.content.Context;
import android.app.Notification;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;

import java.util.List;

import app.bootstrap.MediaInfo;

/**
 * Builds the download service's progress notification on the "fenreren_on_demand_downloads"
 * channel, e.g. two running downloads at 40 % and 70 % show one combined progress bar under
 * "Downloading" and name each download with its progress: "Night Train to Velda 40%, Harbor S1 E2 70%".
 */
public final class DownloadNotifier {
    public final DownloadNotificationHelper helper;

    public DownloadNotifier(Context context) {
        this.helper = new DownloadNotificationHelper(context, "fenreren_on_demand_downloads");
    }

    public Notification createNotification(Context context, List<Download> downloads, int notMetRequirements) {
        StringBuilder names = new StringBuilder();
        for (Download download : downloads) {
            names.append(names.length() == 0 ? "" : ", ").append(new MediaInfo(download).displayTitle)
                    .append(' ').append(Math.max(0, Math.round(download.getPercentDownloaded()))).append('%');
        }
        return helper.buildProgressNotification(context, android.R.drawable.stat_sys_download, null, names.length() == 0 ? null : names.toString(), downloads, notMetRequirements);
    }
}
