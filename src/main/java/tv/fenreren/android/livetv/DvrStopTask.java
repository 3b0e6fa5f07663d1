/*
 * Kind 0 leaves the foreground and stops the service. Any other kind, holding the service's
 * monitor, marks a pending recording as failed, stops the current recording, and resets the
 * deadline and status text.
 */
package tv.fenreren.android.livetv;

public final class DvrStopTask implements Runnable {
    public final DvrService service;
    public final int kind;

    public DvrStopTask(final DvrService owner, final int kind) {
        this.service = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        final int kind = this.kind;
        final DvrService service;
        if (kind == 0) {
            service = this.service;
            service.stopForeground(true);
            service.stopSelf();
        } else {
            service = this.service;
            synchronized (service) {
                // A non-empty pendingKey is cleared even when the store has no recording for it,
                // so the failure is marked only once.
                if (!service.pendingKey.isEmpty()) {
                    final Recording recording = service.recordingStore.findRecording(service.pendingKey);
                    if (recording != null) {
                        final RecordingStore store = service.recordingStore;
                        recording.state = "failed";
                        recording.detail = "Recording was cancelled before footage arrived.";
                        try {
                            store.saveRecording(recording);
                        } catch (final Exception ex) {
                            // Best effort; the cancellation still proceeds.
                        }
                    }
                    service.pendingKey = "";
                }
                service.stopCurrentRecording(false);
                // 21600000 ms is six hours from now.
                service.deadlineAt = System.currentTimeMillis() + 21600000L;
                service.statusText = "Recording saved \u00b7 live buffer continues";
            }
        }
    }
}
