package capture;

import android.app.NotificationManager;
import android.content.Context;

import tv.fenreren.android.livetv.DvrService;
import tv.fenreren.android.livetv.DvrServiceTask;

/**
 * The DVR service's periodic tick on the main thread: posted when capture starts and removed on
 * shutdown; it keeps the foreground notification and the capture deadline up to date. Every second
 * it ends the service once the deadline (six hours, or the recording's end) has passed and shows a
 * changed status; every 5th tick it saves the recording's usage, every 30th it renews the lease.
 */
public final class BackgroundCapture implements Runnable {
    public final DvrService service;
    public int ticks;
    public String shownText = "";

    public BackgroundCapture(DvrService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Checked first, so a tick still queued at shutdown does nothing and posts no further
        // tick.
        if (service.stopped) return;
        // After shutdown nothing is posted again, which ends the loop.
        if (System.currentTimeMillis() >= service.deadlineAt) {
            service.shutdown();
            return;
        }
        ticks++;
        // At one tick a second, usage is saved every 5 s and the lease renewed every 30 s; at tick
        // 30 both run.
        if (ticks % 5 == 0) service.postCleanup(new DvrServiceTask(service, 1));
        if (ticks % 30 == 0) service.postCleanup(new DvrServiceTask(service, 0));
        // Key and status are compared together, so a change in either refreshes the notification
        // and no change skips notify.
        String text = service.recordingKey + service.statusText;
        if (!text.equals(shownText)) {
            shownText = text;
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(4051, service.buildNotification());
        }
        service.handler.postDelayed(this, 1000L);
    }
}
