package app.dispatch;

import android.os.Handler;
import android.os.SystemClock;

import app.language.AppLanguage;

// Mode 0 starts the refresh cycle once; other modes reschedule it every minute and start an announcement fetch when allowed.
public final class RefreshTask implements Runnable {
    public final int mode;
    public final AnnouncementManager host;

    public RefreshTask(AnnouncementManager host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Mode 0 is idempotent: once enabled is set, later runs do nothing, so the refresh
                // loop is never started twice.
                boolean alreadyStarted = host.enabled;
                Runnable task = host.refreshTask;
                Handler handler = host.mainHandler;
                if (!alreadyStarted) {
                    host.enabled = true;
                    // Removing before posting keeps at most one pending copy of the refresh task
                    // in the handler queue.
                    handler.removeCallbacks(task);
                    handler.post(task);
                }
                break;
            }
            default: {
                Runnable task = host.refreshTask;
                Handler handler = host.mainHandler;
                // With no current activity the loop stops here and is not rescheduled; a later
                // start has to post the task again.
                if (host.currentActivity != null) {
                    handler.removeCallbacks(task);
                    // Reschedules first, so the loop keeps ticking every minute even if the fetch
                    // below is skipped or throws.
                    handler.postDelayed(task, 60_000);
                    if (host.canShow()) {
                        host.showNextPending();
                        // A fetch starts only when none is in flight and no dialog is showing.
                        if (!host.fetching && host.currentDialog == null) {
                            long now = SystemClock.elapsedRealtime();
                            // Fetches are throttled to one per minute; if the last was 20 s ago,
                            // the task is moved to run in 40 s instead.
                            if (now - host.lastFetchTime < 60_000) {
                                handler.removeCallbacks(task);
                                handler.postDelayed(task, 60_000 - (now - host.lastFetchTime));
                            } else {
                                // The time and the fetching flag are set before the worker starts,
                                // so a tick that arrives meanwhile sees the fetch as in progress.
                                host.lastFetchTime = now;
                                host.fetching = true;
                                String lang = AppLanguage.getSelectedLanguage(host.application);
                                host.worker.execute(new TaskRunnable2(0, host, lang));
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
