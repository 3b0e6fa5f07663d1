/*
 * Runs a three-stage DvrService shutdown, where each stage queues a new instance of this task with
 * the next kind. Stage 0 cancels the catalog cache, closes the relay and data source factory, and
 * queues stage 1 on recordExecutor. Stage 1 stops the recording, closes the capture and queues
 * stage 2 on cleanupExecutor. Stage 2 calls DvrService.finishSession with the same latch.
 */
package tv.fenreren.android.livetv;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public final class DvrShutdownTask implements Runnable {
    public final DvrService service0;
    public final CountDownLatch latch;
    public final int kind;

    public DvrShutdownTask(final DvrService service, final CountDownLatch latch, final int kind) {
        this.service0 = service;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public void run() {
        final int kind = this.kind;
        if (kind == 0) {
            final DvrService service = this.service0;
            final CountDownLatch latch = this.latch;
            final ExecutorService recordExecutor = service.recordExecutor;
            try {
                if (service.catalogCache != null) {
                    service.catalogCache.cancelAll();
                }
                if (service.relay != null) {
                    service.relay.close();
                }
                if (service.dataSourceFactory != null) {
                    service.dataSourceFactory.close();
                }
                // Stage 1 is queued before shutdown() because an ExecutorService still runs tasks
                // that were submitted before shutdown.
                recordExecutor.execute(new DvrShutdownTask(service, latch, 1));
                recordExecutor.shutdown();
            }
            catch (final RuntimeException exception) {
                // When stage 0 fails, no later stage will run, so the latch is counted down here
                // and both executors are shut down.
                latch.countDown();
                recordExecutor.shutdown();
                service.cleanupExecutor.shutdown();
            }
        } else if (kind == 1) {
            final DvrService service = this.service0;
            final CountDownLatch latch = this.latch;
            try {
                service.stopCurrentRecording(service.timedOut);
            }
            finally {
                try {
                    if (service.capture != null) {
                        service.capture.close();
                    }
                }
                catch (final Exception ex) {}
                // This is in finally so stage 2 is queued even if stopping the recording throws; a
                // failure closing the capture is swallowed.
                service.cleanupExecutor.execute(new DvrShutdownTask(service, latch, 2));
            }
        } else {
            DvrService.finishSession(this.service0, this.latch);
        }
    }
}
