/*
 * Runs one of two jobs against a shared DvrService, chosen by kind. Kind 0 renews the recording's
 * playback lease through the background source. Any other kind stores the capture's byte count and
 * duration in the saved recording. Both jobs read and write the service's fields directly, and
 * only the size job holds the service's monitor while it does so.
 */
package tv.fenreren.android.livetv;

import android.os.SystemClock;

public final class DvrServiceTask implements Runnable {
    public final int kind;
    public final DvrService service;

    public DvrServiceTask(DvrService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Renew the recording lease
                DvrService service = this.service;
                // Renewal is skipped when there is no lease or the service is stopped. On success
                // the returned lease replaces the old one, so its expiry is the one checked after
                // any later failure.
                try {
                    PlaybackLease lease = service.session;
                    if (lease != null) {
                        if (!service.stopped) {
                            service.session = service.backgroundSource.sendHeartbeat(lease, "heartbeat", service.channelName, service.channelGroup, null, null);
                        }
                    }
                } catch (Exception e) {
                    // A failure only updates the status text. The service is marked timed out and
                    // shut down only once the current lease's expiry time has passed, so failures
                    // before expiry leave recording running.
                    service.statusText = "Recording connection needs recovery";
                    if (service.session != null && SystemClock.elapsedRealtime() >= service.session.expiresAtMillis) {
                        service.timedOut = true;
                        service.shutdown();
                    }
                }
                break;
            }
            default: {
                // Store the current size and duration of the recording
                DvrService service = this.service;
                synchronized (service) {
                    // Nothing is stored when there is no capture, when the recording key is empty,
                    // or when the store has no record for that key.
                    if (service.capture != null && !service.recordingKey.isEmpty()) {
                        Recording rec = service.recordingStore.find(service.recordingKey);
                        if (rec != null) {
                            try {
                                // Index 0 of the result becomes the byte count and index 1 the
                                // duration. If measuring or updating throws, the failure is
                                // dropped.
                                long[] usage = service.capture.measureUsage();
                                rec.byteCount = usage[0];
                                rec.durationMillis = usage[1];
                                service.recordingStore.update(rec);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
