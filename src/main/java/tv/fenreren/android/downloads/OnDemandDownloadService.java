/*
 * Runs Media3 downloads as a foreground service that posts its own notification before handing
 * control to DownloadService. onCreate creates the notification channel, builds the
 * DownloadNotifier and calls startForegroundSafely; only when that succeeds does it run
 * super.onCreate and set foregroundStarted. A failure sets foregroundFailed instead, which makes
 * onStartCommand reject every later command. onStartCommand, onTimeout and onDestroy all read
 * these two flags, so the order in onCreate decides whether Media3's own lifecycle runs at all.
 */
package tv.fenreren.android.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import app.bootstrap.MediaDownloads;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.Collections;
import java.util.List;

import notifications.DownloadNotifier;

import tv.fenreren.android.R;

/** Foreground service that runs on-demand downloads. */
public final class OnDemandDownloadService extends DownloadService {

  /**
   * Created in onCreate before the first startForeground call, so it is set whenever Media3 asks
   * for a notification.
   */
  public DownloadNotifier notifier;
  /**
   * True only after super.onCreate ran; onDestroy calls super.onDestroy only in that case.
   */
  public boolean foregroundStarted;
  /**
   * Set when the foreground start in onCreate fails or when onTimeout runs; it is never cleared.
   */
  public boolean foregroundFailed;

  /**
   * The foreground notification is 7312: the service posts it first (startForegroundSafely), then
   * Media3 renews it once a second from getForegroundNotification while downloads run.
   */
  public OnDemandDownloadService() {
    super(7312);
  }

  @Override
  protected DownloadManager getDownloadManager() {
    return MediaDownloads.getDownloadManager(this);
  }

  @Override
  protected Scheduler getScheduler() {
    // With no Scheduler, Media3 has nothing to restart this service when download requirements
    // become met again.
    return null;
  }

  @Override
  protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
    return notifier.createNotification(this, downloads, notMetRequirements);
  }

  /**
   * Returns false instead of throwing when the platform refuses the foreground start, for example
   * under background start limits or a missing permission. The first notification is built from an
   * empty download list with no unmet requirements.
   */
  public boolean startForegroundSafely() {
    try {
      Notification notification =
          notifier.createNotification(this, Collections.emptyList(), 0);
      // API 29 and later take the data-sync service type; older releases use the two-argument
      // overload.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(
            7312,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(7312, notification);
      }
      return true;
    } catch (IllegalStateException | SecurityException error) {
      return false;
    }
  }

  @Override
  public void onCreate() {
    // Channels exist only on API 26 and later and must be created before the first notification is
    // posted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (manager != null) {
        manager.createNotificationChannel(
            new NotificationChannel(
                "fenreren_on_demand_downloads",
                getString(R.string.download_notification_channel),
                NotificationManager.IMPORTANCE_LOW));
      }
    }
    notifier = new DownloadNotifier(this);
    if (!startForegroundSafely()) {
      // onCreate cannot return a START_* status, so remember the failure and stop.
      foregroundFailed = true;
      stopSelf();
      return;
    }
    // super.onCreate runs only after the notification is up, so Media3 never starts work in a
    // service that failed to enter the foreground.
    super.onCreate();
    foregroundStarted = true;
  }

  @Override
  public void onDestroy() {
    if (foregroundStarted) {
      super.onDestroy();
    }
  }

  @Override
  public int onStartCommand(
      Intent intent,
      int flags,
      int startId) {
    // Without a foreground notification from onCreate, reject every command.
    if (foregroundFailed) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }

    // Foreground launches re-establish the foreground notification first.
    if (intent != null
        && intent.getBooleanExtra("foreground", false)
        && !startForegroundSafely()) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }

    // A rejected start stops the service and its downloads instead of crashing.
    try {
      super.onStartCommand(intent, flags, startId);
      // START_STICKY is returned whatever value the superclass gives back.
      return START_STICKY;
    } catch (IllegalStateException | SecurityException error) {
      // The notification is removed before stopping, and downloads are paused through the static
      // MediaDownloads.downloadManager field. Errors while pausing are swallowed so the method
      // still returns START_NOT_STICKY.
      stopForeground(true);
      stopSelf(startId);
      try {
        DownloadManager controller = MediaDownloads.downloadManager;
        if (controller != null) {
          controller.pauseDownloads();
        }
      } catch (RuntimeException ignored) {
      }
      return START_NOT_STICKY;
    }
  }

  /**
   * Called by the system when the foreground service runs past its time limit. The nested finally
   * blocks make stopSelf run even if pausing or stopForeground throws.
   */
  @Override
  public void onTimeout(int startId, int fgsType) {
    // Mark as failed so later commands are rejected, then stop.
    foregroundFailed = true;
    try {
      DownloadManager controller = MediaDownloads.downloadManager;
      if (controller != null) {
        controller.pauseDownloads();
      }
    } catch (RuntimeException ignored) {
    } finally {
      try {
        stopForeground(true);
      } finally {
        stopSelf();
      }
    }
  }
}
