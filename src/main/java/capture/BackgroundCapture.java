package capture;

import tv.fenreren.android.livetv.DvrService;

/**
 * The DVR service's periodic tick on the main thread: posted when capture starts and removed on
 * shutdown; it keeps the foreground notification and the capture deadline up to date.
 */
public final class BackgroundCapture implements Runnable {
    public final DvrService service;

    public BackgroundCapture(DvrService service) {
        this.service = service;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet: DVR: timeshift, recordings, schedule, recordings screen, DVR player");
    }
}
